/*
 * Serves a browser SQL tool for repository administrators: handleRequest reads the "f" request
 * parameter to pick an action: echo the form back, clear history, download the session's results
 * as CSV, return a database user name, or test a connection. With no "f", it runs the
 * semicolon-separated statements in "queries". Each session's result history lives in SQL_RESULTS,
 * keyed by session id. DataSources are cached in the static DATASOURCE_MAP under "sessionId_dbId",
 * so every session shares that map. getDatasource builds or reuses a DataSource, and executeQuery
 * turns each statement into an SQLResult. The model then feeds the "repoQueryTool" view together
 * with the quick queries, the known databases and this session's connections. Database id -1
 * selects the repository database itself.
 */
package com.zaltadex.iwc.web.controller.repo;

import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.core.RepositoryProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.security.LoginThrottle;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.DatasourceTimeoutHashMap;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.web.servlet.ModelAndView;

public class RepositoryQueryController extends AbstractRepoController {

    /**
     * One cached DataSource per session and database, under a key such as "ABC_7" for session ABC
     * and database 7; static, so "acs" in any session clears every session's entries.
     */
    private static DatasourceTimeoutHashMap<String, DataSource> DATASOURCE_MAP = new DatasourceTimeoutHashMap<String, DataSource>(true);
    private static final String QUICK_QUERY_FILE_NAME = "resources/quickquery.properties";

    /**
     * Per-session result history keyed by HTTP session id, built with 1800 * 1000 as its timeout.
     */
    private static final TimeoutHashMap<String, SQLResultList> SQL_RESULTS = new TimeoutHashMap<String, SQLResultList>(1800 * 1000);
    /**
     * Static and shared by all requests; filled by loadQuickQueries when found empty at the end of
     * handleRequest.
     */
    private static final ArrayList<QuickQuery> QUICK_QUERIES = new ArrayList<QuickQuery>();
    /**
     * Fallback row cap used by getMaxResultSetSize when no QUERY_TOOL_MAX_ROWS parameter value is
     * set.
     */
    private static int MAX_ROWS = 500;

    /**
     * Set through its setter; the "gu" action asks it whether DATABASE credentials are handled
     * there before revealing a user name.
     */
    private CredentialsInitializer credentialsInitializer;
    /**
     * Set through its setter and handed to JdbcConnectionUtils when the repository database (id
     * -1) DataSource is built.
     */
    private RepoCredentialsSupplier repoCredentialsSupplier;

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Used only to name the user in the privilege exception thrown at the end.
		IgniteUserDetails userDetails = getIgniteUserDetails();
		Repository repository = getRepository();

		Map<String, Object> modelMap = getModelMap(request, response);

		// Redirect SQL users with user manager role only
        if (repository.isUserManagerOnly()) {
            // Checked before the licence and administrator checks, so user-manager-only
            // repositories always get the error view.
            modelMap.put("error_title", getMessage("main.error.title"));
            modelMap.put("error_desc", "You do not have permission to view database query tool.");
            return new ModelAndView("error", modelMap);
        }

		// Redirect admins when over-allocation exists in the
		// license
        if (getLicenseStateService().getLicenseOverallocationExists()) {
			// Any licence over-allocation blocks the tool, even for administrators.
			setOverallocationMessage(getMessage("main.error.title"), modelMap);
			return new ModelAndView("error", modelMap);
		}

