/*
 * The values that UserValidationAttributes collects and checks for a user.
 */
package com.zaltadex.idc.util;

public enum ValidationAttributes {

    AMAZON_RDS, ON_AZURE, GOOGLE_CLOUD, REPOINT_WIZARD, CREATE_REPO_WIZARD,
            ADMIN_USER_AVAILABLE;

}
