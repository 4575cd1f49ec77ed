/*
 * Stand-in for the maker's update-check client class of the same name (no registry serves it). The
 * update-check service cannot be reached, so no request is sent: every check answers that the
 * service gave no status.
 */
package com.telletix.product.updatecheck;

import com.telletix.product.updatecheck.client.ModuleStatusType;
import com.telletix.product.updatecheck.util.UpdateResponseInfo;

public class UpdateNotificationManager {

    public UpdateResponseInfo checkForUpdateInfo(String productTagCode, String currentVersion) {
        return new UpdateResponseInfo(false, ModuleStatusType.UNKNOWN, currentVersion,
                "The update check service is not available.", null, null);
    }
}
