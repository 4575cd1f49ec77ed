/*
 * Holds one SQL sample: the statement hash it belongs to, the hash of its own text, the text, a
 * truncation flag, and an optional rank and date. Identity depends only on the two hashes, which
 * lets sets and contains checks treat samples with the same text hash as duplicates.
 */
package com.zaltadex.idc.database.service.sqlexample;

import java.util.Date;

public class SQLExample {

	/**
	 * Hash of the statement the sample belongs to, used as the grouping key by the poll service.
	 */
	private Long sqlhash;

	/**
	 * Hash of this sample's own text, as computed by getSqlExampleHash in the poll service.
	 */
	private Long exampleSqlhash;

	private Integer rank;

	private String exampleSqlText;

	private boolean truncated;

	private Date date;

	/**
	 * Used by the poll service for new samples; rank and date stay null.
	 */
	public SQLExample(Long sqlhash, Long exampleSqlhash, String exampleSqlText, boolean truncated) {
		setExampleSqlhash(exampleSqlhash);
		setSqlhash(sqlhash);
		setExampleSqlText(exampleSqlText);
		setTruncated(truncated);
	}

	/**
	 * Sets every field, including rank and date, which the short constructor leaves null.
	 */
	public SQLExample(Long sqlhash, Long exampleSqlhash, Integer rank, String exampleSqlText, boolean truncated, Date date) {
		setSqlhash(sqlhash);
		setExampleSqlhash(exampleSqlhash);
		setRank(rank);
		setExampleSqlText(exampleSqlText);
		setTruncated(truncated);
		setDate(date);
	}

	public Long getSqlhash() {
		return sqlhash;
	}

	public void setSqlhash(Long sqlhash) {
		this.sqlhash = sqlhash;
	}

	public Long getExampleSqlhash() {
		return exampleSqlhash;
	}

	public void setExampleSqlhash(Long exampleSqlhash) {
		this.exampleSqlhash = exampleSqlhash;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public String getExampleSqlText() {
		return exampleSqlText;
	}

	public void setExampleSqlText(String exampleSqlText) {
		this.exampleSqlText = exampleSqlText;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "SqlExample [sqlhash=" + getSqlhash() + ", exampleSqlhash=" + getExampleSqlhash() + ", rank=" + getRank()
				+ ", exampleSqlText=" + getExampleSqlText() + ", truncated=" + isTruncated() + ", date=" + getDate() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((exampleSqlhash == null) ? 0 : exampleSqlhash.hashCode());
		result = prime * result + ((sqlhash == null) ? 0 : sqlhash.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain SQLExample.
		if (getClass() != obj.getClass())
			return false;
		SQLExample other = (SQLExample) obj;
		if (exampleSqlhash == null) {
			if (other.exampleSqlhash != null)
				return false;
		} else if (!exampleSqlhash.equals(other.exampleSqlhash))
			return false;
		if (sqlhash == null) {
			if (other.sqlhash != null)
				return false;
		} else if (!sqlhash.equals(other.sqlhash))
			return false;
		return true;
	}

}
