package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionParameter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A RowCallbackHandler used to automatically put parameter name/value pairs into
 * parameter list.
 * 
 * The parameter name/values are the fields contained in this result set
 */
public class DataDimensionParameterExtractor implements IgniteDataExtractor {
    /**
     * This is the dimension attached to every parameter that the extractor creates.
     */
    private DataDimension dimension;
    private List<DataDimensionParameter> parameterList = new ArrayList<DataDimensionParameter>();

    public DataDimensionParameterExtractor(DataDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // Each row is expected to have an "ID" and a "NAME" column. Rows are added in result set
        // order, and duplicates are kept.
        parameterList.add(new DataDimensionParameter(dimension, rs.getString("ID"), rs
                .getString("NAME")));
    }

    /**
     * This returns the live list that processRow keeps adding to, not a copy of it.
     */
    public List<DataDimensionParameter> getParameterList() {
        return parameterList;
    }
}
