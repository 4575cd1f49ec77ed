/*
 * Holds the wait ids a filter supplies next to the base class's database ids; the list keeps
 * duplicates in insertion order.
 */
package com.telletix.dpa.swis.dataprovider.expertadvice;

import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;

import java.util.ArrayList;
import java.util.List;

public class ExpertAdviceInfoQueryParams extends BaseQueryParamsWithDatabaseIds
{
    private ArrayList<String> waitIds = new ArrayList<>();

    public List<String> getWaitIds()
    {
        return waitIds;
    }
}
