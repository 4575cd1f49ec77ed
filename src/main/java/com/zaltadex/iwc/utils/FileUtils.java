package com.zaltadex.iwc.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers of the web side, on top of the collector's {@link com.zaltadex.idc.util.FileUtils}.
 * <p>
 * The configuration directory (<code>ignite_config</code>) is found through the class path: it
 * holds the <code>idc/</code> and <code>iwc/</code> directories, and the Tomcat directory is its
 * parent. Directory paths returned here end with a file separator.
 */
public class FileUtils extends com.zaltadex.idc.util.FileUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Class path resource names use "/" on every platform.
     */
    private static final String IDC_CONFIG_RESOURCE = "idc/";
    private static final String IWC_CONFIG_RESOURCE = "iwc/";
    private static final String SYSTEM_PROPERTIES_FILE = "system.properties";
    private static final String LICENSING_DIRECTORY = "licensing";
    private static final String TEMP_DIRECTORY = "temp";
    private static final String ELLIPSIS = "...";

    /**
     * Gets the <code>ignite_config</code> directory, the parent of the <code>idc/</code> directory.
     *
     * @param clazz a class whose class loader sees the configuration directory
     * @return the path ending with a separator, or <code>null</code> if it cannot be found
     */
    public static String getConfigDirectoryPath(Class<?> clazz) {
        // Found through idc/, so the configuration directory counts only if it holds idc/.
        File idcDirectory = getClassPathDirectory(clazz, IDC_CONFIG_RESOURCE);
        // A null parent means idc/ sits at a file system root.
        if (idcDirectory == null || idcDirectory.getParentFile() == null) {
            return null;
        }
        return withSeparator(idcDirectory.getParentFile().getPath());
    }

    /**
     * @return the <code>ignite_config/idc</code> directory ending with a separator, or
     * <code>null</code> if it is not on the class path
     */
    public static String getIDCConfigDirectoryPath(Class<?> clazz) {
        File directory = getClassPathDirectory(clazz, IDC_CONFIG_RESOURCE);
        return directory == null ? null : withSeparator(directory.getPath());
    }

    /**
     * @return the <code>ignite_config/iwc</code> directory ending with a separator, or
     * <code>null</code> if it is not on the class path
     */
    public static String getIWCConfigDirectoryPath(Class<?> clazz) {
        File directory = getClassPathDirectory(clazz, IWC_CONFIG_RESOURCE);
        return directory == null ? null : withSeparator(directory.getPath());
    }

    /**
     * @return the path of <code>idc/system.properties</code>, or <code>null</code> if the IDC
     * configuration directory cannot be found
     */
    public static String getSystemPropertiesFilePath(Class<?> clazz) {
        String idcDirectory = getIDCConfigDirectoryPath(clazz);
        return idcDirectory == null ? null : idcDirectory + SYSTEM_PROPERTIES_FILE;
    }

    /**
     * Gets the directory of the licence store, <code>ignite_config/licensing</code>.
     *
     * @return the path ending with a separator, or <code>null</code> if the configuration
     * directory cannot be found
     */
    public static String getLicensingRootPath(Class<?> clazz) {
        String configDirectory = getConfigDirectoryPath(clazz);
        // Only the path is built; the directory need not exist.
        return configDirectory == null ? null : configDirectory + LICENSING_DIRECTORY + File.separator;
    }

    /**
     * Gets the Tomcat temporary directory (<code>${catalina.base}/temp</code>).
     *
     * @return the path, or <code>null</code> when not running in Tomcat
     */
    public static String getTempDirectoryPath() {
        String catalinaBase = System.getProperty("catalina.base");
        // Outside Tomcat catalina.base is unset, and an empty value is treated the same way.
        if (catalinaBase == null || catalinaBase.isEmpty()) {
            return null;
        }
        return withSeparator(catalinaBase) + TEMP_DIRECTORY + File.separator;
    }

    /**
     * Resolves a relative path against the Tomcat directory (the parent of
     * <code>ignite_config</code>, also <code>dpa.home</code>).
     */
    public static File getFileFromPathRelativeToTomcatDirectory(Class<?> clazz, String path) {
        String configDirectory = getConfigDirectoryPath(clazz);
        File tomcatDirectory;
        // Fallbacks in order: the parent of the config directory, dpa.home, catalina.base, the
        // working directory. Example: a config directory /opt/dpa/ignite_config/ and path "logs"
        // give /opt/dpa/logs.
        if (configDirectory != null) {
            tomcatDirectory = new File(configDirectory).getParentFile();
        } else if (System.getProperty("dpa.home") != null) {
            tomcatDirectory = new File(System.getProperty("dpa.home"));
        } else {
            tomcatDirectory = new File(System.getProperty("catalina.base", "."));
        }
        return new File(tomcatDirectory, path);
    }

    /**
     * Finds a resource on the class path, through the context class loader first.
     *
     * @return the URL, or <code>null</code> if the resource does not exist
     */
    public static URL getURLFromClasspath(String path) {
        if (path == null) {
            return null;
        }
        URL url = null;
        // The context loader is tried first, so the web application's own resources are found
        // before those of shared loaders. Then this class's loader, then the system loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            url = loader.getResource(path);
        }
        if (url == null) {
            url = FileUtils.class.getClassLoader().getResource(path);
        }
        if (url == null) {
            url = ClassLoader.getSystemResource(path);
        }
        return url;
    }

    /**
     * Gets a class path resource as a file.
     *
     * @return the file, or <code>null</code> if the resource does not exist or is not a file on
     * disk (e.g. inside a jar)
     */
    public static File getResourceFile(String path) {
        URL url = getURLFromClasspath(path);
        // Only file: URLs map to a file; a jar: URL gives null, not an unusable path.
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        // URL paths escape characters such as spaces as %20; decoding gives a path the file system
        // accepts.
        return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
    }

    /**
     * Reads a UTF-8 text resource from the class path.
     *
     * @throws IOException if the resource does not exist or cannot be read
     */
    public static String getTextFromResource(String path) throws IOException {
        URL url = getURLFromClasspath(path);
        if (url == null) {
            throw new IOException("Resource [" + path + "] not found on the class path");
        }
        try (InputStream in = url.openStream()) {
            // The whole resource is held in memory.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a UTF-8 text file.
     *
     * @return the text, or <code>null</code> if the file does not exist
     */
    public static String getTextFromFile(String fileName) throws IOException {
        File file = new File(fileName);
        // A directory or missing path gives null, but a read failure still throws.
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Loads properties from a file, or else from a class path resource of that name.
     *
     * @return the properties, or <code>null</code> if neither exists or it cannot be read
     */
    public static Properties getProperties(String path) {
        Properties properties = new Properties();
        try {
            File file = new File(path);
            // A file on disk wins over a class path resource of the same name.
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
                return properties;
            }
            URL url = getURLFromClasspath(path);
            if (url == null) {
                LOGGER.warn("Properties file [{}] not found", path);
                return null;
            }
            try (InputStream in = url.openStream()) {
                properties.load(in);
            }
            return properties;
        } catch (IOException e) {
            // Read errors are logged and become null, so callers cannot tell them from a missing
            // file.
            LOGGER.warn("Unable to load properties file [{}]: {}", path, e.toString());
            return null;
        }
    }

    /**
     * Stores the properties in the file, with the comments at its head.
     */
    public static void writePropertiesToFile(String path, Properties properties, String comments) throws IOException {
        // FileOutputStream truncates the file first; unlike writeTextToFile, no parent directory
        // is created.
        try (OutputStream out = new FileOutputStream(path)) {
            // Properties.store writes ISO 8859-1 and escapes other characters. It writes the
            // comments first and a timestamp line after them; null comments write no comment line.
            properties.store(out, comments);
        }
    }

    /**
     * Writes the text to the file (UTF-8), replacing its content.
     */
    public static void writeTextToFile(String path, String text) throws IOException {
        File file = new File(path);
        // Missing parent directories are created first; if that fails, Files.write throws.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // With no options, Files.write creates the file or truncates it.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the text to the file after rolling the previous versions over: the current file
     * becomes <code>path.1</code>, <code>path.1</code> becomes <code>path.2</code> and so on, so
     * at most <code>maxFiles</code> files are kept.
     */
    public static void writeTextToRolloverFile(String path, String text, int maxFiles) throws IOException {
        File current = new File(path);
        // A maxFiles of 1 or less rolls nothing: the file is simply overwritten.
        if (current.exists() && maxFiles > 1) {
            // The oldest backup, path.(maxFiles-1), is dropped first to free its number.
            File oldest = new File(path + "." + (maxFiles - 1));
            if (oldest.exists() && !oldest.delete()) {
                LOGGER.warn("Could not delete rollover file [{}]", oldest);
            }
            // Shifts from the highest number down, so no move overwrites a file not yet moved.
            // Example with maxFiles 4: path.3 is deleted, path.2 becomes .3, path.1 becomes .2,
            // path becomes .1, then the new text goes to path.
            for (int i = maxFiles - 2; i >= 1; i--) {
                File older = new File(path + "." + i);
                if (older.exists()) {
                    Files.move(older.toPath(), new File(path + "." + (i + 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.move(current.toPath(), new File(path + ".1").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        writeTextToFile(path, text);
    }

    public static void copyFile(String source, String destination) throws IOException {
        // Overwrites the destination; its parent directory must already exist.
        Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Creates the directory and any missing parents.
     *
     * @return <code>true</code> if the directory exists afterwards
     */
    public static boolean createDirectory(String path) {
        File directory = new File(path);
        // An existing directory counts as success; mkdirs alone returns false for it.
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * @return <code>true</code> if the file is gone afterwards
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A missing file counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Deletes the files (not the sub-directories) of a directory whose names start with the
     * prefix; a <code>null</code> prefix deletes them all.
     *
     * @return <code>true</code> if every matching file was deleted
     */
    public static boolean deleteFilesFromDirectory(String directoryPath, String prefix) {
        // listFiles returns null for a missing or unreadable directory, which is reported as
        // false.
        File[] files = new File(directoryPath).listFiles(file -> file.isFile()
                && (prefix == null || file.getName().startsWith(prefix)));
        if (files == null) {
            return false;
        }
        boolean allDeleted = true;
        for (File file : files) {
            if (!file.delete()) {
                LOGGER.warn("Could not delete file [{}]", file);
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    /**
     * Lists the entries of a directory accepted by the filter.
     *
     * @throws IOException if the directory cannot be listed
     */
    public static List<File> getAllEntriesInDir(File directory, FileFilter filter) throws IOException {
        File[] files = directory.listFiles(filter);
        // listFiles returns null instead of throwing; the null becomes an IOException here.
        if (files == null) {
            throw new IOException("Unable to list directory [" + directory + "]");
        }
        // Copied into an ArrayList, so callers can add or remove entries.
        return new ArrayList<>(Arrays.asList(files));
    }

    /**
     * @return the last element of the path
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * @return the extension of the file name without the dot, or an empty string if it has none
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        // Both separators count, so Windows paths work on any platform and a dot in a directory
        // name is ignored. Example: "C:\data.d\file" gives "", and "a/b.tar.gz" gives "gz".
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Shortens a file path to at most <code>maxLength</code> characters for display by
     * replacing the middle of the path with "...", keeping the file name, e.g.
     * <code>C:/.../users01.dbf</code>.
     */
    public static String getShortenedFile(String path, int maxLength) {
        if (path == null || path.length() <= maxLength) {
            return path;
        }
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = path.substring(separator + 1);
        // Example: maxLength 10 and "users01.dbf" (11 characters) keep the last 7 characters,
        // giving "...s01.dbf".
        if (separator < 0 || name.length() + ELLIPSIS.length() + 1 > maxLength) {
            // No room for any of the directory: keep the end of the name
            int keep = Math.max(maxLength - ELLIPSIS.length(), 0);
            return ELLIPSIS + path.substring(path.length() - keep);
        }
        // The path's own separator is kept, so a Windows path keeps its style.
        String tail = path.charAt(separator) + name;
        // Example: "C:/oracle/oradata/users01.dbf" (29 characters) with maxLength 20. The tail
        // "/users01.dbf" has 12 characters, so the head has 20-3-12 = 5, giving
        // "C:/or.../users01.dbf". The branch above ensures the head is never negative.
        int headLength = maxLength - ELLIPSIS.length() - tail.length();
        return path.substring(0, headLength) + ELLIPSIS + tail;
    }

    public static void closeInputStream(InputStream stream) {
        close(stream);
    }

    public static void closeInputStreamReader(InputStreamReader reader) {
        close(reader);
    }

    public static void closeOutputStream(OutputStream stream) {
        close(stream);
    }

    /**
     * Close errors are logged at debug level and swallowed, so cleanup never throws; null is
     * ignored.
     */
    private static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.debug("Error closing {}: {}", closeable, e.toString());
            }
        }
    }

    /**
     * Finds a directory resource (e.g. "idc/") through the class loader of the class, then the
     * system class loader.
     */
    private static File getClassPathDirectory(Class<?> clazz, String resource) {
        URL url = null;
        // With a null clazz, only the system class loader is tried.
        ClassLoader loader = clazz != null ? clazz.getClassLoader() : null;
        if (loader != null) {
            url = loader.getResource(resource);
        }
        if (url == null) {
            url = ClassLoader.getSystemResource(resource);
        }
        // A directory inside a jar has no file: URL and is treated as not found.
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
    }

    private static String withSeparator(String path) {
        // A path already ending in "/" or the platform separator is returned as is, so no
        // separator is doubled.
        return path.endsWith(File.separator) || path.endsWith("/") ? path : path + File.separator;
    }
}
