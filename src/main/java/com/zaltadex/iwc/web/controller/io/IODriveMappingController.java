/*
 * Serves the drive-mapping screens for one monitored database, choosing what to do from the
 * "action" request parameter. AJAX callers without a session are turned away, and any non-POST
 * request is refused. Then driveId is checked as a Long and databaseId as an Integer before
 * anything runs. Add, edit and file-list actions render JSP views through ModelAndView. Save,
 * delete and lookup failures write plain text straight to the response and return null, so no view
 * renders. With no action, all drives for the database go into the model for the "ioDriveMapping"
 * listing view. A missing, empty or "-1" databaseId renders that view without drive data.
 */
package com.zaltadex.iwc.web.controller.io;

import com.zaltadex.idc.database.domain.DataFileDrive;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.iostats.domain.DriveCreationException;
import com.zaltadex.iwc.iostats.service.IODriveMappingService;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

public class IODriveMappingController extends AbstractRepoController {

	/**
	 * Action codes compared as strings against the "action" parameter: 1 opens an empty edit form,
	 * 2 opens the form for an existing drive, 3 saves, 4 deletes and 5 lists the files on a drive.
	 */
	private static final String FUNCTION_ADD_DRIVE = "1";
	private static final String FUNCTION_EDIT_DRIVE = "2";
	private static final String FUNCTION_SAVE_DRIVE = "3";
	private static final String FUNCTION_DELETE_DRIVE = "4";
	private static final String FUNCTION_GET_FILES = "5";
	/**
	 * Injected through the setter below; every action except add and the missing-database case
	 * calls it.
	 */
	private IODriveMappingService driveMappingService;

