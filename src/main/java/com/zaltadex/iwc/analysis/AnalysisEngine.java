/*
 * Loads wait-event factors and analysis properties into one shared AnalysisParameterProvider, then
 * uses them to detect and analyze performance problems for a monitored database over a time range.
 * init must run before any analysis: it creates the provider, loads the default wait XML file and
 * default properties file, and then layers user-defined files on top when their paths resolve on
 * the classpath. Each run first reads the total database wait time and reloads any user-defined
 * file whose modification time has grown. It then wraps everything in an AnalysisProperties object
 * that is passed to every detector and analysis. A failure in one detector or one analysis is
 * logged, and the remaining ones still run.
 */
package com.zaltadex.iwc.analysis;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.dao.data.AnalysisDataDao;
import com.zaltadex.iwc.analysis.parameters.AnalysisParameterProvider;
import com.zaltadex.iwc.analysis.parameters.WaitEventParameters;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.analysis.problem.ProblemDetector;
import com.zaltadex.iwc.analysis.problem.SingleItemProblemDetector;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.XMLUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Analyzes and ranks performance problems observed in a database.
 */
public class AnalysisEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisEngine.class);

    /**
     * Order matters here: runAnalysis walks the detectors in list order, and runItemAnalysis uses
     * the first single-item detector whose category matches.
     */
    private AnalysisDataDao analysisDataDao;
    private List<ProblemDetector> problemDetectors;

    /**
     * Each timestamp holds the user-defined file's last-modified time from its last load attempt,
     * and starts at 0. Because a missing file also reads as 0, and 0 > 0 is false, a file that was
     * never present never triggers a reload.
     */
    private String defaultWaitParametersFilePath;
    private String userDefinedWaitParametersFilePath;
    private long userDefinedWaitFileTimestamp = 0;

    private String defaultAnalysisPropertiesFilePath;
    private String userDefinedAnalysisPropertiesFilePath;
    private long userDefinedAnalysisPropertiesFileTimestamp = 0;

    private AnalysisParameterProvider analysisParameterProvider;

    public void setAnalysisDataDao(AnalysisDataDao analysisDataDao) {
        this.analysisDataDao = analysisDataDao;
    }

    public void setProblemDetectors(List<ProblemDetector> problemDetectors) {
        this.problemDetectors = problemDetectors;
    }

    public void setDefaultWaitParametersFilePath(String defaultWaitParametersFilePath) {
        this.defaultWaitParametersFilePath = defaultWaitParametersFilePath;
    }

    public void setUserDefinedWaitParametersFilePath(
            String userDefinedWaitParametersFilePath) {
        this.userDefinedWaitParametersFilePath = userDefinedWaitParametersFilePath;
    }

    public void setDefaultAnalysisPropertiesFilePath(String defaultAnalysisPropertiesFilePath) {
        this.defaultAnalysisPropertiesFilePath = defaultAnalysisPropertiesFilePath;
    }

    public void setUserDefinedAnalysisPropertiesFilePath(
            String userDefinedAnalysisPropertiesFilePath) {
        this.userDefinedAnalysisPropertiesFilePath = userDefinedAnalysisPropertiesFilePath;
    }

    /**
     * The provider must exist before any load, because the loaders write straight into it.
     * Defaults load before user files, so user values are set last. A broken default wait file is
     * only logged by loadWaitInformation, but a broken default properties file throws a
     * RuntimeException out of init.
     */
    public void init() {
        analysisParameterProvider = new AnalysisParameterProvider();
        loadWaitInformation(defaultWaitParametersFilePath, false);
        if (validResourceFile(userDefinedWaitParametersFilePath)) {
            loadWaitInformation(userDefinedWaitParametersFilePath, true);
        }

        loadAnalysisProperties(defaultAnalysisPropertiesFilePath, false);
        if (validResourceFile(userDefinedAnalysisPropertiesFilePath)) {
            loadAnalysisProperties(userDefinedAnalysisPropertiesFilePath, true);
        }
    }

    /**
     * When override is true, the timestamp is recorded before the properties are read. If reading
     * then fails, that same file version is not retried until its modification time grows again.
     * The stored timestamp always comes from the user-defined path field, whatever path is passed
     * in.
     */
    private void loadAnalysisProperties(String analysisFilePath, boolean override) {
        try {
            URL analysisURL = FileUtils.getURLFromClasspath(analysisFilePath);
            if (analysisURL == null) {
                throw new IllegalStateException("Resource could not be found for path [" + analysisFilePath + "]");
            }

            if (override) {
                userDefinedAnalysisPropertiesFileTimestamp =
                        getResourceFileTimestamp(userDefinedAnalysisPropertiesFilePath);
            }

            Properties analysisProperties = FileUtils.getProperties(analysisFilePath);
            if (override) {
                analysisParameterProvider.setUserDefinedAnalysisProperites(analysisProperties);
            } else {
                analysisParameterProvider.setDefaultAnalysisProperties(analysisProperties);
            }
        } catch (Exception ex) {
            // A failure on the default file stops startup. A failure on the user file is only
            // logged, and the provider keeps whatever user values it held before.
            if (!override) {
                throw new RuntimeException("Error loading default analysis properties file [path=" + analysisFilePath + "]", ex);
            }
            LOGGER.error("Error loading user-defined analysis properties file [path={}]", analysisFilePath, ex);
        }
    }

    /**
     * Returns true only when the path has text and the classpath lookup returns a URL. A null or
     * blank path, an unresolved path, or an exception during lookup all give false, each with a
     * log entry.
     */
    private boolean validResourceFile(String path) {
        if (StringUtils.hasText(path)) {
            try {
                URL resourceUrl = FileUtils.getURLFromClasspath(path);
                if (resourceUrl == null) {
                    LOGGER.warn("Resource File not found [path={}]", path);
                    return false;
                }
                return true;

            } catch (Exception ex) {
                LOGGER.warn("Error validating resource file [path={}]", path);
                return false;
            }
        }
        LOGGER.info("Resource File path not specified");
        return false;
    }

    private long getResourceFileTimestamp(String path) {
        File file = FileUtils.getResourceFile(path);
        // File.lastModified returns 0 when the file does not exist or cannot be read, so both
        // cases count as no newer version.
        return file != null ? file.lastModified() : 0;
    }

    /**
     * Runs at the start of every analysis, before AnalysisProperties is built, so a run uses the
     * newest overrides. For example, a stored time of 1000 and a current file time of 2000 cause a
     * reload. If the file is removed, its time reads as 0, nothing reloads, and the old overrides
     * stay in effect.
     */
    private void loadOverridesIfNecessary() {
        if (getResourceFileTimestamp(userDefinedWaitParametersFilePath) > userDefinedWaitFileTimestamp) {
            LOGGER.info("Loading updated user-defined wait parameter file");
            loadWaitInformation(userDefinedWaitParametersFilePath, true);
        }

        if (getResourceFileTimestamp(userDefinedAnalysisPropertiesFilePath) > userDefinedAnalysisPropertiesFileTimestamp) {
            LOGGER.info("Loading updated user-defined analysis parameter file");
            loadAnalysisProperties(userDefinedAnalysisPropertiesFilePath, true);
        }
    }

    /**
     * The timestamp is taken first, so a user file that fails to parse is not reparsed on every
     * run. Any exception, including one on the default file, is logged and leaves the provider's
     * earlier wait parameters unchanged.
     */
    private void loadWaitInformation(String path, boolean userDefined) {
        try {
            if (userDefined) {
                userDefinedWaitFileTimestamp = getResourceFileTimestamp(userDefinedWaitParametersFilePath);
            }

            String text = FileUtils.getTextFromResource(path);
            Document doc = XMLUtils.createDocument(text);
            // The document's last child is taken as the root element, and each of its child
            // elements is one wait entry with name and factor attributes.
            Node root = doc.getLastChild();
            NodeList elements = root.getChildNodes();

            List<WaitEventParameters> wildcardWaits = new ArrayList<>();
            Map<String, WaitEventParameters> exactNameWaits = new HashMap<>();

            for (int x = 0; x < elements.getLength(); x++) {
                // Text, whitespace and comment nodes between the entries are skipped.
                if (elements.item(x) instanceof Element) {
                    Element n = (Element) elements.item(x);
                    WaitEventParameters params = new WaitEventParameters(
                            n.getAttribute("name"), n.getAttribute("factor"));
                    // Wildcard entries keep their document order in a list. Exact names go into a
                    // map, where a later duplicate name replaces the earlier entry.
                    if (params.isWildcard()) {
                        wildcardWaits.add(params);
                    } else {
                        exactNameWaits.put(params.getName(), params);
                    }
                }
            }

            if (userDefined) {
                analysisParameterProvider.setUserDefinedWaitParameters(exactNameWaits, wildcardWaits);
            } else {
                analysisParameterProvider.setDefaultWaitParameters(exactNameWaits, wildcardWaits);
            }
        } catch (Exception ex) {
            LOGGER.error("Error processing wait parameters file [{}]", path, ex);
        }
    }

    /**
     * Builds the same per-run state as runAnalysis, but for one named item, and returns that
     * single problem. If no detector in the list matches the category as a
     * SingleItemProblemDetector, it throws IllegalStateException.
     */
    public Problem runItemAnalysis(MonitoredDatabase database, ProblemCategory category, String item, long startTime, long endTime, boolean userInitiated) {
        SingleItemProblemDetector detector = null;
        for (ProblemDetector d : problemDetectors) {
            if (d.getProblemCategory().equals(category) && d instanceof SingleItemProblemDetector) {
                detector = (SingleItemProblemDetector) d;
                break;
            }
        }
        if (detector == null) {
            throw new IllegalStateException("SingleItemProblemDetector not available for category [" + category + "]");
        }

        long runTime = System.currentTimeMillis();


        // The wait time for the range is read once here and stored in the properties, so every
        // analysis of this problem uses the same total.
        double databaseWaitTimeValue = analysisDataDao.getTotalDatabaseWaitTime(database.getId(), startTime, endTime);

        loadOverridesIfNecessary();

        AnalysisProperties analysisProperties =
                new AnalysisProperties(analysisParameterProvider, database, runTime, startTime, endTime, databaseWaitTimeValue);

        Problem problem = detector.getProblem(item, analysisProperties);

        // initiate analysis
        analyzeProblem(problem, analysisProperties, detector.getProblemAnalyses());

        // order problems by alarm level and set adjusted score
        detector.setProblemAlarmLevels(new Problem[]{problem}, analysisProperties);

        // This problem has already been through every analysis in order and has its alarm level
        // set by the detector.
        return problem;
    }

    /**
     * Runs performance analysis on a database. The performance analysis consists
     * of active session analysis over multiple time periods to determine the
     * most significant problems happening in the database and to identify
     * potential performance issues to begin examining.
     *
     * @param database the database to analyze
     * @param startTime the start time to analyze
     * @param endTime the end time to analyze
     * @return the rank SQL problems generated from the analysis
     */
    public DatabaseAnalysisResults runAnalysis(MonitoredDatabase database, long startTime, long endTime, boolean userInitiated) {

        // This is the moment the run began, not when it ended; it is stored as the results'
        // analysis time.
        long runTime = System.currentTimeMillis();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Running database advisor analysis [database={},startTime={},endTime={}]",
                    database.getName(), new Date(startTime), new Date(endTime));
        }

        double databaseWaitTimeValue = analysisDataDao.getTotalDatabaseWaitTime(database.getId(), startTime, endTime);

        loadOverridesIfNecessary();

        AnalysisProperties analysisProperties =
                new AnalysisProperties(analysisParameterProvider, database, runTime, startTime, endTime, databaseWaitTimeValue);

        DatabaseAnalysisResults analysisResults = new DatabaseAnalysisResults(analysisProperties, userInitiated);

        // Problems from a detector are analyzed and added before the detector sets alarm levels on
        // the whole batch. If a detector fails partway, the problems it already added stay in the
        // results, and the loop moves on to the next detector.
        for (ProblemDetector detector : problemDetectors) {
            try {
                Problem[] problems = detector.getProblems(analysisProperties);
                // An empty array skips both the analyses and the alarm-level step for that
                // detector.
                if (problems.length > 0) {
                    List<Analysis> analyses = detector.getProblemAnalyses();
                    for (Problem problem : problems) {
                        // initiate analysis
                        analyzeProblem(problem, analysisProperties, analyses);
                        analysisResults.addProblem(problem);
                    }

                    // order problems by alarm level and set adjusted score
                    detector.setProblemAlarmLevels(problems, analysisProperties);
                }
            } catch (Exception ex) {
                LOGGER.error("Error running problem detection for category [{}] in database [{}]",
                        detector.getProblemCategory(), database.getName(), ex);
            }
        }
        return analysisResults;
    }

    /**
     * Runs each analysis in list order on the same problem. Every analysis writes its results onto
     * that problem, and one that throws is logged without stopping the rest.
     */
    private void analyzeProblem(Problem problem, AnalysisProperties analysisProperties, List<Analysis> analyses) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Analyzing [{}] problem for item [{}] in database [{}]",
                    problem.getCategory(), problem.getItem(), problem.getDatabase().getName());
        }
        for (Analysis analysis : analyses) {
            try {
                analysis.runAnalysis(analysisProperties, problem);
            } catch (Exception ex) {
                LOGGER.error("Error running problem analysis [{}] for problem item [{}] in database [{}]",
                        analysis.getAnalysisType(), problem.getItem(), problem.getDatabase().getName(), ex);
            }
        }
    }
}
