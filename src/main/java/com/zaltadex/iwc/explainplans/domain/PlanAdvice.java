package com.zaltadex.iwc.explainplans.domain;

/**
 * An advice text found in an execution plan (e.g. a missing index reported by SQL Server).
 */
public interface PlanAdvice
{
    String getAdviceString();

    /**
     * @return the advice text escaped for HTML output
     */
    String getEscapedAdviceString();

    /**
     * The kinds of advice. The abbreviation is stored in the repository (CONSPA_&lt;dbid&gt;.ADVICE_TYPE);
     * every advice text of a kind starts with its description.
     */
    enum AdviceType
    {
        /**
         * The abbreviations are stored in the repository. Changing one leaves stored rows that
         * fromAbbreviation no longer resolves.
         */
        MISSING_INDEX("M", "Missing Index"),
        UNMATCHED_INDEX("U", "Unmatched Index");

        private final String abbreviation;
        private final String description;

        AdviceType(String abbreviation, String description)
        {
            this.abbreviation = abbreviation;
            this.description = description;
        }

        public String getAbbreviation()
        {
            return abbreviation;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * @return the type stored as the abbreviation, or null if it is unknown
         */
        public static AdviceType fromAbbreviation(String abbreviation)
        {
            for (AdviceType type : values())
            {
                // equals is called on the stored abbreviation, so a null argument matches nothing
                // and gives null rather than throwing. Matching is case sensitive.
                if (type.abbreviation.equals(abbreviation))
                {
                    return type;
                }
            }
            return null;
        }
    }
}
