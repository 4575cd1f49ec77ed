/*
 * Records whether a column is part of the primary key and of a foreign key, copied from
 * TableColumnKeyInfo by fromProperty. Its fields are primitives and there is no JsonInclude, so
 * both flags always appear.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.TableColumnKeyInfo;

public class TableColumnKeyInfoDTO {
	private final boolean primaryKey;
	private final boolean foreignKey;

	public TableColumnKeyInfoDTO(boolean primaryKey, boolean foreignKey) {
		this.primaryKey = primaryKey;
		this.foreignKey = foreignKey;
	}

	public static TableColumnKeyInfoDTO fromProperty(TableColumnKeyInfo keyInfo) {
		return new TableColumnKeyInfoDTO(keyInfo.isPrimaryKey(), keyInfo.isForeignKey());
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isForeignKey() {
		return foreignKey;
	}
}
