package com.zaltadex.ignite.common.domain;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Version object that holds the number of version numbers, the raw
 * version string, and the version numbers in an object.  This is used for
 * comparison of other versions.
 *
 */
public class Version implements Serializable, Comparable<Version> {

    private static final long serialVersionUID = -8526474683759706724L;

    protected String rawVersionString;
    protected String versionString;
    protected int [] versionNumbers;
    protected int numberOfVersionNumbers;

    public Version(String rawVersionString) {
        this.rawVersionString = rawVersionString;
        parseVersions();
    }

    protected Version() {

    }

    /**
     * The array holds at least ten slots so indexes below ten read zero for absent parts; "1.2"
     * gives a length of 10 with zeros after index 1.
     */
    protected void parseVersions() {
        String [] numbers = rawVersionString.split("\\.");
        numberOfVersionNumbers = numbers.length;
        // numberOfVersionNumbers keeps the parsed count while the array may be longer, so equals
        // and hashCode see the padded length.
        versionNumbers = new int [Math.max(numberOfVersionNumbers, 10)];
        try {
            for (int i = 0; i < numbers.length; i++) {
                versionNumbers[i] = parseNumber(numbers[i]);
            }
        } catch (NumberFormatException e) {
            throw new RuntimeException("Invalid version string [" + rawVersionString + "]", e);
        }
    }

