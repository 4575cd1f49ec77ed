package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.api.PublishJobResult;

import java.util.Date;

/**
 * doPublish returns the publish result for data up to the given end date.
 */
public interface SummaryPollService extends Service {

    void doSP();

    PublishJobResult doPublish(Date endDate);

}
