/*
 * Supplies the web URL required by ServerInfoService by delegating to ServerInfoUtils.getUrl.
 */
package com.zaltadex.iwc.services;

import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.service.ServerInfoService;

public class ServerInfoServiceImpl implements ServerInfoService {

    public String getDpaWebUrl() {
        return ServerInfoUtils.getUrl();

    }
}
