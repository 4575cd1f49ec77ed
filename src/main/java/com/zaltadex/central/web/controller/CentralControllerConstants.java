/*
 * Holds the URL fragments and view names the central controllers use; CentralController reads the
 * search, logout and main-view entries for dispatch, redirects and rendering.
 */
package com.zaltadex.central.web.controller;

public interface CentralControllerConstants {
	static final String CENTRAL_URL 						= "centralUrl";
	static final String CENTRAL_MAIN_URL				= "central.cen";
	static final String CENTRAL_MANAGE_URL			= "centralManage.cen";
	static final String CENTRAL_UPDATE_URL			= "updateServer.cen";
	static final String CENTRAL_DELETE_URL			= "deleteServer.cen";
	static final String CENTRAL_SEARCH_URL			= "search.cen";
	static final String CENTRAL_LOGOUT_URL			= "logout.cen";

	static final String CENTRAL_MAIN_VIEW 			= "central/central";
	static final String CENTRAL_MANAGE_VIEW 		= "central/manage";


}
