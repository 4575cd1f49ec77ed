package com.zaltadex.idc.wizard.action;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.wizard.WizardDatabaseType;
import com.zaltadex.idc.wizard.command.IDCFormData;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.oracle.TablespaceStatus;
import com.zaltadex.idc.wizard.services.WizardService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.Errors;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Base of the setup wizard's flow actions: access to the wizard form object, the database types
 * offered, required-field checks, turning validation results into form errors or warnings, polling
 * the status of a running wizard activity, and remembering choices in cookies. Texts come from the
 * idcWizard resource bundle.
 */
public abstract class WizardFormAction extends FormAction {

	private static final String LABELS_BUNDLE = "idcWizard";
	/**
	 * 365 days in seconds: 365 × 24 × 60 × 60 = 31,536,000.
	 */
	private static final int COOKIE_MAX_AGE_SECONDS = 365 * 24 * 60 * 60;

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Loaded for the default locale when the instance is created. A missing bundle throws
	 * MissingResourceException at that point.
	 */
	protected final ResourceBundle labels = ResourceBundle.getBundle(LABELS_BUNDLE);

	protected CredentialsInitializer credentialsInitializer;
	private DatabaseManager databaseManager;
	private IgniteParameterService parameterService;
	/**
	 * Starts empty, so getDatabaseType returns null until the types are set.
	 */
	private List<WizardDatabaseType> databaseTypes = new ArrayList<>();
	private int numberOfWizardSteps;
	private int numberOfWizardStepsMySQL;
	private int numberOfWizardStepsAzure;

	/**
	 * The help family of the wizard pages, shown with the help links.
	 */
	protected abstract String getWizardFamily();

	/**
	 * Clears form data derived from earlier input, called by the flow when that input changes.
	 */
	public abstract void resetDerived(RequestContext context) throws Exception;

	/**
	 * Reports the state of the wizard form: an error once it failed. Wizards that start an
	 * activity report its progress instead.
	 */
	public Event getStatus(RequestContext context) throws Exception {
		return getIDCFormObject(context).isFailed() ? error() : success();
	}

	/**
	 * Sets up the form object and tags it with the wizard family.
	 */
	@Override
	public Event setupForm(RequestContext context) throws Exception {
		// The superclass creates the form object first, so the cast below finds it.
		Event event = super.setupForm(context);
		getIDCFormObject(context).setWizardFamily(getWizardFamily());
		return event;
	}

	protected IDCFormData getIDCFormObject(RequestContext context) throws Exception {
		return (IDCFormData) getFormObject(context);
	}

	/**
	 * Copies the actions recorded so far for the form's activity (its guid) into the form, and
	 * marks the form complete or failed once the activity's last action says so.
	 */
	protected Event getStatus(IDCFormData formData, WizardService service) {
		String activityId = formData.getGuid();
		// Without a guid no activity has been started, and there is nothing to poll.
		if (StringUtils.isEmpty(activityId)) {
			return error();
		}
		formData.setWizardActions(service.getActions(activityId));
		formData.setWarningActions(service.getWarnings(activityId));
		WizardAction lastAction = service.getLastAction(activityId);
		// Only the final action decides the outcome. While the activity runs, both flags keep
		// their current values.
		if (lastAction != null && lastAction.isLastAction()) {
			if (lastAction.getActionType() == WizardAction.FAILED || lastAction.getActionType() == WizardAction.CANCELLED) {
				formData.setFailed(true);
			} else {
				formData.setComplete(true);
			}
		}
		return success();
	}

	/**
	 * Rejects an empty field, naming it by its own name.
	 *
	 * @return true when the value is empty
	 */
	protected boolean isFieldNull(Errors errors, String field, String value) {
		return isFieldNull(errors, field, value, null);
	}

	/**
	 * Rejects an empty field, naming it by the label under the given key of the wizard bundle.
	 *
	 * @return true when the value is empty
	 */
	protected boolean isFieldNull(Errors errors, String field, String value, String labelKey) {
		if (StringUtils.hasText(value)) {
			return false;
		}
		String label = getLabel(labelKey, field);
		// For example, a missing host gives error.required with the default message "host is
		// required.".
		errors.rejectValue(field, "error.required", new Object[] {label}, label + " is required.");
		return true;
	}

