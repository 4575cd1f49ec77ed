package com.zaltadex.ignite.license;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.mapping.LicenseMappingUtils;

/**
 *  Clase inmutable que contiene los datos de indentificación de un consumidor de licencias.
 *  La misma encapsula la generación de un ID de los mismos a partir de sus componentes:
 *  su Tipo de Base de Datos (DatabaseType) y, dependiendo del tipo de componente:
 *
 *  (a) Si es un componente que usa licencias INSTANCE_GROUP (solo aplicable a Db2), el Ambiente y el Nombre de la Instancia.
 *  (b) Si es un componente que usa licencias INSTANCE, el ID (FID) de la Base de Datos.
 *
 *  Luego se encapsula la obtención del ID resultante.
 *
 */
public class LicenseConsumerId {

	/**
	 * El identificador para consumidores de licencias. Puede ser:
	 *
	 *  	(a) En el caso de componentes que usan licencias del tipo INSTANCE_GROUP (solo para Db2), el parámetro serverName
	 *  (Ambiente) seguido de pipe (|) más el parámetro instanceName, y seguido de un pipe más el código del DatabaseType del
	 *  componente.
	 *
	 *  (b) En el caso de componentes que usan licencias del tipo INSTANCE, el ID (FID) de la Base de Datos seguido de pipe (|)
	 *  más el código del DatabaseType del componente.
	 *
	 */
	private String id;

	/**
	 * Tipo de Base de Datos del consumidor que usa la instancia
	 */
	private DatabaseType databaseType;


	/**
	 * Permite crear componentes que usan licencias con tipo INSTANCE.
	 *
	 * @param type El DatabaseType del componente que será consumidor. No puede ser null ni DatabaseType.DB2.
	 * @param databaseId El identificador de la base de datos del componente que será consumidor. Debe ser un valor mayor que cero.
	 * @return LicenseConsumerId con el ID correspondiente,
	 * @throws IllegalArgumentException si algún parámetro es null o es inválido (ver JavaDoc de cada uno).
	 */
	public static LicenseConsumerId createInstanceBasedConsumerId(DatabaseType type, Integer databaseId) {

		// DB2 is rejected here because its consumers are identified by server and instance, not by
		// a numeric database ID.
		if (type == null || DatabaseType.DB2 == type) {
			throw new IllegalArgumentException("Invalid DatabaseType [" + type + "]");
		}
		if (databaseId == null) {
			throw new IllegalArgumentException("DatabaseId argument cannot be null");
		}
		// Zero and negative IDs are rejected, so an INSTANCE ID never begins with a sign or a zero
		// value.
		if (databaseId.intValue() < 1) {
			throw new IllegalArgumentException("DatabaseId [" + databaseId + "] is not valid: Value must be greater than zero.");
		}

		return new LicenseConsumerId(type, databaseId.toString());
	}


	/**
	 * Permite instanciar LicenseConsumerId que usan licencias con tipo INSTANCE_GROUP (solo aplicable a Db2).
	 *
	 * @param type El DatabaseType del componente que será consumidor. Debe ser DatabaseType.DB2.
	 * @param serverName El nombre del ambiente del componente. No puede ser null ni vacío.
	 * @param instanceName El nombre de la instancia del componente. No puede ser null ni vacío.
	 * @return LicenseConsumerId con el ID correspondiente,
	 * @throws IllegalArgumentException si algún parámetro es null o es inválido (ver JavaDoc de cada uno).
	 */
	public static LicenseConsumerId createInstanceGroupBasedConsumerId(DatabaseType type, String serverName, String instanceName) {

		if (type == null || DatabaseType.DB2 != type) {
			throw new IllegalArgumentException("Invalid DatabaseType [" + type + "]");
		}
		if (StringUtils.isEmpty(serverName)) {
			throw new IllegalArgumentException("ServerName argument cannot be null or empty");
		}
		if (StringUtils.isEmpty(instanceName)) {
			throw new IllegalArgumentException("InstanceName argument cannot be null or empty");
		}

		// The pipe is also the separator that fromString splits on, so a serverName or
		// instanceName that contains "|" yields an ID that cannot be parsed back.
		return new LicenseConsumerId(type, serverName + "|" + instanceName);
	}


