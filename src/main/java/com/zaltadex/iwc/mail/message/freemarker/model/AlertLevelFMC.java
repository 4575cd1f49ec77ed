package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.alerts.AlertStatus;

/**
 * One threshold level for templates: an AlertStatus level with optional lower and upper bounds,
 * created through Builder. The bounds are boxed Double values, so either one can be null, and
 * AlertFMC's threshold snippet prints that case as "N/A".
 */
public final class AlertLevelFMC {
    private final AlertStatus level;
    private final Double levelMin;
    private final Double levelMax;

    private AlertLevelFMC(final Builder builder) {
        this.level = builder.level;
        this.levelMin = builder.levelMin;
        this.levelMax = builder.levelMax;
    }

    public AlertStatus getLevel() {
        return level;
    }

    public Double getLevelMax() {
        return levelMax;
    }

    public Double getLevelMin() {
        return levelMin;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AlertStatus level;
        private Double levelMin;
        private Double levelMax;

        private Builder() {
        }

        public Builder setLevel(final AlertStatus level) {
            this.level = level;
            return this;
        }

        public Builder setLevelMin(final Double levelMin) {

            this.levelMin = levelMin;
            return this;
        }

        public Builder setLevelMax(final Double levelMax) {
            this.levelMax = levelMax;
            return this;
        }

        /**
         * Performs no checks: a null level is accepted, and levelMin is not compared against
         * levelMax.
         */
        public AlertLevelFMC build() {
            return new AlertLevelFMC(this);
        }
    }
}