		// Only repository administrators get past here; everyone else falls through to the
		// exception at the end.
		if (repository.getIsRepositoryAdministrator()) {
			modelMap.put("repo", repository);

			// Null until the default load branch first creates the history for this session.
			SQLResultList sessionSqlResults = SQL_RESULTS.get(request.getSession().getId());

			// Runs on every request and always puts "authenticatedSQL" into the model; the flag
			// gates the connect test in "con" and query execution in the default branch.
			boolean isSecurityChecked = checkRepoSecurity(request, modelMap);

			// Invoke correct function
			String function = request.getParameter("f");

			// A missing or empty "f" falls to the default load branch below.
			if (function != null && function.length() >= 1) {
				// "r" executes nothing: it only echoes the form fields into the model, plus the
				// stored history when "all" is non-empty.
				if (function.equals("r")) {
					// -- Run queries --------------------------------------
					String queries = request.getParameter("queries");
					String dbIdStr = request.getParameter("database");
					String autoCommit = request.getParameter("auto");
					String allResults = request.getParameter("all");

					SQLResult[] allSqlResults = null;

					// History is shown only when "all" is non-empty and the session already has
					// results.
					if (allResults != null && !allResults.isEmpty() && sessionSqlResults != null) {
						allSqlResults = sessionSqlResults.toArray(new SQLResult[sessionSqlResults.size()]);
					}

					String password = "";
					String username = "";

					// "-1" means the repository database, so credentials are read from the request
					// only for a monitored database.
					if (!dbIdStr.equals("-1")) {
						username = request.getParameter("username");
						password = request.getParameter("password");
						modelMap.put("username", username);
					}

					// Build output Model
					modelMap.put("all", allResults);
					modelMap.put("auto", autoCommit);
					modelMap.put("queries", queries);
					modelMap.put("dbId", dbIdStr);
					modelMap.put("sqlResults", allSqlResults);

				} else if (function.equals("acs")) {
					// -- Clear all history -------------------------------
					SQL_RESULTS.remove(request.getSession().getId());
					// After this, getDatasource must create a fresh DataSource for every session
					// on its next call.
					DATASOURCE_MAP.clear();

					String autoCommit = request.getParameter("auto");
					String allResults = request.getParameter("all");

					// Build output Model
					modelMap.put("all", allResults);
					modelMap.put("auto", autoCommit);

				} else if (function.equals("adr")) {
					// -- Download current session's results as a CSV file -
					// Setup downloadable csv file
					response.setContentType("application/x-download");
					response.setHeader("Content-Disposition", "attachment; filename=session_query_results.csv");

					// Get the PrintWriter object to print data in csv format.
					PrintWriter out = response.getWriter();

					// Each result is written as its query line followed by a body chosen by result
					// type.
					if (sessionSqlResults != null) {
						// Get all current session results as an array of
						// SQLResults
						SQLResult[] sqlResults = sessionSqlResults.toArray(new SQLResult[sessionSqlResults.size()]);

						// For each result, parse into CSV format
						for (int i = 0; i < sqlResults.length; i++) {
							// Always print the query
							out.print(sqlResults[i].getQuery());
							// The query is printed as-is, without CSV quoting.
							out.print("\n");

							switch (sqlResults[i].getResultType()) {
							case SQLResult.READ_TYPE:
								// Get the column names
								String[] columnNames = sqlResults[i].getColumnNames();
								// Build string buffer for column names
								StringBuffer columnsSB = new StringBuffer();
								// Append the column names.
								for (int j = 0; j < columnNames.length; j++) {
									// Header names are joined with commas and are not quoted.
									columnsSB.append(columnNames[j]);
									if (j + 1 < columnNames.length) {
										columnsSB.append(",");
									}
								}
								columnsSB.append("\n");
								out.print(columnsSB.toString());

								RowData[] rows = sqlResults[i].getRowData();
								// Process each row.
								for (int j = 0; j < rows.length; j++) {
									StringBuffer rowSB = new StringBuffer();
									// Get the row data as array of strings
									String[] rowData = rows[j].getColumnData();
									// Append each column within a row.
									for (int k = 0; k < rowData.length; k++) {
										// Every cell is quoted with inner quotes doubled, so a
										// value a"b is written as "a""b".
										rowSB.append("\"");
										rowSB.append(rowData[k].replaceAll("\"", "\"\""));
										rowSB.append("\"");
										// Whether a comma follows is decided against the
										// column-name count, not the cell count.
										if (k + 1 < columnNames.length) {
											rowSB.append(",");
										}
									}
									rowSB.append("\n");
									out.print(rowSB.toString());
								}
								break;

							case SQLResult.UPDATE_TYPE:
								// For example, an update count of 3 prints "Updated 3 rows.".
								out.print("Updated " + sqlResults[i].getRowCount() + " rows.\n");
								break;

							case SQLResult.MESSAGE_TYPE:
								// Print message
								out.print(sqlResults[i].getResultMessage());
								out.print("\n");
								break;

							}
						}
					} else {
						// Reached when the session has no history yet, i.e. the default load
						// branch has not run for it.
						out.print("The current session is empty. There are no results available.\n");
					}

					out.print("\n");
					// Flush out buffered PrintWriter
					out.flush();
					out.close();
					return null;

				} else if (function.equals("gu")) {
					// -- Get User name for the given database ---------------
					// Check and ensure post
					if (!isPost(request)) {
						// Only POST may fetch a user name; any other method gets the
						// method-not-allowed response.
						return methodNotAllowed(response, modelMap);
					}

					String dbIdStr = request.getParameter("database");

					// When no database matches, this branch writes nothing and the request falls
					// through to the full view.
					MonitoredDatabase lkDatabase = repository.getDatabaseById(tryParseInt(dbIdStr));

					if (lkDatabase != null) {
						String user = "";
					    // When credentialsInitializer reports DATABASE credentials as enabled, the
					    // user name is not looked up and an empty body is returned.
					    if (!credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
							try {
								user = lkDatabase.getUser();
							} catch (InsufficientRepositoryPrivilegesException | CredentialsException e) {
								// Privilege or credential failures also yield an empty user name
								// instead of an error.
								user = "";
							}
						}
						// Plain-text response holding only the user name; no view is rendered.
						PrintWriter out = response.getWriter();
						out.print(user);

						out.flush();
						out.close();
						return null;
					}

				} else if (function.equals("con")) {
					// The connect test requires POST, like "gu" and query execution.
					if (!isPost(request)) {
						return methodNotAllowed(response, modelMap);
					}

					// -- Connect to database ---------------
					String queries = request.getParameter("queries");
					Integer dbId = tryParseInt(request.getParameter("database"));
					String autoCommitStr = request.getParameter("auto");
					String allResults = request.getParameter("all");

					// set default to 'commit'
					boolean autoCommit = true;
					// Any non-empty "auto" turns autocommit off; for example auto=on gives false,
					// while a missing value keeps it true.
					if (autoCommitStr != null && !autoCommitStr.isEmpty()) {
						autoCommit = false;
					}

					SQLResult[] allSqlResults = null;

					if (allResults != null && !allResults.isEmpty()) {
						if (sessionSqlResults != null) {
							allSqlResults = sessionSqlResults.toArray(new SQLResult[sessionSqlResults.size()]);
						}
					}

					String databaseName = "";
					String password = "";
					String username = "";

					try {
						// A null or -1 id targets the repository, so databaseName stays empty and
						// no credentials are read.
						if (dbId != null && dbId.compareTo(Integer.valueOf(-1)) != 0) {
							MonitoredDatabase database = repository.getDatabaseById(dbId);
							databaseName = database.getName();
							username = request.getParameter("username");
							password = request.getParameter("password");
							modelMap.put("username", username);
						}

						// Test connection
						if (isSecurityChecked) {
							getDatasource(request.getSession(), dbId, repository, autoCommit, username, password);
							modelMap.put("connectedDatabase", dbId);
						}

					} catch (Exception e) {
						// Any failure is shown alone as one MESSAGE_TYPE result, and is added to
						// history only if the session already has one.
						allSqlResults = new SQLResult[1];
						allSqlResults[0] = new SQLResult(SQLResult.MESSAGE_TYPE);
						allSqlResults[0].setDatabaseName(databaseName);
						allSqlResults[0].setResultMessage(e.getMessage());
						// Add the sql result to the list
						if (sessionSqlResults != null) {
							sessionSqlResults.addFirst(allSqlResults[0]);
						}
						// Records the failed attempt against the submitted user name, which is
						// empty for the repository database.
						LoginThrottle.onFailure(request, username);
					}

					// Build output Model
					modelMap.put("all", allResults);
					modelMap.put("auto", autoCommitStr);
					modelMap.put("queries", queries);
					modelMap.put("dbId", dbId);
					modelMap.put("sqlResults", allSqlResults);

				}
			} else {

				// -- Default LOAD page called -------------------------
				String queries = request.getParameter("queries");
				Integer dbId = tryParseInt(request.getParameter("database"));
				String autoCommitStr = request.getParameter("auto");
				String selected = request.getParameter("sub");

				// The first plain page load creates this session's history, which the other
				// actions rely on.
				if (sessionSqlResults == null) {
					sessionSqlResults = new SQLResultList();
					SQL_RESULTS.put(request.getSession().getId(), sessionSqlResults);
				}

				// set default to 'commit'
				boolean autoCommit = true;
				if (autoCommitStr != null && !autoCommitStr.isEmpty()) {
					autoCommit = false;
				}
				String allResults = request.getParameter("all");
				boolean includeCurrentSessionResults = true;
				// When "sub" is present and "all" is empty, only this run's results are shown;
				// otherwise the full history is shown and "all" is forced to "true" for the view.
				if (selected != null && (allResults == null || allResults.isEmpty())) {
				    includeCurrentSessionResults = false;
				} else {
				    allResults = "true";
				}

				SQLResult[] allSqlResults = null;

				// Statements run only when there is text and the security check passed; the POST
				// check comes after, so a GET carrying queries gets method-not-allowed.
				if (queries != null && !queries.isEmpty() && isSecurityChecked) {
					
					if (!isPost(request)) {
						return methodNotAllowed(response, modelMap);
					}
					
					Connection conn = null;
					Statement stmt = null;

					// This label is kept when dbId is null or -1.
					String databaseName = "Repository";

					String username = null, password = null;

					if (dbId != null && dbId.compareTo(Integer.valueOf(-1)) != 0) {
						MonitoredDatabase database = repository.getDatabaseById(dbId);
						databaseName = database.getName();
						username = request.getParameter("username");
						password = request.getParameter("password");
						modelMap.put("username", username);
					}

					// The input is split at every semicolon, so "select 1; select 2" gives two
					// statements; blank pieces, such as the one after a trailing semicolon, are
					// skipped below.
					String[] queryStrs = queries.split(";");

					// Run each query
					try {
						// Get the datasource
						DataSource datasource = getDatasource(request.getSession(), dbId, repository, autoCommit,
								username, password);
						modelMap.put("connectedDatabase", dbId);

						conn = datasource.getConnection();
						stmt = conn.createStatement();
						// One Statement is reused for every piece, so the row cap applies to each
						// statement separately.
						stmt.setMaxRows(getMaxResultSetSize());

						// Store all results
						allSqlResults = new SQLResult[queryStrs.length];

						for (int i = 0; i < queryStrs.length; i++) {
							if (queryStrs[i].trim().isEmpty()) {
								continue;
							}
							// executeQuery turns statement errors into MESSAGE_TYPE results, so
							// one bad statement does not stop the rest; the catch below handles
							// DataSource and connection failures.
							SQLResult sqlResult = executeQuery(stmt, queryStrs[i].trim());
							sqlResult.setDatabaseName(databaseName);
							allSqlResults[i] = sqlResult;
						}

						// Add the sql results to the list in reverse order
						for (int i = allSqlResults.length - 1; i >= 0; i--) {
							if (allSqlResults[i] != null) {
								sessionSqlResults.addFirst(allSqlResults[i]);
							}
						}

					} catch (Exception e) {
						allSqlResults = new SQLResult[1];
						allSqlResults[0] = new SQLResult(SQLResult.MESSAGE_TYPE);
						allSqlResults[0].setDatabaseName(databaseName);
						allSqlResults[0].setResultMessage(e.getMessage());
						// Add exception in the list
						sessionSqlResults.addFirst(allSqlResults[0]);
						// Counts as a failed login for LoginThrottle, with a null user name for
						// the repository database.
						LoginThrottle.onFailure(request, username);

					} finally {
						// The connection is closed on every path, while the DataSource stays
						// cached for the next request.
						JdbcUtils.closeStatement(stmt);
						JdbcUtils.closeConnection(conn);
					}

				}

				// set to all results array
				if (includeCurrentSessionResults) {
					// Replaces this run's results with the whole history, which already holds them
					// at its head.
					allSqlResults = sessionSqlResults.toSQLResultArray();
				}

				modelMap.put("all", allResults);
				modelMap.put("auto", autoCommitStr);
				modelMap.put("queries", queries);
				modelMap.put("dbId", dbId);
				modelMap.put("sqlResults", allSqlResults);
			}

			if (QUICK_QUERIES.isEmpty()) {
				// Loaded on first need and then reused by every later request.
				loadQuickQueries();
			}

			modelMap.put("quickqueries", QUICK_QUERIES.toArray(new QuickQuery[QUICK_QUERIES.size()]));
			modelMap.put("databases", repository.getDatabases());
			// Built from the shared DataSource cache for this session id.
			modelMap.put("connected", getConnectedDatabases(request.getSession().getId()));
			// Read afresh from the parameter service on each request.
			modelMap.put("maxrows", getMaxResultSetSize());

			ModelAndView mav = new ModelAndView("repoQueryTool", "model", modelMap);
			return mav;
		}

