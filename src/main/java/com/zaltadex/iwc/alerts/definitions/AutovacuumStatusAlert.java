/*
 * Reports through the inherited isSettingEnabled check whether the 'autovacuum' setting is off, as
 * one boolean result that is true when it is disabled, with a matching description.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

public class AutovacuumStatusAlert extends AbstractPostgreSqlBooleanAlertTask {
    private final String AUTOVACUUM_SETTING_NAME = "autovacuum";
    @Override
    protected void runAlert() throws Exception {
        boolean autovacuumSettingOff = !isSettingEnabled(AUTOVACUUM_SETTING_NAME);
        String descriptionText = autovacuumSettingOff ? "'autovacuum' setting is off" : "'autovacuum' setting is on";
        addResultValue(new BooleanAlertResultValue(autovacuumSettingOff, descriptionText));
    }
}
