/*
 * REST view of one table column. fromProperty flattens the data-layer TableColumn: the type's
 * getDescription combines size, scale and size unit into one display string, while name,
 * nullability, default value and distinct-value count are copied unchanged.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Under NON_NULL a null defaultValue or distinctValues is left out of the JSON, but nullable is a
 * primitive and always appears.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableColumnDTO {
	private final String name;
	private final String type;
	private final boolean nullable;
	private final String defaultValue;
	private final Long distinctValues;

	public TableColumnDTO(String name, String type, boolean nullable, String defaultValue, Long distinctValues) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
		this.distinctValues = distinctValues;
	}

	public static TableColumnDTO fromProperty(TableColumn tableColumn) {
		return new TableColumnDTO(tableColumn.getName(),
				tableColumn.getType().getDescription(tableColumn.getSize(), tableColumn.getScale(), tableColumn.getSizeUnit()),
				tableColumn.isNullable(), tableColumn.getDefaultValue(), tableColumn.getDistinctValues());
	}

	public String getName() {
		return name;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getType() {
		return type;
	}

	public Long getDistinctValues() {
		return distinctValues;
	}
}
