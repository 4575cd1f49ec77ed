/*
 * Marks a DataSource that can be explicitly destroyed by its owner.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import javax.sql.DataSource;

public interface DestroyableDataSource extends DataSource {

    void destroy();
}
