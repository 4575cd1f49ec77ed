package com.zaltadex.iwc.deadlock;

/**
 * Holds one lock mode code and renders it with a readable name.
 */
public class LockMode {
	private String mode;

	public LockMode(String mode) {
		this.mode = mode;
	}

	public String getValue() {
		return mode;
	}
	
	/**
	 * Codes match case-insensitively; an unknown code returns the raw code alone, and a null code
	 * yields "null".
	 */
	public String getDescription() {
		
		StringBuilder sb = new StringBuilder();

		sb.append(mode);
		
		// S requests a shared lock on the associated resource.
		if ( "S".equalsIgnoreCase(mode) ) {
			sb.append(" - Shared");
		}
		
		// U requests an update lock on the associated resource.
		else if ( "U".equalsIgnoreCase(mode) ) {
			sb.append(" - Update");
		}

		// X requests an exclusive lock on the associated resource.
		else if ( "X".equalsIgnoreCase(mode) ) {
			sb.append(" - Exclusive");
		}

		// BU requests a bulk update lock on the associated resource.
		else if ( "BU".equalsIgnoreCase(mode) ) {
			sb.append(" - Bulk Update");
		}

		// IS requests an intent shared lock on the associated resource.
		else if ( "IS".equalsIgnoreCase(mode) ) {
			sb.append(" - Intent Shared");
		}

		// IX requests an intent exclusive lock on the associated resource.
		else if ( "IX".equalsIgnoreCase(mode) ) {
			sb.append(" - Intent Exclusive");
		}

		// SIX requests a shared lock with intent to update an associated subordinate resource.
		else if ( "SIX".equalsIgnoreCase(mode) ) {
			sb.append(" - Shared with Intent Exclusive");
		}

		// IU requests an intent update lock on the associated resource. A subordinate resource can be updated if it first
		// acquires either an intent update lock on the subordinate resource, or it acquires a higher mode lock.
		else if ( "IU".equalsIgnoreCase(mode) ) {
			sb.append(" - Intent Update");
		}

		// SIU requests a shared lock for data reads and an intent update lock for subordinates.
		else if ( "SIU".equalsIgnoreCase(mode) ) {
			sb.append(" - Shared Intent Update");
		}

		// UIX requests an update lock with intent exclusive lock on the associated resource
		// Combination of modes are defined to allow one transaction (T1) to get a U lock on a resource but the transaction (T1)
		// only expects to modify a subset of the rows in a page by acquiring X locks on the associated rows or pages. The update
		// transaction takes out an IX on the page. Other transactions cannot get a conflicting lock on any of those rows or pages
		// until T1 releases its locks, but those transactions can get locks on non-overlapping rows or pages while T1 holds its U lock.
		else if ( "UIX".equalsIgnoreCase(mode) ) {
			sb.append(" - Update Intent Exclusive");
		}

		// Sch-M requests a schema modification lock on the associated resource.
		else if ( "Sch-M".equalsIgnoreCase(mode) ) {
			sb.append(" - Schema Modification");
		}
		
		// Sch-S requests a schema stability lock on the associated resource.
		else if ( "Sch-S".equalsIgnoreCase(mode) ) {
			sb.append(" - Schema Stability");
		}
		
		// RangeS-S requests a shared key-range lock on the associated resource range.
		else if ( "RangeS-S".equalsIgnoreCase(mode) ) {
			sb.append(" - Shared Range, Shared Resource Lock");
		}

		// RangeS-U requests a shared key-range and an update lock on a resource range.
		else if ( "RangeS-U".equalsIgnoreCase(mode) ) {
			sb.append(" - Shared Range, Update Resource Lock");
		}
		
		// RangeI-N requests an insert key-range lock and a null resource lock.
		else if ( "RangeI-N".equalsIgnoreCase(mode) ) {
			sb.append(" - Insert range, null resource lock");
		}

		// RangeX-X is exclusive lock on a range and exclusive lock on a resource.
		else if ( "RangeX-X".equalsIgnoreCase(mode) ) {
			sb.append(" - Exclusive Range, Exclusive Resource Lock");
		}

		return sb.toString();
	}
	
	@Override
	public String toString() {
		return "LockMode [mode=" + mode + "]";
	}
}
