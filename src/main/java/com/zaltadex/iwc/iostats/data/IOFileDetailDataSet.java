/*
 * Base class for the chart data sets, holding the database file they describe, which is fixed at
 * construction.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.iostats.domain.DatabaseFile;

public abstract class IOFileDetailDataSet {
  private DatabaseFile file;

  public IOFileDetailDataSet(DatabaseFile file) {
    this.file = file;
  }

  public DatabaseFile getDatabaseFile() {
    return file;
  }
}
