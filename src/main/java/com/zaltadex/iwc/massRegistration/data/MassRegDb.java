/*
 * Holds the data for one row of a mass registration: the raw field values from the input, the
 * row's position, and the state, message, database type, name, properties and SSL mode worked out
 * for it. New rows start as type UNKNOWN and state PENDING.
 */
package com.zaltadex.iwc.massRegistration.data;

import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.common.DataValidationUtils;
import com.telletix.dpa.database.properties.domain.enums.SslMode;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class MassRegDb {

	/**
	 * Allows br tags and links with href, rel and target. Jsoup forces rel to "noopener
	 * noreferrer" and target to "_blank" on every link that is kept.
	 */
	private static final Safelist SANITIZATION_TAG_WHITELIST_WITH_LINKS_AND_NEWLINES = new Safelist().addTags("br")
			.addAttributes("a", "href", "rel", "target").addEnforcedAttribute("a", "rel", "noopener noreferrer")
			.addEnforcedAttribute("a", "target", "_blank");
	private static final Safelist SANITIZATION_TAG_WHITELIST_WITH_ONLY_NEWLINES = new Safelist().addTags("br");

	/**
	 * EnumMap keeps one value per field, so adding the same field again replaces the earlier
	 * value.
	 */
	private final Map<MassRegField, String> parameters = new EnumMap<>(MassRegField.class);
	private final int order;
	private DatabaseType databaseType = DatabaseType.UNKNOWN;
	private String databaseName;
	private MassRegDbState registrationState = MassRegDbState.PENDING;
	@Nullable
	private String registrationMessage;
	private MonitoredDatabaseRegistrationProperties properties;
	private SslMode sslMode;

	public MassRegDb(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	public MassRegDbState getRegistrationState() {
		return registrationState;
	}

	public void setRegistrationState(MassRegDbState registrationState) {
		this.registrationState = registrationState;
	}

	/**
	 * Sets the message through setRegistrationMessage, so it is sanitized just as a message set on
	 * its own would be.
	 */
	public void setRegistrationState(MassRegDbState registrationState, String registrationMessage) {
		this.registrationState = registrationState;
		setRegistrationMessage(registrationMessage);
	}

	public String getRegistrationMessage() {
		return registrationMessage;
	}

	/**
	 * If DataValidationUtils reports external links, only br tags survive and links are stripped.
	 * Otherwise links are kept with the enforced rel and target. A null message stays null.
	 */
	public void setRegistrationMessage(String registrationMessage) {
		if (DataValidationUtils.hasExternalLinks(registrationMessage)) {
			this.registrationMessage = registrationMessage == null ? null
					: Jsoup.clean(registrationMessage, SANITIZATION_TAG_WHITELIST_WITH_ONLY_NEWLINES);
		} else {
			this.registrationMessage = registrationMessage == null ? null
					: Jsoup.clean(registrationMessage, SANITIZATION_TAG_WHITELIST_WITH_LINKS_AND_NEWLINES);
		}
	}

	/**
	 * Empty Optional when the name is empty; otherwise the name in upper case, e.g. "sales"
	 * becomes "SALES". The stored value itself is not changed.
	 */
	public Optional<String> getDatabaseName() {
		if (StringUtils.isEmpty(databaseName)) {
			return Optional.empty();
		}

		return Optional.of(databaseName.toUpperCase());
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public MonitoredDatabaseRegistrationProperties getProperties() {
		return properties;
	}

	public void setProperties(MonitoredDatabaseRegistrationProperties properties) {
		this.properties = properties;
	}

	public void addParameter(MassRegField parameter, String value) {
		parameters.put(parameter, value);
	}

	/**
	 * An absent field reads as an empty string.
	 */
	public String getParameter(MassRegField parameter) {
		return this.getParameter(parameter, "");
	}

	public String getParameter(MassRegField parameter, String defaultValue) {
		return parameters.getOrDefault(parameter, defaultValue);
	}

	/**
	 * The check ignores case and accepts Y, YES, 1 or TRUE. Anything else is false, including an
	 * absent field, "N" or "".
	 */
	public boolean getBooleanParameter(MassRegField parameter) {
		String dbField = this.getParameter(parameter, "");
		return ("Y".equalsIgnoreCase(dbField) || "YES".equalsIgnoreCase(dbField) || "1".equalsIgnoreCase(dbField)
				|| "TRUE".equalsIgnoreCase(dbField));
	}

	public SslMode getSslMode() {
		return sslMode;
	}

	public void setSslMode(SslMode sslMode) {
		this.sslMode = sslMode;
	}

}
