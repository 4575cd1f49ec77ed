package com.zaltadex.iwc.utils;

/**
 * Defines a bean which provides access methods to determine information about the servlet container the IWebClient is running on.
 *  
 *
 */
public interface ServletContainerUtilsBean {

    /**
     * @return the absolute path to the expanded IWebClient war file directory on the system.  Content may need to be retrieved from
     * within the web application.
     */
    String getWebappRootDirectoryPath();

}
