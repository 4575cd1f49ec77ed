package com.zaltadex.ignite.license;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Contiene la información de las licencias relacionadas a un producto.
 * <p>
 * La existencia de este LicenseInfo para un LicenseProduct NO indica de modo alguno que el producto está licenciado.
 * Una licencia pude estar agregada pero caducada y por lo tanto su cálculo de unidades licenciadas efectivas puede arrojar cero.
 * <p>
 * Las unidades licenciadas (las totales y las efectivas) son calculadas en el momento que se agrega una nueva licencia
 * mediante #addLicenseDpa.
 *
 */
public class LicenseInfo {

	// Valores de los flags para saber si hay licencias de evaluación válidas/caducadas y de otros tipos válidas/caducadas
	private static final short EVAL_VALID = 1;
	/**
	 * The flags are distinct bits, so each one can be set independently in one short.
	 */
	private static final short EVAL_EXPIRED = 2;
	private static final short OTHER_VALID = 4;
	private static final short OTHER_EXPIRED = 8;


	// El producto licenciado.
	private LicenseProduct licenseProduct;

	// Las unidades licenciadas TOTALES agregadas a partir de las licencias existentes para el producto.
	private int totalLicensedUnits = 0;

	// Las unidades licenciadas EFECTIVAS agregadas a partir de las licencias existentes para el producto.
	private int totalEffectiveLicensedUnits = 0;

	// Un mapa con las licencias agregadas al LicenseInfo indexadas por su activation key.
	private Map<String, LicenseDpa> licenses = new LinkedHashMap<String, LicenseDpa>();

	// Flags de la combinación de evaluation-o-no
	short flags = 0;


	/**
	 *  Crea un nuevo LicenseInfo para el producto indicado, sin licencias asociadas.
	 */
	public LicenseInfo(LicenseProduct licenseProduct) {
		this.licenseProduct = licenseProduct;
	}


	/**
	 * Agrega una licencia al LicenseInfo y recalcula las unidades licenciadas totales y efectivas.
	 */
	public void addLicenseDpa(LicenseDpa licenseDpa) {

		if (licenseDpa == null) {
			throw new IllegalArgumentException("LicenseDpa cannot be null.");
		}

		// Reference comparison: the license must belong to exactly this product instance.
		if (licenseProduct != licenseDpa.getLicenseProduct()) {
			throw new IllegalArgumentException("You cannot add a LicenseDpa." + licenseDpa.getLicenseProduct()
					+ " to a LicenseInfo." + licenseProduct);
		}

		// A repeated activation key replaces the map entry, yet its units are still added to the
		// totals again.
		licenses.put(licenseDpa.getActivationKey(), licenseDpa);

		// Recalcular unidades licenciadas totales
		long total = totalLicensedUnits;
		total += licenseDpa.getLicensedUnits();
		if (total > Integer.MAX_VALUE) {
			totalLicensedUnits = Integer.MAX_VALUE;
		} else {
			totalLicensedUnits = (int) total;
		}

		// Recalcular unidades licenciadas efectivas
		long totalEf = totalEffectiveLicensedUnits;
		totalEf += licenseDpa.getEffectiveLicensedUnits();
		if (totalEf > Integer.MAX_VALUE) {
			totalEffectiveLicensedUnits = Integer.MAX_VALUE;
		} else {
			totalEffectiveLicensedUnits = (int) totalEf;
		}

		// Actualizar flags
		if (licenseDpa.isEvaluation()) {
			if (licenseDpa.isLicenseExpired()) {
				setFlag(EVAL_EXPIRED);
			} else {
				setFlag(EVAL_VALID);
			}
		} else {
			if (licenseDpa.isLicenseExpired()) {
				setFlag(OTHER_EXPIRED);
			} else {
				setFlag(OTHER_VALID);
			}
		}

	}

	
	/**
	 * Returns the live map; changing it directly bypasses the totals and the flags.
	 */
	public Map<String, LicenseDpa> getLicenseMap() {
		return licenses;
	}


	/**
	 * Obtiene la lista de licencias asociadas al LicenseInfo.
	 */
	public Collection<LicenseDpa> getLicenseDpas() {
		return licenses.values();
	}


	/**
	 * Obtiene la licencia de la clave indicada, o null si no está.
	 */
	public LicenseDpa getLicenseDpa(String activationKey) {
		return licenses.get(activationKey);
	}


	/**
	 * Obtiene el producto licenciado.
	 */
	public LicenseProduct getLicenseProduct() {
		return licenseProduct;
	}


	/**
	 * Obtiene el valor de las unidades licenciadas totales para el producto.
	 */
	public int getLicensedUnits() {
		return totalLicensedUnits;
	}


	/**
	 * Obtiene el valor de las unidades licenciadas efectivas para el producto.
	 */
	public int getEffectiveLicensedUnits() {
		return totalEffectiveLicensedUnits;
	}


	/**
	 * Indica si el producto debe considerarse en evaluación según la combinación de licencias agregadas.
	 */
	public boolean isEvaluation() {
		// With no licenses at all, no flag is set and the result is true.
		if (isFlagSet(OTHER_VALID)) {
			// Si hay por lo menos una licencia no-evaluación válida no es eval
			return false;
		}

		// Expired evaluation licenses on their own, or expired other licenses on their own, still
		// count as evaluation.
		if (isFlagSet(OTHER_EXPIRED) && isFlagSet(EVAL_EXPIRED)) {
			// Si hay licencias no-evaluación y de evaluación caducadas no es eval
			return false;
		}

		return true;
	}


	private boolean isFlagSet(short flag) {
		// Works for single-bit flags; a combined mask would need every one of its bits set.
		short result = (short) (flags & flag);
		return (result == flag);
	}

	private void setFlag(short flag) {
		flags |= flag;
	}



	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
				.append(" [licenseProduct=").append(licenseProduct)
				.append(", productKey=")
				.append(licenseProduct.getProductKey())
				.append(", totalAllowedUnits=").append(totalLicensedUnits)
				.append(", totalEffectiveLicensedUnits=").append(totalEffectiveLicensedUnits)
				.append(", isEvaluation=").append(isEvaluation());
		builder.append(", licenses=[");
		int i = 0;
		for (LicenseDpa license : licenses.values()) {
			if (i++ > 0) {
				builder.append(", ");
			}
			builder.append(license);
		}
		builder.append("]]");
		return builder.toString();
	}


}
