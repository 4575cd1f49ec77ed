/*
 * Serves the event management screen and its dialog actions, with an integer "action" parameter
 * choosing the path. Add opens the dialog for a new event, edit loads an existing event into it,
 * and save and delete reply through the nested plain-text view. Any other value, or edit, save or
 * delete without POST, shows the list of viewable databases and the events of the chosen one.
 * Every path first needs an authenticated user who is not a user-manager-only account. Event times
 * move between epoch milliseconds and MM/dd/yyyy HH:mm:ss text through the formatter helpers, and
 * parsing uses the system default zone.
 */
package com.zaltadex.iwc.web.controller.events;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.events.service.CustomEventService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Custom Events controller used in the Event Management module.  
 * Displays a list of all registered Databases for a user and allows
 * specification of the events as well as the database that the event is associated with.
 */

public class CustomEventController extends AbstractRepoController
{
	/**
	 * One pattern both renders an event's time into the edit dialog and parses the submitted time
	 * back, so the two directions must stay in step: two-digit month and day, four-digit year,
	 * 24-hour clock.
	 */
	private DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
	/**
	 * 12-hour clock with an AM/PM marker and the zone name; used only to show the current server
	 * time in the dialog.
	 */
	private DateTimeFormatter dateTimeFormatNow = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss a z");

	/**
	 * Values of the "action" request parameter; getAction returns 0 for a missing or non-numeric
	 * value, which matches none of these and leads to the listing.
	 */
	private static final int ADD_ACTION = 1;
	private static final int EDIT_ACTION = 2;
	private static final  int SAVE_ACTION = 3;
	private static final  int DELETE_ACTION = 4;

	private CustomEventService eventService;
	private ChartServices chartServices;

	
	public void setCustomEventService(CustomEventService eventService) {
		this.eventService = eventService;
	}
	
	public void setChartServices(ChartServices chartServices)
	{
		this.chartServices = chartServices;
	}
	
	@Override
	public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		// Unauthenticated AJAX callers get an access-denied response written directly and a null
		// view, so Spring renders nothing further; page requests get the no-user view instead.
		if (!SecurityUtils.isAuthenticated())
		{
			if (WebUtils.isAjaxRequest(request))
			{
				WebUtils.respondAccessDeniedLegacy(response);
				return null;
			}

			return getNoUserModelAndView();
		}
		Repository repository = getRepository();
		Map modelMap = getModelMap(request, response);
		modelMap.put("repo", repository);
		
		if (repository.isUserManagerOnly())
		{
			//Users who only manage users shouldn't be able to view the Event Management screen
			modelMap.put("error_title", getMessage("main.error.title"));  
			modelMap.put("error_desc", "You do not have permission to view annotations."); 	
			return new ModelAndView("error", modelMap);
		}

