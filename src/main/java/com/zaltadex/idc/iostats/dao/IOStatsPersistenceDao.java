/*
 * Declares one operation that stores IORollups values keyed by Integer.
 */
package com.zaltadex.idc.iostats.dao;

import com.zaltadex.idc.iostats.domain.IORollups;

import java.util.HashMap;

public interface IOStatsPersistenceDao {

    void insertData(HashMap<Integer, IORollups> rollups);

}