	/**
	 *  Permite reconstruir un LicenseConsumerId a partir de un String id, el que debe haberse obtenido a partir de
	 *  una llamada a {@link #getId} en una invocación anterior.
	 *
	 * @param idString El id en String a convertir en LicenseConsumerId.
	 * @return LicenseConsumerId construido a partir del parámetro idString dado.
	 * @throws IllegalArgumentException si algún parámetro es null o es inválido (ver JavaDoc de cada uno).
	 */
	public static LicenseConsumerId fromString(String idString) {

		// Token count decides the unit: "42|X" has two tokens and is INSTANCES, while "srv|inst|X"
		// has three and is INSTANCE_GROUP. A null idString throws NullPointerException here, not
		// IllegalArgumentException.
		String[] idTokens = idString.split("\\|");
		if (idTokens.length != 2 && idTokens.length != 3){
			throw new IllegalArgumentException("Invalid idString [" + idString + "]: Must contain two or three elements separated by a pipe (|).");
		}

		LicenseUnit unit = LicenseUnit.INSTANCES;
		if (idTokens.length == 3){
			unit = LicenseUnit.INSTANCE_GROUP;
		}

		DatabaseType type = null;

		// Any failure to resolve the type code, whatever its exception, is reported as
		// IllegalArgumentException.
		try {
			if (unit == LicenseUnit.INSTANCES) {
				type = DatabaseType.fromTypeCode(idTokens[1]);
			} else {
				type = DatabaseType.fromTypeCode(idTokens[2]);
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("Invalid idString [" + idString + "]: last element must contain valid Database Type code.");
		}

		LicenseUnit licenseUnitForDatabaseType = LicenseMappingUtils.getLicenseUnitForDatabaseType(type);

		// Rejects strings whose shape does not match their database type, so a DB2 code with only
		// two tokens is refused.
		if (licenseUnitForDatabaseType != unit){
			throw new IllegalArgumentException("Invalid License Unit for Database Type [" + type + "] for was "
					+ "[unit=" + unit + "] instead of [unit=" + licenseUnitForDatabaseType + "]");
		}

		if (unit == LicenseUnit.INSTANCES) {

			// Covers both a non-numeric first token and a value below 1, which the factory
			// rejects.
			try {
				return LicenseConsumerId.createInstanceBasedConsumerId(type, Integer.valueOf(idTokens[0]));
			} catch (Exception ex) {
				throw new IllegalArgumentException("Invalid idString [" + idString +
						"]: First element must contain a numeric database ID for License Unit [" + unit + "].");
			}

		} else if (unit == LicenseUnit.INSTANCE_GROUP) {

			String serverName = idTokens[0];
			String instanceName = idTokens[1];
			// hasText is stricter than the factory's isEmpty check, so whitespace-only names are
			// also refused when parsing.
			if (!StringUtils.hasText(serverName) || !StringUtils.hasText(instanceName)) {
				throw new IllegalArgumentException("Invalid idString format [" + idString +
						"]: First two elements must be non-empty strings.");
			}

			return LicenseConsumerId.createInstanceGroupBasedConsumerId(type, serverName, instanceName);

		}

		// Not reached with the current two units; it stays as a guard if the unit logic changes.
		throw new IllegalArgumentException("Invalid or unknown LicenseUnit [" + unit + "]");
	}




	/**
	 * Constructor de uso privado que implementa el procedimiento de generación del ID
	 *
	 * @param databaseType El DatabaseType del componente que será consumidor.
	 * @param prefix La parte del ID que precede al código del DatabaseType.
	 * @throws IllegalArgumentException si algún parámetro es null o es inválido (ver JavaDoc de cada uno).
	 */
	private LicenseConsumerId(DatabaseType databaseType, String prefix) {

		// Both factories already check the type, but the constructor checks it again so no
		// instance ever has a null or UNKNOWN type.
		if (databaseType == null) {
			throw new IllegalArgumentException("DatabaseType argument cannot be null");
		}
		if (databaseType == DatabaseType.UNKNOWN) {
			throw new IllegalArgumentException("Invalid DatabaseType [UNKNOWN]");
		}
		this.databaseType = databaseType;

		// The type code is always the last token, which is why fromString reads it from the final
		// position.
		this.id = prefix + "|" + databaseType.getTypeCode();
	}


	/**
	 * Obtiene el id generado para el consumidor de licencias en formato String
	 */
	public String getId() {
		return id;
	}


	/**
	 * Obtiene el DatabaseType del consumidor.
	 */
	public DatabaseType getDatabaseType() {
		return databaseType;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hashing use only the id; the type is encoded in it, so two equal IDs always
		// have the same type.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LicenseConsumerId other = (LicenseConsumerId) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


	@Override
	public String toString() {
		return id;
	}
}