    /**
     * Falls back to the leading digits of a part, so "3rc1" gives 3; a part with no leading digit,
     * or an empty part from "1..2", rethrows.
     */
    protected int parseNumber(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            StringBuilder sb = new StringBuilder();
            byte [] b = number.getBytes();
            for (byte c : b) {
                // Only ASCII digits 0 to 9 are kept; a leading sign or any other character ends
                // the scan.
                if (c >= 48 && c <= 57) {
                    sb.append((char) c);  //include only numbers
                } else {
                    break;  //end at first non-number
                }
            }
            if (sb.length() > 0) {
                return Integer.parseInt(sb.toString());  //parse number string
            }
            throw e;
        }
    }

    /**
     * Returns the raw version string.
     *
     * @return String of the raw version string
     */
    public String getRawVersionString() {
        return rawVersionString;
    }

    /**
     * Returns the version string.
     *
     * @return String of the version string
     */
    public String getVersionString() {
        if (versionString == null) {
            versionString = rawVersionString;
        }
        return versionString;
    }

    /**
     * Returns the number of version numbers.
     *
     * @return int of the number of version numbers
     */
    public int getNumberOfVersionNumbers() {
        return numberOfVersionNumbers;
    }

    /**
     * Returns an array of the version numbers.
     *
     * @return int array of the version numbers
     */
    public int [] getVersionNumbers() {
        // Copies only the parsed parts, dropping the zero padding, so callers cannot change the
        // internal array.
        int [] nums = new int [numberOfVersionNumbers];
        for (int i = 0; i < numberOfVersionNumbers; i++) {
            nums[i] = versionNumbers[i];
        }
        return nums;
    }

    /**
     * Returns the Major version number.
     *
     * @return int of the Major version number.
     */
    public int getMajorVersionNumber() {
        // Safe even for a single part because the array has at least ten slots; a missing minor
        // reads as 0.
        return versionNumbers[0];
    }

    /**
     * Returns the Minor version number
     *
     * @return int of the Minor version number
     */
    public int getMinorVersionNumber() {
        return versionNumbers[1];
    }

    /**
     * Returns the Revision version number.
     *
     * @param position current version number to retrieve
     * @return int of the Revision version number
     */
    public int getRevisionNumber (int position) {
        // Position is one-based; a position beyond the array, or zero and below, returns 0 instead
        // of throwing.
        try {
            return versionNumbers[position - 1];
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * This beginning of this method is used to compare the Version object to the provided Version
     * object passed in as a parameter.  It works with the equalsOrGreater(int [] otherVersionNumbers).
     *
     * @param otherVersion to compare versions
     * @return boolean value if the version numbers are equal or greater than
     */
    public boolean equalsOrGreater(Version otherVersion) {
        // A null other version counts as lower, so this returns true.
        if (otherVersion == null) {
            return true;
        }
        return equalsOrGreater(otherVersion.getVersionNumbers());
    }

    /**
     * This beginning of this method is used to compare the Version object to the provided otherVersionNumbers
     * array passed in as a parameter.  It works with the equalsOrGreater(Version otherVersion).
     *
     * @param otherVersionNumbers to compare versions
     * @return boolean value if version numbers are equal or greater than
     */
    public boolean equalsOrGreater(int... otherVersionNumbers) {
        // Compares part by part over the other version's length; when every compared part matches,
        // the result is true, so "1.2" is equal or greater than "1.2.0".
        if (otherVersionNumbers == null || (otherVersionNumbers.length == 0 && numberOfVersionNumbers > 0)) {
            return true;
        }
        for (int i = 0; i < otherVersionNumbers.length; i++) {
            if (i < versionNumbers.length) {
                int ret = Integer.compare(versionNumbers[i], otherVersionNumbers[i]);
                if (ret < 0) {
                    return false;
                } else if (ret > 0) {
                    return true;
                }
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * This method is used to compare the Version object to the provided otherVersion object passed in.
     * It works with the equalsOrLess(int [] otherVersionNumbers).
     *
     * @param otherVersion Version object to compare versions
     * @return true if the version numbers are equal or less than
     */
    public boolean equalsOrLess(Version otherVersion) {
        if (otherVersion == null) {
            return false;
        }
        return equalsOrLess(otherVersion.getVersionNumbers());
    }

    /**
     * This method is used to compare the Version object to the provided otherVersionNumbers array passed in.
     * It works with the equalsOrLess(Version otherVersion).
     *
     * @param otherVersionNumbers to compare versions
     * @return boolean value if the version numbers are equal or less than
     */
    public boolean equalsOrLess(int... otherVersionNumbers) {
        // Mirrors equalsOrGreater; a null or empty other array gives false, while matching
        // prefixes give true.
        if (otherVersionNumbers == null || (otherVersionNumbers.length == 0 && numberOfVersionNumbers > 0)) {
            return false;
        }
        for (int i = 0; i < otherVersionNumbers.length; i++) {
            if (i < versionNumbers.length) {
                int ret = Integer.compare(versionNumbers[i], otherVersionNumbers[i]);
                if (ret < 0) {
                    return true;
                } else if (ret > 0) {
                    return false;
                }
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * Strictly less: equal prefixes return false, so "1.2" is not less than "1.2.0".
     */
    public boolean less(int [] otherVersionNumbers) {
        if (otherVersionNumbers == null || (otherVersionNumbers.length == 0 && numberOfVersionNumbers > 0)) {
            return false;
        }
        for (int i = 0; i < otherVersionNumbers.length; i++) {
            if (i < versionNumbers.length) {
                int ret = Integer.compare(versionNumbers[i], otherVersionNumbers[i]);
                if (ret < 0) {
                    return true;
                } else if (ret > 0) {
                    return false;
                }
            } else {
                break;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Version version) {
        // A null argument reaches getVersionNumbers and throws NullPointerException.
        if (equals(version)) {
            return 0;
        }

        // Unequal versions never return 0, so "1.2" and "1.2.0" compare as greater although their
        // padded arrays differ in length only above ten parts.
        return equalsOrGreater(version.getVersionNumbers()) ? 1 : -1;
    }

    @Override
    public int hashCode() {
        // Hashes the padded array so it stays consistent with equals, which also compares padded
        // arrays.
        return Arrays.toString(versionNumbers).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Version) {
            Version other = (Version) obj;
            // Arrays of different length are unequal, which only happens once a version has more
            // than ten parts.
            if (versionNumbers.length == other.versionNumbers.length) {
                for (int i = 0; i < versionNumbers.length; i++) {
                    if (versionNumbers[i] != other.versionNumbers[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "[version=" + getVersionString() + "]";
    }
}