	public void setDriveMappingService(IODriveMappingService driveMappingService) {
		this.driveMappingService = driveMappingService;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Only AJAX requests are checked for a session here, and only they get UTF-8 set on the
		// response; non-AJAX requests go straight on.
		if (WebUtils.isAjaxRequest(request)) {
			response.setCharacterEncoding("UTF-8");
			if (getUserSession(request) == null) {
				WebUtils.respondAccessDeniedLegacy(response);
				return null;
			}
		}

		Map modelMap = getModelMap(request, response);
		response.getWriter();

		// POST is required for every path, including the plain listing with no action.
		if (!isPost(request)) {
			return methodNotAllowed(response, modelMap);
		}
		String databaseId = request.getParameter("databaseId");
		String driveId = request.getParameter("driveId");

		// driveId is validated only when sent. For example, "12a" fails the Long parse and the
		// reply echoes the value HTML-escaped.
		if (driveId != null && !driveId.isEmpty()) {
			boolean validDriveId = validateRequestParams("driveId", request.getParameter("driveId"), 2);
			if (!validDriveId) {
				PrintWriter writer = response.getWriter();
				writer.write("Error Occurred , Invalid driveId " + HtmlUtils.htmlEscape(request.getParameter("driveId")));
				writer.flush();
				return null;
			}
		}

		// A databaseId of "-1" is treated like no database and falls through to the listing view
		// with only the base model. The id is put in the model before it is validated.
		if (databaseId != null && !databaseId.isEmpty() && !databaseId.equals("-1")) {

			modelMap.put("databaseId", databaseId);
			boolean validRepoId = validateRequestParams("databaseId", databaseId, 1);
			if (!validRepoId) {
				PrintWriter writer = response.getWriter();
				writer.write("Error Occurred , Invalid databaseId " + HtmlUtils.htmlEscape(databaseId));
				writer.flush();
				return null;
			}

			// This cannot throw, because validateRequestParams has already parsed the same string
			// as an Integer.
			Integer dbId = Integer.valueOf(databaseId);
			String action = request.getParameter("action");

			if (action != null) {
				StringBuilder responseString = new StringBuilder();

				if (action.equals(FUNCTION_ADD_DRIVE)) {

					return new ModelAndView("ioDriveMappingEdit", "model", modelMap);

				} else if (action.equals(FUNCTION_EDIT_DRIVE)) {
					Long drvId = Long.valueOf(request.getParameter("driveId"));
					DataFileDrive drive = null;
					try {
						drive = driveMappingService.getDataFileDriveForDrive(dbId, drvId);
					} catch (Exception ex) {
						logger.error("Error while fetching files for drive", drvId, ex);
						PrintWriter writer = response.getWriter();
						writer.write(
								"An error occurred trying to fetch the files for drive. Please check the DPA Server logs for more information.");
						writer.flush();
						return null;
					}

					// Name and path are HTML-escaped before they reach the edit view, and
					// "editing" tells that view it is not a new drive.
					if (drive != null) {
						String driveName = HtmlUtils.htmlEscape(drive.getDriveName());
						String drivePath = HtmlUtils.htmlEscape(drive.getDrivePath());
						modelMap.put("editing", Boolean.TRUE);
						modelMap.put("driveId", drvId);
						modelMap.put("driveName", driveName);
						modelMap.put("drivePath", drivePath);

						return new ModelAndView("ioDriveMappingEdit", "model", modelMap);
					} else {
						String message = "An error occurred locating Drive information";
						logger.warn("Error locating Drive Mapping for databaseId: {}, driveId: {}", dbId, drvId);
						message = message + " for databaseId: " + dbId + ", driveId: " + drvId + '.';
						// Plain-text replies use a status word, then "|99", then the message, e.g.
						// "err|99An error occurred locating Drive information for databaseId: 7,
						// driveId: 3."
						responseString.append("err").append("|99").append(message);
						PrintWriter writer = response.getWriter();
						writer.write(responseString.toString());
						writer.flush();
						return null;
					}
				} else if (action.equals(FUNCTION_SAVE_DRIVE)) {
					String drvId = request.getParameter("driveId");
					String driveName = request.getParameter("driveName");
					String drivePath = request.getParameter("drivePath");

					// Both fields are required; the rejection is written before any object is
					// built or service called.
					if (StringUtils.isEmpty(driveName) || StringUtils.isEmpty(drivePath)) {
						responseString.append("err").append("|99").append("Please enter a valid name and a path.");
						PrintWriter writer = response.getWriter();
						writer.write(responseString.toString());
						writer.flush();
						return null;
					}

					DataFileDrive dataFileDrive = new DataFileDrive();
					dataFileDrive.setDriveName(driveName);
					dataFileDrive.setDrivePath(drivePath);
					// Every drive saved here is flagged as custom. With a driveId the object
					// carries that id; without one the id stays unset.
					dataFileDrive.setCustom(Boolean.TRUE);
					if (drvId != null && !drvId.isEmpty()) {
						dataFileDrive.setDriveId(Long.valueOf(drvId));
					}
					try {
						// The 500-character limit is checked before the service call. A
						// 501-character path yields an err reply that the shared writer below
						// sends, and nothing is saved.
						if (dataFileDrive.getDrivePath().length() > 500) {
							String message = "Drive Path is too long. The maximum length is 500 characters.";
							logger.warn("Drive path is too long.");
							responseString.append("err").append("|99").append(message);

						} else {
							driveMappingService.saveDataFileDrive(dbId, dataFileDrive);
							responseString.append("success").append("|99");
						}
					} catch (DriveCreationException dce) {
						logger.warn("{}: {}", dce.getMessage(), dataFileDrive);
						responseString.append("err").append("|99").append(dce.getMessage());
					} catch (DataIntegrityViolationException dive) {
						String message = "Drive name or path already exists.";
						logger.warn("Drive name or path already exists: {}", dataFileDrive);
						responseString.append("err").append("|99").append(message);
					} catch (IllegalArgumentException iae) {
						logger.warn("Error saving Drive Mapping. {}", iae.getLocalizedMessage());
						responseString.append("err").append("|99").append("Error saving Drive Mapping. " + iae.getLocalizedMessage());
					} catch (Exception ex) {
						logger.error("Error saving Drive Mapping {}", dataFileDrive, ex);
						PrintWriter writer = response.getWriter();
						writer.write(
								"An error occurred trying to save the drive mapping. Please check the DPA Server logs for more information.");
						writer.flush();
						return null;
					}
				} else if (action.equals(FUNCTION_DELETE_DRIVE)) {
					String drvId = null;
					try {
						drvId = request.getParameter("driveId");
						// Parsing happens inside the try, so a missing or non-numeric driveId also
						// ends in the generic delete error.
						driveMappingService.deleteDataFileDrive(dbId, Long.valueOf(drvId));
						responseString.append("success").append("|99");
					} catch (Exception ex) {
						logger.error("Error deleting Drive Mapping for driveId {}", drvId, ex);
						PrintWriter writer = response.getWriter();
						writer.write(
								"An error occurred trying to delete the drive mapping. Please check the DPA Server logs for more information.");
						writer.flush();
						return null;
					}
				} else if (action.equals(FUNCTION_GET_FILES)) {
					String drvId = request.getParameter("driveId");
					List driveFiles = null;

					try {
						driveFiles = driveMappingService.getFilesOnDrive(dbId, Long.valueOf(drvId));
					} catch (Exception ex) {
						// The driveId is Java-escaped and its line breaks replaced, so the logged
						// value stays on one line.
						logger.error("Error while fetching files on drive - {}", StringEscapeUtils.escapeJava(drvId).replaceAll("[\\r\\n]", " "), ex);
						PrintWriter writer = response.getWriter();
						writer.write(
								"An error occurred trying to fetch the drive mapping. Please check the DPA Server logs for more information.");
						writer.flush();
						return null;
					}

					modelMap.put("driveFiles", driveFiles);

					return new ModelAndView("ioDriveMappingFiles", "model", modelMap);
				}

				// Reached by save, delete and any unrecognised action; for an unknown action
				// responseString is still empty, so the body is empty.
				PrintWriter writer = response.getWriter();
				writer.write(responseString.toString());
				writer.flush();
				return null;

			} else {
				List<DataFileDrive> drives = null;
				try {
					// Parses databaseId again; this is the same value as dbId.
					drives = driveMappingService.getDataFileDrives(Integer.valueOf(databaseId));

				} catch (Exception e) {
					logger.error("Error Occurred while fetching data {}", e);
					PrintWriter writer = response.getWriter();
					writer.write(
							"An error occurred trying to fetch the drive mapping. Please check the DPA Server logs for more information.");
					writer.flush();
					return null;
				}
				modelMap.put("drives", drives);

				// Drives the view's choice between a table and an empty state.
				boolean hasTableData = !drives.isEmpty();
				modelMap.put("hasTableData", hasTableData);
			}
		}

		return new ModelAndView("ioDriveMapping", "model", modelMap);
	}

	/**
	 * Returns false only when the value fails to parse as an Integer (type 1) or a Long (type 2);
	 * any other type code returns true. On failure the escaped name and value are logged on one
	 * line.
	 */
	private boolean validateRequestParams(String paramName, String paramValue, int paramType) {
		// paramType : 1 - Integer, 2 - Long
		try {
			if (paramType == 1)
				Integer.valueOf(paramValue);
			if (paramType == 2)
				Long.valueOf(paramValue);
		} catch (Exception e) {
			logger.error("Error occurred : Invalid {} {}", StringEscapeUtils.escapeJava(paramName).replaceAll("[\\r\\n]", " "),
					StringEscapeUtils.escapeJava(paramValue).replaceAll("[\\r\\n]", " "), e);
			return false;
		}

		return true;
	}
}
