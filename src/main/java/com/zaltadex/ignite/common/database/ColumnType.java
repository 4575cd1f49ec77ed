package com.zaltadex.ignite.common.database;

import java.io.Serializable;
import java.util.Objects;

/**
 * Interface represents type of a column used in database. It allows describe
 * database specific type.
 *
 */
public interface ColumnType extends Serializable {

	/**
	 * @return Name of type
	 */
	public String getName();

	/**
	 * Defines that type requires size parameter
	 * 
	 * @return true is size required; otherwise false
	 */
	public boolean hasSize();

	/**
	 * Defines that type requires scale parameter
	 * 
	 * @return true is scale required; otherwise false
	 */
	public boolean hasScale();

	/**
	 * Creates description of database specific type, which will be used in
	 * statements, like: <code>create table</code> or <code>alter table</code>
	 * 
	 * @param size
	 *            Size of column
	 * @param scale
	 *            Scale of column
	 * @param unit
	 *            Size unit of column
	 * @return Description of database specific type
	 */
	default String getDescription(Integer size, Integer scale, SizeUnit unit) {
		// Builds text such as "NUMBER(10, 2)", "VARCHAR(max)" or "NUMBER(*, 2)". A value is
		// dropped when the type does not support it or it is null.
		StringBuilder sb = new StringBuilder(this.getName());

		boolean sizeExists = (this.hasSize() && size != null);
		boolean scaleExists = (this.hasScale() && scale != null);

		if (sizeExists || scaleExists) {
			sb.append('(');

			if (sizeExists) {
				// Zero or a negative size is written as "max".
				sb.append(size > 0 ? size : "max");

				// The unit is only read when a size is written, and it must then be non-null.
				if (!unit.isDefaultUnit()) {
					sb.append(' ').append(unit.getName());
				}
			} else {
				// With a scale but no size, '*' keeps the scale in second position.
				sb.append('*');
			}

			if (scaleExists) {
				sb.append(", ").append(scale);
			}

			sb.append(')');
		}

		return sb.toString();
	}

	/**
	 * Returns unknow type, wich can be used for defining column with unspecified
	 * <code>ColumnType</code>.
	 * 
	 * @param name
	 *            Name of type
	 * @return Implementaion of <code>ColumnType</code>, which has specified name
	 *         and does not support size and scale
	 */
	static ColumnType getUnknown(String name) {
		// Equality and hash use only the name, and only between instances of this anonymous class,
		// never with enum constants of the same name.
		return new ColumnType() {
			private static final long serialVersionUID = -2435292726516941832L;

			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean hasSize() {
				return false;
			}

			@Override
			public boolean hasScale() {
				return false;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null || getClass() != obj.getClass())
					return false;
				ColumnType that = (ColumnType) obj;
				return Objects.equals(name, that.getName());
			}

			@Override
			public int hashCode() {
				return Objects.hash(name);
			}
		};
	}

}