		// Reached only by users who are not repository administrators.
		throw new InsufficientDatabasePrivilegesException("The user does not have permissions to run this feature.",
				repository.getName(), userDetails.getUsername(), repository.getName());
	}

	/**
	 * Execute the given query statement and return a new SQLResult.
	 * 
	 * @param stmt
	 *            - the statement that was created
	 * @param query
	 *            - the SQL query to run
	 * @return - the resulting sql result.
	 */
    private SQLResult executeQuery(Statement stmt, String query) {

        SQLResult result = null;
        ResultSet rs = null;

        try {
            // Only the execute call is timed; fetching rows afterwards is not counted.
            long startExecTime = System.currentTimeMillis();
            // Returns true when the first result is a ResultSet; only that first result is read.
            boolean isResultSet = stmt.execute(query);
            long endExecTime = System.currentTimeMillis();

            if (isResultSet) {
                // Result is DB Data, process into sql results
                result = new SQLResult(SQLResult.READ_TYPE);
                result.setQuery(query);

                // Get the result set.
                rs = stmt.getResultSet();

                // Get the column names
                ResultSetMetaData rsmd = rs.getMetaData();

                // Capture column count
                int columnCount = rsmd.getColumnCount();

                // Get list of column lengths
                ArrayList colLengths = result.getColumnLengths();

                // Process and write out column name metadata
                for (int i = 1; i <= columnCount; i++) {
                    String column1Name = rsmd.getColumnLabel(i);
                    result.addColumnName(column1Name);
                    // The live length list of the result is seeded with each label's length and
                    // widened below, e.g. label "ID" (2) and a value "12345" give 5.
                    colLengths.add((i - 1), Integer.valueOf(column1Name.length()));
                }

                // Process each row.
                while (rs.next()) {
                    // Create new row
                    RowData row = new RowData();

                    // Process each column within a row.
                    for (int i = 0; i < columnCount; i++) {

                        Object value = rs.getObject(i + 1);

                        if (value != null) {

                            String colValue = null;

                            // Binary values are shown as hex
                            if (value instanceof byte[]) {

                                byte[] valBytes = (byte[]) value;
                                // Binary values become "0x" plus lowercase hex, e.g. bytes 1 and
                                // 255 give "0x01ff".
                                colValue = "0x" + Hex.encodeHexString(valBytes);

                            } else {
                                colValue = value.toString();
                            }
                            row.addColumnData(colValue);

                            if (colValue.length() > ((Integer) colLengths.get(i)).intValue()) {
                                colLengths.set(i, colValue.length());
                            }

                        } else {
                            // SQL NULL is shown as the text "null" and does not widen the column.
                            row.addColumnData("null");
                        }
                    }

                    // Add the row to the result
                    result.addRowData(row);
                }

            } else {
                // Result is DB Updated Data, process into sql results
                result = new SQLResult(SQLResult.UPDATE_TYPE);
                result.setQuery(query);
                // Holds the update count for statements that return no ResultSet.
                result.setRowCount(stmt.getUpdateCount());
            }

            result.setQueryExecutionTime(endExecTime - startExecTime);

        } catch (Exception e) {
            // SQL Exception, process into sql results
            result = new SQLResult(SQLResult.MESSAGE_TYPE);
            result.setQuery(query);
            // The error keeps its query so the caller's loop continues; execution time stays at
            // its -1 default.
            result.setResultMessage(e.getMessage());

            return result;
        } finally {
            // The ResultSet is closed on every path; the Statement is left open for the next
            // piece.
            JdbcUtils.closeResultSet(rs);
        }

        return result;
    }

    /**
     * Get data source connection for given database. If not already in hash map, create it.
     * 
     * @param session
     *            - the http session
     * @param dbId
     *            - the database id
     * @param repository
     *            - the repo
     * @param autoCommit
     *            - the autocommit flag
     * @param username
     *            - the database user
     * @param password
     *            - the database password
     * @return - the datasource
     */
	private DataSource getDatasource(HttpSession session, Integer dbId, Repository repository, boolean autoCommit,
			String username, String password) throws Exception {

		// For example, session ABC and database 7 give the key "ABC_7", which
		// getConnectedDatabases splits back apart.
		final String key = session.getId() + "_" + dbId;

		DataSource result = DATASOURCE_MAP.get(key);

		Connection conn = null;

		if (result == null) {
			logger.info("Creating new connection for Database Query Tool");
			// Need to create the connection
			// If database id == -1, then use the repo database
			if (dbId.compareTo(Integer.valueOf(-1)) == 0) {

				// The repository database is reached with properties from IDCStateProviderService,
				// not with the request's credentials.
				final CommonRepositoryProperties cp = IDCStateProviderService.getRepositoryProperties();
				final RepositoryProperties p = new RepositoryProperties(cp);
				result = JdbcConnectionUtils.getSingleConnectionRepositoryDataSource(p, repoCredentialsSupplier);
			} else {
				result = getMonDbConnection(dbId, repository, username, password);
			}

			// Only non-null DataSources are cached, so a failed build is retried on the next call.
			if (result != null) {
				// Add or replace db connection
				DATASOURCE_MAP.put(key, result);
			}

		} else {
			// The connection already exists, get the connection to capture
			// username and password
			// Check to see if the username matches, if not, then remove old and
			// add new
			conn = null;
			// For a cached monitored database, the live connection's user is compared with the
			// requested one; the repository entry (-1) is never rechecked.
			String existingUser = username;

			if (dbId.compareTo(Integer.valueOf(-1)) != 0) {
				try {
					conn = result.getConnection();
					DatabaseMetaData metaData = conn.getMetaData();
					existingUser = metaData.getUserName();

					// A different user name rebuilds and replaces the cached DataSource with the
					// new credentials.
					if (!existingUser.equals(username)) {
						// The user has changed, remove old and recreate
						DATASOURCE_MAP.remove(key);

						result = getMonDbConnection(dbId, repository, username, password);
						DATASOURCE_MAP.put(key, result);
					}

				} finally {
					JdbcUtils.closeConnection(conn);
				}
			}
		}

		if (result != null) {
			// Set auto commit
			try {
				// Autocommit is set on a connection that is borrowed and closed at once.
				conn = result.getConnection();
				conn.setAutoCommit(autoCommit);
			} finally {
				JdbcUtils.closeConnection(conn);
			}

		}

		return result;

	}

    private DataSource getMonDbConnection(Integer dbId, Repository repository, String username, String password) {

        // The request's user name and password are sent as the credentials, because
        // overridePassword returns false.
        String[] credentials = new String[] { username, password };
        if (overridePassword(password)) {
            credentials = null;
        }

        return repository.getDatabaseDatasource(dbId, credentials);
    }

    private boolean overridePassword(String password) {
        return false;
    }

	/**
	 * Return the connected datasources.
	 * 
	 * @param sessionId
	 *            - the session id
	 * @return - the connected databases, or null if there are none
	 */
	private ConnectedDatabase[] getConnectedDatabases(String sessionId) {
		String[] keys = new String[0];

		// Keys are copied under the map's lock so iteration cannot overlap changes; the later
		// lookups happen outside the lock.
		synchronized (DATASOURCE_MAP) {
			Set<String> keySet = DATASOURCE_MAP.keySet();

			if (!keySet.isEmpty()) {
				List<String> keyList = new ArrayList<String>();
				for (String key : keySet) {
					keyList.add(key);
				}
				keys = keyList.toArray(new String[keyList.size()]);
			}
		}

		// Process each key and build the database array
		List<ConnectedDatabase> connectedDatabases = new ArrayList<ConnectedDatabase>();

		for (int i = 0; i < keys.length; i++) {
			ConnectedDatabase connectedDatabase = new ConnectedDatabase();
			String connKey = keys[i];
			// Split on underscore
			String[] tokens = connKey.split("_");

			// The session ids are compared without regard to case.
			if (tokens[0].toLowerCase().equals(sessionId.toLowerCase())) {
				connectedDatabase.setId(tokens[1]);
				DataSource datasource = DATASOURCE_MAP.get(connKey);
				Connection conn = null;

				try {
					conn = datasource.getConnection();
					// If the user cannot be read, the SQLException is swallowed and the username
					// stays unset.
					connectedDatabase.setUsername(conn.getMetaData().getUserName());
				} catch (SQLException e1) {
				} finally {
					if (conn != null)
						try {
							conn.close();
						} catch (SQLException ex) {
						}
				}
			}
			connectedDatabases.add(connectedDatabase);
		}

		if (!connectedDatabases.isEmpty()) {
			return connectedDatabases.toArray(new ConnectedDatabase[connectedDatabases.size()]);
		}

		// Null, not an empty array, when there are no keys.
		return null;
	}

	/**
	 * Load the quick queries.
	 */
	private void loadQuickQueries() {

		Properties props = new Properties();

		// The properties file is loaded through the class loader, so it is looked up on the
		// classpath.
		InputStream is = getClass().getClassLoader().getResourceAsStream(QUICK_QUERY_FILE_NAME);

		try {
			props.load(is);
		} catch (IOException e) {

		}

		// Process all keys and get the labels
		Enumeration<?> propEnum = props.propertyNames();
		// Capture all property names in a list
		List<String> propList = new ArrayList<String>();

		while (propEnum.hasMoreElements()) {
			String propName = (String) propEnum.nextElement();
			propList.add(propName);
		}

		// Sort the property name list
		Collections.sort(propList);

		for (String key : propList) {
			String value = props.getProperty(key);

			QuickQuery quickQuery = new QuickQuery(key.replace('_', ' '), value);
			QUICK_QUERIES.add(quickQuery);
		}

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	private int getMaxResultSetSize() {
		int maxRows = MAX_ROWS;
		// A repository-scope QUERY_TOOL_MAX_ROWS value overrides the default of 500.
		ParameterValue maxRowValue = parameterService.getParameterValue(Parameter.QUERY_TOOL_MAX_ROWS,
				ParameterScope.REPOSITORY, null);

		if (maxRowValue != null) {
			maxRows = maxRowValue.getInteger();
		}

		return maxRows;
	}

	private boolean checkRepoSecurity(final HttpServletRequest request, final Map<String, Object> model)
			throws Exception {
		Integer databaseId = tryParseInt(request.getParameter("database"));
		// The SQL security status is checked only when the target is the repository (null or -1);
		// monitored databases always pass.
		if (databaseId == null || databaseId.compareTo(Integer.valueOf(-1)) == 0) {
			// Only check repository also, if we are testing for the repository
			// database.
			SQLSecurityStatus repoSecurityCheck = getSqlSecurityStatus(request, model);
			// AUTHENTICATED and AUTHENTICATION_DISABLED pass; any other status blocks, and only
			// AUTHENTICATION_DENIED also sets wrongSqlAuthPsw.
			if (repoSecurityCheck != SQLSecurityStatus.AUTHENTICATED
					&& repoSecurityCheck != SQLSecurityStatus.AUTHENTICATION_DISABLED) {
				model.put("authenticatedSQL", false);
				if (repoSecurityCheck == SQLSecurityStatus.AUTHENTICATION_DENIED) {
					model.put("wrongSqlAuthPsw", true);
				}
				return false;
			}
		}
		model.put("authenticatedSQL", true);
		return true;
	}

	public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setRepoCredentialsSupplier(RepoCredentialsSupplier repoCredentialsSupplier) {
        this.repoCredentialsSupplier = repoCredentialsSupplier;
    }
}
