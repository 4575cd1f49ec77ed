/*
 * Dispatches database-group requests by the action parameter. "1" lists the ungrouped databases
 * and, given dbGroup_id, one group; "2" saves a group and "3" deletes one, and these two also need
 * isPost(request). Each branch fills the same model map, which already holds the action, and
 * renders the one injected databaseGroupView. Failures go into the model under "err" rather than
 * being thrown. After a save or delete, all groups are re-read from the repository so the view
 * gets the current list under dbGroups.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.database.exceptions.InvalidDatabaseGroupNameException;
import com.zaltadex.iwc.database.exceptions.InvalidDatabaseGroupingException;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.DatabaseGroupsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class DatabaseGroupController extends AbstractRepoController {
	/**
	 * Action codes compared with the request's action parameter.
	 */
	public static final String GET_AVAILABLE_DATABASES = "1";
	public static final String SAVE_DATABASE_GROUP = "2";
	public static final String DELETE_DATABASE_GROUP = "3";
	public static final String MODIFY_DATABASE_GROUP = "4";
	private View databaseGroupView;
	private DatabaseGroupsService databaseGroupsService;

	public void setDatabaseGroupsService(DatabaseGroupsService databaseGroupsService) {
		this.databaseGroupsService = databaseGroupsService;
	}

	public void setView(View databaseGroupView) {
		this.databaseGroupView = databaseGroupView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		/*
		 * cases are:
		 * <input type="hidden" name="action" value="1"/>
		 * Gets the list of available databases
		 * 
		 * <input type="hidden" name="action" value="2" />
		 * Save database group to existing group or create new too.
		 * <input type="hidden" name="action" value="3" />
		 * Delete database group.
		 */
		String action = request.getParameter("action");
		logger.debug("Action is [{}]", action);
		Map<String, Object> modelMap = getModelMap(request, response);
		modelMap.put("action", action);

		if (SecurityUtils.isAuthenticated()) {
			Repository rp = getRepository();

			// getAvailableDatabases ============================================================================
			if (action.equals(GET_AVAILABLE_DATABASES)) {
				return getAvailableDatabasesActionHandle(request, modelMap, rp);
			}

			// saveDatabaseGroup ======================================================================
			else if (action.equals(SAVE_DATABASE_GROUP) && isPost(request)) {
				return saveDatabaseGroupActionHandle(request, modelMap, rp);
			}

			// deleteDatabaseGroup ============================================================================
			else if (action.equals(DELETE_DATABASE_GROUP) && isPost(request)) {
				return deleteDatabaseGroupActionHandle(request, modelMap, rp);
			}

			else {
				modelMap.put("err", "Invalid action");
				return new ModelAndView( this.databaseGroupView, modelMap);
			}

		} else {
			// An unauthenticated request gets "err" set to "nouser" on the same view.
			modelMap.put("err", "nouser");
			return new ModelAndView(this.databaseGroupView, modelMap);
		}

	}

	private ModelAndView deleteDatabaseGroupActionHandle(
			HttpServletRequest request, Map<String, Object> modelMap, Repository rp) {
		String groupName = request.getParameter("groupName");
		String dbGroupId = request.getParameter("dbGroup_id");
		try {
			// delete the group.
			this.databaseGroupsService.deleteDatabaseGroup(Integer.parseInt(dbGroupId));
			DatabaseGroup[] databaseGroups = rp.getDatabaseGroups();
			modelMap.put("groupName", groupName);
			modelMap.put("dbGroups", databaseGroups);
		} catch (InsufficientRepositoryPrivilegesException e) {
			String msg = "Unable to delete the database group: " + e.getMessage();
			logger.error(msg);
			modelMap.put("err", msg);
		} catch (Exception e) {
			String msg = "Unable to delete the database group '" + groupName + "': " + e;
			logger.error(msg, e);
			modelMap.put("err", msg);
		}
		return new ModelAndView(this.databaseGroupView, modelMap);
	}

	private ModelAndView saveDatabaseGroupActionHandle(HttpServletRequest request, Map<String, Object> modelMap,
			Repository rp) {
		try {
			String dbGroupId = request.getParameter("dbGroup_id");
			// A missing or blank id becomes null and is passed to saveDatabaseGroup in place of a
			// number.
			if (!StringUtils.hasText(dbGroupId)) {
				dbGroupId = null;
			}
			String groupName = request.getParameter("groupName");
			String racGroup = request.getParameter("racGroup");
			String cdbGroup = request.getParameter("cdbGroup");
			DatabaseGroupType dbType = DatabaseGroupType.GRP;
			// racGroup wins when both flags are "1"; with neither set to "1" the type stays GRP.
			if( "1".equals( racGroup )) {
				dbType = DatabaseGroupType.RAC;
			}
			else if( "1".equals( cdbGroup )) {
				dbType = DatabaseGroupType.CDB;
			}
			String dbsAsString = request.getParameter("dbs");
			List<Integer> databaseIds = new ArrayList<Integer>();
			if (StringUtils.hasText(dbsAsString)) {
				// the db ids are separated by "!99".
				String[] dbs = dbsAsString.split("!99");
				for (String div : dbs) {
					Integer i = tryParseInt(div);
					if (i != null) {
						databaseIds.add(i);
					}
				}
			}
			logger.debug("Saving database group id [{}] group name [{}] racGroup [{}] dbIds [{}]", dbGroupId, groupName,
					racGroup, dbsAsString);
			// Only a null name is rejected here. A blank name is trimmed and passed on to the
			// service.
			if (groupName == null) {
				String msg = "Unable to save the database group, the group name is null.";
				logger.error(msg);
				modelMap.put("err", msg);
				return new ModelAndView(this.databaseGroupView, modelMap);
			}
			groupName = groupName.trim();
			this.databaseGroupsService.saveDatabaseGroup(dbGroupId != null ? Integer.valueOf(dbGroupId) : null,
					groupName, dbType, databaseIds);
			DatabaseGroup[] databaseGroups = rp.getDatabaseGroups();
			modelMap.put("groupName", groupName);
			modelMap.put("dbGroups", databaseGroups);
		} catch (InsufficientRepositoryPrivilegesException | InvalidDatabaseGroupingException 
				| InvalidDatabaseGroupNameException e) {
			String msg = "Unable to save the database group: " + e.getMessage();
			logger.error(msg);
			modelMap.put("err", msg);
		} catch (Exception e) {
			String msg = "Unable to save the database group '" + request.getParameter("groupName").trim() + "': " + e;
			logger.error(msg, e);
			modelMap.put("err", msg);
		}
		return new ModelAndView(this.databaseGroupView, modelMap);
	}

	private ModelAndView getAvailableDatabasesActionHandle(HttpServletRequest request, Map<String, Object> modelMap,
			Repository rp) {
		try {
			String dbGroupId = request.getParameter("dbGroup_id");
			logger.debug("Group id is [{}]", dbGroupId);
			// One group is loaded only when an id is given. The ungrouped databases are always
			// added under "dbs".
			if (StringUtils.hasText(dbGroupId)) {
				DatabaseGroup databaseGroupById = rp.getDatabaseGroupById( dbGroupId );
				modelMap.put("dbGroup", databaseGroupById);
			}
			modelMap.put("dbs", rp.getUngroupedDatabases());
		} catch (Exception e) {
			String msg = "Unable to get the available databases: " + e;
			logger.error(msg, e);
			modelMap.put("err", msg);
		}
		return new ModelAndView(this.databaseGroupView, modelMap);
	}
}
