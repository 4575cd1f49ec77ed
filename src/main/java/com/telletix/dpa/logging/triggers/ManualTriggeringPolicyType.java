/*
 * Types naming each manually rolled log, one ManualTriggeringPolicy per constant.
 */
package com.telletix.dpa.logging.triggers;

public enum ManualTriggeringPolicyType {
    ALERT_HISTORY,
    COND,
    CONPRM,
    CONDPRM,
    CONVPRM,
    MASS_REG,
    MASS_PRE_REG,
    FEATURES,
    WORK,
    CNS_CONFIG
}