		// Edit, save and delete also require POST; a GET carrying one of those actions drops
		// through to the listing page.
		int action = getAction(request);
		if (ADD_ACTION == action)
		{
			modelMap.put("annoDbId", request.getParameter("annoDbId"));
			modelMap.put("serverTime", getNowAsString());
			return new ModelAndView("eventAnnotationDialog", "model", modelMap);
		}
		else if (EDIT_ACTION == action && isPost(request))
		{
			Long annoId = getLong(request, "annoId");
			if (annoId == null)
			{
				modelMap.put("err", "No Event ID requested");
				return new ModelAndView(new AjaxView(), "model", modelMap);
			}

			try
			{
				CustomEvent event = eventService.getCustomEvent(annoId);
				if (event == null)
				{
					modelMap.put("err", "No Event found matching ID: " + annoId);
					return new ModelAndView(new AjaxView(), "model", modelMap);
				}
				MonitoredDatabase db = repository.getDatabaseById(event.getDatabaseId());
				// Viewing permission is enough to open the edit dialog, but saving later demands
				// the stronger management permission.
				if (db.getUserCanViewPerformanceData())
				{
					modelMap.put("annoId", annoId);
					modelMap.put("annoDbId", event.getDatabaseId());
					modelMap.put("annoTitle", event.getEventTitle());
					modelMap.put("annoTime", getDateAsString(event.getEventTime()));
					modelMap.put("annoDescription", event.getDescription());
					modelMap.put("annoCreated", event.getCreatedBy());
					modelMap.put("serverTime", getNowAsString());
					modelMap.put("annoType", event.getEventType().name());
					modelMap.put("annoUrl", event.getUrl());
						

					return new ModelAndView("eventAnnotationDialog", "model", modelMap);
				}

				modelMap.put("err", "You do not have the required permissions.");
				return new ModelAndView(new AjaxView(), "model", modelMap);

			}
			catch (Exception ex)
			{
				modelMap.put("err", "Error getting Event: " + ex.getClass().getSimpleName());
				return new ModelAndView(new AjaxView(), "model", modelMap);
			}
		}
		else if (SAVE_ACTION == action && isPost(request))
		{
			// get the params
			String sEventTitle = request.getParameter("annoTitle");
			if (StringUtils.isEmpty(sEventTitle))
			{
				modelMap.put("err", "Event is a required field");
				return new ModelAndView(new AjaxView(), "model", modelMap);
			}

			// -1 is never saved: the branches below either set a real time or leave the method.
			long eventTimeMs = -1;
			String  sEventTimeMs = request.getParameter("annoTimeMs");
			// The millisecond form wins when both are sent; the text in annoTime is parsed only
			// when annoTimeMs is absent or empty.
			if(!StringUtils.isEmpty(sEventTimeMs)) {
				// Time given in milliseconds
				eventTimeMs = Long.valueOf(sEventTimeMs);				
			} 			
			else {
				// Otherwise the time is expected in "displayable" format
				String sEventTime = request.getParameter("annoTime");
				if (StringUtils.isEmpty(sEventTime))
				{
					modelMap.put("err", "Time of Event is a required field");
					return new ModelAndView(new AjaxView(), "model", modelMap);
				}

				ZonedDateTime date = getDateFromString(sEventTime);
				if (date == null)
				{
					modelMap.put("err", "Invalid Time specified.");
					return new ModelAndView(new AjaxView(), "model", modelMap);
				}
				// The text was read in the system default zone, so the same wall-clock text gives
				// different epoch milliseconds on servers in different zones.
				eventTimeMs = date.toInstant().toEpochMilli();
			}

			Integer dbId = getInteger(request, "annoDbId");
			if (dbId == null)
			{
				modelMap.put("err", "No Database ID provided");
				return new ModelAndView(new AjaxView(), "model", modelMap);
			}
			// A missing or non-numeric annoId becomes null and goes to the builder as it is,
			// unless the IDLE lookup below supplies one.
			Long annoId = getLong(request, "annoId");
			String annoDescription = request.getParameter("annoDescription");
			String annoCreated = request.getParameter("annoCreated");
			String annoUrl = request.getParameter("annoUrl");
			String annoType = request.getParameter("annoType");


			try
			{
				
				MonitoredDatabase db = repository.getDatabaseById(dbId);
				String userName = SecurityUtils.getIgniteUserDetails().getUsername();
				// Stays CUSTOM when annoType is empty or not a CustomEventType name, because the
				// failing valueOf is swallowed by the inner catch.
				CustomEventType eventType = CustomEventType.CUSTOM;

				if (db.getUserCanManageMonitoring())
				{
					if(!StringUtils.isEmpty(annoType)) {
						try {
							eventType = CustomEventType.valueOf(annoType);
							// For IDLE events the creator text is rebuilt on the server as "<user>
							// at <local time>", ignoring the posted annoCreated. An existing event
							// with the same database, time, title and type has its id reused, so
							// the save carries that record's id. With several matches the first
							// returned wins.
							if(eventType == CustomEventType.IDLE)
							{
								userName = SecurityUtils.getIgniteUserDetails().getUsername();
								Calendar cal = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
								String timeStr = sdf.format(cal.getTime());
								
								StringBuilder createdSb = new StringBuilder(32);
								createdSb.append(userName).append(" at ").append(timeStr);
								annoCreated = createdSb.toString();

								//Find the ID to use in the request
								List<CustomEvent> idleRecords = eventService.findEvent(dbId, eventTimeMs, sEventTitle, eventType);
								if(!idleRecords.isEmpty()) {
									annoId = idleRecords.get(0).getEntityId();
									
									if(idleRecords.size() > 1) {
										logger.debug("Duplicate IDLE custom event found.  Using ID={}", annoId);
									}
								} 
							}
						} catch(Exception e) {
							//Do nothing
						}
					}
					
					// When an id is present, the database the stored event belongs to must also be
					// manageable. Permission on the submitted annoDbId alone is therefore not
					// enough to edit an event from another database.
					if (annoId != null)
					{
						CustomEvent existingEvent = eventService.getCustomEvent(annoId);
						if (existingEvent != null)
						{
							MonitoredDatabase existingDb = repository.getDatabaseById(existingEvent.getDatabaseId());
							if (!existingDb.getUserCanManageMonitoring())
							{
								modelMap.put("err", "You do not have the required permissions to edit this event.");
								return new ModelAndView(new AjaxView(), "model", modelMap);
							}
						}
					}

					CustomEvent customEvent = new CustomEvent.CustomEventBuilder().entityId(annoId)
							.databaseId(dbId).eventTitle(sEventTitle).eventTime(eventTimeMs).description(annoDescription)
							.createdBy(annoCreated)
							.primaryEntityEvent(false)
							.eventType(eventType)
							.url(annoUrl)
							.build();
					eventService.saveCustomEvent(customEvent);

				}
				else
				{
					modelMap.put("err", "You do not have the required permissions to edit this event.");
					return new ModelAndView(new AjaxView(), "model", modelMap);
				}
			}
			catch (Exception e)
			{
				logger.error("Error saving the Event: {}", e.toString());
				modelMap.put("err", "Error saving the Event: " + e.getClass().getSimpleName());
				return new ModelAndView(new AjaxView(), "model", modelMap);
			}

			// No "err" was set on this path, so AjaxView writes "success".
			return new ModelAndView(new AjaxView(), "model", modelMap);

		}
		else if (DELETE_ACTION == action && isPost(request))
		{

			Long annoId = getLong(request, "annoId");
			if (annoId == null)
			{
				modelMap.put("err", "No Event ID provided");
				return new ModelAndView(new AjaxView(), "model", modelMap);
			}
			
			// A missing event is reported with the same permission message as a real denial.
			CustomEvent event = eventService.getCustomEvent(annoId);
			if (event != null)
			{
				MonitoredDatabase db = repository.getDatabaseById(event.getDatabaseId());
				if (db.getUserCanManageMonitoring())
				{
					try
					{
						// A false return is reported as a general delete error, and the reply
						// still goes out as plain text.
						boolean eventDeleted = eventService.deleteCustomEvent(annoId);
						if (!eventDeleted)
						{
							modelMap.put("err", "Error deleting event.");
						}
					}
					catch (Exception ex)
					{
						logger.error("Error deleting the Event: {}", ex.toString());
						modelMap.put("err", "Error deleting the Event: " + ex.getClass().getSimpleName());
					}
				}
				else
				{
					modelMap.put("err", "You do not have the required permissions to delete this event.");
				}
				
			}
			else
			{
				modelMap.put("err", "You do not have the required permissions to delete this event.");
			}

			return new ModelAndView(new AjaxView(), "model", modelMap);
		}


