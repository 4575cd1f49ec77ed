package com.zaltadex.iwc.services;

import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.utils.ServletContainerUtilsBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves help pages as HTML or plain text, read from files under the webapp root or, when no file
 * exists, built in code. Each page starts with a title element, and the body content follows it.
 */
public class StaticResourcesServiceImpl implements StaticResourcesService {
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticResourcesServiceImpl.class);

	private static final String EULA_DIR = "eula";
	private static final String EULA_FILE = "TelleTixGeneralEula.en.html";

	private RepositoryManagementService repoMgmtService;
	private ServletContainerUtilsBean servletContainerUtils;

	public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
		this.repoMgmtService = repoMgmtService;
	}

	public void setServletContainerUtilsBean(ServletContainerUtilsBean servletContainerUtils) {
		this.servletContainerUtils = servletContainerUtils;
	}

	/**
	 * Gets the problem description as HTML.
	 * Looks for a solution file.  If not found, returns the default
	 * description.
	 *
	 * @param eventName the event name
	 * @param databaseId the database id
	 * @return the solution as HTML
	 */
	@Override
	public String getProblemDescriptionAsHtml(String eventName, Integer databaseId) {
		// The single id is wrapped so both overloads share one path. A null id is allowed and
		// simply finds no database.
		List<Integer> databaseIds = new ArrayList<>();
		databaseIds.add(databaseId);

		return getProblemDescriptionAsHtml(eventName, databaseIds);
	}

	/**
	 * Looks for a solution file named after the event first.
	 * Otherwise, it will look for a database type specific wait page
	 * with the name wait type plus database type.
	 * For MySQL, MariaDB and PostgreSQL the page name is the lower-case
	 * database type followed by the wait type with all underscores removed.
	 * If not found, returns the default description.
	 *
	 * @param eventName the event name
	 * @param databaseIds the database ids
	 * @return the solution as HTML
	 */
	@Override
	public String getProblemDescriptionAsHtml(String eventName, List<Integer> databaseIds) {
		// Lookup order: the generic event file wins over any database-specific page, then come the
		// built-in preemptive and HADR pages, then the default page. Reordering these changes
		// which page users see when several apply.
		File solutionFile = getSolutionFile(eventName);
		if (solutionFile != null) {
			return readContentsOfProblemDescriptionHtmlFile(solutionFile);
		}

		// Try a database specific version of the page
		String databaseTypeSpecificProblemPage = getDatabaseTypeSpecificProblemPage(eventName, databaseIds);
		if (databaseTypeSpecificProblemPage != null) {
			return databaseTypeSpecificProblemPage;
		}

		// Only the first id picks the built-in text. A null or empty list gives a null id, which
		// skips straight to the default page.
		Integer databaseId = CollectionUtils.isEmpty(databaseIds) ? null : databaseIds.get(0);
		MonitoredDatabase db = getMonitoredDatabase(databaseId);
		if (db != null) {
			Optional<String> preemptiveProblemDescription = getDefaultPreemptiveProblemDescription(eventName, db);
			if (preemptiveProblemDescription.isPresent()) {
				return preemptiveProblemDescription.get();
			}

			Optional<String> hadrProblemDescription = getDefaultHadrProblemDescription(eventName, db);
			if (hadrProblemDescription.isPresent()) {
				return hadrProblemDescription.get();
			}
		}

		// db may be null here, for an unknown id or a failed repository lookup. The default page
		// then carries only the generic search links.
		return getDefaultProblemDescription(eventName, getMonitoredDatabase(databaseId));
	}

	/**
	 * Call this method to get a database type specific solution page.
	 *
	 * @param eventName the event name
	 * @param databaseIds the database ids
	 * @return the database type specific problem page
	 */
	private String getDatabaseTypeSpecificProblemPage(String eventName, List<Integer> databaseIds) {
		// Get the database specific problem description html content
		File dbSpecificSolutionFile = getDatabaseSpecificSolutionFile(eventName, databaseIds);
		if (dbSpecificSolutionFile != null) {
			return readContentsOfProblemDescriptionHtmlFile(dbSpecificSolutionFile);
		} else {
			return null;
		}
	}

	/**
	 * The eventName is prepared for the filesystem by replacing
	 * spaces, colons (:), asterisks (*) and forward slashes (/), WITH
	 * an underscore. Replaces:
	 * ' '-> "_"
	 * ':'-> "_"
	 * '*'-> "_"
	 * '/'-> "_"
	 *
	 * @param eventName the event name
	 * @return the event name for file system
	 */
	private String getEventNameForFileSystem(String eventName) {
		// Example: "CPU: wait/io" becomes "CPU__wait_io". Each character maps to its own
		// underscore, so runs are not collapsed.
		String eventNameForFileSystem = StringUtils.replaceAll(eventName, " ", "_");
		eventNameForFileSystem = StringUtils.replaceAll(eventNameForFileSystem, ":", "_");
		eventNameForFileSystem = StringUtils.replaceAll(eventNameForFileSystem, "*", "_");
		eventNameForFileSystem = StringUtils.replaceAll(eventNameForFileSystem, "/", "_");
		return eventNameForFileSystem;
	}

	/**
	 * Gets the solution file.
	 *
	 * @param eventName the event name
	 * @return the solution file
	 */
	private File getSolutionFile(String eventName) {
		String fileSeparator = System.getProperty("file.separator");
		String webappRootName = servletContainerUtils.getWebappRootDirectoryPath();

		String solutionFileName = webappRootName + fileSeparator + getEventNameForFileSystem(eventName) + ".htm";

		LOGGER.debug("solutionFileName is {}", solutionFileName);

		File solutionFile = new File(solutionFileName);
		// Canonical-path containment keeps the lookup inside the webapp root. A name that resolves
		// elsewhere, for example through "..", is reported as not found.
		if (isInsideDirectory(solutionFile, new File(webappRootName + fileSeparator)) && solutionFile.exists()) {
			return solutionFile;
		}

		LOGGER.info("The solution file {} does not exists.", solutionFile.getName());
		return null;
	}

	/**
	 * Gets the db specific solution file.
	 *
	 * @param eventName the event name
	 * @param databaseIds the database ids
	 * @return the db specific solution file
	 */
	private File getDatabaseSpecificSolutionFile(String eventName, List<Integer> databaseIds) {
		String eventNameForFileSystem = getEventNameForFileSystem(eventName);
		// Ids are tried in list order, and the first database with an existing page wins. Ids with
		// no database, including null, are skipped.
		for (Integer databaseId : databaseIds) {
			// get the MonitoredDatabase
			MonitoredDatabase db = getMonitoredDatabase(databaseId);

			if (db == null) {
				continue;
			}
			// The webapp root is tried before WebContent, so a page in the root hides one with the
			// same name in WebContent. An exception on one attempt is logged and the next attempt
			// still runs.
			for (int i = 0; i < 2; i++) {
				// Run this block twice.  The 1st time will look in webapp,
				// second it will look in webapp/WebContent
				boolean checkingWebcontent = i > 0;
				try {
					File dbSpecificSolutionFile = new File(getDbSpecificSolutionFileName(db, eventNameForFileSystem, checkingWebcontent));

					if (!dbSpecificSolutionFile.exists()) {
						continue;
					}

					LOGGER.debug("dbSpecificSolutionFileName is {}", dbSpecificSolutionFile.getName());
					return dbSpecificSolutionFile;
				}
				catch (Exception x) {
					LOGGER.debug("Error occurred looking for database specific solution file ", x);
				}
			}
		}

		LOGGER.info("The db specific solution file for event {} does not exist.", eventName);
		return null;
	}

	/**
	 * Gets the db specific solution file name.
	 *
	 * @param db the db
	 * @param eventNameForFileSystem the event name for file system
	 * @param checkingWebContent the checking web content
	 * @return the db specific solution file name
	 */
	private String getDbSpecificSolutionFileName(MonitoredDatabase db, String eventNameForFileSystem, boolean checkingWebContent) {
		String fileSeparator = System.getProperty("file.separator");
		String webappRootName = servletContainerUtils.getWebappRootDirectoryPath();
		String dbSpecificSolutionFileName = null;
		DatabaseType dbType = db.getDatabaseType();

		switch (dbType) {
			case MYSQL:
			case POSTGRESQL:
			case MARIADB:
				// MariaDB shares the MySQL pages.
				String dbName = dbType.toString().toLowerCase();
				if (dbName.equalsIgnoreCase("mariadb")) {
					dbName = "mysql";
				}
				// Example: MySQL with "io_table_wait" gives "mysql_iotablewait.htm", lower-cased
				// and without underscores.
				String eventForFilename = StringUtils.replaceAll(eventNameForFileSystem, "_", "").toLowerCase();
				dbSpecificSolutionFileName = webappRootName + fileSeparator;
				if (checkingWebContent) {
					dbSpecificSolutionFileName += "WebContent" + fileSeparator;
				}
				// Only the file-name part goes through cleanFileNameForDirectoryCharacters. The
				// root and the WebContent prefix are used as they stand.
				dbSpecificSolutionFileName += FileUtils.cleanFileNameForDirectoryCharacters(dbName + "_" + eventForFilename + ".htm");
				break;
			default:
				// Other types put the event first and the type's string form, with spaces removed,
				// after it: "<event>_<type>.htm".
				dbName = dbType.toString().replaceAll(" ", "");
				dbSpecificSolutionFileName = webappRootName + fileSeparator;
				if (checkingWebContent) {
					dbSpecificSolutionFileName += "WebContent" + fileSeparator;
				}
				dbSpecificSolutionFileName += FileUtils.cleanFileNameForDirectoryCharacters(eventNameForFileSystem + "_" + dbName + ".htm");
				break;
		}
		return dbSpecificSolutionFileName;
	}

	/**
	 * Fetch the problem description html page from the file located
	 * in the webapp directory.  Extracts the contents within the body
	 * tag and the title.
	 *
	 * This is good enough for our purposes.
	 *
	 * @param file the solution file
	 * @return the HTML contents of html file
	 */
	@VisibleForTesting
	String readContentsOfProblemDescriptionHtmlFile(File file) {
		// Line-based, not a real HTML parse. The line holding the opening body tag is dropped, and
		// every later line is copied until one that equals "</body>" exactly. A closing tag with
		// surrounding text or whitespace is copied, and without such a line the rest of the file
		// is copied. FileReader decodes with the platform default charset.
		String lineSep = System.getProperty("line.separator");
		String textLine = "";

		try (BufferedReader readLineBr = new BufferedReader(new FileReader(file))) {
			boolean endOfFile = false;
			boolean bodyMultiLineBegin = false;
			StringBuilder cDoc = new StringBuilder(1024);

			while ((textLine = readLineBr.readLine()) != null) {
				// endOfFile actually marks "opening body tag fully read". While it is false, only
				// title lines are kept, each copied whole.
				if (!endOfFile) {
					// If we are not yet inside the body
					if (textLine.contains("<title>")) {
						// Append the title
						cDoc.append(textLine);
						cDoc.append(lineSep);
					}
					// Handle <body... to </body>.  If <body and > are
					// on separate lines.   OR the rare case when
					// <body> is on more than one line.
					// Keep appending until </body>
					if (bodyMultiLineBegin) {
						// If on a multi-line start to <body>
						if (textLine.contains(">")) {
							// If the current line has > ... then the body tag
							// is finished.
							bodyMultiLineBegin = false;
							endOfFile = true;
						}
					}
					if (textLine.contains("<body")) {
						if (textLine.contains(">")) {
							// If the current line has both <body and > ... then we don't need to
							// look any closer since we already have one line
							// That was easy!
							endOfFile = true;
						}
						else {
							// The line contains "<body" without a ">"
							// This would be a somewhat rare situation but turn on
							// flag to test for > on subsequent lines.
							bodyMultiLineBegin = true;
						}
					}
				}
				else {
					// we ARE inside the body
					if ("</body>".equals(textLine)) {
						break;
					}
					// Contents of the body goes here
					cDoc.append(textLine);
					cDoc.append(lineSep);
				}
			}
			readLineBr.close();
			return cDoc.toString();
		}
		catch (IOException t) {
			LOGGER.error("Unable to get the solution file, last line read in was: {} error:", textLine, t);
			// Callers pass this null straight through to their own callers.
			return null;
		}
	}

	/**
	 * Gets the default problem description.
	 *
	 * @param eventName the event name
	 * @return the default problem description
	 */
	private Optional<String> getDefaultPreemptiveProblemDescription(String eventName, MonitoredDatabase db) {
		// An empty name stops here with a fixed message, so for a known database the HADR and
		// default pages are never reached.
		if (StringUtils.isEmpty(eventName)) {
			return Optional.of("<p class='CON_P'>Event name is empty.</p>");
		}

		DatabaseType dbType = db.getDatabaseType();
		if (dbType.isMicrosoftDatabase() && eventName.startsWith("PREEMPTIVE")) {
			// Escaped before any use because the name goes into both text and single-quoted href
			// attributes. escapeHtml leaves apostrophes alone, so they are replaced by hand.
			eventName = StringEscapeUtils.escapeHtml(eventName).replace("'", "&#39;");
			String[] tokenArr = eventName.split("_");
			// The function name is the last underscore-separated token, for example
			// "PREEMPTIVE_OS_WRITEFILE" gives "WRITEFILE". The PREEMPTIVE prefix guarantees at
			// least one token.
			String windowsFunctionName = tokenArr[tokenArr.length - 1];

			StringBuilder cDoc = new StringBuilder(1024);
			cDoc.append("<title>");
			cDoc.append(eventName);
			cDoc.append("</title>");

			cDoc.append("<h2 class='CON_H2'>");
			cDoc.append("Preemptive Wait Types");
			cDoc.append("</h2>");

			cDoc.append("<p class='CON_P'>");
			// Never null here, because the helper tests the same condition as this branch.
			cDoc.append(getDefaultPreemptiveProblemDescriptionFirstPart(eventName, dbType));
			cDoc.append("</p>");

			cDoc.append("<p class='CON_P'>");
			cDoc.append("In most cases, the name of the Windows function being called is shown in the suffix of the wait type, ");
			cDoc.append("and you can simply do an MSDN search to learn more about the function.");
			cDoc.append("</p>");

			cDoc.append("<p class='CON_P'>");
			cDoc.append("In this case:");
			cDoc.append("</p>");
			cDoc.append("<p class='CON_P'>");
			cDoc.append("<ul class='CON_UL'>");
			cDoc.append("<li class='CON_LI'>Wait Type = <b>").append(eventName).append("</b></li>");
			cDoc.append("<li class='CON_LI'>Indicated Function = <b>").append(windowsFunctionName).append("</b></li>");
			cDoc.append("</ul>");
			cDoc.append("</p>");

			cDoc.append("<br>");
			cDoc.append("<h3 class='CON_H3'>Additional Research</h3>");

			cDoc.append("<a href='http://www.google.com/search?q=");
			cDoc.append("+msdn+").append(windowsFunctionName.replace(' ', '+')).append("+function");
			cDoc.append("&hl=en&lr=&ie=UTF-8&sa=N&tab=gw'");
			cDoc.append("target='_blank' rel='noopener'>Use Google to search MSDN</a><p><p class='CON_P'>");

			return Optional.of(cDoc.toString());
		}

		return Optional.empty();
	}

	/**
	 * Returns null when the condition fails, and getProblemDescriptionPartAsText relies on that
	 * null to fall through to the HADR text.
	 */
	private String getDefaultPreemptiveProblemDescriptionFirstPart(String eventName, DatabaseType dbType) {
		if (dbType.isMicrosoftDatabase() && eventName.startsWith("PREEMPTIVE")) {
			return "There are many preemptive wait types that SQL Server uses, each prefixed with 'PREEMPTIVE'. " +
					"All of them basically mean that SQL Server is calling out to Windows to perform an OS function. " +
					"To perform the task, SQL Server obtains an OS thread that is managed using Windows' " +
					"preemptive scheduling. The function is performed using the Windows thread while SQL Server " +
					"waits for the function to complete.";
		}
		return null;
	}

	/**
	 * Gets the default problem description.
	 *
	 * @param eventName the event name
	 * @return the default problem description
	 */
	private Optional<String> getDefaultHadrProblemDescription(String eventName, MonitoredDatabase db) {
		if (StringUtils.isEmpty(eventName)) {
			return Optional.of("<p class='CON_P'>Event name is empty.</p>");
		}

		DatabaseType dbType = db.getDatabaseType();
		if (dbType.isMicrosoftDatabase() && eventName.contains("HADR")) {
			eventName = StringEscapeUtils.escapeHtml(eventName).replace("'", "&#39;");
			StringBuilder cDoc = new StringBuilder(1024);
			cDoc.append("<title>");
			cDoc.append(eventName);
			cDoc.append("</title>");

			cDoc.append("<h2 class='CON_H2'>");
			cDoc.append("HA/DR Wait Types");
			cDoc.append("</h2>");

			cDoc.append("<p class='CON_P'>");
			cDoc.append(getDefaultHadrProblemDescriptionFirstPart(eventName, dbType));
			cDoc.append("</p>");

			cDoc.append("<p class='CON_P'>");
			cDoc.append("In this case:");
			cDoc.append("</p>");
			cDoc.append("<p class='CON_P'>");
			cDoc.append("<ul class='CON_UL'>");
			cDoc.append("<li class='CON_LI'>Wait Type = <b>").append(eventName).append("</b></li>");
			cDoc.append("</ul>");
			cDoc.append("</p>");

			cDoc.append("<p class='CON_P'>");
			cDoc.append("HA/DR configurations exist to ensure that your data is continuously available ");
			cDoc.append("to your users/applications (HA) ");
			cDoc.append("and is replicated to other servers to minimize/prevent data loss (DR).");
			cDoc.append("</p>");

			cDoc.append("<br>");
			cDoc.append("<h3 class='CON_H3'>Solutions</h3>");

			cDoc.append("<p class='CON_P'>");
			cDoc.append("HA/DR wait types reflect the performance cost of having an HA/DR environment.  ");
			cDoc.append("If these waits are high, first understand what the wait type is and ");
			cDoc.append("then look for ways to reconfigure the environment to reduce the performance ");
			cDoc.append("impact on user/application queries.");
			cDoc.append("</p>");

			cDoc.append("<h3 class='CON_H3'>Additional Research</h3>");

			cDoc.append("<p class='CON_P'><a href='");
			cDoc.append("https://support.microsoft.com/en-us/search?query=");
			cDoc.append(eventName.replace(' ', '+')).append("%20wait%20type");
			cDoc.append("' target='_blank' rel='noopener'>Microsoft Knowledge Base</a></p>");

			cDoc.append("<p class='CON_P'><a href='");
			cDoc.append("http://www.google.com/search?q=");
			cDoc.append(eventName.replace(' ', '+'));
			cDoc.append("&hl=en&lr=&ie=UTF-8&sa=N&tab=gw'");
			cDoc.append("target='_blank' rel='noopener'>Google</a></p>");

			cDoc.append("<p class='CON_P'><a href='");
			cDoc.append("http://groups.google.com/groups?q=").append(eventName.replace(' ', '+'));
			cDoc.append("&amp;ie=UTF-8&amp;hl=en&amp;btnG=Google+Search' target='_blank' rel='noopener'>");
			cDoc.append("Google Groups</a></p>");

			return Optional.of(cDoc.toString());
		}

		return Optional.empty();
	}

	/**
	 * Returns null when the condition fails. That null becomes the plain-text result for events
	 * that match neither family.
	 */
	private String getDefaultHadrProblemDescriptionFirstPart(String eventName, DatabaseType dbType) {
		if (dbType.isMicrosoftDatabase() && eventName.contains("HADR")) {
			// Provides the First part of a description for HADR wait types
			return "There are many high availability and disaster recovery (HA/DR) wait types that SQL Server uses, " +
					"each containing 'HADR' in the name. All of them represent activity in an HA/DR configuration, " +
					"of which DPA reports the ones that are affecting user/application sessions.";
		}
		return null;
	}

	private String getDefaultProblemDescription(String eventName, MonitoredDatabase db) {
		StringBuilder cDoc = new StringBuilder(512);
		// Escaped once, up front, because the name is used as text and inside href values.
		eventName = StringEscapeUtils.escapeHtml(eventName).replace("'", "&#39;");

		cDoc.append("<title>");
		cDoc.append(eventName);
		cDoc.append("</title>");

		cDoc.append("<h2 class='CON_H2'>");
		cDoc.append(eventName);
		cDoc.append("</h2><p class='CON_P'>Please use these resources for research.</p><p class='CON_P'>");

		if (db != null) {
			DatabaseType dbType = db.getDatabaseType();

			switch (dbType) {
				case MYSQL:
					cDoc.append("<a href='https://dev.mysql.com/doc/search/?q=\"").append(eventName.replace(' ', '+')).append("\"");
					cDoc.append("' target='_blank' rel='noopener'>MySQL Documentation</a></p><p class='CON_P'>");

					cDoc.append("<a href='https://search.oracle.com/search/search?group=MySQL&q=\"").append(eventName.replace(' ', '+')).append("\"");
					cDoc.append("' target='_blank' rel='noopener'>Oracle Documentation</a></p><p class='CON_P'>");
					break;
				case POSTGRESQL:
					cDoc.append("<a href='https://www.postgresql.org/docs/current/monitoring-stats.html#WAIT-EVENT-TABLE'").append(" target='_blank' rel='noopener'>PostgreSQL Documentation</a></p><p class='CON_P'>");
					break;
				case MARIADB:
					cDoc.append("<a href='https://mariadb.org/'").append(" target='_blank' rel='noopener'>MariaDB Documentation</a></p><p class='CON_P'>");
					break;
				case ORACLE:
					cDoc.append("<a href='https://search.oracle.com/search/search?q=").append(eventName).append("' target='_blank' rel='noopener'>Search Oracle Support</a></p><p class='CON_P'>");
					break;
				case SQLSERVER:
				case AZURESQLDB:
				case AZURESQLMI:
					cDoc.append("<a href='https://support.microsoft.com/en-us/search?query=").append(eventName.replace(' ', '+')).append('\'');
					cDoc.append("target='_blank' rel='noopener'>Microsoft SQL Server Support</a></p><p class='CON_P'>");
					break;
				default:
					break;
			}
		}

		cDoc.append("<a href='http://www.google.com/search?q=").append(eventName.replace(' ', '+'));
		cDoc.append("&hl=en&lr=&ie=UTF-8&sa=N&tab=gw'");
		cDoc.append("target='_blank' rel='noopener'>Google</a><p><p class='CON_P'>");

		cDoc.append("<a href='http://groups.google.com/groups?q=").append(eventName.replace(' ', '+'));
		cDoc.append("&amp;ie=UTF-8&amp;hl=en&amp;btnG=Google+Search' target='_blank' rel='noopener'>");
		cDoc.append("Google Groups</a></p>");

		return cDoc.toString();
	}

	private Repository getRepository() throws RepositoryNotAccessibleException, RepositoryAccessException {
		return repoMgmtService.getRepository();
	}

	/**
	 * Any repository failure is logged at debug level and mapped to null, which callers treat the
	 * same as an unknown id.
	 */
	private MonitoredDatabase getMonitoredDatabase(Integer databaseId) {
		if (databaseId != null) {
			try {
				return getRepository().getDatabaseById(databaseId);
			}
			catch (Exception e) {
				LOGGER.debug("Error occurred getting MonitoredDatabase: {}", databaseId, e);
			}
		}
		return null;
	}

	/**
	 * Gets the EULA as HTML.
	 *
	 * @return the EULA as HTML
	 */
	@Override
	public String getEulaAsHtml() {
		StringBuilder sb = new StringBuilder();

		// Starts as true so that a missing file and a read or parse error both lead to the
		// fallback message.
		boolean failed = true;

		// There we pick the file of the EULA
		String webappRootName = servletContainerUtils.getWebappRootDirectoryPath();
		File dir = new File(webappRootName, EULA_DIR);

		File eulaFile = new File(dir, EULA_FILE);
		// And here we check if the file exists, and we read it
		if (eulaFile.exists()) {

			try {
				// The EULA file is decoded as Windows-1252.
				String fileContent = org.apache.commons.io.FileUtils.readFileToString(eulaFile, Charset.forName("Windows-1252"));

				// Use jsoup to sanitize the HTML, keeping only the allowed tags and attributes
				String sourceCode = Jsoup.clean(fileContent,
						new Safelist()
								.addTags("b", "strong", "p", "span", "td", "tr")
								.addAttributes("table", "class", "border", "cellspacing", "cellpadding", "style")
								.addAttributes("a", "href"));

				// The cleaned output is parsed again only to take the body's children. They are
				// wrapped in a single div.
				Element body = Jsoup.parse(sourceCode).body();

				// Re-create the "cleaned" EULA text
				sb.append("<div>").append(body.children()).append("</div>");

				// If we are here everything was fine for us, and we can tell other parts of the code
				failed = false;

			}
			catch (Exception e) {
				LOGGER.warn("EULA file could not be read", e);
			}
		}

		// If something failed during reading and parsing EULA file
		if (failed) {
			// Drops any partial output before the error text is written.
			sb.setLength(0); // Clean up
			sb.append("An error occurred: <b>End-User License Agreement could not be parsed</b>. For more details you should " +
					"see logs.<br />");
			sb.append("<br />");
			sb.append("Please check End-User License Agreement which can be found at the " +
					"following location:<br/>");
			sb.append("<br /><u>");

			// The canonical path is preferred, and the absolute path is used if resolving it
			// fails.
			try {
				sb.append(eulaFile.getCanonicalPath());
			}
			catch (IOException ignore) {
				sb.append(eulaFile.getAbsolutePath());
			}
			sb.append("</u><br />");
			sb.append("<br />");
			sb.append("By clicking <b>Accept Agreement</b> you confirm you read and understood conditions " +
					"defined in the file.");
		}

		return sb.toString();
	}

	/**
	 * Gets the any HTML page from web content root based on file name.
	 *
	 * @param pageName the name of the html page
	 * @return the page as HTML
	 */
	@Override
	public String getPageAsHtml(String pageName) {
		String fileSeparator = System.getProperty("file.separator");
		String webappRootName = servletContainerUtils.getWebappRootDirectoryPath();

		String solutionFileName = webappRootName + fileSeparator + FileUtils.cleanFileNameForDirectoryCharacters(pageName);

		LOGGER.debug("solutionFileName is {}", solutionFileName);

		File solutionFile = new File(solutionFileName);
		if (!solutionFile.exists()) {
			LOGGER.info("The solution file {} does not exists.", solutionFileName);

			// The fallback uses pageName as given. The containment check below decides whether it
			// is used, and a path outside WebContent returns null.
			solutionFileName = String.join(fileSeparator, webappRootName, "WebContent", pageName);
			solutionFile = new File(solutionFileName);

			LOGGER.debug("solutionFileName is {}", solutionFileName);

			if (!isInsideDirectory(solutionFile, new File(String.join(fileSeparator, webappRootName, "WebContent")))) {
				LOGGER.info("The solution file {} does not exists.", solutionFileName);
				return null;
			}
		}

		// Reached by the first path when it exists, or by the WebContent path once it passes
		// containment. That path can still be missing.
		if (solutionFile.exists()) {
			return readContentsOfProblemDescriptionHtmlFile(solutionFile);
		}

		LOGGER.info("The solution file {} does not exists.", solutionFileName);
		return null;
	}

	/**
	 * Path.startsWith compares whole name elements, so "/srv/web2" is not inside "/srv/web".
	 * Canonical paths resolve ".." and symbolic links. An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File file, File directory) {
		try {
			return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Gets the solution as text.  Looks for a solution file.  First
	 * looks for a database specific file.  If not found will look for
	 * the regular problem description.  If both are not found, returns null.
	 *
	 * @param eventName the event name
	 * @param databaseId the database id
	 * @return the solution as text
	 */
	@Override
	public String getProblemDescriptionPartAsText(String eventName, Integer databaseId) {
		if (StringUtils.isEmpty(eventName)) {
			return "Event name is empty.";
		}

		List<Integer> databaseIds = new ArrayList<>();
		databaseIds.add(databaseId);

		// Unlike the HTML lookup, the database-specific file is tried before the generic one.
		File solutionFile = getDatabaseSpecificSolutionFile(eventName, databaseIds);

		if (solutionFile == null) {
			solutionFile = getSolutionFile(eventName);
		}
		if (solutionFile != null) {
			return readProblemDescriptionPartAsPlainText(solutionFile);
		}

		MonitoredDatabase db = getMonitoredDatabase(databaseId);
		if (db != null) {
			DatabaseType dbType = db.getDatabaseType();
			// For preemptive wait types
			String preemptiveProblemDescriptionFirstPart = getDefaultPreemptiveProblemDescriptionFirstPart(eventName, dbType);
			if (preemptiveProblemDescriptionFirstPart != null) {
				return preemptiveProblemDescriptionFirstPart;
			}

			// For HADR wait types
			return getDefaultHadrProblemDescriptionFirstPart(eventName, dbType);
		}

		return null;
	}

	/**
	 * Extracts plain text that is wrapped up inside the first <p class="CON_P">(...)</p> tags.
	 * It tries to replace everything found inside <br> tags. If no text is found, an empty
	 * string is returned; if the file cannot be read, null is returned.
	 *
	 * @param file the solution file
	 * @return plain text in a form of String.
	 */
	@VisibleForTesting
	String readProblemDescriptionPartAsPlainText(File file) {
		// Collection starts at the first line containing `<p class="CON_P">` with double quotes,
		// and lines are joined with single spaces. endTagFound is never reset, so a "</p>" on any
		// earlier line ends collection after the opening line. UTF-8 is used here, unlike the body
		// reader.
		String textLine = null;

		try (final FileInputStream fileStream = new FileInputStream(file);
			 final InputStreamReader inputReader = new InputStreamReader(fileStream, StandardCharsets.UTF_8);
			 final BufferedReader bufferedReader = new BufferedReader(inputReader)
		) {
			boolean textFound = false;
			boolean endTagFound = false;
			StringBuilder partOfDocument = new StringBuilder();

			while ((textLine = bufferedReader.readLine()) != null) {
				if (textLine.contains("<p class=\"CON_P\">")) {
					textFound = true;
				}
				if (textLine.contains("</p>")) {
					endTagFound = true;
				}

				if (textFound) {
					partOfDocument.append(textLine.trim()).append(' ');
					if (endTagFound) {
						break;
					}
				}
			}

			final String originalSolution = partOfDocument.toString().trim();

			if (!originalSolution.isEmpty()) {
				// br tags in any form become line breaks, then all other tags are stripped, then
				// entities are decoded. Decoding last keeps "&lt;b&gt;" as text. Example: `<p
				// class="CON_P">Disk <b>I/O</b><br/>&amp; more</p>` gives "Disk I/O", a line
				// break, then "& more".
				final String unescapedTrimmedSolution = StringEscapeUtils.unescapeHtml(
						originalSolution.replaceAll("</*br\\s*/*>", System.getProperty("line.separator")).replaceAll("<.*?>", "")
				).trim();

				return unescapedTrimmedSolution;
			}
			// Empty when no opening tag was found.
			return originalSolution;
		} catch (IOException t) {
			LOGGER.error("Unable to get the solution file, last line read was: {} error:", textLine, t);
		}

		return null;
	}
}
