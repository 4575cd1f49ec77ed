package com.zaltadex.idc.core.bootstrap.cloud;

/**
 * Result of checking an AWS instance against the known marketplace product codes.
 */
public enum AmazonImageState {
    /** Not running on AWS. */
    NOT_AMAZON,
    /** An AWS instance with no marketplace product code. */
    NO_PRODUCT_CODE,
    /** The instance carries a known product code. */
    VALID_PRODUCT_CODE,
    /** The instance carries product codes, none of them known. */
    INVALID_PRODUCT_CODE
}
