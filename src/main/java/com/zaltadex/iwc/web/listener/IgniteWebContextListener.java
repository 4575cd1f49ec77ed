/*
 * On servlet context start, deletes dated catalina, service and commons-daemon log files that are
 * more than 24 hours old. On context shutdown, it deregisters the JDBC drivers visible to
 * DriverManager and then empties the temporary directory. A static initializer runs first, when
 * the class loads: it sets the dpa.home system property and writes a startup header line to the
 * log. The passes share no state, and they log the exceptions they catch instead of rethrowing
 * them to the container.
 */
package com.zaltadex.iwc.web.listener;

import com.zaltadex.idc.util.spring.TomcatRelativeResource;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.File;
import java.io.FileFilter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

public class IgniteWebContextListener implements ServletContextListener {
    static {
        // Static initializers run in source order, so dpa.home is set before the LOGGER field
        // below creates its logger. If resolving the Tomcat-relative path throws, catalina.home is
        // copied in instead.
        try {
            System.setProperty("dpa.home", new TomcatRelativeResource("").getCanonicalPath());
        } catch (Exception e) {
            // fall back to the Tomcat home directory
            System.setProperty("dpa.home", System.getProperty("catalina.home"));
        }
        // Touch the log each startup for diagnostic purposes
        LoggerFactory.getLogger("startup-version-logger").info(LoggingUtils.getLogHeader());
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(IgniteWebContextListener.class);
    /**
     * Compared case-insensitively against the text before the first dot of each log file name, as
     * are the two prefixes below.
     */
    private static final String CATALINA_LOG_FILE_PREFIX = "catalina";
    private static final String CATALINA_WINDOW_SERVICE_LOG_FILE_PREFIX = "service";
    private static final String COMMONS_DAEMON_LOG_FILE_PREFIX = "commons-daemon";

    /**
     * Drivers are deregistered first, then the temporary directory is cleaned.
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        //Deregister all JDBC drivers
        deregisterJdbcDrivers();

        //Clean the temporary directory
        cleanTempDirectory();
    }

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        cleanLogDirectory();
    }

    private void deregisterJdbcDrivers() {
        // DriverManager.getDrivers enumerates only drivers that the caller's class loader can
        // access, so only those are deregistered here.
        Enumeration<Driver> drivers = DriverManager.getDrivers();

        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            // A failing deregistration is logged, and the loop moves on to the next driver.
            try {
                DriverManager.deregisterDriver(driver);
                LOGGER.debug("deregistering jdbc driver: {}", driver);
            } catch (SQLException e) {
                LOGGER.warn("Error deregistering driver {}}", driver, e);
            }
        }
    }

    /**
     * Delete all catalina, service and commons-daemon files in the log directory that are older than a day.
     */
    private void cleanLogDirectory() {
        // Any exception, including a date that fails to parse, ends the whole pass at the catch
        // below. Files after the failing one stay in place until the next start.
        try {
            String logsDirectoryPath = LoggingUtils.getLogsDirectoryPath();
            LOGGER.debug("logPath is {}", logsDirectoryPath);
            File file = new File(logsDirectoryPath);

            final java.io.FileFilter fileFilter = new java.io.FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            };
            // Only regular files are listed. listFiles returns null when the path is not a
            // readable directory, which skips the pass.
            File[] files = file.listFiles(fileFilter);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    LOGGER.debug("File name is {}", f.getName());
                    // Split on literal dots. A name such as catalina.<date>.log gives three parts
                    // with the date in the middle, while catalina.out gives two and is ignored.
                    String[] nameParts = f.getName().split("\\.");
                    if (nameParts.length > 2) {
                        String logType = nameParts[0].trim();
                        if ((CATALINA_LOG_FILE_PREFIX.equalsIgnoreCase(logType)) ||
                            (CATALINA_WINDOW_SERVICE_LOG_FILE_PREFIX.equalsIgnoreCase(logType)) ||     //service log file for windows
                            (COMMONS_DAEMON_LOG_FILE_PREFIX.equalsIgnoreCase(logType))) {  //commons daemon log files
                            // 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, so a file qualifies
                            // only if the date in its name is more than 24 hours before now.
                            long twentyFourHourAgo = System.currentTimeMillis() - (1440L * 60L * 1000L);
                            // The format comes from a shared factory and must match the middle
                            // name part; a part it cannot parse makes parse throw.
                            DateFormat formatter = DateFormatFactory.getLogDateFormat();
                            Date fileDate = formatter.parse(nameParts[1].trim());
                            if (twentyFourHourAgo > fileDate.getTime()) {
                                // A failed delete is only logged, so the file stays and is checked
                                // again at the next start.
                                if (files[i].delete()) {
                                    LOGGER.debug("File: {} has been deleted.", f.getPath());
                                }
                                else {
                                    LOGGER.debug("File: {} could not be deleted.", f.getPath());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to clean up log files: {}", e, e);
        }
    }

    /**
     * Cleans all files in the temporary directory. The temporary directory itself is not deleted.
     */
    public void cleanTempDirectory() {
        //Don't do anything if we can't get the temporary directory.
        String repositoryTempLocation = FileUtils.getTempDirectoryPath();
        // A null path from FileUtils skips cleanup entirely.
        if (null == repositoryTempLocation) {
            LOGGER.warn("Will not clean temporary directory because the temporary directory [{}] doesn't exist", repositoryTempLocation);
            return;
        }

        File tempDir = new File(repositoryTempLocation);

        // Nothing is created here; a missing directory just ends the method.
        if (!tempDir.exists()) {
            LOGGER.warn("Will not clean temporary directory because the temporary directory [{}] doesn't exist", repositoryTempLocation);
            return;
        }

        LOGGER.info("Cleaning temporary files directory [{}]", repositoryTempLocation);

        try {
            // Only the directory's children are removed, each recursively, so the directory itself
            // remains.
            File[] tempDirFiles = tempDir.listFiles();
            if (tempDirFiles != null) {
	        	for (File file : tempDirFiles) {
                    FileSystemUtils.deleteRecursively(file);
	        	}
            }
        } catch (SecurityException se) {
            // A SecurityException from listing or deleting stops the loop, and children not yet
            // reached remain.
            LOGGER.warn("Failed to clean temporary files directory", se);
        }
    }

}
