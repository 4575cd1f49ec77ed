package com.zaltadex.ignite.common.properties;

import java.io.File;
import java.util.function.Function;

/**
 * Destination-only descriptor: it sets the property to the default value when the destination
 * lacks it.
 */
public class PropertyCreationDescriptor extends BasePropertyMigrationDescriptor {
    public PropertyCreationDescriptor(File file, String dstPropName, String defaultValue) {
        // There is no source, so a null file or name here fails the base constructor's checks.
        super(null, null, file, dstPropName);
        // Runs after super, so the base setter is used; this class does not override it.
        setDefaultValue(defaultValue);
    }

    /**
     * This method will raise {@link UnsupportedOperationException} because this descriptor type has no notion
     * of source property name.
     */
    @Override
    public BasePropertyMigrationDescriptor setSrcIsSystemProp(boolean srcIsSystemProp) {
        throw new UnsupportedOperationException(
                "The " + getClass().getName() + " has no notion of source property."
        );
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
}
