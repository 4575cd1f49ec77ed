package com.zaltadex.iwc.data.dao.rch;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Row callback handler used to extract query results for data dimensions
 */
public interface IgniteDataExtractor extends RowCallbackHandler {
}