		// Listing path: a missing or non-numeric dbId gives null, and then only the database list
		// is shown.
		Integer dbId = getInteger(request, "dbId");

		MonitoredDatabase database = null;

		// get the info for the selected db
		MonitoredDatabase[] dbs = repository.getDatabases();
		List<MonitoredDatabase> dbList = new ArrayList<MonitoredDatabase>();

		for (int i = 0; i < dbs.length; i++)
		{
			MonitoredDatabase db = dbs[i];
			// Only viewable databases are listed, and the selection is matched among them only. A
			// dbId for an unknown or non-viewable database therefore leaves database null and sets
			// accessDenied.
			if (db.getUserCanViewPerformanceData())
			{
				dbList.add(db);
				
				//Locate the database currently selected
				if( (dbId != null) && dbId.equals(db.getId())) {
					database = db;
				}			
			}
		}

		if (!dbList.isEmpty())
		{
			modelMap.put("databases", dbList);
		}
		else
		{
			modelMap.put("noViewableData", Boolean.TRUE);
		}

		if (dbId != null)
		{
			if ((database != null) && (database.getUserCanViewPerformanceData()))
			{
				modelMap.put("events", eventService.getCustomEventsForDatabase(dbId));
				modelMap.put("selectedDbId", dbId);
				
				// Management controls are withheld in demo mode even from users who may manage
				// monitoring.
				if(database.getUserCanManageMonitoring() && !repository.isDemoMode()) {
					modelMap.put("manageEvents", Boolean.TRUE);
				}
			}
			else
			{
				modelMap.put("accessDenied", Boolean.TRUE);
			}
		}

