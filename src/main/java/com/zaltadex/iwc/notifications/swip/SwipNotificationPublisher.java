/*
 * Holds the severity and priority to use for SWIP notifications. Through the injected
 * NotificationService it either removes every notification of that type or adds one when none is
 * present.
 */
package com.zaltadex.iwc.notifications.swip;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes and publishes the SWIP Notification
 *
 */
public class SwipNotificationPublisher {

	private final static Logger LOGGER = LoggerFactory.getLogger( SwipNotificationPublisher.class );

	private NotificationService notificationService;
	private NotificationSeverity swipNotificationSeverity;
	private int swipNotificationPriority;
	
	public SwipNotificationPublisher( NotificationSeverity swipNotificationSeverity, int swipNotificationPriority ) {
		this.swipNotificationSeverity = swipNotificationSeverity;
		this.swipNotificationPriority = swipNotificationPriority;
	}

	/**
	 * Must be called before either method below, since both dereference this field without a null
	 * check.
	 */
	public void setNotificationService(
	        NotificationService notificationService ) {
		this.notificationService = notificationService;
	}
	
	public void removeAllSwipRelatedNotifications() {
		notificationService.removeAllNotificationsForType( SwipNotification.class );
	}
	
	public void publishNotification() {

		// Looks up any existing SWIP notification first, so repeated calls add nothing once one is
		// present.
		SwipNotification swipNotification = notificationService.getNotificationForType( SwipNotification.class );

		if( swipNotification == null ) {

			// Each new notification pairs the constructor's severity and priority with the green
			// custom style.
			swipNotification = new SwipNotification( swipNotificationSeverity, swipNotificationPriority, Notification.CustomStyle.GREEN );
			
			LOGGER.debug( "Publishing new SWIP notification of type: {}", swipNotification.getClass().getSimpleName() );

			notificationService.addNotification( swipNotification );

		} 
	}
}
