package com.zaltadex.iwc.rest.internal.sqlproperties.domain;

/**
 * Carries one SQL statement's properties between the REST API and the service layer, plus flags
 * that say which editable fields a client changed. SqlPropertiesUtils reads nameChanged and
 * descriptionChanged when it builds SQLProperties, and the controller fills showOracleSqlId from
 * the database rather than from stored data.
 */
public class SqlPropertiesDTO {

	private int databaseId;
	/**
	 * Numeric form of the statement hash; the service side holds it as a decimal string.
	 */
	private long hash;
	private String oracleSqlId;
	/**
	 * Not filled by convertFromLegacy; the controller sets it from the database's display setting.
	 */
	private boolean showOracleSqlId;
	private String name;
	/**
	 * Tells convertToLegacy to apply name through the setter; when false, name is passed unchanged
	 * to the constructor.
	 */
	private boolean nameChanged;
	private String description;
	/**
	 * Plays the same role as nameChanged, for description.
	 */
	private boolean descriptionChanged;
	/**
	 * Filled only when the GET request asks for "sqlText"; otherwise null.
	 */
	private String sqlText;
	private boolean renamingSupported;
	private boolean matched;

	public int getDatabaseId() {
		return databaseId;
	}

	public SqlPropertiesDTO setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
		return this;
	}

	public long getHash() {
		return hash;
	}

	public SqlPropertiesDTO setHash(long hash) {
		this.hash = hash;
		return this;
	}

	public String getOracleSqlId() {
		return oracleSqlId;
	}

	public SqlPropertiesDTO setOracleSqlId(String oracleSqlId) {
		this.oracleSqlId = oracleSqlId;
		return this;
	}

	public boolean isShowOracleSqlId() {
		return showOracleSqlId;
	}

	public SqlPropertiesDTO setShowOracleSqlId(boolean showOracleSqlId) {
		this.showOracleSqlId = showOracleSqlId;
		return this;
	}

	public String getName() {
		return name;
	}

	public SqlPropertiesDTO setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isNameChanged() {
		return nameChanged;
	}

	public SqlPropertiesDTO setNameChanged(boolean nameChanged) {
		this.nameChanged = nameChanged;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public SqlPropertiesDTO setDescription(String description) {
		this.description = description;
		return this;
	}

	public boolean isDescriptionChanged() {
		return descriptionChanged;
	}

	public SqlPropertiesDTO setDescriptionChanged(boolean descriptionChanged) {
		this.descriptionChanged = descriptionChanged;
		return this;
	}

	public String getSqlText() {
		return sqlText;
	}

	public SqlPropertiesDTO setSqlText(String sqlText) {
		this.sqlText = sqlText;
		return this;
	}

	public boolean isRenamingSupported() {
		return renamingSupported;
	}

	public SqlPropertiesDTO setRenamingSupported(boolean renamingSupported) {
		this.renamingSupported = renamingSupported;
		return this;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

}
