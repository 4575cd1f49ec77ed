package com.zaltadex.ignite.license;

import com.telletix.licensing.gen3.api.DeactivationReceipt;

/**
 *  Representamos una licencia DPA que ha sido borrada junto con un DeactivationReceipt en el caso que estuviera
 *  desactivada offline.
 */
public class DeletedLicenseDpa {
	/**
	 * Holds the license that was deleted; it is null until set, since the class has no constructor
	 * that requires it.
	 */
	private LicenseDpa licenseDpa;
	
	private DeactivationReceipt offlineDeactivationReceipt;

	
	public LicenseDpa getLicenseDpa() {
		return licenseDpa;
	}
	
	public void setLicenseDpa(LicenseDpa licenseDpa) {
		this.licenseDpa = licenseDpa;
	}
	
	public DeactivationReceipt getOfflineDeactivationReceipt() {
		return offlineDeactivationReceipt;
	}
	
	/**
	 * Establece el DeactivationReceipt para el caso de una licencia desactivada off-line.
	 * 
	 * @param offlineDeactivationReceipt DeactivationReceipt referente a la desactivación offline de la licencia,
	 * o null si no corresponde.
	 */
	public void setOfflineDeactivationReceipt(DeactivationReceipt offlineDeactivationReceipt) {
		this.offlineDeactivationReceipt = offlineDeactivationReceipt;
	}
	
	/**
	 * Indica si tiene un DeactivationReceipt de desactivación offline.
	 * 
	 * @return true si hay un DeactivationReceipt, o false en otro caso.
	 */
	public boolean hasOfflineDeactivationReceipt() {
		// Only a non-null receipt counts; false means the license was not deactivated offline, or
		// no receipt was attached.
		return offlineDeactivationReceipt != null;
	}

}
