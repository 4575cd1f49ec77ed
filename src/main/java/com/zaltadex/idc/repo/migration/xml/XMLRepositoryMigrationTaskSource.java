package com.zaltadex.idc.repo.migration.xml;

import com.tacitknowledge.util.migration.MigrationException;
import com.tacitknowledge.util.migration.MigrationTask;
import com.tacitknowledge.util.migration.MigrationTaskSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * A MigrationTaskSource implementation for XML migration definitions.
 */
public class XMLRepositoryMigrationTaskSource implements MigrationTaskSource {

    /** Standard logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(XMLRepositoryMigrationTaskSource.class);
    
    /** The regular expression for matching XML patch file names, capturing the patch number. */
    private static final String XML_PATCH_REGEX = "^patch(\\d+)(_.+)?\\.xml"; 
    
    /**
	 * Return a list of migration tasks from the given source.
	 * @param source The source
	 * @throws MigrationException
	 * @return The list
	 */
	public List<MigrationTask> getMigrationTasks(final String source) throws MigrationException {
		// Tasks come back in class path resource order, not sorted by migration number.
		return new ArrayList<MigrationTask>(createMigrationScripts(getResources(source)));
	}

    /**
     * Returns all migration scripts that exist in the location for this migration task. This implementation returns
     * the resources from the full class path using the provided location (package name).
     * 
     * @throws MigrationException
     *            if there are any errors while reading the migration scripts.
     * @return a resources array for this migration task
     */
    private Resource[] getResources(final String source) throws MigrationException {
        // A package name such as "a.b.patches" becomes the path "a/b/patches" searched across the
        // whole class path.
        final String path = source.replace('.', '/');
        try {
        	final Resource[] resources = new PathMatchingResourcePatternResolver().getResources("classpath:" + path + "/*.xml"); 
            return resources;
        } catch (Exception e) {
            LOGGER.error("Unable to get resources for migration task at: {}", path, e);
            throw new MigrationException("Unable to get resources for migration task at: " + path, e);
        }
    }
    
    /**
     * @param mergeScripts The patch scripts
     * @return The list of MigrationScripts 
     * @throws MigrationException
     */
    private List<XMLRepositoryMigrationTask> createMigrationScripts(final Resource[] mergeScripts) throws MigrationException {
    	// The name must start with "patch" and digits and end in ".xml"; "patch12_addIndex.xml"
    	// gives migration number 12.
    	final Pattern regex = Pattern.compile(XML_PATCH_REGEX);
    	final List<XMLRepositoryMigrationTask> migrationTasks = new ArrayList<XMLRepositoryMigrationTask>();
    	for (Resource patchScript : mergeScripts) {
    		LOGGER.trace("Examining possible XML patch file [{}]", patchScript);
            // The stream is closed after the task is built, so parsing must finish inside the
            // constructor.
            try (InputStream content = patchScript.getInputStream()) {
            	final String description = patchScript.getFilename();
            	final Matcher matcher = regex.matcher(description);
            	if (matcher.matches()) {
                	// Digits that overflow an int throw here and abort loading all patches.
                	int migrationNumber = Integer.parseInt(matcher.group(1));
    				migrationTasks.add(new XMLRepositoryMigrationTask(description, migrationNumber, content));
            	} else {
            		// Any non-matching .xml file in the location is a hard error, not skipped.
            		throw new MigrationException("Invalid XML patch file name: " + patchScript);
            	}
            } catch (Exception e) {
            	// The first bad file stops loading; tasks already built are discarded.
            	LOGGER.error("Error reading XML patch file {}", patchScript.getFilename(), e);
            	throw new MigrationException("Error reading XML patch file " + patchScript.getFilename(), e);
            }
        }
		return migrationTasks;
    }

}