		return new ModelAndView("eventAnnotations", "model", modelMap);
	}

	/**
	 * Any parse failure, including a missing parameter, maps to 0, which is no action.
	 */
	private int getAction(final HttpServletRequest request)
	{
		try
		{
			return Integer.parseInt(request.getParameter("action"));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Returns null for a missing or malformed parameter, so callers only have to check for null.
	 */
	private Long getLong(final HttpServletRequest request, final String name)
	{
		try
		{
			return Long.valueOf(request.getParameter(name));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private Integer getInteger(final HttpServletRequest request, final String name)
	{
		try
		{
			return Integer.valueOf(request.getParameter(name));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private String getDateAsString(long timeMs)
	{
		return DateTimeUtils.zdtFromMillis(timeMs).format(dateTimeFormat);
	}
	
	private String getNowAsString() {
		return DateTimeUtils.zdtFromMillis(System.currentTimeMillis()).format(dateTimeFormatNow);		
	}

	/**
	 * Any text that doesn't fit dateTimeFormat yields null, which the save path reports as
	 * "Invalid Time specified."
	 */
	private ZonedDateTime getDateFromString(final String date)
	{
		try
		{
			LocalDateTime dt = LocalDateTime.parse(date, dateTimeFormat);
			return ZonedDateTime.of(dt, ZoneId.systemDefault());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes the outcome of AJAX actions as one plain-text token rather than rendering a page
	 * template.
	 */
	private final class AjaxView implements View
	{
		@Override
		public String getContentType()
		{
			return "text/plain";
		}

		@Override
		public void render(final Map<String, ?> map, final HttpServletRequest request, final HttpServletResponse response)
				throws Exception
		{
			Map model = null;

			// Controllers pass the model under the "model" key; a flat map is used as the model
			// directly.
			Object modelObj = map.get("model");

			if (modelObj instanceof Map)
			{
				model = (Map) modelObj;
			}
			else
			{
				model = map;
			}

			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			try (PrintWriter writer = response.getWriter();)
			{
				String errStr = (String) model.get("err");
				if (StringUtils.isNotEmpty(errStr))
				{
					// An error is sent as "err|99" followed by the message, with no separator,
					// e.g. "err|99No Event ID provided".
					writer.print("err|99" + errStr);
				}
				else
				{
					writer.print("success");
				}
			}
		}
	}
}
