/*
 * Holds one lock resource. Its tag is fixed at construction, and it also carries optional
 * attributes, owner and waiter lists, and name/value pairs. A static table turns known tags into
 * readable labels for getLockName, and toString prints only the fields that are set.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

import com.zaltadex.ignite.common.utils.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceLock {
	/**
	 * These are the tags the label table knows. Lookup is case-sensitive, so a constructor tag
	 * must match one exactly (for example exchangeEvent, with its capital E) to get a label.
	 */
	public static final String OBJECT_LOCK = "objectlock";
	public static final String KEY_LOCK = "keylock";
	public static final String HOBT_LOCK = "hobtlock";
	public static final String RID_LOCK = "ridlock";
	public static final String PAGE_LOCK = "pagelock";
	public static final String METADATA_LOCK = "metadatalock";
	public static final String DATABASE_LOCK = "databaselock";
	public static final String EXCHANGE_EVENT = "exchangeEvent";
	
	private String id;
	private Integer dbid;
	private String objectName;
	private String mode;
	private Long associatedObjectId;
	private String subResource;
	private String dbName;
	private String waitType;
	private Long nodeId;
	private Long hobtId;
	private String indexName;
	private String classId;
	private Long objId;
	private Integer lockPartition;
	private Long fileId;
	private Long pageId;
	/**
	 * Stays null until the first addLockAttribute call, so getLockAttributes returns null rather
	 * than an empty list when nothing was added.
	 */
	private List<NameValuePair> attributes;
	private OwnerList ownerList;
	private WaiterList waiterList;
	/**
	 * The only field without a setter, and the key getLockName uses for its label lookup.
	 */
	private final String xmlLockName;
	
	/**
	 * Shared by all instances; after class initialisation it still grows whenever getLockName
	 * meets an unknown tag.
	 */
	private static final Map<String, String> keyNameMap = new HashMap<>();
	
	static {
		keyNameMap.put(OBJECT_LOCK, "Object Lock");
		keyNameMap.put(KEY_LOCK, "Key Lock");
		keyNameMap.put(HOBT_LOCK, "HoBT Lock");
		keyNameMap.put(RID_LOCK, "RID Lock");
		keyNameMap.put(PAGE_LOCK, "Page Lock");
		keyNameMap.put(METADATA_LOCK, "Metadata Lock");
		keyNameMap.put(DATABASE_LOCK, "Database Lock");
		keyNameMap.put(EXCHANGE_EVENT, "Exchange Event");
	}
	
	/**
	 * A null tag is accepted: getLockName then looks up null, which HashMap allows, stores null
	 * mapped to null, and returns null.
	 */
	public ResourceLock(String xmlLockName) {
		this.xmlLockName = xmlLockName;
	}
	
	public Integer getDbid() {
		return dbid;
	}
	public void setDbid(Integer dbid) {
		this.dbid = dbid;
	}
	public String getObjectName() {
		return objectName;
	}
	/**
	 * The setter is spelled setObjectname while the getter is getObjectName.
	 */
	public void setObjectname(String object) {
		this.objectName = object;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public Long getAssociatedObjectId() {
		return associatedObjectId;
	}
	public void setAssociatedObjectId(Long associatedObjectId) {
		this.associatedObjectId = associatedObjectId;
	}
	public String getSubResource() {
		return subResource;
	}
	public void setSubResource(String subResource) {
		this.subResource = subResource;
	}
	public String getDatabaseName() {
		return dbName;
	}
	public void setDatabaseName(String dbName) {
		this.dbName = dbName;
	}
	public String getWaitType() {
		return waitType;
	}
	public void setWaitType(String waitType) {
		this.waitType = waitType;
	}
	public Long getNodeId() {
		return nodeId;
	}
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}
	public Long getHobtId() {
		return hobtId;
	}
	public void setHobtId(Long hobtId) {
		this.hobtId = hobtId;
	}
	public String getIndexName() {
		return indexName;
	}
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}
	public Long getObjId() {
		return objId;
	}
	public void setObjId(Long objId) {
		this.objId = objId;
	}
	public Integer getLockPartition() {
		return lockPartition;
	}
	public void setLockPartition(Integer lockPartition) {
		this.lockPartition = lockPartition;
	}
	public Long getFileId() {
		return fileId;
	}
	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}
	public Long getPageId() {
		return pageId;
	}
	public void setPageId(Long pageId) {
		this.pageId = pageId;
	}
	
	/**
	 * value must be non-null, because what gets stored is the result of its toString(). Pairs keep
	 * call order, and repeated names are all kept.
	 */
	public void addLockAttribute(String name, Object value) {
		if (attributes == null)
			attributes = new ArrayList<>();
		attributes.add(new NameValuePair(name, value.toString()));
	}
	
	public List<NameValuePair> getLockAttributes(){
		return attributes;
	}
	
	public OwnerList getOwnerList() {
		return ownerList;
	}
	public void setOwnerList(OwnerList ownerList) {
		this.ownerList = ownerList;
	}
	public WaiterList getWaiterList() {
		return waiterList;
	}
	public void setWaiterList(WaiterList waiterList) {
		this.waiterList = waiterList;
	}
	
	/**
	 * Returns the label for a known tag, for example pagelock gives Page Lock. An unknown tag such
	 * as xyzlock is returned unchanged and stored mapped to itself, so later calls succeed on the
	 * first lookup.
	 */
	public String getLockName() {
		String name = keyNameMap.get(xmlLockName);
		if (name == null) {
			name = xmlLockName;
			keyNameMap.put(xmlLockName, name);
		}
		return name;
	}
	/**
	 * Despite its name, this returns the raw tag (for example pagelock), not anything from the
	 * attribute list.
	 */
	public String getLockAttribute() {
		return xmlLockName;
	}
	

	@Override
	public String toString() {
		final StringBuilder buff = new StringBuilder(getClass().getSimpleName());
		buff.append(" [").append(id);
		if (id != null)
			buff.append(" id=").append(id);
		// Each field from dbid on, including the owner and waiter lists, is appended with a
		// leading comma only when it is non-null, so unset fields leave no trace. The attribute
		// pairs and the tag are never printed.
		if (dbid != null)
			buff.append(", dbid=").append(dbid);
		if (objectName != null)
			buff.append(", objectName=").append(objectName);
		if (mode != null)
			buff.append(", mode=").append(mode);
		if (associatedObjectId != null)
			buff.append(", associatedObjectId=").append(associatedObjectId);
		if (subResource != null)
			buff.append(", subResource=").append(subResource);
		if (dbName != null)
			buff.append(", dbName=").append(dbName);
		if (waitType != null)
			buff.append(", waitType=").append(waitType);
		if (nodeId != null)
			buff.append(", nodeId=").append(nodeId);
		if (hobtId != null)
			buff.append(", hobtId=").append(hobtId);
		if (indexName != null)
			buff.append(", indexName=").append(indexName);
		if (classId != null)
			buff.append(", classId=").append(classId);
		if (objId != null)
			buff.append(", objId=").append(objId);
		if (lockPartition != null)
			buff.append(", lockPartition=").append(lockPartition);
		if (fileId != null)
			buff.append(", fileId=").append(fileId);
		if (pageId != null)
			buff.append(", pageId=").append(pageId);
		if (ownerList != null)
			buff.append(", ownerList=").append(ownerList);
		if (waiterList != null)
			buff.append(", waiterList=").append(waiterList);
		buff.append(']');
		return buff.toString();
	}
	
	
}
