/*
 * History entry for an offline license deactivation that gives the base entry's generic extra
 * fields fixed meanings: the extra string is the deactivation receipt and the extra date is the
 * maintenance expiration. That date is formatted for display with a sortable short date format.
 */
package com.zaltadex.ignite.license;

import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.Date;

public class OfflineLicenseDeactivationHistoryEntry extends LicenseHistoryEntry {

	public OfflineLicenseDeactivationHistoryEntry(LicenseProduct licenseProduct, String licenseKey, Date entryDate, String extraString, Date extraDate) {
		super(licenseProduct, licenseKey, entryDate, LicenseHistoryEntry.EntryType.OFFLINE_DEACTIVATION, extraString, extraDate);
	}

	/**
	 * Copies every field of lhe, including its entry type, so the copy is OFFLINE_DEACTIVATION
	 * only if lhe already was.
	 */
	public OfflineLicenseDeactivationHistoryEntry(LicenseHistoryEntry lhe) {
		super(lhe.getLicenseProduct(), lhe.getLicenseKey(), lhe.getEntryDate(), lhe.getEntryType(), lhe.getExtraString(), lhe.getExtraDate());
	}
	
	public String getDeactivationReceipt() {
		return getExtraString();
	}
	
	public Date getMaintenanceExpirationDate() {
		return getExtraDate();
	}
	
	public String getDisplayMaintenanceExpirationDate() {
		Date expirationDate = getMaintenanceExpirationDate();
		// A missing date gives null text instead of being passed to the formatter.
		if (expirationDate == null) {
			return null;
		}
		return DateFormatFactory.getJavascriptYahooSortableShortDateFormat().format(getMaintenanceExpirationDate());
	}
}
