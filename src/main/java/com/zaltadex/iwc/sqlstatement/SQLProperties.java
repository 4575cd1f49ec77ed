package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.ignite.common.utils.StringUtils;

public class SQLProperties {
	private Integer dbId;
	private String hash;
	private String oracleSqlId;
	private String name;
	private String originalName;
	private String desc;
	private String originalDesc;
	
	private boolean allowRename;
	private SQLText sqlText;
	private boolean matched;
	
	/**
	 * The starting name and description are kept as the originals that the change checks compare
	 * against.
	 */
	public SQLProperties(Integer dbId, String hash, String oracleSqlId, String name, String desc, boolean allowRename, boolean matched) {
		super();
		this.dbId = dbId;
		this.hash = hash;
		this.oracleSqlId = oracleSqlId;
		this.name = name;
		this.originalName = name;
		this.desc = desc;
		this.originalDesc = desc;
		this.allowRename = allowRename;
		this.matched = matched;
	}
	
	/**
	 * @return Whether the SQL statement this describes is allowed
	 * 				to have its name edited.
	 */
	public boolean getCanBeRenamed() {
		return allowRename;
	}
	
	/**
	 * @return Returns the dbId.
	 */
	public Integer getDatabaseId() {
		return dbId;
	}
	/**
	 * @return Returns the hash.
	 */
	public String getHash() {
		return hash;
	}
	
	/**
	 * @return Returns the Oracle sqlId.
	 */
	public String getOracleSqlId() {
		return oracleSqlId;
	}
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return desc;
	}
	/**
	 * @param newDescription The description to set.
	 */
	public void setDescription(String newDescription) {
		// Trimming means a value differing only in surrounding whitespace counts as unchanged
		// against the original. Null stays null.
		this.desc = newDescription != null ? newDescription.trim() : null;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param newName The name to set.
	 */
	public void setName(String newName) {
		// Trimmed for the same reason as the description. A null name clears it.
		this.name = newName != null ? newName.trim() : null;
	}
	
	public boolean getNameChanged() {
		// Compares the current name with the value given to the constructor, not with the previous
		// set.
		return !StringUtils.equals(name, originalName);
	}
	
	public boolean getDescriptionChanged() {
		return !StringUtils.equals(desc, originalDesc);
	}
	
	/**
	 * True when either the name or the description differs from its original.
	 */
	public boolean getPropertiesChanged() {
		return getNameChanged() || getDescriptionChanged();
	}
	
	/**
	 * @return Returns the sqlText.
	 */
	public SQLText getSQLText() {
		return sqlText;
	}
	/**
	 * @param sqlText The sqlText to set.
	 */
	public void setSQLText(SQLText sqlText) {	
		this.sqlText = sqlText;
	}
	
	/**
	 * Flag to indicate whether this sql statement's Text was able to be matched to a known sql text hash.
	 */
	public boolean isMatched() {
		return matched;
	}

	/**
	 * Only the flag changes. The name, the description and their originals are left as they are.
	 */
	public void setMatched(boolean matched) {
		this.matched = matched;
	}
}
