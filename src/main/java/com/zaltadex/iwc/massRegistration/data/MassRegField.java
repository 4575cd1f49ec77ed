/*
 * Defines the columns of a mass registration row. Each column has a display name, a mandatory flag
 * and a secret flag. Only DATABASE_TYPE and SERVER are mandatory. PRIVILEGED_PASSWORD,
 * MONITORING_PASSWORD and ORACLE_SYS_PASSWORD are the only secret columns.
 */
package com.zaltadex.iwc.massRegistration.data;

public enum MassRegField {

	DATABASE_TYPE           ("Database Type", true),
	DISPLAY_NAME            ("Display Name", false),
	SERVER                  ("Server", true),
	PORT                    ("Port", false),
	ORACLE_SERVICE_NAME     ("Service Name", false),
	ORACLE_SID              ("SID", false),
	DATABASE                ("Database", false),
	PRIVILEGED_USER         ("Privileged User", false),
	PRIVILEGED_PASSWORD     ("Privileged User Password", false, true),
	MONITORING_USER         ("Monitoring User", false),
	MONITORING_PASSWORD     ("Monitoring User Password", false, true),
	MONITORING_USER_CREATE  ("Create Monitoring User (Y/N)", false),
	DEPLOYMENT              ("Deployment", false, false),
	REPOSITORY_TABLESPACE   ("Repository Tablespace", false),

	SQL_SERVER_DOMAIN                 ("Domain", false),
	SQL_SERVER_WINDOWS_AUTHENTICATION ("Windows Authentication (Y/N)", false),

	ORACLE_SYS_PASSWORD             ("SYS Password", false, true),
	ORACLE_MONITORING_USER_TABLESPACE ("Monitoring User Tablespace", false),
	ORACLE_MONITORING_USER_TEMP_TABLESPACE ("Monitoring User Temp Tablespace", false),


	SSL_MODE                        ("SSL mode",false),

	CYBERARK_QUERY("CyberArk query", false),


	ORACLE_E_BUSINESS               ("E-Business Suite (Y/N)", false),

	ADDITIONAL_JDBC_URL_PROPERTIES("Additional JDBC URL Properties", false),

	ADDITIONAL_CONNECTION_PROPERTIES("Additional Connection Properties", false),

	DATABASE_GROUP                  ("Database Group", false),

	AUTHENTICATION_METHOD           ("Authentication Method", false),
	GMSA_AUTHENTICATION             ("Is gMSA? (Y/N)", false);


	private final String name;
	private final boolean mandatory;
	private final boolean secret;

	/**
	 * Delegates with secret set to false. Only constants given a third argument of true become
	 * secret; DEPLOYMENT passes false explicitly.
	 */
	private MassRegField(String name, boolean mandatory) {
		this(name, mandatory, false);
	}

	private MassRegField(String name, boolean mandatory, boolean secret) {
		this.name = name;
		this.mandatory = mandatory;
		this.secret = secret;
	}

	/**
	 * Returns the display label, not the constant's enum name; for example SSL_MODE returns "SSL
	 * mode".
	 */
	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isSecret() {
		return secret;
	}
}