	/**
	 * Turns the outcome of a connection check into an error, or a warning on the form for the
	 * statuses the wizard can carry on with (the database is the repository, InnoDB file per table
	 * is off).
	 *
	 * @param user which credentials were checked: "admin", "ignite" (the monitoring user) or
	 *             "credentialsQuery"
	 */
	protected void validateConnectionStatus(String user, Errors errors, AbstractDatabaseValidationResult result,
	                                        IDCFormData formData) {
		DatabaseStatus status = result.getStatus();
		// A null status passes as if the check had succeeded.
		if (status == null || status == DatabaseStatus.VALID) {
			return;
		}
		String message;
		if (status == DatabaseStatus.CONNECTION_FAILED) {
			message = "Connection failed";
			if (result.getConnectionFailureReason() != null) {
				message += ": " + result.getConnectionFailureReason().getDescription();
			}
		} else {
			// DATABASE_IS_REPOSITORY becomes "Database is repository".
			message = describe(status.name());
		}
		if (result.getConnectionException() != null && result.getConnectionException().getMessage() != null) {
			message += " (" + result.getConnectionException().getMessage() + ")";
		}
		switch (status) {
		case DATABASE_IS_REPOSITORY:
		case INNODB_FILE_PER_TABLE_NOT_ENABLED:
			formData.getWarnings().add(message);
			// warningsLength is kept equal to the list size after every add.
			formData.setWarningsLength(formData.getWarnings().size());
			break;
		default:
			logger.debug("Validation of {} credentials failed: {}", user, message);
			// The error code is built from the user and the status, for example
			// "error.ignite.status.connection_failed". Locale.ROOT keeps the lowercasing
			// independent of the default locale.
			errors.reject("error." + user + ".status." + status.name().toLowerCase(Locale.ROOT), new Object[] {message}, message);
			break;
		}
	}

	/**
	 * Turns the outcome of a user check into an error.
	 *
	 * @param monitoringUser whether the user checked is the monitoring user
	 * @param repositoryUser whether the user checked is the repository user
	 */
	protected void validateIgniteUserStatus(Errors errors, UserValidationResult result, IDCFormData formData,
	                                        boolean monitoringUser, boolean repositoryUser) {
		UserStatus status = result.getStatus();
		if (status == null || status == UserStatus.VALID) {
			return;
		}
		// When both flags are true, the monitoring user wins.
		String userKind = monitoringUser ? "Monitoring user" : repositoryUser ? "Repository user" : "User";
		StringBuilder message = new StringBuilder(userKind);
		if (StringUtils.hasText(result.getUser())) {
			message.append(" [").append(result.getUser()).append(']');
		}
		message.append(": ").append(describe(status.name()));
		if (result.getConnectionException() != null && result.getConnectionException().getMessage() != null) {
			message.append(" (").append(result.getConnectionException().getMessage()).append(')');
		} else if (result.getUserCreationException() != null && result.getUserCreationException().getMessage() != null) {
			message.append(" (").append(result.getUserCreationException().getMessage()).append(')');
		}
		if (result.isMissingRequirements()) {
			message.append(' ').append(result.getMissingRequirementsText(" "));
		}
		logger.debug("Validation of the {} failed: {}", userKind.toLowerCase(Locale.ROOT), message);
		errors.reject("error.user.status." + status.name().toLowerCase(Locale.ROOT), new Object[] {message.toString()},
				message.toString());
	}

	/**
	 * Turns the outcome of an Oracle tablespace check into an error; too little or unknown free
	 * space for data only gives a warning on the form.
	 */
	protected void validateTablespaceStatus(IDCFormData formData, Errors errors, TablespaceStatus status) {
		if (status == null || status == TablespaceStatus.VALID) {
			return;
		}
		// This uses the enum's own toString, not describe, so the constant name appears as is.
		String message = "Tablespace: " + status;
		if (status == TablespaceStatus.BELOW_RECOMMENDED_SPACE_FOR_DATA || status == TablespaceStatus.UNKNOWN_FREE_SPACE) {
			formData.getWarnings().add(message);
			formData.setWarningsLength(formData.getWarnings().size());
		} else {
			errors.reject("error.tablespace.status." + status.name().toLowerCase(Locale.ROOT), new Object[] {message}, message);
		}
	}

