/*
 * Answers POST requests for the event annotations of one database over a time range, as plain
 * text. Custom requests read events from the custom events provider. Other request types gather
 * vSphere events for each virtual machine residency of the database into one aggregate collection.
 * All events are added to an EventAnnotationGroup, and whether the user may manage them is decided
 * from the first custom event's database. EventAnnotationUtils then turns the group into four HTML
 * parts, which the inner view joins with "|99" after "success", or it writes "err|99" with a
 * message.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.vsphere.residency.Residency;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.Event;
import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.events.annotations.EventAnnotationGroup;
import com.zaltadex.iwc.events.annotations.EventAnnotationUtils;
import com.zaltadex.iwc.events.service.CustomEventsDataProvider;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.vsphere.events.AggregateVSphereEventCollection;
import com.zaltadex.iwc.vsphere.events.VSphereEventCollection;
import com.zaltadex.iwc.vsphere.events.service.VSphereEventsDataProviderService;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class EventAnnotationController extends AbstractRepoController {

	private VSphereEventsDataProviderService eventProviderService;
	private VSphereResidencyService residencyService;
	private CustomEventsDataProvider customEventProvider;
	/**
	 * This view holds no state, so the single instance is reused for every request.
	 */
	private final View eventView = new EventAnnotationView();

	public void setEventProviderService(VSphereEventsDataProviderService eventProviderService) {
		this.eventProviderService = eventProviderService;
	}

	public void setCustomEventsDataProvider(CustomEventsDataProvider customEventProvider) {
		this.customEventProvider = customEventProvider;
	}

	/**
	 * Set residencyService 
	 * @param residencyService the residencyService to set
	 */
	public void setResidencyService(VSphereResidencyService residencyService) {
		this.residencyService = residencyService;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();
		if(!isPost(request)) {
			return methodNotAllowed(response, model);
		}
		
		try {
			// A missing or malformed id, time or request type throws here. The general catch below
			// reports it in "err" as the exception's toString.
			Integer databaseId = Integer.valueOf(request.getParameter("dbId"));
			long startTime = Long.parseLong(request.getParameter("startTime"));
			long endTime = Long.parseLong(request.getParameter("endTime"));
			EventRequestType eventRequestType = EventRequestType.valueOf(request.getParameter("requestType"));
			// Make sure the user has authorization to this database
			getRepository().getDatabaseById(databaseId);

			EventCollection eventCollection = null;

			if(eventRequestType == EventRequestType.CUSTOM) {
				// If its a custom type, build from the custom event data provider
				eventCollection = customEventProvider.getCustomEvents(databaseId, startTime, endTime);
			}
			else {
				// Otherwise collect the vSphere events of each residency
				List<Residency> residencies = residencyService.getDatabaseResidencyTimeline(databaseId, startTime, endTime).getVirtualMachineResidencies();
				// The aggregate covers the full requested range and request type, while each
				// residency is fetched only over its own start and end times.
				AggregateVSphereEventCollection residencyCollection = new AggregateVSphereEventCollection(startTime, endTime, eventRequestType);
				// Assigned before the loop, so a database with no residencies still yields an
				// empty, non-null collection and an empty dialog.
				eventCollection = residencyCollection;
				for(Residency residency : residencies) {
					long guestId = residency.getId();
					long fetchStart = residency.getStartTime();
					long fetchEnd = residency.getEndTime();
					boolean withVsphere = false;
					VSphereEventCollection residencyEventCollection = eventProviderService.getVsphereEvents(guestId, fetchStart, fetchEnd, eventRequestType, withVsphere);
					// Null or empty results for a residency are skipped, so only residencies that
					// have events are added to the aggregate.
					if((residencyEventCollection != null) && (residencyEventCollection.getEventCount() > 0)) {
						residencyCollection.addEventCollection(residencyEventCollection);
					}
					eventCollection = residencyCollection;
				}
			}

			// Only a null result from the custom provider reaches the else case; the model then
			// lacks "dialogParts" and the view writes "err|99Invalid model".
			if(eventCollection != null) {
				boolean userCanManageRepo = false;

				// Only the database of the first custom event is checked for management rights
				Integer customEventDatabaseId = null;
				EventAnnotationGroup eventAnnotationGroup = new EventAnnotationGroup();
				for(Event e : (List<Event>) eventCollection.getEvents()) {
					eventAnnotationGroup.addEvent(e);

					// vSphere events never match here, so for non-custom requests
					// userCanManageRepo stays false unless the collection holds a CustomEvent.
					if((e instanceof CustomEvent) && (customEventDatabaseId == null)) {
						customEventDatabaseId = ((CustomEvent)e).getDatabaseId();
						userCanManageRepo = getUserCanManageRepository(customEventDatabaseId);
					}
				}

				String [] annotationsHTML = EventAnnotationUtils.buildEventAnnotationDialogHTML(eventAnnotationGroup, eventRequestType, userCanManageRepo, request.getParameter("categoryId"));
				model.put("dialogParts", annotationsHTML);
			}
		} catch (UnauthorizedDatabaseAccessException e) {
			// This catch must come before the general one, so authorization failures show a fixed
			// message rather than the exception text.
			model.put("err", "You do not have the required permissions.");
		} catch (Exception e) {
			logger.error("Error getting event annotations.", e);
			model.put("err", e.toString());
		}

		return new ModelAndView(eventView, model);
	}

	/**
	 * Returns true only when the repository exists, the database lookup succeeds, the user can
	 * manage its monitoring and the repository is not in demo mode. Any exception during the
	 * lookup yields false.
	 */
	private boolean getUserCanManageRepository(Integer customEventDatabaseId) {
		boolean userCanManageRepo = false;
		Repository repository = null;
		try {
			// See if the user is allowed to delete or edit
			repository = getRepository();
			// Make sure the user has authorization to this database
			if(repository != null) {
				MonitoredDatabase database = repository.getDatabaseById(customEventDatabaseId);	// Make sure user has access to this database
				userCanManageRepo = ((database == null) ? false : database.getUserCanManageMonitoring());
			}
		} catch (Exception e) {
			// ignore as already set to false
		}
		// Demo mode overrides the monitoring right, and the null check keeps isDemoMode from being
		// called on a missing repository.
		return userCanManageRepo && (repository != null) && !repository.isDemoMode();
	}

	/**
	 * Plain text view returning either an error message or the dialog parts, separated by "|99"
	 *
	 */
	private class EventAnnotationView implements View {

		@Override
		public String getContentType() {
			return "text/plain";
		}

		@Override
		public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter writer = response.getWriter();

            String err = (String) model.get("err");
            // An empty or whitespace-only "err" counts as no error, so the success branch runs.
            if(StringUtils.hasText(err)) {
            	// This is an error...
            	writer.print("err|99"+err);
            }
            else {
            	// Else this is a success with the four dialog parts
            	String [] eventAnnotationDialogParts = (String []) model.get("dialogParts");
            	if(eventAnnotationDialogParts != null) {
            		String successText = "success|99"+eventAnnotationDialogParts[0];
            		successText += "|99"+eventAnnotationDialogParts[1];
            		successText += "|99"+eventAnnotationDialogParts[2];
            		successText += "|99"+eventAnnotationDialogParts[3];
            		writer.print(successText);
            	}
            	else {
            		// Invalid Model
            		writer.print("err|99Invalid model");
            	}
            }
			// Flushing and closing the writer completes the response body.
			writer.flush();
            writer.close();
		}
	}
}
