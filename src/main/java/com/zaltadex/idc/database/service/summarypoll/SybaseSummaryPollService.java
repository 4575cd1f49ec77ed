package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.service.SummaryPollService;

/**
 * Summary poll service for Sybase.
 */
public class SybaseSummaryPollService extends AbstractSummaryPollService implements
        SummaryPollService {
}
