package com.zaltadex.iwc.core.upload;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * This class override CommonsMultipartResolver to set max upload size from system parameter.
 */

public class CustomMultipartResolver extends CommonsMultipartResolver {
    private static int BYTES_PER_KB = 1024;
    IgniteParameterService igniteParameterService;

    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
    }

    /**
     * Set max upload size according to the system parameter.
     */
    public void setMaxUploadSize() throws RepositoryNotAccessibleException, RepositoryAccessException {
        int maxUploadSize = getMaxUploadBytes();
        // Both limits sit one KB above the configured value. getMaxUploadBytes caps the KB value
        // so that adding BYTES_PER_KB here cannot overflow int.
        getFileUpload().setSizeMax(maxUploadSize + BYTES_PER_KB);
        getFileItemFactory().setSizeThreshold(maxUploadSize + BYTES_PER_KB);
    }

    /*
     * Get max upload size system parameter value and make sure the value is within the threshold.
     */
    private int getMaxUploadBytes() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Negative values become 0. Values above Integer.MAX_VALUE / 1024 - 1 (2097150) are
        // capped, so 2097150 * 1024 + 1024 = 2147482624 still fits in an int.
        int maxUploadSizeKB = Parameter.UPLOADED_FILE_SIZE_LIMIT.getMaxValue().intValue();
        if (maxUploadSizeKB < 0) {
            maxUploadSizeKB = 0;
        }
        /**
         * Large max value might cause overflow issue when convert KB to bytes
         * and add the extra KB in setMaxUploadSize.
         */
        int threshold = Integer.MAX_VALUE / 1024 - 1;
        if (maxUploadSizeKB > threshold) {
            maxUploadSizeKB = threshold;
        }
        return maxUploadSizeKB * 1024; // Need to convert value to bytes
    }
}
