/*
 * At startup, once Spring has set the required MBeanServer, writes a diagnostic snapshot of the
 * JVM to the SYSTEM logger: server time and build date, sorted system properties with password
 * values masked, the class loader chain, Runtime and OperatingSystem MBean attributes, default TLS
 * cipher suites, installed fonts, charsets and, when enabled, time zones. While scanning system
 * properties it also decides from file.encoding whether ServerInfoUtils should be switched to
 * double-byte mode. Most sections catch any Throwable and report it at debug level, so one failing
 * section does not stop the rest.
 */
package com.zaltadex.idc.core.bootstrap;

import com.zaltadex.iwc.core.utils.BuildDates;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.awt.GraphicsEnvironment;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SystemLogger implements InitializingBean {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("com.zaltadex.idc.SYSTEM");

    //To set to different values create a JVM property called com.zaltadex.single.byte.encoding.set and define values delimited by a comma.

    private static final boolean IS_DOUBLE_BYTE_OVERRIDE = StringUtils.hasText(System.getProperty("com.zaltadex.doublebyte")) && Boolean.parseBoolean(System.getProperty("com.zaltadex.doublebyte"));

    /**
     * Encoding names treated as single-byte; file.encoding is looked up here with a case-sensitive
     * binary search, so a value must match an entry exactly, such as "Cp1252".
     */
    private static final String[] SINGLE_BYTE_ENCODING_SET =
            {"ASCII", "Cp1252", "ISO8859_1", "ISO8859-1", "ANSI_X3.4-1968", "ANSI_X3.4-1986", "ASCII", "ISO646-US", "US-ASCII", "ascii7", "iso-ir-6",
                    "us", "Windows-20127", "ASMO-708", "Adobe-Latin-1-Encoding", "Adobe-Standard-Encoding", "CCSID00858", "CCSID01140", "CCSID01141",
                    "CCSID01142", "CCSID01143", "CCSID01144", "CCSID01145", "CCSID01146", "CCSID01147", "CCSID01148", "CCSID01149", "DOS-862", "EBCDIC-CP-DK",
                    "EBCDIC-CP-NO", "EBCDIC-JP-kana", "EMCA-114", "EMCA-118", "EMCA-128", "ELOT_928", "ISO-8859-6-E", "ISO-8859-6-I", "ISO-8859-8-E",
                    "ISO-8859-8-i", "JIS_X0201", "K0I8-R", "Latin-9", "MS874", "TIS-620", "X0201", "arabic", "cyrillic", "ebcdic-ar", "ebcdic-ar-1",
                    "ebcdic-cp-ar1", "ebcdic-cp-ar2", "ebcdic-cp-be", "ebcdic-cp-ca", "ebcdic-cp-ch", "ebcdic-cp-es", "ebcdic-cp-fi", "ebcdic-cp-fr", "ebcdic-cp-gb",
                    "ebcdic-cp-he", "ebcdic-cp-is", "ebcdic-cp-it", "ebcdic-cp-nl", "ebcdic-cp-roece", "ebcdic-cp-se", "ebcdic-gb", "ebcdic-he", "ebcdic-is",
                    "ebcdic-sv", "ebcdic-xml-us", "eucTH", "greek", "greek8", "hebrew", "hp-roman8", "iso-8859-13", "iso-8859-15", "iso-8859-2", "iso-8859-3",
                    "iso-8859-4", "iso-8859-5", "iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "iso-ir-101", "iso-ir-109", "iso-ir-110",
                    "iso-ir-126", "iso-ir-127", "iso-ir-138", "iso-ir-144", "iso-ir-148", "iso8859_15_fdis", "koi8", "l2", "l3", "l4", "l5", "l9", "latin0", "latin2",
                    "latin3", "latin4", "latin5", "mac", "macce", "maccy", "macgr", "macintosy", "macos-0_2-10.2", "macos-29-10.2", "macos-35-10.2", "macos-6-10.2",
                    "macos-7_3-10.2", "mactr", "r8", "roman8", "tis620.2533"};

    static {
        // Sorted once at class load because Arrays.binarySearch gives undefined results on an
        // unsorted array.
        Arrays.sort(SINGLE_BYTE_ENCODING_SET);
    }

    private MBeanServer mBeanServer;

    /**
     * @return the MBeanServer to be used.
     */
    public MBeanServer getMBeanServer() {
        return this.mBeanServer;
    }

    /**
     * Specify the MBeanServer whose attributes are logged. Required.
     */
    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    /**
     * Initialize this instance
     */
    public void afterPropertiesSet() {
        // Fails bean creation with IllegalArgumentException before anything is logged if the
        // setter was never called.
        Assert.notNull(mBeanServer, "Required property 'mBeanServer' not set!");

        LOGGER.info("# DPA server time: {}", ZonedDateTime.now());
        LOGGER.info("# DPA built date: {}", BuildDates.getBuildDate());

        // The double-byte check happens inside logSystemProperties, so it runs as part of this
        // bean's initialization.
        logSystemProperties();
        logClasspath();
        logMBeanAttributes("java.lang:type=Runtime");
        logMBeanAttributes("java.lang:type=OperatingSystem");
        logEncryptionCiphers("Available Encryption Ciphers");
        logFonts("System Fonts installed - font name (font family)");
        logCharsets("Available character sets");
        logTimeZones("Available time zones");
    }

    private void logSystemProperties() {
        try {
            logSectionHeader("Java System Properties");

            //order and put it in a map for sorting in key name
            final SortedMap<String, String> sortedProperties = new TreeMap<>();
            // stringPropertyNames returns only properties whose key and value are both strings;
            // the TreeMap then orders them by name for the log.
            System.getProperties().stringPropertyNames().forEach(propertyName -> {
                //mask the values of password properties
                if (propertyName != null) {
                    // Any name containing "password" in any case, such as "db.Password", is logged
                    // as ***.
                    if (propertyName.toLowerCase().contains("password")) {
                        sortedProperties.put(propertyName, "***");
                    } else if ("line.separator".equals(propertyName)) {
                        // Escapes carriage return and line feed so the separator shows as text,
                        // for example \r\n, instead of breaking the log line.
                        sortedProperties.put(propertyName, System.getProperty(propertyName).replace("\r", "\\r").replace("\n", "\\n"));
                    } else {
                        sortedProperties.put(propertyName, System.getProperty(propertyName));

                        //need to check file encoding value - if this is a double byte char, set the double byte setting of the server info utils
                        if ("file.encoding".equals(propertyName) && ((!StringUtils.hasText(System.getProperty("com.zaltadex.doublebyte")) &&
                                Arrays.binarySearch(getSingleByteEncodingSet(), System.getProperty(propertyName)) < 0)
                                || IS_DOUBLE_BYTE_OVERRIDE)) {
                            ServerInfoUtils.setUsingDoubleByteCharacters(true);
                        }
                    }
                }
            });
            sortedProperties.forEach((key, value) -> {
                LOGGER.info("{}: {}", key, value);
            });

        } catch (Throwable t) {
            LOGGER.debug("Failed to log system properties due to [{}]. You can safely ignore this message.", t.getMessage());
        }
    }

    private void logClasspath() {
        logSectionHeader("DPA Classpath");
        logClasspath(this.getClass().getClassLoader());
    }

    /**
     * Walks from the given loader up through its parents, one line per loader, and stops at a
     * loader whose parent is null; loaders that are not URLClassLoader are listed without their
     * URLs. Unlike the other sections this one has no catch, so an exception here propagates out
     * of afterPropertiesSet.
     */
    private void logClasspath(ClassLoader classLoader) {
        if (classLoader instanceof URLClassLoader) {
            URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
            LOGGER.info("\t{}: {}", classLoader.getClass().getSimpleName(), Arrays.toString(urlClassLoader.getURLs()));
        } else {
            LOGGER.info("\t(cannot display components as not a URLClassLoader)");
        }
        if (classLoader.getParent() != null) {
            logClasspath(classLoader.getParent());
        }
    }

    private void logMBeanAttributes(String mBeanName) {
        try {
            ObjectName objectName = new ObjectName(mBeanName);
            MBeanAttributeInfo[] attributes =
                    mBeanServer.getMBeanInfo(objectName).getAttributes();

            // The header is written only after the MBean info has been fetched, so an unknown
            // MBean name produces no section, only the debug message.
            if (attributes != null) {
                logSectionHeader(mBeanName);
                for (int i = 0; i < attributes.length; i++) {
                    String name = attributes[i].getName();
                    // skip the SystemProperties attribute
                    if (!"SystemProperties".equals(name)) {
                        Object value = mBeanServer.getAttribute(objectName, name);
                        LOGGER.info("{}: {}", name, toString(value));
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed to log [{}] attributes due to [{}]. You can safely ignore this message.", mBeanName, t.getMessage());
        }
    }

    private void logEncryptionCiphers(String mBeanName) {
        try {
            // The parameter is used only as the header text and in the failure message.
            logSectionHeader(mBeanName);
            final SSLSocketFactory sslSocketFactoryDefault = (SSLSocketFactory) SSLSocketFactory.getDefault();
            final String[] cipherSuiteNames = sslSocketFactoryDefault.getDefaultCipherSuites();
            // Sorting by name makes the suites appear in the same order on every run.
            Arrays.sort(cipherSuiteNames);
            for (String cipherSuiteName : cipherSuiteNames) {
                LOGGER.info("Encryption Cipher:{}", cipherSuiteName);
            }

        } catch (Throwable t) {
            LOGGER.debug("Failed to log [{}] due to [{}]. You can safely ignore this message.", mBeanName, t.getMessage());
        }
    }

    private void logFonts(String mBeanName) {
        try {
            logSectionHeader(mBeanName);
            final GraphicsEnvironment grEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
            final java.awt.Font[] fonts = grEnv.getAllFonts();
            for (int i = 0; i < fonts.length; i++) {
                java.awt.Font font = fonts[i];
                // Each font is shown by its PostScript name, followed by its family in
                // parentheses.
                LOGGER.info(" Font Name: {} ({})", font.getPSName(), font.getFamily());
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed to log [{}] system fonts due to [{}]. You can safely ignore this message.", mBeanName, t.getMessage());
        }
    }

    private void logCharsets(String mBeanName) {
        try {
            logSectionHeader(mBeanName);
            // availableCharsets returns a map sorted by canonical name, so charsets are listed
            // alphabetically with their alias sets.
            final SortedMap<String, Charset> charsets = Charset.availableCharsets();
            LOGGER.info(" Default Charset: {}", Charset.defaultCharset());
            LOGGER.info(" Available Charsets:");
            for (Map.Entry<String, Charset> charsetEntrySet : charsets.entrySet()) {
                Charset charset = charsetEntrySet.getValue();
                LOGGER.info("  Charset Name: {} ({})", charsetEntrySet.getKey(), charset.aliases());
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed to log {} due to [{}]. You can safely ignore this message.", mBeanName, t.getMessage());
        }
    }


    private void logTimeZones(String mBeanName) {
        try {

            // Time zones are skipped unless com.zaltadex.log.time.zone.info is "true" in any case;
            // a missing property parses as false, so by default no header is written either.
            if (Boolean.parseBoolean(System.getProperty("com.zaltadex.log.time.zone.info"))) {
                logSectionHeader(mBeanName);
                final String[] timeZoneIds = TimeZone.getAvailableIDs();

                LOGGER.info(" Default Time Zone: {}", TimeZone.getDefault().getID());
                LOGGER.info(" Available Time Zones:");
                for (String timeZoneId : timeZoneIds) {
                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                    LOGGER.info("  Time Zone Id: {} ({})", timeZoneId, timeZone.getDisplayName());
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed to log {} due to [{}]. You can safely ignore this message.", mBeanName, t.getMessage());
        }
    }

    /**
     * Formats an attribute value: null becomes "<null>", and object arrays are expanded
     * recursively with a space after each element, so {"a", null} yields "a <null> "; other values
     * use their own toString.
     */
    private String toString(Object value) {
        String result = null;
        if (value != null) {
            if (value.getClass().isArray()) {
                Object[] array = (Object[]) value;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < array.length; i++) {
                    buffer.append(toString(array[i])).append(' ');
                }
                result = buffer.toString();
            } else {
                result = value.toString();
            }
        } else {
            result = "<null>";
        }
        return result;
    }

    private void logSectionHeader(String text) {
        // The leading newline puts a blank line before each section header in the log.
        LOGGER.info("\n#### {} ####", text);
    }


    private String[] getSingleByteEncodingSet() {
        // When this property has text it replaces the default list entirely and is split on commas
        // without trimming, so "Cp1252, UTF-8" yields " UTF-8" with a leading space.
        final String encodingSet = System.getProperty("com.zaltadex.single.byte.encoding.set");
        if (StringUtils.hasText(encodingSet)) {
            // binary search needs a sorted array
            final String[] encodings = encodingSet.split(",");
            // Sorted on every call, since binarySearch needs sorted input and the split order is
            // whatever the property lists.
            Arrays.sort(encodings);
            return encodings;
        }
        // Returns the shared static array, already sorted in the static block.
        return SINGLE_BYTE_ENCODING_SET;
    }
}
