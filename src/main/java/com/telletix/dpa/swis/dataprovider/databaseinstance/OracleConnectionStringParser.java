/*
 * Turns an Oracle connection string into a map of HOST, PORT, SERVICE_NAME and SID values. A
 * string that is already a full connect descriptor is parsed directly; any other non-empty string
 * is treated as an alias and looked up in the tnsnames file, whose lines TnsSpliterator joins into
 * one entry per alias before that entry's descriptor is parsed. When no descriptor is found the
 * result is an empty map.
 */
package com.telletix.dpa.swis.dataprovider.databaseinstance;

import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.oracle.OracleNameResolutionProperties;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class OracleConnectionStringParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleConnectionStringParser.class);
    static final String HOST = "HOST";
    static final String PORT = "PORT";
    static final String SERVICE_NAME = "SERVICE_NAME";
    static final String SID = "SID";

    /**
     * Captures a key and its value up to the next closing parenthesis, ignoring case, so "(host =
     * db1)" yields "host" and "db1".
     */
    private static final Pattern TNS_PATTERN = Pattern.compile("\\((HOST|PORT|SERVICE_NAME|SID)\\s*=\\s*(.*?)\\)", Pattern.CASE_INSENSITIVE);

    private OracleConnectionStringParser() {}

    static Map<String, String> parseOracleConnectionString(final String connectionString) {
        // Map::of supplies an immutable empty map when no descriptor is found.
        return getTnsDescriptor(connectionString).stream()
                .map(OracleConnectionStringParser::parseTnsDescriptor)
                .findFirst()
                .orElseGet(Map::of);
    }

    static Map<String, String> parseTnsDescriptor(final String tnsDescriptor) {
        final Map<String, String> tnsProperties = new HashMap<>();
        final Matcher propertyMatcher = TNS_PATTERN.matcher(tnsDescriptor);
        while (propertyMatcher.find()) {
            // Keys are upper-cased to match the constants above, and a key seen twice keeps its
            // last value.
            tnsProperties.put(propertyMatcher.group(1).toUpperCase(), propertyMatcher.group(2).trim());
        }
        return tnsProperties;
    }

    private static Optional<String> getTnsDescriptor(final String connectionString) {
        if (JdbcConnectionUtils.isFullOracleConnectDescriptor(connectionString)) {
            return Optional.of(connectionString);
        } else if (StringUtils.isNotEmpty(connectionString)) {
            final File file = OracleNameResolutionProperties.getInstance().getTnsFile();
            // A missing tns file, or a read error, leaves the alias unresolved and the result
            // empty.
            if (file != null && file.exists()) {
                try {
                    final List<String> lines = Files.readAllLines(file.toPath());
                    return findTnsInFileContent(lines, connectionString);
                } catch (IOException e) {
                    LOGGER.error("Failed to parse Oracle TNS descriptor from tnsnames.ora file.", e);
                }
            }
        }
        return Optional.empty();
    }

    static Optional<String> findTnsInFileContent(final List<String> lines, final String connectionString) {
        // Each entry is split at its first "=" only; the trimmed left side must equal the alias
        // exactly, case included, and the untrimmed rest is returned. For "ORCL =" followed by an
        // indented "(DESCRIPTION=...)" line, the joined entry "ORCL =(DESCRIPTION=...)" yields
        // "(DESCRIPTION=...)".
        return StreamSupport.stream(new TnsSpliterator(lines), false)
                .map(line -> line.split("=", 2))
                .filter(parts -> parts[0].trim().equals(connectionString))
                .findFirst()
                .map(parts -> parts[1]);
    }

    private static final class TnsSpliterator implements Spliterator<String> {
        /**
         * Matches a line that starts with whitespace; such a line continues the previous entry,
         * while an empty line or one starting in column one begins a new entry.
         */
        private static final Pattern TNS_MULTI_LINE_PATTERN = Pattern.compile("^\\s+.*?$");

        private final List<String> tnsLines;
        private final int lastLine;
        private int currentLine;

        private TnsSpliterator(final List<String> lines) {
            this.tnsLines = lines;
            // An empty list gives -1, so tryAdvance returns false at once.
            this.lastLine = lines.size() - 1;
        }

        @Override
        public boolean tryAdvance(final Consumer<? super String> action) {
            if (currentLine <= lastLine) {
                final StringBuilder builder = new StringBuilder();
                builder.append(tnsLines.get(currentLine++).trim());

                // Indented lines continue the previous entry
                if (currentLine <= lastLine) {
                    String tnsLine = tnsLines.get(currentLine);
                    // Continuation lines are appended trimmed and with no separator until a
                    // non-indented line or the end of the list, leaving currentLine on the next
                    // entry's first line.
                    while (TNS_MULTI_LINE_PATTERN.matcher(tnsLine).matches()) {
                        builder.append(tnsLine.trim());
                        if (++currentLine <= lastLine) {
                            tnsLine = tnsLines.get(currentLine);
                        } else {
                            break;
                        }
                    }
                }
                action.accept(builder.toString());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Spliterator<String> trySplit() {
            // Returning null means the spliterator is never split, so the stream stays sequential.
            return null;
        }

        @Override
        public long estimateSize() {
            return lastLine - currentLine;
        }

        @Override
        public int characteristics() {
            return Spliterator.ORDERED;
        }
    }
}
