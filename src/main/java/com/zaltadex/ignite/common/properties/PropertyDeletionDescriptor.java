package com.zaltadex.ignite.common.properties;

import java.io.File;
import java.util.function.Function;

/**
 * Source-only descriptor: it removes the source property if present. Setters that concern a
 * destination or a value throw.
 */
public class PropertyDeletionDescriptor extends BasePropertyMigrationDescriptor {
    public PropertyDeletionDescriptor(File file, String srcPropName) {
        // A null file or name fails the base check that at least one side is defined.
        super(file, srcPropName, null, null);
    }

    /**
     * This method will raise {@link UnsupportedOperationException} because this descriptor type has no notion
     * of value transformations.
     */
    @Override
    public BasePropertyMigrationDescriptor setValueTransformer(Function<String, String> valueTransformer) {
        throw new UnsupportedOperationException(
                "The " + getClass().getName() + " has no notion of value transformer."
        );
    }

    /**
     * This method will raise {@link UnsupportedOperationException} because this descriptor type has no notion
     * of default value.
     */
    @Override
    public BasePropertyMigrationDescriptor setDefaultValue(String defaultValue) {
        throw new UnsupportedOperationException(
                "The " + getClass().getName() + " has no notion of default value."
        );
    }

    /**
     * This method will raise {@link UnsupportedOperationException} because this descriptor type has no notion
     * of destination property system flag.
     */
    @Override
    public BasePropertyMigrationDescriptor setDstIsSystemProp(boolean dstIsSystemProp) {
        throw new UnsupportedOperationException(
                "The " + getClass().getName() + " has no notion of destination property."
        );
    }
}
