/*
 * Presents a read-only view of one AlertTemplate, passing most getters straight through to the
 * wrapped template. Parameter data is reshaped into name-keyed maps. These maps are built on first
 * request and then cached in this object, so later changes to the template's parameter lists are
 * not seen. The list-based parameter getters and the return-value getter return null. The map
 * getters and the separate return-unit and multiple-return getters carry that data instead.
 */
package com.zaltadex.iwc.alerts.alertTemplate.impl;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateReturnValue;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateStatus;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateSystemParameter;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateUserParameter;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.alertTemplate.CategoryType;
import com.zaltadex.iwc.alerts.alertTemplate.ExecutableType;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertTemplateViewImpl implements AlertTemplateView {

	/**
	 * The wrapped template; every delegating getter dereferences it, so it must be non-null for
	 * those calls to work.
	 */
	private AlertTemplate alertTemplate;

	/**
	 * Maps parameter name to value; getSystemParameters fills it once from the template's system
	 * parameters.
	 */
	private Map<String, String> systemParameters;
	/**
	 * userParameters and userParameterLabels are only ever created together in getUserParameters,
	 * so a null in either means both still need building.
	 */
	private Map<String, String> userParameters;
	private Map<String, String> userParameterLabels;

	public AlertTemplateViewImpl(AlertTemplate alertTemplate) {
		this.alertTemplate = alertTemplate;
	}

	/**
	 * Keeps instances from being built without a template, since nothing else sets alertTemplate.
	 */
	private AlertTemplateViewImpl() {
		// prevent
	}

	@Override
	public CategoryType getCategory() {
		return this.alertTemplate.getCategory();
	}

	@Override
	public String getDescription() {
		return this.alertTemplate.getDescription();
	}

	@Override
	public String getTemplateId() {
		return this.alertTemplate.getTemplateId();
	}

	@Override
	public String getName() {
		return this.alertTemplate.getName();
	}

	/**
	 * Reads the wrapped template's return value object directly, because this view's own
	 * getAlertTemplateReturnValue returns null.
	 */
	@Override
	public String getReturnUnits() {
		return this.alertTemplate.getAlertTemplateReturnValue().getUnits();
	}

	@Override
	public AlertResultType getReturnType() {
		return this.alertTemplate.getReturnType();
	}

	@Override
	public boolean isMultipleReturn() {
		return this.alertTemplate.getAlertTemplateReturnValue()
				.isMultipleEnabled();
	}

	public AlertTemplate getAlertTemplate() {
		return this.alertTemplate;
	}

	/**
	 * When multiple return values are off, this returns null even if a label is stored on the
	 * return value.
	 */
	@Override
	public String getMultipleLabel() {
		AlertTemplateReturnValue alertTemplateReturnValue = this.alertTemplate
				.getAlertTemplateReturnValue();
		if (alertTemplateReturnValue.isMultipleEnabled()) {
			return alertTemplateReturnValue.getMultipleLabel();
		}
		return null;
	}

	@Override
	public ExecutableType getExecutableType() {
		return this.alertTemplate.getExecutableType();
	}

	@Override
	public String getExecutableValue() {
		return this.alertTemplate.getExecutableValue();
	}

	@Override
	public Map<String, String> getSystemParameters() {
		// If two system parameters share a name, the later one in the template's list overwrites
		// the earlier value.
		if (this.systemParameters == null) {
			this.systemParameters = new HashMap<String, String>();
			for (AlertTemplateSystemParameter alertTemplateSystemParameter : this.alertTemplate
					.getAlertTemplateSystemParameters()) {
				this.systemParameters.put(alertTemplateSystemParameter
						.getName(),
						alertTemplateSystemParameter.getValue());
			}
		}
		return this.systemParameters;
	}

	@Override
	public Map<String, String> getUserParameterLabels() {
		// Labels are only filled as a side effect of building the user parameter map, so that
		// build runs here and its result is ignored.
		if (this.userParameterLabels == null) {
			getUserParameters();
		}
		return this.userParameterLabels;
	}

	@Override
	public Map<String, String> getUserParameters() {
		if (this.userParameters == null) {
			this.userParameters = new HashMap<String, String>();
			this.userParameterLabels = new HashMap<String, String>();
			for (AlertTemplateUserParameter alertTemplateUserParameter : this.alertTemplate
					.getAlertTemplateUserParameters()) {
				// This map holds each parameter's datatype, not a value; for duplicate names the
				// last entry wins.
				this.userParameters.put(alertTemplateUserParameter.getName(),
						alertTemplateUserParameter.getDatatype());
				String label = alertTemplateUserParameter.getLabel();
				// When StringUtils.isEmpty reports the label empty, the name is used instead, so a
				// parameter named threshold with no label is labelled threshold.
				if (StringUtils.isEmpty(label)) {
					label = alertTemplateUserParameter.getName();
				}
				this.userParameterLabels.put(
						alertTemplateUserParameter.getName(),
						label);
			}
		}
		return this.userParameters;
	}

	@Override
	public List<AlertTemplateDatabase> getAlertTemplateDatabases() {
		return this.alertTemplate.getAlertTemplateDatabases();
	}

	@Override
	public List<AlertTemplateStatus> getAlertTemplateStatuses() {
		return this.alertTemplate.getAlertTemplateStatuses();
	}

	@Override
	public boolean isMultipleDatabasesAllowed() {
		return true;
	}

	@Override
	public List<AlertTemplateUserParameter> getAlertTemplateUserParameters() {
		// Use getUserParameters() instead.
		return null;
	}

	@Override
	public List<AlertTemplateSystemParameter> getAlertTemplateSystemParameters() {
		// Use getSystemParameters() instead.
		return null;
	}

	@Override
	public AlertTemplateReturnValue getAlertTemplateReturnValue() {
		// Use the other methods to get return value data.
		return null;
	}

	@Override
	public List<String> getEventClasses() {
		return this.alertTemplate.getEventClasses();
	}

	@Override
	public boolean isDatabaseValidForTemplate(MonitoredDatabase database) {
		return this.alertTemplate.isDatabaseValidForTemplate(database);
	}

	@Override
	public boolean isCleanOnInactive() {
		return this.alertTemplate.isCleanOnInactive();
	}

	@Override
	public boolean isSupportDataCollection() {
		return this.alertTemplate.isSupportDataCollection();
	}

}
