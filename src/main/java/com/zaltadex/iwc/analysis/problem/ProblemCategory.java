package com.zaltadex.iwc.analysis.problem;

/**
 * The kind of item a problem is found for. The text form is stored in the repository
 * (CATEGORY columns) and in the problem XML.
 */
public enum ProblemCategory {
    SQL("SQL");

    private final String text;

    ProblemCategory(String text) {
        this.text = text;
    }

    /**
     * Gets the category with the given text form, ignoring case.
     *
     * @throws IllegalArgumentException if the text is not a known category
     */
    public static ProblemCategory fromString(String text) {
        for (ProblemCategory category : values()) {
            // equalsIgnoreCase returns false for null, so a null text ends in the
            // IllegalArgumentException, not a NullPointerException.
            if (category.text.equalsIgnoreCase(text)) {
                return category;
            }
        }
        throw new IllegalArgumentException("Unknown problem category [" + text + "]");
    }

    /**
     * @return the text form stored in the repository
     */
    public String getName() {
        return text;
    }

    @Override
    public String toString() {
        // Returns the stored text form, so string concatenation writes the category as stored.
        return text;
    }
}
