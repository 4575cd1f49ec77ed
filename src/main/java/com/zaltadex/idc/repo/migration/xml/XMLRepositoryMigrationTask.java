package com.zaltadex.idc.repo.migration.xml;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationTaskSupport;
import com.zaltadex.idc.repo.migration.xml.changes.Change;
import com.zaltadex.idc.repo.migration.xml.changes.ChangeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * A migration task that is read in and parsed from an XML file. Actual migration changes are executed based upon
 * the XML definition.
 */
public class XMLRepositoryMigrationTask extends RepositoryMigrationTaskSupport {

	/** The filename of the rules file used by the Digester. */
	private static final String CHANGE_LIST_RULES_FILE_NAME = "XMLRepositoryMigrationTask-digester-rules.xml";
	
	/** Set up our digester rules by default. */
	private static final Digester CHANGE_LIST_DIGESTER = getChangeListDigester();
	
	/** This is our change list object, if set, it was created by the digester. */
	private ChangeList changeList;
	
	/**
	 * Construct our XML migration task.
	 * @param description A brief description of the task
	 * @param migrationNumber The version of this task
	 * @param content The XML definition
	 * @throws IOException
	 * @throws SAXException
	 */
	public XMLRepositoryMigrationTask(final String description, int migrationNumber, 
			final InputStream content) throws IOException, SAXException {
		// The description and number must reach the base class before parsing, so a parse failure
		// still leaves them set only for the exception path; the stream is read here and is not
		// closed by this class.
		super(description, migrationNumber);
		parse(content);
	}
	
	/**
	 * Parse the XML definition into a change list object.
	 * @param content The XML definition
	 * @throws IOException
	 * @throws SAXException
	 */
	private void parse(InputStream content) throws IOException, SAXException {
		// The digester is a single static instance shared by every task, so parsing is not safe to
		// run concurrently on it.
		changeList = (ChangeList) CHANGE_LIST_DIGESTER.parse(content);
	}
	
	/**
	 * Initialize the digester.
	 * @return A Digester instance
	 */
	private static Digester getChangeListDigester() {
		// The rules file is resolved relative to this class's package, so it must sit beside this
		// class on the class path.
		URL rulesFile = XMLRepositoryMigrationTask.class.getResource(CHANGE_LIST_RULES_FILE_NAME);
		// A missing rules file fails class initialization, so no XML task can be built at all.
		if (rulesFile == null) {
			throw new IllegalStateException("Unable to load the change list digester rules file [" + 
					CHANGE_LIST_RULES_FILE_NAME + "]");
		}
		Digester digester = DigesterLoader.createDigester(rulesFile);
		// DTD or schema validation is off, so malformed structure is caught only by the digester
		// rules themselves.
		digester.setValidating(false);
		return digester;
	}
		
	/**
	 * Override the migrate method to execute the changes defined in the parsed XML.
	 * @see com.zaltadex.idc.repo.migration.support.RepositoryMigrationTaskSupport#migrate()
	 */
	@Override
	protected void migrate() throws Exception {
		// A null change list or a list restricted to other repository database types runs nothing;
		// each change is then filtered again by its own types.
		if (changeList != null && isRepositoryDatabaseType(changeList.getRepositoryDatabaseTypes())) {
			for (int changeIndex = 0; changeIndex < changeList.size(); changeIndex++) {
				Change change = changeList.get(changeIndex);
				if (isRepositoryDatabaseType(change.getRepositoryDatabaseTypes())) {
					change.execute(context);
				}
			}
		}
	}
	
	/**
	 * Verify that the current repository database type is one from the specified list.
	 * @param repositoryDatabaseTypes
	 * @return true if the current repository database type exists in the list, otherwise false
	 */
	private boolean isRepositoryDatabaseType(final String repositoryDatabaseTypes) {
		// Assumes the translator, properties and database type are all set; a null database type
		// fails on toString before the assertion below is reached.
		String currentDbType = this.context.getTranslator().getRepositoryProperties().getDatabaseType().toString();
		Assert.notNull(currentDbType, "Repository database type not set!");
		if (StringUtils.hasText(repositoryDatabaseTypes)) {
			// Types are matched case-sensitively against the comma-separated list with no
			// trimming, so "MYSQL, ORACLE" never matches " ORACLE".
			for (String type : repositoryDatabaseTypes.split(",")) {
				if (currentDbType.equals(type)) {
					return true;
				}
			}
			return false;
		}
		// An empty or blank type list means the change applies to every repository database type.
		return true;
	}
	
}
