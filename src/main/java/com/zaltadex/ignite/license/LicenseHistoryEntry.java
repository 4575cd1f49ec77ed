/*
 * Records one license-history entry: product, license key, entry date, entry type and optional
 * extra text and date, all held in final fields, with both dates copied on construction. EntryType
 * maps each constant to and from a short stored code.
 */
package com.zaltadex.ignite.license;

import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.Date;

/**
 * Encapsula los datos de una entrada en el historial de gestión de licencias.
 * 
 */
public class LicenseHistoryEntry {
	
	public enum EntryType {
		
		OFFLINE_DEACTIVATION("FD");
		
		private final String code;

		private EntryType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
		
		/**
		 * Compares without regard to case against the code of the only constant, so "fd" and "FD"
		 * both return OFFLINE_DEACTIVATION; any other value, including null, throws
		 * IllegalArgumentException.
		 */
		public static EntryType fromCode(String code) {
			if (OFFLINE_DEACTIVATION.getCode().equalsIgnoreCase(code)) {
				return OFFLINE_DEACTIVATION;
			}
			throw new IllegalArgumentException("Unknown String code [" + code + "] to create " + EntryType.class.getName());
		}
	}

	private final LicenseProduct licenseProduct;
	
	private final String licenseKey;

	private final Date	entryDate;

	private final EntryType entryType;
	
	private final String extraString;
	
	private final Date extraDate;


	/**
	 * Create a new LicenseHistoryEntry. The dates are stored as defensive copies.
	 */
	public LicenseHistoryEntry(LicenseProduct licenseProduct, String licenseKey, 
			Date entryDate, EntryType entryType, String extraString, Date extraDate) {
		
		if (licenseProduct == null) {
			throw new IllegalArgumentException("licenseProduct argument cannot be null");
		}
		if (licenseKey == null) {
			throw new IllegalArgumentException("licenseKey argument cannot be null");
		}
		if (entryDate == null) {
			throw new IllegalArgumentException("entryDate argument cannot be null");
		}
		if (entryType == null) {
			throw new IllegalArgumentException("entryType argument cannot be null");
		}
		
		this.licenseProduct = licenseProduct;
		this.licenseKey = licenseKey;
		this.entryDate = new Date(entryDate.getTime());
		this.entryType = entryType;
		this.extraString = extraString;
		// Unlike the four checked arguments, extraDate has no null check, yet getTime is called on
		// it, so it must be non-null; extraString may be null.
		this.extraDate = new Date(extraDate.getTime());
	}
	
	public LicenseProduct getLicenseProduct() {
		return licenseProduct;
	}

	public String getLicenseKey() {
		return licenseKey;
	}
	
	public Date getEntryDate() {
		return entryDate;
	}
	
	public String getDisplayEntryDate() {
		
		// Formats the stored entry date with the formatter obtained from DateFormatFactory.
		return DateFormatFactory.getJavascriptYahooSortableLongDateFormat().format(getEntryDate());
	}

	public EntryType getEntryType() {
		return entryType;
	}

	public String getExtraString() {
		return extraString;
	}

	public Date getExtraDate() {
		return extraDate;
	}

}
