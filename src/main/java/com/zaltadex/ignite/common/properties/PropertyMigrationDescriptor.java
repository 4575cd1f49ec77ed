package com.zaltadex.ignite.common.properties;

import java.io.File;

/**
 * Full migration from a source to a destination; all four arguments are required.
 */
public class PropertyMigrationDescriptor extends BasePropertyMigrationDescriptor {
    /**
     * @throws IllegalArgumentException when any of the arguments are <code>null</code>. To create a pure property
     *                                  creation or pure deletion please use the respective {@link PropertyCreationDescriptor}
     *                                  or {@link PropertyDeletionDescriptor}.
     */
    public PropertyMigrationDescriptor(File srcPropFile,
                                       String srcPropName,
                                       File dstPropFile,
                                       String dstPropName) {
        // Null combinations are rejected by super first, so this check only catches a missing side
        // when the other side is complete.
        super(srcPropFile, srcPropName, dstPropFile, dstPropName);

        if (
                srcPropFile == null ||
                        srcPropName == null ||
                        dstPropFile == null ||
                        dstPropName == null
        ) {
            throw new IllegalArgumentException("None of the arguments may be null.");
        }
    }
}
