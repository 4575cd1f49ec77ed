/*
 * Logs Spring Web Flow lifecycle callbacks as one-line messages, each starting with the label
 * built by message and, when a flow is active, that flow's id. exceptionThrown has no level check
 * and logs at ERROR with a stack trace from stackToString. transitionExecuting logs at INFO;
 * session start and end, state entered and view rendered log at DEBUG; the other callbacks log at
 * TRACE. Each level-gated callback checks its level before building any string, so a disabled
 * level costs only that check. The only state is the logger.
 */
package com.zaltadex.idc.wizard.action;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.webflow.core.collection.AttributeMap;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.definition.FlowDefinition;
import org.springframework.webflow.definition.StateDefinition;
import org.springframework.webflow.definition.TransitionDefinition;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.FlowExecutionException;
import org.springframework.webflow.execution.FlowExecutionListenerAdapter;
import org.springframework.webflow.execution.FlowSession;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.execution.View;

/**
 * A flow execution listener that uses the {@link Logger} to log flow
 * execution events. If the log level of this event is TRACE it will provide more information.
 */
public class WizardFlowExecutionListener extends FlowExecutionListenerAdapter {

	/**
	 * Named from the runtime class through getClass(), so a subclass logs under its own class
	 * name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Logs out the event ID when an event is signaled.
	 */
	@Override
	public void eventSignaled(RequestContext context, Event event) {
		// The level check comes first so no StringBuilder or message work happens when TRACE is
		// off.
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "EVENT"));
			// With flow id "f1" and event id "next" this yields "Flow Action=EVENT;  Flow ID=f1;
			// Event ID=next".
			buf.append(";  Event ID=" + event.getId());
			logger.trace(buf.toString());
		}
	}

	/**
	 * logs the exception message and stack trace
	 */
	@Override
	public void exceptionThrown(RequestContext context, FlowExecutionException e) {
		// Without a level guard, the message and stack trace string are built on every exception
		// callback.
		StringBuilder buf = new StringBuilder(message(context, "EXCEPTION"));
		buf.append(";  Exception=");
		buf.append(e.getLocalizedMessage());
		// The newline puts the multi-line stack trace below the one-line summary.
		buf.append(";  Stack=\n");
		buf.append(stackToString(e));
		logger.error(buf.toString());
	}

	@Override
	public void paused(RequestContext context) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "PAUSED"));
			logger.trace(buf.toString());
		}
	}

	@Override
	public void requestProcessed(RequestContext context) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "REQUEST PROCESSED"));
			logger.trace(buf.toString());
		}
	}

	@Override
	public void requestSubmitted(RequestContext context) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "REQUEST SUBMITTED"));
			logger.trace(buf.toString());
		}
	}

	@Override
	public void resuming(RequestContext context) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "RESUMING"));
			logger.trace(buf.toString());
		}
	}

	@Override
	public void sessionCreating(RequestContext context, FlowDefinition definition) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "SESSION CREATING"));
			logger.trace(buf.toString());
		}
	}

	/**
	 * Logs the session end at level debug
	 */
	@Override
	public void sessionEnded(RequestContext context, FlowSession session, String outcome, AttributeMap output) {
		// Session end is logged at DEBUG, while sessionEnding below needs TRACE.
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "SESSION ENDED"));
			buf.append(";  Session Outcome=");
			// A null outcome is appended by StringBuilder as the text "null".
			buf.append(outcome);
			logger.debug(buf.toString());
		}
	}

	@Override
	public void sessionEnding(RequestContext context, FlowSession session, String outcome, MutableAttributeMap output) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "SESSION ENDING"));
			buf.append(";  Session Outcome=");
			buf.append(outcome);
			logger.trace(buf.toString());
		}
	}

	@Override
	public void sessionStarted(RequestContext context, FlowSession session) {
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "SESSION STARTED"));
			logger.debug(buf.toString());
		}
	}

	@Override
	public void sessionStarting(RequestContext context, FlowSession session, MutableAttributeMap input) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "SESSION STARTING"));
			logger.trace(buf.toString());
		}
	}

	@Override
	public void stateEntered(RequestContext context, StateDefinition previousState, StateDefinition newState) {
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "STATE ENTERED"));
			buf.append(";  Previous State ID=");
			// A null previous state is written as the literal NULL instead of being dereferenced.
			if (previousState != null)
				buf.append(previousState.getId());
			else
				buf.append("NULL");
			buf.append(";  New State ID=");
			// Unlike previousState, newState is dereferenced with no null check.
			buf.append(newState.getId());
			logger.debug(buf.toString());
		}
	}

	@Override
	public void stateEntering(RequestContext context, StateDefinition state) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "STATE ENTERING"));
			buf.append(";  State ID=");
			buf.append(state.getId());
			logger.trace(buf.toString());
		}
	}

	/**
	 * Logs the id of the transition executing at level INFO
	 */
	@Override
	public void transitionExecuting(RequestContext context, TransitionDefinition transition) {
		// The only callback logged at INFO, so transitions show at a level where the DEBUG and
		// TRACE callbacks stay hidden.
		if (logger.isInfoEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "TRANSITION EXECUTING"));
			buf.append(";  Transition ID=");
			buf.append(transition.getId());
			buf.append(";  Target State=");
			// Adds the id of the state the transition leads to, next to the transition's own id.
			buf.append(transition.getTargetStateId());
			logger.info(buf.toString());
		}
	}

	@Override
	public void viewRendered(RequestContext context, View view, StateDefinition viewState) {
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "VIEW RENDERED"));
			buf.append(";  View ID=");
			// The view's toString output is what appears under "View ID".
			buf.append(view.toString());
			logger.debug(buf.toString());
		}
	}

	@Override
	public void viewRendering(RequestContext context, View view, StateDefinition viewState) {
		if (logger.isTraceEnabled()) {
			StringBuilder buf = new StringBuilder(message(context, "VIEW RENDERING"));
			buf.append(";  View ID=");
			buf.append(view.toString());
			logger.trace(buf.toString());
		}
	}

	/**
	 * Builds the common prefix for every callback, e.g. action "PAUSED" in flow "f1" gives "Flow
	 * Action=PAUSED;  Flow ID=f1".
	 */
	private String message(RequestContext context, String action) {
		StringBuilder buf = new StringBuilder();
		buf.append("Flow Action=");
		buf.append(action);

		FlowDefinition activeFlow;
		// The flow id text is appended only after getActiveFlow returns, so when it throws the
		// result is just "Flow Action=" plus the action.
		try {
			activeFlow = context.getActiveFlow();
			buf.append(";  Flow ID=");
			buf.append(activeFlow.getId());
		} catch (IllegalStateException e) {
			// No active flow; the message goes out without a flow ID.
		}
		return buf.toString();
	}

	// returns a string trace of the stack
	private String stackToString(Throwable ex) {
		// printStackTrace writes through the PrintWriter into the StringWriter, turning the full
		// trace, causes included, into a String.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		return sw.toString();
	}

}
