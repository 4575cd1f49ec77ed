package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.domain.Version;

import java.io.Serializable;

/**
 * An extension of the base Version class which handles the DB2
 * "FixPak" version string.
 * <p>
 * The raw version string can contain a substring " FixPak n" in it. This
 * will be stripped out by uppermost class so the base class constructor using
 * the modified string will parse the major.minor out as usual. The constructor
 * of this class will then parse the FixPak number.
 */
public class DatabaseVersion extends Version implements Serializable {

	private static final long serialVersionUID = 943252772908687893L;
	private DatabaseType dbType = null;
	private String fixPackNumber; // specific to DB2
	public static final String DB2_FIX_PAK = " FixPak ";

	private String versionCode; // o12, s08, m5, etc.

	public DatabaseVersion(DatabaseType dbType, String version, String fixPackNumber) {
		this(dbType, version);
		this.fixPackNumber = fixPackNumber;
	}

	/**
	 * This constructor sets the dbType member variable prior to calling the base class method 
	 * to parse the major and minor version code components from the input string. This
	 * allows the overridden parseVersions() method to do the FixPak stuff before parsing 
	 * the version code components.
	 * 
	 * @param dbType
	 * @param version
	 */
	public DatabaseVersion(DatabaseType dbType, String version) {
		// The base constructor runs while dbType is still null, so the overridden parseVersions
		// does nothing there. The real parse happens once dbType has been set.
		super(version); // call parent's constructor before parsing -- sets rawVersionString
		this.dbType = dbType;
		this.parseVersions(); // parse subclass versions
	}

	private DatabaseVersion() {
	}

	/**
	 * Parses out the FixPak number if database type is DB2
	 * 
	 * Call this in uppermost constructor after super constructor.
	 */
	@Override
	protected void parseVersions() {
		// The null check skips parsing during the base class constructor, where dbType has not
		// been assigned yet.
		if (this.dbType != null) {
			if (dbType == DatabaseType.DB2) {
				// strip fix pak num if any
				String versionOnly[] = rawVersionString.split(DB2_FIX_PAK);
				rawVersionString = versionOnly[0];
				if(versionOnly.length>1) {
					fixPackNumber = versionOnly[1].trim();
				}
			}
			super.parseVersions();
		}
	}

	public DatabaseType getDatabaseType() {
		return dbType;
	}

	@Override
	public String getVersionString() {
		// The value is computed once and cached; later changes to the fix pack are not reflected.
		if (versionString == null) {

			if (dbType == DatabaseType.DB2) {
				StringBuilder buf = new StringBuilder();
				buf.append(getMajorVersionNumber());
				buf.append('.');
				buf.append(getMinorVersionNumber());

				if (this.fixPackNumber != null) {
					buf.append(DB2_FIX_PAK).append(fixPackNumber);
				}
				versionString = buf.toString();
			} else {
				versionString = this.rawVersionString;
			}
		}
		return versionString;
	}

	public String getFixPackNumber() {
		return fixPackNumber;
	}

	/**
	 * Cached after the first call. For SQL Server, major 8 to 12 maps to a year code; for example,
	 * major 10 gives "s08". Any other major gives "s" followed by major.minor, such as "s13.0". A
	 * null dbType throws NullPointerException at the switch.
	 */
	public String getVersionCode() {
		if (versionCode == null) {

            String code = "";
			int major = this.getMajorVersionNumber();

			switch (this.dbType) {
			case AZURESQLDB:
				code = "a" + major;
				break;
			case DB2:
				code = "d" + major;
				break;
			case ORACLE:
				code = "o" + major;
				break;
			case SYBASE:
				code = "syb" + major;
				break;
			case SQLSERVER:
				code = "s";

				if (major == 8) {
					code += "00";
				} else if (major == 9) {
					code += "05";
				} else if (major == 10) {
					code += "08";
				} else if (major == 11) {
					code += "12";
				} else if (major == 12) {
					code += "14";
				} else {
					code += major + "." + getMinorVersionNumber();
				}
				break;
			case AZURESQLMI:
				code = "asmi" + major;
				break;
			case MYSQL:
				code = "m" + major;
				break;
			default:
				code = "unk" + major;
			}

			versionCode = code;
		}
		return versionCode;
	}

    @Override
	public boolean equals(Object comp) {
		boolean equal = false;

		if (comp != null) {

			// The argument is cast without a type check, so any other type throws
			// ClassCastException.
			DatabaseVersion compVersion = (DatabaseVersion) comp;

			if (this.dbType == compVersion.dbType && this.versionNumbers.length == compVersion.versionNumbers.length) {
				equal = super.equals(comp); // test base class values

				if (equal) {
					if (this.fixPackNumber == null) {
						equal = compVersion.fixPackNumber == null;
					} else {
						equal = this.fixPackNumber.equals(compVersion.fixPackNumber);
					}
				}
				// versionCode is filled in lazily, so both sides are computed through getVersionCode.
				if (equal && this.dbType != null) {
					equal = this.getVersionCode().equals(compVersion.getVersionCode());
				}
			}
		}
		return equal;
	}

	@Override
	public String toString() {
		// Throws NullPointerException if dbType is null.
		return "DatabaseVersion [type=" + dbType.toString() +
				", version=" + getVersionString() +
				(fixPackNumber == null ? "" : ", fixPackNumber=" + fixPackNumber) +
				"]";
	}

}
