/*
 * Checks MySqlQueryFingerprinter.normalize, which turns MySQL statements into a fingerprint.
 * Literals, variables and value lists become placeholders, keywords are uppercased according to
 * the server version given to the constructor, and comments are removed, except executable
 * comments that version accepts.
 */
package com.zaltadex.idc.util.sqlfingerprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Uses the keyword list of the test resources (keywords.json).
 */
class MySqlQueryFingerprinterTest {

    private final MySqlQueryFingerprinter fingerprinter = new MySqlQueryFingerprinter(80030);

    /**
     * Fails the test on any lexing error before the normalized text is compared.
     */
    private String normalize(String sql) {
        QueryFingerprinterResult result = fingerprinter.normalize(sql);
        assertTrue(result.getErrorList().isEmpty(), () -> "lexing errors: " + result.getErrorList());
        return result.getNormalizedQuery();
    }

    @Test
    void literalsVariablesAndListsAreFolded() {
        // Backticks are dropped, keywords uppercased and tokens separated by single spaces.
        // Numbers, quoted strings, the hex literal and -1.5e3 with its sign each become ?, the IN
        // list becomes "( ?+ )" and @v becomes @?.
        assertEquals("SELECT a . id , name FROM orders WHERE id = ? AND code IN ( ?+ ) AND x > ? AND y = @?",
                normalize("select `a`.id,  name\n from orders where id = 42 and code in ('a', \"b\", 0x1F) and x > -1.5e3 and y = @v"));
        // A row of several values becomes (?+), and repeated rows fold into a trailing +.
        assertEquals("INSERT INTO t ( a , b ) VALUES (?+)+",
                normalize("insert into t (a, b) values (1, 'x'), (2, 'y')"));
        // Rows of a single value fold to (?)+, and the # comment is dropped.
        assertEquals("INSERT INTO t ( a ) VALUES (?)+",
                normalize("insert into t (a) values (1), (2) # comment"));
    }

    @Test
    void keywordsFollowTheServerVersion() {
        // LATERAL is uppercased as a keyword while master_server_id stays as written, so the
        // keyword set depends on the version.
        assertEquals("SELECT LATERAL , master_server_id FROM t",
                normalize("select lateral, master_server_id from t"));
    }

    @Test
    void commentsAreDroppedAndExecutionCommentsKeptForTheServerVersion() {
        assertEquals("SELECT ? FROM dual WHERE z = @@?",
                normalize("select /* hint */ 1 from dual where /*!50700 z = @@session.sql_mode */"));
        assertEquals("SELECT ? FROM dual WHERE",
                normalize("select 1 from dual where /*!90000 z = 1 */ -- trailing"));
    }

    @Test
    void doubledQuoteStaysInsideTheString() {
        // The doubled single quote is an escaped quote, so 'it''s' stays one string literal and
        // becomes a single ?.
        assertEquals("SELECT ? FROM t WHERE b = ?",
                normalize("select 'it''s' from t where b = 'x' -- note"));
    }
}
