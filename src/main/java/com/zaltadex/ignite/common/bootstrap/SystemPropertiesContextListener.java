package com.zaltadex.ignite.common.bootstrap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context listener that, when the context is initialised, loads a properties file from the class path
 * (named by the <tt>systemPropertiesLocation</tt> init parameter) and merges its entries into the Java system
 * properties. A <tt>user.timezone</tt> entry also updates the default time zone.
 */
public class SystemPropertiesContextListener implements ServletContextListener {

    /** Name of the context init parameter holding the class path location of the system properties file. */
    private static final String SYSTEM_PROPERTIES_LOCATION_PARAM = "systemPropertiesLocation";
    /**
     * Zone ID that TimeZone.getTimeZone returns for an unrecognised ID, used to spot invalid
     * settings.
     */
    private static final String GMT = "GMT";

    /**
     * Updates the system properties from the properties file configured for the servlet context.
     * 
     * @param context the servlet context.
     */
    protected final void updateSystemProperties(final ServletContext context) {

        final String propertyLocation = context.getInitParameter(SYSTEM_PROPERTIES_LOCATION_PARAM);

        InputStream inputStream = null;

        try {

            // With no init parameter configured, system properties are left untouched and nothing
            // is logged.
            if (propertyLocation != null) {
                final URL url = this.getClass().getClassLoader().getResource(propertyLocation);
                if (url == null) {
                    throw new FileNotFoundException(propertyLocation);
                }

                final Properties properties = new Properties();
                inputStream = url.openStream();
                properties.load(inputStream);
                // Runs before the merge so an invalid user.timezone is removed and never reaches
                // the system properties.
                updateDefaultTimeZone(properties);
                // The current system properties become defaults of the new object and the file
                // entries override them; keys absent from the file still resolve through the
                // defaults.
                final Properties systemProperties = new Properties(System.getProperties());
                systemProperties.putAll(properties);
                System.setProperties(systemProperties);

            }

        } catch (final FileNotFoundException e) {
            // A missing file is reported on standard out as informational, not as an error, since
            // overriding is optional.
            System.out.println("Could not find file [" + propertyLocation
                    + "]. To override system properties create a properties "
                    + "file at this location containing the properties to be overridden.");



        } catch (final IOException e) {

            System.err.println("Failed to update system properties due to [" + e.getMessage() + "]");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final IOException e) {
                // ignore
            }
        }
    }

    /**
     * Sets the JVM default time zone from user.timezone. An unrecognised ID is removed from prop,
     * leaving the local default.
     */
    public static void updateDefaultTimeZone(final Properties prop) {

        System.out.println("Default TimeZone: " + TimeZone.getDefault().getID());

        final String timeZone = prop.getProperty("user.timezone");

        if (timeZone != null) {
            TimeZone tz = TimeZone.getTimeZone(timeZone);

            // Suppress error message when the timezone is correctly specified as GMT
            if (!(GMT.equals(timeZone)) && GMT.equals(tz.getID())) {

                prop.remove("user.timezone");
                System.out.println("Defaulting to local timezone [" + TimeZone.getDefault().getID()
                        + "] due to invalid \"user.timezone\" property in system.properties: " + timeZone);
            } else {
                TimeZone.setDefault(tz);
            }

            System.out.println("User TimeZone   : " + tz.getID());
        }
    }

    /**
     * Initialise the context ...
     * 
     * @param contextEvent the context.
     */
    public void contextInitialized(final ServletContextEvent contextEvent) {
        updateSystemProperties(contextEvent.getServletContext());
    }

    /**
     * Destroy the context.
     * 
     * @param contextEvent the context.
     */
    public void contextDestroyed(final ServletContextEvent contextEvent) {
        
    }
}
