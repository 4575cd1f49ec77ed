/*
 * Builds a root blocker data set for a detail time slice or a trend request. Each call creates a
 * new RootBlockerDataExtractor, runs its extraction, and returns the result. Both setters must be
 * called before either get method, because the extractor uses the DAO and the search service.
 */
package com.zaltadex.iwc.blocking;

import com.zaltadex.iwc.blocking.dao.RootBlockerDataDao;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.services.SearchService;

/**
 * Provides root blocker data sets for display by delegating to a {@link RootBlockerDataExtractor}.
 */
public class RootBlockerDataProvider {

    private SearchService searchService;
    private RootBlockerDataDao rootBlockerDataDao;
 
    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setRootBlockerDataDao(RootBlockerDataDao rootBlockerDataDao) {
        this.rootBlockerDataDao = rootBlockerDataDao;
    }

    
    public DataDimensionDataSet getTimeSliceData(DetailDataRequest detailDataRequest,
                                                 DataSourceTimeRange dataSourceTimes) {
        // A new extractor is needed for each call, because it keeps the points, totals and ranks
        // from its own request.
        RootBlockerDataExtractor extractor = new RootBlockerDataExtractor(rootBlockerDataDao, searchService, detailDataRequest, dataSourceTimes);
        extractor.extractData();
        return extractor.getDataSet();
    }


    public DataDimensionDataSet getTrendData(TrendDataRequest trendDataRequest) {
        RootBlockerDataExtractor extractor = new RootBlockerDataExtractor(rootBlockerDataDao, searchService, trendDataRequest);
        extractor.extractData();
        return extractor.getDataSet();
   }
}
