/*
 * Marker interface that adds no methods to RepositoryAccessingDao.
 */
package com.zaltadex.iwc.data.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

    public interface IgniteDataDao extends RepositoryAccessingDao {
}
