/*
 * Names the kinds of source instance an indication can concern; getName gives the string that is
 * stored as the instance type or source type.
 */
package com.telletix.dpa.swis.indication.domain;

@SuppressWarnings("unused")
public enum IndicationEntity implements IndicationProperty {
        DPA_AVAILABILITY_GROUPS ("DPA.AvailabilityGroups"),
        ORION_DPA_DATABASE_INSTANCE ("Orion.DPA.DatabaseInstance");
        private final String name;
        private IndicationEntity(String name){
                this.name=name;
            }

        @Override
        public String getName() {
                return name;
            }
    }
