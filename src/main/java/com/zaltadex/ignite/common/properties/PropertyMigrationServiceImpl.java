package com.zaltadex.ignite.common.properties;

import com.zaltadex.ignite.common.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service responsible for migrating properties between different names.
 */
public class PropertyMigrationServiceImpl implements PropertyMigrationService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void doMigrations(List<BasePropertyMigrationDescriptor> propertiesToReplace) throws IOException {
        MigrationActions plannedActions = new MigrationActions();

        try {
            // Every referenced file is read up front, so the plan reflects the state before any
            // write.
            Map<File, Map<String, String>> propsByFile = loadPropertyFiles(propertiesToReplace);
            resolveMigration(propertiesToReplace, propsByFile, plannedActions);
            performMigration(plannedActions);
        } catch (IOException e) {
            logger.error("Property migration failed due to IOException: {}", e.getMessage(), e);
            // Rethrown wrapped. Files written before the failure stay changed, because there is no
            // rollback.
            throw new IOException("Property migration failed due to I/O exception: " + e.getMessage(), e);
        }
    }

    private Map<File, Map<String, String>> loadPropertyFiles(List<BasePropertyMigrationDescriptor> propertiesToReplace)
            throws IOException {
        Map<File, Map<String, String>> propsByFile = new HashMap<>();

        for (BasePropertyMigrationDescriptor locationToReplace : propertiesToReplace) {
            for (File file : new File[]{locationToReplace.getSrcPropFile(), locationToReplace.getDstPropFile()}) {
                // Each distinct file is read once even if many descriptors name it. File equality
                // is by path.
                if (file != null && !propsByFile.containsKey(file)) {
                    logger.trace("Loading property file [{}]...", file.getAbsoluteFile());
                    propsByFile.put(file, PropertiesUtils.readProperties(file));
                }
            }
        }

        return propsByFile;
    }

    @VisibleForTesting
    void resolveMigration(List<BasePropertyMigrationDescriptor> propertiesToReplace,
                          Map<File, Map<String, String>> propsByFile,
                          MigrationActions plannedActions) {
        // Only records actions; nothing is written here. Later descriptors with the same
        // destination overwrite earlier values.
        for (BasePropertyMigrationDescriptor locationToReplace : propertiesToReplace) {
            boolean createOrUpdate = false;
            boolean delete = false;
            String value = null;

            if (locationToReplace.srcIsDefined() && locationToReplace.dstIsDefined()) {
                // Source and destination property are both defined. This is a typical migration, except for the property
                // not being present in the source file.

                Map<String, String> fileProps = propsByFile.get(locationToReplace.getSrcPropFile());
                // A key present with an empty value still counts as present and is migrated.
                if (fileProps != null && fileProps.containsKey(locationToReplace.getSrcPropName())) {
                    String srcValue = fileProps.get(locationToReplace.getSrcPropName());

                    // Source property is defined in the source file, we need to migrate it, since both source and destination
                    // properties are defined.
                    delete = true;
                    createOrUpdate = true;
                    value = locationToReplace.getValueTransformer().apply(srcValue);
                } else if (locationToReplace.hasDefaultValue()) {
                    // Source property is not defined in the source file, so we need to set the destination property
                    // to the default value, if it has been defined.
                    createOrUpdate = true;
                    value = locationToReplace.getDefaultValue();
                }
            } else if (locationToReplace.dstIsDefined()) {
                // Source property is not defined, only the destination property.
                // We basically need to ensure setting the default value to the destination property.

                Map<String, String> fileProps = propsByFile.get(locationToReplace.getDstPropFile());
                // An existing destination value is never overwritten. A null default is stored
                // when there is no file map entry.
                if (fileProps == null || !fileProps.containsKey(locationToReplace.getDstPropName())) {
                    // But only if the file does not exist, or if the property doesn't exist in the file.
                    // Creating a property should not override the destination property, if it has been explicitly set
                    // by a user!
                    createOrUpdate = true;
                    value = locationToReplace.getDefaultValue();
                }
            } else if (locationToReplace.srcIsDefined()) {
                // Destination property is not defined. We are just trying to delete the source property, if it exists.

                Map<String, String> fileProps = propsByFile.get(locationToReplace.getSrcPropFile());
                if (fileProps != null && fileProps.containsKey(locationToReplace.getSrcPropName())) {
                    delete = true;
                }
            } else {
                // Neither source nor destination property is defined, which means an unexpected scenario occurred.
                throw new IllegalStateException("Source or destination has to be defined.");
            }

            if (delete) {
                Set<String> propNames = plannedActions.propsToRemoveByFile.get(locationToReplace.getSrcPropFile());
                if (propNames == null) {
                    propNames = new HashSet<>();
                    plannedActions.propsToRemoveByFile.put(locationToReplace.getSrcPropFile(), propNames);
                }

                propNames.add(locationToReplace.getSrcPropName());
                logger.trace(
                        "Property [{}] in file [{}] is preliminarily marked for deletion.",
                        locationToReplace.getSrcPropName(), locationToReplace.getSrcPropFile()
                );

                if (locationToReplace.isSrcIsSystemProp()) {
                    plannedActions.systemPropsToRemove.add(locationToReplace.getSrcPropName());
                    logger.trace(
                            "System property [{}] is preliminarily marked for deletion.",
                            locationToReplace.getSrcPropName()
                    );
                }
            }

            if (createOrUpdate) {
                Map<String, String> fileProps = plannedActions.propsToCreateOrUpdateByFile
                        .get(locationToReplace.getDstPropFile());
                if (fileProps == null) {
                    fileProps = new LinkedHashMap<>();
                    plannedActions.propsToCreateOrUpdateByFile.put(locationToReplace.getDstPropFile(), fileProps);
                }

                fileProps.put(locationToReplace.getDstPropName(), value);
                logger.trace(
                        "Will create/update property [{}] with value [{}] in file [{}].",
                        locationToReplace.getDstPropName(), value, locationToReplace.getDstPropFile()
                );

                if (locationToReplace.isDstIsSystemProp()) {
                    plannedActions.systemPropsToCreateOrUpdate.put(locationToReplace.getDstPropName(), value);
                    logger.trace(
                            "Will create/update system property [{}] with value [{}].",
                            locationToReplace.getDstPropName(), value
                    );
                }
            }
        }

        // Cancels a delete when the same name is also written to the same file. Otherwise the
        // removal after saving would erase the migrated value.
        for (Map.Entry<File, Map<String, String>> e : plannedActions.propsToCreateOrUpdateByFile.entrySet()) {
            File file = e.getKey();
            Map<String, String> fileProps = e.getValue();

            // It's possible a property has been marked for deletion and it's being migrated to a location
            // in the same file as it came from. Unmark such properties for deletion, otherwise the migration
            // would do nothing, since we delete it and re-create it again in the same file.
            Set<String> propNames = plannedActions.propsToRemoveByFile.get(file);
            if (propNames != null) {
                for (String propName : fileProps.keySet()) {
                    if (propNames.contains(propName)) {
                        propNames.remove(propName);
                        logger.trace(
                                "Property [{}] in file [{}] has been un-marked for deletion.",
                                propName, file
                        );
                    }
                }

                // Drop the empty set so performMigration does no removal pass for this file.
                if (propNames.isEmpty()) {
                    plannedActions.propsToRemoveByFile.remove(file);
                }
            }
        }

        // Same cancellation for system properties: a rename to the same name must not be cleared
        // after being set.
        for (String systemPropName : plannedActions.systemPropsToCreateOrUpdate.keySet()) {
            // System property marked for deletion during source property resolution, but a different
            // destination property for it has been provided. So we need to de-activate deletion for this system
            // property, since the deletion and migration would cancel each other, resulting in no migration.
            if (plannedActions.systemPropsToRemove.contains(systemPropName)) {
                plannedActions.systemPropsToRemove.remove(systemPropName);
                logger.trace("System property [{}] has been un-marked for deletion.", systemPropName);
            }
        }
    }

    private void performMigration(MigrationActions plannedActions) throws IOException {
        // Writes run before removals, and files run before system properties. The un-marking above
        // depends on this order.
        for (Map.Entry<File, Map<String, String>> e : plannedActions.propsToCreateOrUpdateByFile.entrySet()) {
            File file = e.getKey();
            Map<String, String> fileProps = e.getValue();

            logger.trace("Creating/updating following properties in file [{}]: {}", file, fileProps);
            PropertiesUtils.saveProperties(fileProps, file);
        }
        for (Map.Entry<File, Set<String>> e : plannedActions.propsToRemoveByFile.entrySet()) {
            File file = e.getKey();
            Set<String> propNames = e.getValue();

            logger.trace("Removing following properties from file [{}]: {}", file, propNames);
            PropertiesUtils.removeProperties(new ArrayList<>(propNames), file);
        }

        for (Map.Entry<String, String> e : plannedActions.systemPropsToCreateOrUpdate.entrySet()) {
            String propName = e.getKey();
            String value = e.getValue();

            logger.trace("Creating/updating system property [{}] with value [{}]", propName, value);
            // A null value here would throw from System.setProperty.
            System.setProperty(propName, value);
        }
        for (String systemPropName : plannedActions.systemPropsToRemove) {
            logger.trace("Clearing [{}] system property", systemPropName);
            System.clearProperty(systemPropName);
        }
    }

    @VisibleForTesting
    static class MigrationActions {
        Map<File, Set<String>> propsToRemoveByFile = new HashMap<>();
        Map<File, Map<String, String>> propsToCreateOrUpdateByFile = new HashMap<>();
        Set<String> systemPropsToRemove = new HashSet<>();
        Map<String, String> systemPropsToCreateOrUpdate = new HashMap<>();
    }
}
