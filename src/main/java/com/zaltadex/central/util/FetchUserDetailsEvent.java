/*
 * Spring application event that carries nothing beyond its source object.
 */
package com.zaltadex.central.util;

import org.springframework.context.ApplicationEvent;

public class FetchUserDetailsEvent extends ApplicationEvent {

	public FetchUserDetailsEvent(Object source) {
		super(source);
	}

}
