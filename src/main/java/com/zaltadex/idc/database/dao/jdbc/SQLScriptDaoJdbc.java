package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLScriptDao;
import com.zaltadex.iwc.explainplans.Db2ExplainPlanScript;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.dao.DataAccessException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SQLScriptDaoJdbc extends AbstractDaoJdbc implements SQLScriptDao {

    @Override
    public void runScript(Db2ExplainPlanScript script) throws IOException {
        runScript(script, false);
    }

    @Override
    public void runScript(Db2ExplainPlanScript script, boolean continueOnError) throws IOException {
        InputStream inputStream = ClassLoader.getSystemResourceAsStream(script.getPath());
        if (inputStream == null) {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(script.getPath());
        }
        if (inputStream == null) {
            inputStream = new FileInputStream(script.getPath());
        }

        final BufferedInputStream bis = new BufferedInputStream(inputStream);
        // The stream is wrapped in a BufferedInputStream because mark and reset are needed before
        // parsing, and a raw FileInputStream does not support them.
        runScript(bis, script.getChecksum(), continueOnError);
    }

    private void runScript(final InputStream in, final String checksum, final boolean continueOnError)
            throws IOException {
        Assert.notNull(in, "SQL script input stream must not be null");

        // the checksum check reads the whole stream, so rewind to the start afterwards
        in.mark(Integer.MAX_VALUE);
        validateInput(in, checksum);
        in.reset();

        final StringBuffer sb = new StringBuffer();
        boolean commentMode = false;
        boolean lastWasNL = true;

        int readByte = in.read();
        while (readByte != -1) {
            final char readChar = (char) readByte;
            if (commentMode) {
                if (readChar == '\n') {
                    commentMode = false;
                }
            } else {
                // Only a '-' straight after a newline, or at the very start, begins a comment, and
                // the rest of that line is dropped; a '-' in the middle of a line is kept.
                if (readChar == '-' && lastWasNL) {
                    commentMode = true;
                } else if (readChar == ';') {
                    executeSQL(sb, continueOnError);
                } else {
                    sb.append(readChar);
                }
            }

            lastWasNL = readChar == '\n';
            readByte = in.read();
        }

        // This runs any text left after the last ';'; it does nothing when that text is blank.
        executeSQL(sb, continueOnError);
    }

    private void executeSQL(final StringBuffer sb, final boolean continueOnError) {
        Assert.notNull(sb, "SQL string buffer cannot be null!");
        final String sql = sb.toString().trim();

        try {
            if (StringUtils.hasText(sql)) {
                logger.debug("Executing SQL [{}]", sql);
                getJdbcTemplate().execute(sql);
            }
        } catch (final DataAccessException e) {
            if (!continueOnError) {
                throw e;
            } else {
                logger.debug("Executing SQL failed due to [{}].", e.getMessage());
            }
        } finally {
            // The buffer is cleared even when the statement fails, so a failed statement is never
            // joined onto the next one.
            sb.setLength(0);
        }
    }

    @VisibleForTesting
    protected void validateInput(InputStream in, String checksum) throws IOException {
        // The check is case-insensitive, so an upper-case hex checksum also matches; a null
        // checksum throws NullPointerException here.
        if (!checksum.equalsIgnoreCase(DigestUtils.sha256Hex(in))) {
            throw new IOException("Invalid file.");
        }
    }
}
