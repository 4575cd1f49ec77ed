/*
 * Kinds of event request, each supplying its own display phrase; CUSTOM returns an empty string
 * and selects the annotation wording in the annotation HTML builder.
 */
package com.zaltadex.iwc.events;

public enum EventRequestType {

    NONE {
        @Override
        public String getDisplay() {
            return "None";
        }
    },
    
    VM {
        @Override
        public String getDisplay() {
            return "for this VM";
        }
    },
    
    VM_AND_HOST {
        @Override
        public String getDisplay() {
            return "for all VMs on Host";
        }
    },
    
    CUSTOM {
        @Override
        public String getDisplay() {
            return "";
        }
    };
    
    public abstract String getDisplay();
}
