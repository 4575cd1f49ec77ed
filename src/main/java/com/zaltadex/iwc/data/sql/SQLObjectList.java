/*
 * Holds two ordered lists of SQLObject statements: a main list filled through the constructors and
 * add methods, and a separate cleanup list filled only through addSqlCleanupObject. Both getters
 * return the stored lists themselves, so changes made through them show up here.
 */
package com.zaltadex.iwc.data.sql;

import java.util.ArrayList;
import java.util.List;

public class SQLObjectList {
	private List<SQLObject> sqlObjects = new ArrayList<>();
	private List<SQLObject> sqlCleanupObjects = new ArrayList<>();

	public SQLObjectList() {
		// default
	}

	public SQLObjectList(SQLObject sqlObject) {
		sqlObjects.add(sqlObject);
	}

	public SQLObjectList(List<SQLObject> sqlObjectList) {
		sqlObjects.addAll(sqlObjectList);
	}

	public void addSqlObject(SQLObject sqlObject) {
		sqlObjects.add(sqlObject);
	}

	public void addAllSqlObjects(List<SQLObject> sqlObjectList) {
		sqlObjects.addAll(sqlObjectList);
	}

	public List<SQLObject> getSqlObjects() {
		return sqlObjects;
	}

	public void addSqlCleanupObject(SQLObject sqlObject) {
		sqlCleanupObjects.add(sqlObject);
	}

	public List<SQLObject> getSqlCleanupObjects() {
		return sqlCleanupObjects;
	}
}
