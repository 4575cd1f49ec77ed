package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.idc.trending.service.SummarizerServiceMBean;

/**
 * Management interface of {@link MySQLSummarizerService}.
 */
public interface MySQLSummarizerServiceMBean extends SummarizerServiceMBean {
}
