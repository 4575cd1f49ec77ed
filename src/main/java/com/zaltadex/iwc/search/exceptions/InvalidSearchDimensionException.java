package com.zaltadex.iwc.search.exceptions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;

/**
 * <p>
 * Exception to signal that a dimension cannot be searched, or is not
 * applicable to the given database type.
 *
 */
public class InvalidSearchDimensionException extends SearchException {

	/**
	 * Fixed serial version so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = -1458752142970203722L;

	/**
	 * The message uses the dimension's description, so dim must not be null.
	 */
	public InvalidSearchDimensionException(DataDimension dim) {
		super("The dimension [" + dim.getDescription() + "] cannot be searched");
	}

	/**
	 * Used when the dimension is searchable in general but not for the given database type;
	 * neither argument may be null.
	 */
	public InvalidSearchDimensionException(DataDimension dimension, DatabaseType type) {
		super("The dimension [" + dimension.getDescription() + "] is not applicable to " + type + " databases");
	}
	
}
