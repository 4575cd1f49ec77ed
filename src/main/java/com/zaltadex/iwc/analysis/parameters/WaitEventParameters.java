package com.zaltadex.iwc.analysis.parameters;

import java.util.Locale;

/**
 * Information regarding how a particular wait event influences Analysis.
 */
public class WaitEventParameters {

    private String name;
    private boolean wildcarded;
    private int factor;

    /**
     * factorText must be an integer percentage, or NumberFormatException is thrown; a name ending
     * in "*" is stored as a wildcard without the "*".
     */
    public WaitEventParameters(String name, String factorText) {
        if (name.endsWith("*")) {
            this.name = name.substring(0, name.length() - 1).toUpperCase(Locale.ENGLISH);
            this.wildcarded = true;
        } else {
            this.name = name.toUpperCase(Locale.ENGLISH);
        }
        this.factor = Integer.parseInt(factorText);
    }

    /**
     * @return the wait event name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the factor, in percent, used to modify an associated score
     */
    public int getFactor() {
        return factor;
    }

    /**
     * @return true if the event name is a wildcard (i.e., ends in '*'), and false otherwise
     */
    public boolean isWildcard() {
        return wildcarded;
    }

    /**
     * Equality and hash use only the upper-cased name, not the factor or wildcard flag.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            return this.name.equals(((WaitEventParameters) obj).name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
}