	protected DatabaseMonitor getDatabaseMonitorByID(int databaseId) {
		return databaseManager.getDatabaseMonitorByID(databaseId);
	}

	/**
	 * The value of a cookie the wizard set earlier, or null.
	 */
	protected String getWizardCookieValue(RequestContext context, String name) {
		HttpServletRequest request = (HttpServletRequest) ((ServletExternalContext) context.getExternalContext()).getNativeRequest();
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries no cookies.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					try {
						// A malformed escape such as "%zz" throws IllegalArgumentException; such a
						// cookie is treated as absent.
						return URLDecoder.decode(cookie.getValue(), "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						logger.debug("Cannot decode wizard cookie {}", name, e);
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Remembers a value for a year in a cookie of the web application, not readable by scripts.
	 */
	protected void setWizardCookie(RequestContext context, String name, String value) throws UnsupportedEncodingException {
		ServletExternalContext externalContext = (ServletExternalContext) context.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) externalContext.getNativeRequest();
		HttpServletResponse response = (HttpServletResponse) externalContext.getNativeResponse();
		// A null value writes an empty cookie with max age 0, which deletes it. URLEncoder turns a
		// space into "+", and URLDecoder turns it back.
		Cookie cookie = new Cookie(name, value == null ? "" : URLEncoder.encode(value, "UTF-8"));
		// The root application has an empty context path, so "/" is used for it.
		cookie.setPath(StringUtils.hasText(request.getContextPath()) ? request.getContextPath() : "/");
		cookie.setMaxAge(value == null ? 0 : COOKIE_MAX_AGE_SECONDS);
		cookie.setHttpOnly(true);
		// The cookie is marked Secure only for HTTPS requests, so it is still set over plain HTTP.
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
	}

	public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
		this.credentialsInitializer = credentialsInitializer;
	}

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public IgniteParameterService getParameterService() {
		return parameterService;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	/**
	 * The database types the wizard offers, in display order.
	 */
	public List<WizardDatabaseType> getDatabaseTypes() {
		return databaseTypes;
	}

	public void setDatabaseTypes(List<WizardDatabaseType> databaseTypes) {
		this.databaseTypes = databaseTypes;
	}

	/**
	 * The first database type offered with the given database name (case ignored), or null.
	 */
	public WizardDatabaseType getDatabaseType(String databaseName) {
		for (WizardDatabaseType databaseType : databaseTypes) {
			// Types without a name are skipped, and a null databaseName never matches.
			if (databaseType.getDatabaseName() != null && databaseType.getDatabaseName().equalsIgnoreCase(databaseName)) {
				return databaseType;
			}
		}
		return null;
	}

	public int getNumberOfWizardSteps() {
		return numberOfWizardSteps;
	}

	public void setNumberOfWizardSteps(int numberOfWizardSteps) {
		this.numberOfWizardSteps = numberOfWizardSteps;
	}

	public int getNumberOfWizardStepsMySQL() {
		return numberOfWizardStepsMySQL;
	}

	public void setNumberOfWizardStepsMySQL(int numberOfWizardStepsMySQL) {
		this.numberOfWizardStepsMySQL = numberOfWizardStepsMySQL;
	}

	public int getNumberOfWizardStepsAzure() {
		return numberOfWizardStepsAzure;
	}

	public void setNumberOfWizardStepsAzure(int numberOfWizardStepsAzure) {
		this.numberOfWizardStepsAzure = numberOfWizardStepsAzure;
	}

	private String getLabel(String labelKey, String defaultLabel) {
		// A missing key, or none given, falls back to the field name.
		if (labelKey != null) {
			try {
				return labels.getString(labelKey);
			} catch (MissingResourceException e) {
				logger.trace("No wizard label {}", labelKey);
			}
		}
		return defaultLabel;
	}

	/**
	 * "NON_ADMIN_USER" gives "Non admin user".
	 */
	private static String describe(String constantName) {
		String text = constantName.replace('_', ' ').toLowerCase(Locale.ROOT);
		// This assumes a non-empty name, which enum constants always have; an empty string would
		// throw at charAt(0).
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
