package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.ddl.DDLTranslator;
import com.zaltadex.idc.repo.migration.support.JdbcTemplateLegacy;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;

import java.sql.Connection;
import java.util.List;

import org.codehaus.janino.ScriptEvaluator;
import org.slf4j.Logger;

/**
 * Java bean used to populate portions of the master changelog.xml
 */
public class ScriptChange extends AbstractChange {
	private String description = "Script";
	private String body;

	/**
	 * Constructor
	 */
	public ScriptChange() {
		super("Script Change", "script");
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {

		ScriptEvaluator scriptEvaluator = createScriptEvaluator();

		if (isPerMonitoredDatabase(body)) {
			// Each placeholder becomes string concatenation with the script's databaseId
			// parameter, so the body is compiled once and evaluated per id; the placeholder must
			// sit inside a Java string literal.
			final String expression = "\" + databaseId + \"";
			final String newBody = replaceDBID(body, expression);
			scriptEvaluator.cook(newBody);

			List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (databaseIds != null) {
				for (Integer databaseId : databaseIds) {
					evaluateScript(scriptEvaluator, context, databaseId);
				}
			}
		} else if (isPerVsphereEntity(body)) {
			// vSphere ids are also fed through the databaseId parameter, so the same concatenation
			// is used here.
			final String expression = "\" + databaseId + \"";
			final String newBody = replaceVSEID(body, expression);
			scriptEvaluator.cook(newBody);

			List<Long> vseIds = context.getAllVsphereEntityIds();
			if (vseIds != null) {
				for (Long vseId : vseIds) {
					// The Long id is narrowed to int to fit the Integer parameter; values above
					// the int range would wrap.
					evaluateScript(scriptEvaluator, context, vseId.intValue());
				}
			}
		} else {
			scriptEvaluator.cook(body);
			// A null databaseId is passed when the body carries no placeholder.
			evaluateScript(scriptEvaluator, context, null);
		}
	}

	/**
	 * Create a ScriptEvaluator whose scripts receive the logger, migration context, JDBC template,
	 * connection, DDL translator and database id as parameters.
	 */
	private ScriptEvaluator createScriptEvaluator() {
		ScriptEvaluator scriptEvaluator = new ScriptEvaluator();

		// @formatter:off
		scriptEvaluator.setParentClassLoader(Thread.currentThread().getContextClassLoader());
		scriptEvaluator.setReturnType(void.class);
		scriptEvaluator.setDefaultImports(new String[] {
				"java.util.*",
				"java.io.*",
				"java.sql.*"
		});
		scriptEvaluator.setThrownExceptions(new Class[] {
				Exception.class
		});
		// Names and types must match the order of the argument array built in evaluateScript.
		scriptEvaluator.setParameters(
				new String[] { "logger", "context", "template", "connection", "translator", "databaseId" },
				new Class[] { Logger.class,
						RepositoryMigrationContext.class,
						JdbcTemplateLegacy.class,
						Connection.class,
						DDLTranslator.class,
						Integer.class }
		);
		// @formatter:on

		return scriptEvaluator;
	}

	/**
	 * Evaluate the cooked script for the given database id.
	 *
	 * @param scriptEvaluator ScriptEvaluator to execute script
	 * @param context The RepositoryMigrationContext
	 * @param databaseId The database id to be used in the script
	 * @throws Exception A script error occurred
	 */
	private void evaluateScript(ScriptEvaluator scriptEvaluator, RepositoryMigrationContext context,
			Integer databaseId) throws Exception {

		String strDatabaseId = (databaseId != null) ? databaseId.toString() : null;

		// The completed message is logged in finally, so it follows every started message even on
		// failure.
		logStartedMessage(context, strDatabaseId);
		try {
			scriptEvaluator.evaluate(new Object[] { logger, context, context.getJdbcTemplate(),
					context.getConnection(), context.getTranslator(), databaseId });
		} catch (Exception e) {
			// With continue-on-failure, a failing id is logged and the loop moves on to the next
			// id.
			if (isContinueOnFailure()) {
				String warning = "Error occurred executing script: '" + getDescription() + "'";
				if (strDatabaseId != null) {
					warning += " for database id: " + strDatabaseId;
				}
				warning += ", continuing with upgrade. (" + e.getMessage() + ")";
				logger.warn(warning);
			} else {
				throw e;
			}
		} finally {
			logCompletedMessage(context, strDatabaseId);
		}
	}
}
