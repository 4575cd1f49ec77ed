/*
 * Maps one JAXB-bound XML instrument element onto a performance_schema instrument name pattern and
 * builds the SQL that reads, enables or disables the setup_instruments rows whose NAME matches it
 * with LIKE.
 */
package com.zaltadex.idc.database.service.psdigester.instrument;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "instrument")
public class PSInstrumentImpl implements PSInstrument {

    @XmlAttribute(required = true)
    private String pattern;

    @XmlAttribute(required = true)
    private String enable;

    public String getPattern() {
        return pattern;
    }

    public String getEnable() {
        return enable;
    }

    @Override
    public String getName() {
        return this.pattern;
    }

    @Override
    public boolean enable() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a null, empty or
        // misspelled enable attribute reads as false.
        return Boolean.parseBoolean(enable);
    }

    @Override
    public String getIsInstrumentEnabledSQL() {
        // The pattern is used inside quotes as a LIKE pattern, so any % or _ in it acts as a
        // wildcard.
        return "SELECT ENABLED FROM performance_schema.setup_instruments "
            + "WHERE NAME LIKE '" + pattern + "'";
    }

    @Override
    public String getEnableInstrumentSQL() {
        return "UPDATE performance_schema.setup_instruments "
               + "SET ENABLED = 'YES' "
               + "WHERE NAME like '" + pattern + "'";
    }

    @Override
    public String getDisableInstrumentSQL() {
        return "UPDATE performance_schema.setup_instruments "
               + "SET ENABLED = 'NO' "
               + "WHERE NAME like '" + pattern + "'";
    }

}
