package com.zaltadex.iwc.utils;

import java.rmi.dgc.VMID;

public class GUIDUtils {
	 /**
     * Generates an identifier that is unique across virtual machines, based on {@link VMID}.
     * 
     * @return globally unique identifier string
     */
    public static final String generateGUID() {
        // VMID combines host, time and counter data into its string, so it is unique only to the
        // extent VMID guarantees.
        return new VMID().toString();
    }
}
