package com.zaltadex.ignite.common.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for managing properties files.
 */
public final class PropertiesUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtils.class);

    private PropertiesUtils() {
        // Hidden constructor because all members are static.
    }

    /**
     * Add or update properties in the given property file.
     *
     * @param inFile       The property file.
     * @param propsToUpdate The property name/value pairs to update the file with.
     * @throws IOException If updating the properties fails for any reason.
     */
    public static void saveProperties(final Map<String, String> propsToUpdate, final File inFile) throws IOException {
        saveProperties(propsToUpdate, false, inFile);
    }

    /**
     * Add or update properties in the given property file.
     *
     * @param inFile        The property file.
     * @param propsToUpdate The property name/value pairs to update the file with.
     * @param addNewProps   Not used; properties not found in the property file are always appended.
     * @throws IOException If saving the properties fails for any reason.
     */
    public static void saveProperties(final Map<String, String> propsToUpdate, final boolean addNewProps, final File inFile) throws IOException {
        // A null or empty map returns before the file is opened. The file is not touched, and it
        // is not required to exist.
        if (propsToUpdate == null || propsToUpdate.isEmpty()) {
            // Nothing to do
            return;
        }

        // Properties not found in the original file are appended at the end; those found are removed from this map as they are updated.
        final Map<String, String> propsToAdd = new LinkedHashMap<>(propsToUpdate);
        boolean success = false;
        BufferedReader in = null;
        BufferedWriter out = null;
        File outFile = null;
        File bakFile = null;
        try {
            // Open the original file for reading.
            in = new BufferedReader(new FileReader(inFile));

            // Create a backup copy of the original file.
            bakFile = new File(inFile.getCanonicalPath() + ".BAK");
            // Both the .BAK and .NEW files are also scheduled for deletion when the JVM exits, in
            // case the cleanup below is skipped.
            bakFile.deleteOnExit();
            FileUtils.copyFile(inFile, bakFile);

            // Create a temp file for output.
            outFile = new File(inFile.getCanonicalPath() + ".NEW");
            outFile.deleteOnExit();
            // A .NEW file left from an earlier run is removed so that the writer starts from an
            // empty file.
            if (outFile.exists()) {
                outFile.delete();
            }
            out = new BufferedWriter(new FileWriter(outFile));

            // Read the current properties one line at a time and write them to the new file.
            String line;
            while ((line = in.readLine()) != null) {
                // Skip commented out lines.
                if (!line.trim().startsWith("#")) {
                    // Find the first occurrence of the property token.
                    final int propSeparator = line.indexOf('=');
                    // A separator at index 0 means there is no name, and -1 means there is no '='
                    // at all. Such lines, blank lines and comments are all copied through
                    // unchanged.
                    if (propSeparator > 0) {
                        // Find a relevant property.
                        final String propertyName = line.substring(0, propSeparator).trim();
                        if (propsToUpdate.containsKey(propertyName)) {
                            // The line consists of a property.
                            final String propertyValue = line.substring(propSeparator + 1);
                            final String newValue = propsToUpdate.get(propertyName);
                            if (LOGGER.isDebugEnabled()) {
                                // Values of any property whose name contains "password" are masked
                                // in the debug log. The check is case-insensitive.
                                final boolean isPassword = propertyName.toLowerCase().contains("password");
                                LOGGER.debug("Updating '{}' property from '{}' to '{}'.", propertyName, isPassword ? "*****" : propertyValue,
                                        isPassword ? "*****" : newValue);
                            }
                            line = propertyName + "=" + newValue;
                            // Every matching line is rewritten, so a name that appears several
                            // times in the file gets the new value on each line. Removing it here
                            // only stops it from also being appended at the end.
                            propsToAdd.remove(propertyName);
                        }
                    }
                }
                // Lines are rewritten with the platform line separator, so the file's original
                // line endings are not preserved.
                out.write(line + IOUtils.LINE_SEPARATOR);
            }
            // Success is set once every original line has been copied and the remaining properties
            // have been appended, so a partial .NEW file is never renamed over the original.

            // Append any remaining properties to the file.
            for (final Iterator<String> keyIter = propsToAdd.keySet().iterator(); keyIter.hasNext(); ) {
                final String propertyName = keyIter.next();
                final String propertyValue = propsToAdd.get(propertyName);
                // The value is written as given. A null value produces the text "null".
                line = propertyName + "=" + propertyValue;
                out.write(line + IOUtils.LINE_SEPARATOR);
                if (LOGGER.isDebugEnabled()) {
                    if (propertyName != null && propertyName.toLowerCase().contains("password")) {
                        LOGGER.debug("Adding property '{}' with a value of '*****'.", propertyName);
                    } else {
                        LOGGER.debug("Adding property '{}' with a value of '{}'.", propertyName, propertyValue);
                    }
                }
            }
            success = true;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            // The backup is restored whenever writing did not finish, or when swapping the
            // new file into place fails below. An exception from the loop still reaches the caller
            // after this cleanup runs.
            boolean restoreBackup = !success;
            try {
                if (success) {
                    // Delete the original file.
                    boolean cleanupSuccess = inFile.delete();
                    if (cleanupSuccess) {
                        // Rename the new file.
                        cleanupSuccess = outFile.renameTo(inFile);
                        if (cleanupSuccess) {
                            // Delete the backup.
                            bakFile.delete();
                        }
                    }
                    if (!cleanupSuccess) {
                        throw new IOException("Error occurred renaming property file '" + inFile.getCanonicalPath() + "', will restore backup.");
                    }
                }
            } catch (IOException ioe) {
                restoreBackup = true;
                throw ioe; // Rethrow the exception to the caller.
            } finally {
                // Restoring replaces whatever is at the target path with the backup and then
                // discards both temporary files. The bakFile and outFile checks cover a failure
                // that happens before the backup is complete.
                if (restoreBackup && bakFile != null && outFile != null && inFile != null) {
                    inFile.delete();
                    bakFile.renameTo(inFile);
                    bakFile.delete();
                    outFile.delete();
                }
            }
        }
    }

    /**
     * Remove properties from the given properties file.
     *
     * @param inFile         The properties file.
     * @param propsToRemove List of property names to remove from the file.
     * @throws IOException If removing the properties fails for any reason.
     */
    public static void removeProperties(final List<String> propsToRemove, final File inFile) throws IOException {
        // A null or empty list returns before the file is opened, so the file is not touched.
        if (propsToRemove == null || propsToRemove.isEmpty()) {
            // Nothing to do
            return;
        }

        boolean success = false;
        BufferedReader in = null;
        BufferedWriter out = null;
        File outFile = null;
        File bakFile = null;
        try {
            // Open the original file for reading.
            in = new BufferedReader(new FileReader(inFile));

            // Create a backup copy of the original file.
            bakFile = new File(inFile.getCanonicalPath() + ".BAK");
            bakFile.deleteOnExit();
            FileUtils.copyFile(inFile, bakFile);

            // Create a temp file for output.
            outFile = new File(inFile.getCanonicalPath() + ".NEW");
            outFile.deleteOnExit();
            if (outFile.exists()) {
                outFile.delete();
            }
            out = new BufferedWriter(new FileWriter(outFile));

            // Read the current properties one line at a time and write the ones to keep to the new file.
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are dropped only when their trimmed name matches exactly. Comments and
                // lines without a name are always kept.
                boolean keepIt = true;

                // Skip commented out lines.
                if (!line.trim().startsWith("#")) {
                    // Find the first occurrence of the property token.
                    final int propSeparator = line.indexOf('=');
                    if (propSeparator > 0) {
                        // Find a relevant property.
                        final String propertyName = line.substring(0, propSeparator).trim();
                        // Every line with a listed name is dropped, including duplicates.
                        if (propsToRemove.contains(propertyName)) {
                            // The line consists of a property that should be removed from the file. Simply don't write it out again.
                            keepIt = false;
                            final String propertyValue = line.substring(propSeparator + 1);
                            if (LOGGER.isDebugEnabled()) {
                                final boolean isPassword = propertyName.toLowerCase().contains("password");
                                LOGGER.debug("Removed '{}' property with value '{}'.", propertyName, isPassword ? "*****" : propertyValue);
                            }
                        }
                    }
                }
                if (keepIt) {
                    out.write(line + IOUtils.LINE_SEPARATOR);
                }
            }
            // Only after the whole file has been copied is the new file swapped in. Otherwise the
            // backup is restored.
            success = true;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            boolean restoreBackup = !success;
            try {
                if (success) {
                    // Delete the original file.
                    boolean cleanupSuccess = inFile.delete();
                    if (cleanupSuccess) {
                        // Rename the new file.
                        cleanupSuccess = outFile.renameTo(inFile);
                        if (cleanupSuccess) {
                            // Delete the backup.
                            bakFile.delete();
                        }
                    }
                    if (!cleanupSuccess) {
                        throw new IOException("Error occurred renaming property file '" + inFile.getCanonicalPath() + "', will restore backup.");
                    }
                }
            } catch (IOException ioe) {
                restoreBackup = true;
                throw ioe; // Rethrow the exception to the caller.
            } finally {
                // This uses the same restore rule as saveProperties: put the backup back in place
                // and discard the temporary files.
                if (restoreBackup && bakFile != null && outFile != null && inFile != null) {
                    inFile.delete();
                    bakFile.renameTo(inFile);
                    bakFile.delete();
                    outFile.delete();
                }
            }
        }
    }

    /**
     * Check for properties in the given properties file.
     *
     * @param inFile       The properties file.
     * @param propsToFind List of property names to check for.
     * @return List of property names found from the specified propsToFind list.
     * @throws IOException If reading the properties fails for any reason.
     */
    public static List<String> findProperties(List<String> propsToFind, final File inFile) throws IOException {
        final List<String> foundProps = new ArrayList<>();

        // With a null or empty list the file is never opened and the result is an empty list.
        if (propsToFind != null && !propsToFind.isEmpty()) {
            propsToFind = new ArrayList<>(propsToFind);
            BufferedReader in = null;
            try {
                // Open the original file for reading.
                in = new BufferedReader(new FileReader(inFile));

                // Read the current properties one line at a time and look for matches in the propsToFind list.
                String line;
                while ((line = in.readLine()) != null) {
                    // Skip commented out lines.
                    if (!line.trim().startsWith("#")) {
                        // Find the first occurrence of the property token.
                        final int propSeparator = line.indexOf('=');
                        if (propSeparator > 0) {
                            // Find a relevant property.
                            final String propertyName = line.substring(0, propSeparator).trim();
                            if (propsToFind.contains(propertyName)) {
                                // Found one of the specified properties in the file
                                foundProps.add(propertyName);
                                LOGGER.debug("Found '{}' property.", propertyName);
                                // Remove the property from the propsToFind list since it has been found and we will return the list of foundProps.
                                propsToFind.remove(propertyName);
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                LOGGER.debug("An error occurred while searching for properties.  Error = {}", ioe.getLocalizedMessage());
                throw ioe;
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return foundProps;
    }

    /**
     * Read property names and values in a given properties file into a map.
     *
     * @param inFile The properties file.
     * @return Map of the property names/values.
     * @throws IOException If an error occurs.
     */
    public static Map<String, String> readProperties(final File inFile) throws IOException {
        final Map<String, String> liveProps = new HashMap<>();

        BufferedReader in = null;
        try {
            // Open the original file for reading.
            in = new BufferedReader(new FileReader(inFile));

            // Read the current properties one line at a time and store them in the map.
            String line;
            // The same line rules as the writers apply. When a name is repeated, the last
            // occurrence wins in the map.
            while ((line = in.readLine()) != null) {
                // Skip commented out lines.
                if (!line.trim().startsWith("#")) {
                    // Find the first occurrence of the property token.
                    final int propSeparator = line.indexOf('=');
                    if (propSeparator > 0) {
                        // Find a relevant property.
                        final String propertyName = line.substring(0, propSeparator).trim();
                        // The value is kept untrimmed, including any leading spaces after '='.
                        final String propertyValue = line.substring(propSeparator + 1);
                        liveProps.put(propertyName, propertyValue);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("An error occurred while searching for properties.  Error = {}", e.getLocalizedMessage());
            throw e;
        } finally {
            IOUtils.closeQuietly(in);
        }
        return liveProps;
    }

    /**
     * Retrieve a property that may be specified as default for any database
     * or specific to a particular database.
     *
     * @param key  The property key.
     * @param dbId The database identifier.
     * @return The property value.
     */
    public static Optional<String> getPropertyForDatabase(String key, String dbId) {
        // A property set for the specific database wins over the plain key. If neither is set, the
        // result is empty.
        return Optional.ofNullable(System.getProperty(key + "." + dbId, System.getProperty(key)));
    }

    /**
     * Retrieve an integer property that may be specified as default for any database
     * or specific to a particular database.
     *
     * @param key  The property key.
     * @param dbId The database identifier.
     * @return The property value.
     */
    public static Optional<Integer> getIntPropertyForDatabase(String key, String dbId) {
        // A value that is not an integer throws NumberFormatException rather than returning empty.
        return getPropertyForDatabase(key, dbId).map(Integer::parseInt);
    }

    /**
     * Searches the Map of given properties and masks the values
     * of all properties whose name contains "password".
     *
     * @param properties The properties.
     * @return Map of the properties with sanitized passwords.
     */
    public static Map<String, String> sanitizePasswords(Map<String, String> properties) {
        if (properties == null || properties.isEmpty()) {
            // Map.of() is immutable, while the non-empty case returns a new mutable HashMap.
            return Map.of();
        }

        final Map<String, String> sanitizedProperties = new HashMap<>();
        properties.forEach((key, value) -> {
            // The name match is case-insensitive and uses the ROOT locale, so the result does not
            // depend on the default locale. Null keys are not supported here.
            if (key.toLowerCase(Locale.ROOT).contains("password")) {
                sanitizedProperties.put(key, "***");
            } else {
                sanitizedProperties.put(key, value);
            }
        });
        return sanitizedProperties;
    }
}
