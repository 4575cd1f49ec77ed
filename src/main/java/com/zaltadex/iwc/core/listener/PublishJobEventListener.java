/*
 * Receives each PublishJobEvent published in the Spring context and hands it to the injected
 * ManagedRepository.
 */
package com.zaltadex.iwc.core.listener;

import com.zaltadex.idc.springevents.PublishJobEvent;
import com.zaltadex.iwc.core.ManagedRepository;

import org.springframework.context.event.EventListener;

public class PublishJobEventListener {

	private ManagedRepository managedRepository;
	
	public void setManagedRepository(ManagedRepository mr) {
		this.managedRepository = mr;
	}
	
	@EventListener
	public void handlePublishJobEvent(PublishJobEvent pje) {
		// setManagedRepository must be called first, or this throws NullPointerException.
		managedRepository.handlePublishJobEvent(pje);
	}
}
