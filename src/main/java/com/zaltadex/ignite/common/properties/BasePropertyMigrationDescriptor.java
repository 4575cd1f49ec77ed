package com.zaltadex.ignite.common.properties;

import java.io.File;
import java.util.function.Function;

/**
 * Describes a single property move, creation or deletion between files and/or system properties.
 * Each side needs a file and a name together, and at least one side must be set.
 */
public class BasePropertyMigrationDescriptor {
    private final File srcPropFile;
    private final String srcPropName;
    private final File dstPropFile;
    private final String dstPropName;

    private String defaultValue;
    private Function<String, String> valueTransformer;

    private boolean srcIsSystemProp;
    private boolean dstIsSystemProp;

    /**
     * @throws IllegalArgumentException when both src and dst properties are <code>null</code>, or if some argument is
     *                                  <code>null</code> while another isn't.
     */
    protected BasePropertyMigrationDescriptor(File srcPropFile,
                                              String srcPropName,
                                              File dstPropFile,
                                              String dstPropName) {
        // XOR rejects a file without a name, or a name without a file.
        if (srcPropFile == null ^ srcPropName == null) {
            throw new IllegalArgumentException("Source file and property name need to be both either null or non-null.");
        }
        if (dstPropFile == null ^ dstPropName == null) {
            throw new IllegalArgumentException("Destination file and property name need to be both either null or " +
                    "non-null.");
        }
        if (srcPropName == null && dstPropName == null) {
            throw new IllegalArgumentException("Both property names cannot be null.");
        }

        this.srcPropFile = srcPropFile;
        this.srcPropName = srcPropName;
        this.dstPropFile = dstPropFile;
        this.dstPropName = dstPropName;
        // Identity by default, so a migration copies the value unchanged unless a transformer is
        // set.
        valueTransformer = Function.identity();
        // Null means no default. hasDefaultValue relies on this.
        defaultValue = null;
        srcIsSystemProp = false;
        dstIsSystemProp = false;
    }

    public boolean srcIsDefined() {
        // By the constructor checks, the file and name are both null or both non-null, so testing
        // either would be enough.
        return getSrcPropFile() != null && getSrcPropName() != null;
    }

    public File getSrcPropFile() {
        return srcPropFile;
    }

    public String getSrcPropName() {
        return srcPropName;
    }

    public boolean dstIsDefined() {
        return getDstPropFile() != null && getDstPropName() != null;
    }

    public File getDstPropFile() {
        return dstPropFile;
    }

    public String getDstPropName() {
        return dstPropName;
    }

    public Function<String, String> getValueTransformer() {
        return valueTransformer;
    }

    /**
     * Set the property value transformer. When the descriptor is a source-based descriptor, the transformer will be
     * used to transform the source property's value before setting it to the destination property. If the descriptor
     * is not a source-based descriptor, {@link UnsupportedOperationException} will be thrown.
     *
     * @throws UnsupportedOperationException if the descriptor has no notion of source property.
     */
    public BasePropertyMigrationDescriptor setValueTransformer(Function<String, String> valueTransformer) {
        // The base class accepts any transformer. Subclasses that throw enforce the documented
        // restriction.
        this.valueTransformer = valueTransformer;
        return this;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Set the default value property. When the descriptor is a destination-based descriptor, the default value will be
     * used to set the destination property to the default value, if the source property does not exist. If the
     * descriptor is not a destination-based descriptor, {@link UnsupportedOperationException} will be thrown.
     *
     * @throws UnsupportedOperationException if the descriptor has no notion of default value.
     */
    public BasePropertyMigrationDescriptor setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    public boolean isSrcIsSystemProp() {
        return srcIsSystemProp;
    }

    /**
     * Sets whether the source property is a system property. Default value is <code>false</code>.
     * If the descriptor is not a source-based descriptor, {@link UnsupportedOperationException} will be thrown.
     *
     * @throws UnsupportedOperationException if the descriptor has no notion of source property.
     */
    public BasePropertyMigrationDescriptor setSrcIsSystemProp(boolean srcIsSystemProp) {
        this.srcIsSystemProp = srcIsSystemProp;
        return this;
    }

    public boolean isDstIsSystemProp() {
        return dstIsSystemProp;
    }

    /**
     * Sets whether the destination property is a system property. Default value is <code>false</code>.
     * If the descriptor is not a destination-based descriptor, {@link UnsupportedOperationException} will be thrown.
     *
     * @throws UnsupportedOperationException if the descriptor has no notion of destination property.
     */
    public BasePropertyMigrationDescriptor setDstIsSystemProp(boolean dstIsSystemProp) {
        this.dstIsSystemProp = dstIsSystemProp;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BasePropertyMigrationDescriptor that = (BasePropertyMigrationDescriptor) o;

        if (srcIsSystemProp != that.srcIsSystemProp) return false;
        if (dstIsSystemProp != that.dstIsSystemProp) return false;
        if (srcPropFile != null ? !srcPropFile.equals(that.srcPropFile) : that.srcPropFile != null) return false;
        if (srcPropName != null ? !srcPropName.equals(that.srcPropName) : that.srcPropName != null) return false;
        if (dstPropFile != null ? !dstPropFile.equals(that.dstPropFile) : that.dstPropFile != null) return false;
        if (dstPropName != null ? !dstPropName.equals(that.dstPropName) : that.dstPropName != null) return false;
        // The transformer is compared by reference for lambdas, so two descriptors built with
        // separate lambdas are unequal even if the lambdas are identical.
        if (valueTransformer != null ? !valueTransformer.equals(that.valueTransformer) : that.valueTransformer != null)
            return false;
        return defaultValue != null ? defaultValue.equals(that.defaultValue) : that.defaultValue == null;
    }

    @Override
    public int hashCode() {
        int result = srcPropFile != null ? srcPropFile.hashCode() : 0;
        result = 31 * result + (srcPropName != null ? srcPropName.hashCode() : 0);
        result = 31 * result + (dstPropFile != null ? dstPropFile.hashCode() : 0);
        result = 31 * result + (dstPropName != null ? dstPropName.hashCode() : 0);
        result = 31 * result + (srcIsSystemProp ? 1 : 0);
        result = 31 * result + (dstIsSystemProp ? 1 : 0);
        result = 31 * result + (valueTransformer != null ? valueTransformer.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        return result;
    }
}
