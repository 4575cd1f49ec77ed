package com.zaltadex.iwc.utils;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ResourceBundle;

/**
 * Obtains a help link url
 *
 */
public final class HelpLink {
	/**
	 * Read once at class load; a property set later has no effect.
	 */
	private static final String OVERRIDDEN_HELP_URL = System.getProperty("com.zaltadex.help.url");

	/**
	 * A missing "idcWizard" bundle makes class initialization fail, so every method here becomes
	 * unusable.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("idcWizard");

	private HelpLink() {
	}

	
	/**
	 * General URL help link.
	 *
	 * @return link
	 */
	public static String getHelpUrlGeneral() {
		StringBuilder sb = new StringBuilder();
		sb.append(getHelpUrl());
		sb.append(resourceBundle.getString("html.help.file.general"));
		return sb.toString();
	}

	/**
	 * Help url for specific ldap/ad configuration step.
	 *
	 * @param currentStep current wizard step
	 * @return link.
	 */
	public static String getHelpUrlForLdapStep(String currentStep) {
		final String fileName;
		// A null step throws NullPointerException in the switch on a string.
		switch (currentStep) {
		case "connectionInfo":
			fileName = resourceBundle.getString("html.help.file.connInfo");
			break;
		case "baseSearchLocation":
			fileName = resourceBundle.getString("html.help.file.searchLocation");
			break;
		case "summary":
			fileName = resourceBundle.getString("html.help.file.summary");
			break;
		// Unknown steps fall back to the directory-service page.
		case "directoryService":
		default:
			fileName = resourceBundle.getString("html.help.file.selectType");
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(getHelpUrl());
		// The topic parameter is appended with "&", so the base URL must already contain a query
		// string.
		sb.append("&topic=");
		sb.append(resourceBundle.getString("html.help.family.configureAD"));
		sb.append(fileName);
		return sb.toString();
	}

	/**
	 * Help url for specific SAML configuration step.
	 *
	 * @param currentStep current wizard step
	 * @return link.
	 */
	public static String getHelpUrlForSamlStep(String currentStep) {
		final String fileName;
		switch (currentStep) {
		case "prepareIdP":
			fileName = resourceBundle.getString("html.help.file.selectType");
			break;
		case "configureDPA":
			fileName = resourceBundle.getString("html.help.file.configureDPA");
			break;
		case "summary":
			fileName = resourceBundle.getString("html.help.file.summary");
			break;
		// Unknown steps fall back to the same page as prepareIdP.
		default:
			fileName = resourceBundle.getString("html.help.file.selectType");
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(getHelpUrl());
		sb.append("&topic=");
		sb.append(resourceBundle.getString("html.help.family.configureSAML"));
		sb.append(fileName);
		return sb.toString();
	}

	/**
	 * Obtain supported repositories for ldap/ad configuration.
	 *
	 * @return supported repositories.
	 */
	public static String getSupportedRepositoryVersions() {
		StringBuilder sb = new StringBuilder();
		sb.append(getHelpUrl());
		sb.append(resourceBundle.getString("html.help.file.repo.versions"));
		return sb.toString();
	}

	/**
	 * Obtain supported monitor versions.
	 *
	 * @return link to supported monitor versions.
	 */
	public static String getSupportedMonitorVersions() {
		StringBuilder sb = new StringBuilder();
		sb.append(getHelpUrl());
		sb.append(resourceBundle.getString("html.help.file.monitor.versions"));
		return sb.toString();
	}

	/**
	 * Obtain version of documentation.
	 *
	 * @return version.
	 */
	public static String getHelpVersion() {
		return resourceBundle.getString("html.help.version");
	}

	/**
	 * Obtain root url address.
	 *
	 * @return url.
	 */
	private static String getHelpUrl() {
		final String helpVersion = getHelpVersion();
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotEmpty(OVERRIDDEN_HELP_URL)) {
			sb.append(OVERRIDDEN_HELP_URL);
		} else {
			sb.append(resourceBundle.getString("html.help.url"));
		}
		sb.append(helpVersion);
		return sb.toString();
	}
}
