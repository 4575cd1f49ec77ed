/*
 * Holds one exclusion row: a database id, a SQL hash and the optional date it was excluded.
 * Identity rests on the id and hash alone, so a set of these holds one entry per pair whatever the
 * date.
 */
package com.zaltadex.iwc.sqlstatement.exclude;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class ExcludedSqlStatement implements Serializable
{
	private static final long serialVersionUID = -5146457758828582472L;
	
	private int databaseId;
	private long sqlhash;
	private Date exclusionDate;

	/**
	 * Orders by exclusion time, oldest first; an argument that is null or has no date counts as
	 * smaller. For example, comparing a dated entry with an undated one returns 1, so undated
	 * entries come first.
	 */
	public static final Comparator<ExcludedSqlStatement> COMPARATOR_BY_DATE_ASC = new Comparator<ExcludedSqlStatement>()
	{
		@Override
		public int compare(ExcludedSqlStatement e1, ExcludedSqlStatement e2)
		{
			if (e1 == null || e1.getExclusionDate() == null)
			{
				return -1;
			}
			if (e2 == null || e2.getExclusionDate() == null)
			{
				return 1;
			}
			long d1 = e1.getExclusionDate().getTime();
			long d2 = e2.getExclusionDate().getTime();
			if (d1 < d2) return -1;
			if (d1 > d2) return 1;
			return 0;
		}
	};
	
	public ExcludedSqlStatement(int databaseId, long sqlhash, Date exclusionDate)
	{
		this.databaseId = databaseId;
		this.sqlhash = sqlhash;
		this.exclusionDate = exclusionDate;
	}

	/**
	 * Leaves the exclusion date null.
	 */
	public ExcludedSqlStatement(int databaseId, long sqlhash)
	{
		this(databaseId, sqlhash, null);
	}

	public int getDatabaseId()
	{
		return databaseId;
	}

	public long getSqlhash()
	{
		return sqlhash;
	}

	public Date getExclusionDate()
	{
		return exclusionDate;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + databaseId;
		// Folds the 64-bit hash into an int by XORing its high and low halves.
		result = prime * result + (int) (sqlhash ^ (sqlhash >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		ExcludedSqlStatement other = (ExcludedSqlStatement) obj;
		if (databaseId != other.databaseId) return false;
		if (sqlhash != other.sqlhash) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "[ExcludedSqlStatement dbId=" + databaseId + ",sqlhash=" + sqlhash + ",exclusionDate=" + exclusionDate + "]";
	}
	
}
