/*
 * Writes one comma-joined line per mass-registration row to one of two named loggers, one for the
 * pre-registration report and one for the registration report. Each report first triggers a manual
 * rollover for its log type.
 */
package com.zaltadex.iwc.massRegistration.utils;

import com.zaltadex.iwc.massRegistration.data.MassRegDb;
import com.zaltadex.iwc.massRegistration.data.MassRegDbState;
import com.telletix.dpa.logging.triggers.ManualTriggeringPolicy;
import com.telletix.dpa.logging.triggers.ManualTriggeringPolicyType;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassRegReport {

    private static final Logger PREREGISTRATION_LOGGER = LoggerFactory.getLogger("com.zaltadex.iwc.MASS.PRE.REG");
    private static final Logger REGISTRATION_LOGGER = LoggerFactory.getLogger("com.zaltadex.iwc.MASS.REG");

    /**
     * Only rows that ended in REGISTRATION_SUCCESS or REGISTRATION_FAILED are written; rows in
     * other states are skipped.
     */
    public void writeRegistrationReport(List<MassRegDb> massRegDbs, Function<MassRegDb, String> messageGeneratorFunction) {
        ManualTriggeringPolicy.rollOver(ManualTriggeringPolicyType.MASS_REG);
        massRegDbs.stream()
                .filter(massRegDb -> massRegDb.getRegistrationState() == MassRegDbState.REGISTRATION_SUCCESS ||
                        massRegDb.getRegistrationState() == MassRegDbState.REGISTRATION_FAILED )
                .map(massRegDb -> getLogMessage(massRegDb, messageGeneratorFunction))
                .forEach(REGISTRATION_LOGGER::info);
    }

    /**
     * Writes every row, whatever its state.
     */
    public void writePreRegistrationReport(List<MassRegDb> massRegDbs, Function<MassRegDb, String> messageGeneratorFunction) {
        ManualTriggeringPolicy.rollOver(ManualTriggeringPolicyType.MASS_PRE_REG);
        massRegDbs.stream()
                .map(massRegDb -> getLogMessage(massRegDb, messageGeneratorFunction))
                .forEach(PREREGISTRATION_LOGGER::info);
    }

    /**
     * Joins order, state, type, the caller's text and the registration message with commas,
     * without quoting, so a comma inside a part is not escaped. For example,
     * "3,REGISTRATION_FAILED,ORACLE,<text>,<message>". A null message is written as "null".
     */
    private String getLogMessage(MassRegDb massRegDb, Function<MassRegDb, String> messageGeneratorFunction) {
        return new StringJoiner(",")
                .add(Integer.toString(massRegDb.getOrder()))
                .add(massRegDb.getRegistrationState().toString())
                .add(massRegDb.getDatabaseType().toString())
                .add(messageGeneratorFunction.apply(massRegDb))
                .add(massRegDb.getRegistrationMessage())
                .toString();
    }
}
