package com.zaltadex.idc.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for performing file operations.
 * 
 */
@SuppressWarnings({"PMD.AvoidFileStream", "PMD.MissingStaticMethodInNonInstantiatableClass", "PMD.AvoidSynchronizedAtMethodLevel"})
public class FileUtils {
    
    /** utl_con.plb location */
    public static final String            utlConLocation = "resources/database/Oracle/utl_con.plb";
    public static final String            utlCon8iPlusLocation = "resources/database/Oracle/utl_con_8iplus.plb";
    public static final String            utlCon9iLocation = "resources/database/Oracle/utl_con_9i.plb";
    public static final String            utlCon10gLocation = "resources/database/Oracle/utl_con_10g.plb";
    public static final String            utlCon11gLocation = "resources/database/Oracle/utl_con_11g.plb";
    public static final String            utlCon12cLocation = "resources/database/Oracle/utl_con_12c.plb";

    private static final String UNC_ROOT_START = "\\\\";
    
    /**
     * Reads the contents of the specified resource file and returns the contents as an String object.
     * This method will throw an IllegalStateException if there was a problem loading the resource, or if the
     * resource was not found.
     * 
     * @param resourceName The name of the resource to retrieve (including the resources directory)
     * @return String
     */
    public static String getFileContents(final String resourceName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Lookup uses the thread context class loader, so the resource must be visible to the
        // calling thread's loader.
        if (loader.getResource(resourceName) == null) {
            throw new IllegalStateException("DPA was unable to find the '" + resourceName + "' resource.");
        }
        StringBuffer buf = new StringBuffer();
        BufferedInputStream bis = null;
        try {
            InputStream is = loader.getResourceAsStream(resourceName);
            bis = new BufferedInputStream(is);
            int b;
            while ((b= bis.read()) != -1) {
                // Bytes are cast straight to chars, so only single-byte content survives
                // unchanged.
                buf.append((char)b);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("DPA was unable to load the '" + resourceName + "' resource.");
        } finally {
            try {
                // If getResourceAsStream failed before bis was assigned, bis is null here and the
                // resulting exception is swallowed.
                bis.close();
            } catch (Exception e) {
                /* eat it, no worries */
            }
        }
        return buf.toString();
    }

    /**
     * Determines if the specified path is a unix.  For now we assume that
     * any file that has a slash in the name and isn't a drive-letter is a UNIX file.
     * @param filePath
     * @return boolean
     */
    public static boolean isUnixFile(final String filePath) {
        if (filePath == null) {
            return false;
        }

        if (filePath.startsWith("/")) {
            return true;
        } else if ((filePath.indexOf(":\\") != 1) && (filePath.indexOf(":/") != 1)) {
            if (filePath.indexOf("/") >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method determines how many directory levels the passed
     * in File path represents.  Directory levels are the '\' or '/'.
     * The extra level is the root directory, such as C:\ or /etc/
     * 
     * @return the number of directory levels.
     */
    public static int getDirectoryLevels(final String filePath, 
                                         final boolean disregardFile) {
        String workingFilePath = filePath;

        if (disregardFile) {
            // Get the parent directory.
            workingFilePath = getParent(workingFilePath);
        }

        // The path itself counts as one level and each parent adds one; for /etc/x the parents are
        // /etc then /, giving 3.
        int numLevels = 1;
        String parentPath = getParent(workingFilePath);
        while (parentPath != null) {
            numLevels++;
            parentPath = getParent(parentPath);
        }
        return numLevels;
    }

    /**
     * Returns a string representation of the file without the file name.
     * <pre>
     * a/b/c.txt --> a/b
     * a.txt     --> 
     * a/b/c     --> a/b
     * a/b/c/    --> a/b
     * </pre>
     * 
     * @param fileName  the filename to query
     * @return the string representation of the parent, or null if none
     */
    private static String getParent(final String fileName) {
        String fpath = fileName;
        String cname = null;

        int len = getPrefixLength(fpath);
        String normalizedPath = normalizePath(fpath, len);
        int index = lastPathSeparator(normalizedPath);
        if (index < len) {
            // no parent
            if ((len > 0) && (normalizedPath.length() > len) && (len != 2)) {
                cname = normalizedPath.substring(0, len);
            }
        } else {
            cname = normalizedPath.substring(0, index);
        }
        return cname;
    }


    /**
     * Gets the last directory separator within the given string.
     * 
     * @param fileName  the filename to find the last path separator in
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    private static int lastPathSeparator(final String fileName) {
        char[] filenameChars = fileName.toCharArray();
        int i = filenameChars.length - 1;
        while (i > -1) {
            char c = filenameChars[i];
            if ((c == '\\') || (c == '/')) {
                return i;
            }
            i--;
        }
        return -1;
    }

    /**
     * Determine the normalized path, essentially we are looking for
     * trailing slash in this file path and stripping those off.
     * 
     * @param path - the path to normalize
     * @return - the normalized path, strips off trailing slash except for
     * the first '/' (unix) or the two (dos), such as C:\.
     */
    private static String normalizePath(final String path,
                                        final int prefixLen) {
        char[] p = path.toCharArray();
        int len = p.length;
        int pos = len - 1;
        while (pos > -1) {
            if ((p[pos] == '\\') || (p[pos] == '/')) {
                //remove trailing slash
                pos--;
            } else {
                break;
            }
        }
        // pos is last non-slash character
        if (pos < prefixLen) {
            // only slashes, don't normalize
            return path;
        } else {
            // normalize path
            return path.substring(0, pos + 1);
        }
    }

    /**
     * Returns the length of the filename prefix: 1 for a leading '/', 3 for a
     * drive letter such as <code>C:\</code>, and 2 for any other path.
     * 
     * @param fileName  the fileName to find the prefix in
     * @return the length of the prefix, 0 if empty or null
     */
    private static int getPrefixLength(final String fileName) {
        if ((fileName == null) || (fileName.isEmpty())) {
            return 0;
        }

        char ch0 = fileName.charAt(0);
        if (ch0 == ('/')) {
            return 1;
        }//single leading slash

        // A one-character path has no second char, so 0 is used and it falls through to the
        // relative case.
        char ch1 = fileName.length() > 1 ? fileName.charAt(1) : 0;
        if (isLetter(ch0) && (ch1 == (':'))) {
            // A forward-slash drive path such as C:/ gets the same length 3.
            return 3;  // drive letter is always 3 characters (not good for forward slash); C:\
        } else {
            // not absolute, so do not worry whether there is a valid second character
            return 2;
        }
    }

    /**
     * Checks if the character is a letter.
     * 
     * @param ch  the character to check
     * @return true if the character is a letter
     */
    private static boolean isLetter(final char ch) {
        return (ch >= 'a') && (ch <= 'z') || (ch >= 'A') && (ch <= 'Z');
    }


    /**
     * Utility method that returns the drive or root directory portion of a path.  This method
     * contains special logic for UNC (\\server\share\...)
     * and Unix paths.  For other paths, this string can be up to maxLength chars
     * 
     * 
     * @param fileName - the fully qualified filepath
     * @param maxLen - how many chars from the string
     * @return the drive portion of the path or an empty string if no match.
     */
    public static String getDrive(final String fileName,
                                  final int maxLen) {
        try {
            if (isUnixFile(fileName)) {
                if (fileName.startsWith("/")) {
                    int pos = fileName.indexOf('/', 1);
                    if (pos < 0) {
                        return "/";
                    }
                    // For /usr/lib with maxLen 10 this returns /usr; a single top-level name such
                    // as /usr returns just /.
                    return fileName.substring(0, Math.min(maxLen, pos));
                }
            } else {
                int pos = fileName.indexOf(':');
                if (pos > 0) {
                    // Windows drives are uppercased and include the colon, so c:\temp gives C:.
                    return fileName.substring(0, Math.min(maxLen, pos+1)).toUpperCase();
                }
                // now try UNC
                String valid = fileName.replace('/', '\\');
                if (valid.startsWith(UNC_ROOT_START)) {
                    pos = valid.indexOf("\\", 2);
                    // For \\server\share the first backslash after the leading pair is at 8,
                    // giving \\server; pos 2 or 3 means an empty or one-char server and falls
                    // through.
                    if (pos > 3) {
                        return valid.substring(0, Math.min(maxLen, pos));
                    } else if ((pos < 0) && (valid.length() > 2)) {
                        //no subdir found, but there is at least one character after the "\\"
                        return valid.substring(2, Math.min(maxLen, valid.length()));
                    }
                }
            }
        } catch (Exception e) {
            // just in case
        }

        // we have an unknown file name here, let's just find the first "directory"
        int slashes = 0;
        int len = Math.min(fileName.length(), maxLen);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if ((fileName.charAt(i) == '\\') || (fileName.charAt(i) == '/')) {
                // The scan copies up to the second separator, so a relative a/b/c gives a and ./x
                // gives ./x only if shorter than maxLen.
                if (++slashes == 2) {
                    break;
                }
            }
            sb.append(fileName.charAt(i));
        }
        return sb.toString();
    }
    
    /**
     * Cleans up the filename parameter to correct invalid characters.
     * 
     * @param fileName filename to adjust.
     * @return filename with invalid characters replaced.
     */
    public static String cleanFileNameForDirectoryCharacters(final String fileName) {
        String adjustedFileName = fileName;
        
        if (fileName.contains("..")) {
            // Will replace '..' with '' so the file name can't navigate to parent directories.
            adjustedFileName = fileName.replaceAll("\\.\\.", "");
        }
        
        return adjustedFileName;
    }    
}
