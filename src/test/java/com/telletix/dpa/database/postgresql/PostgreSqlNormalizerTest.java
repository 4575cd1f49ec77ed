package com.telletix.dpa.database.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telletix.dpa.database.postgresql.lexer.exception.ScannerException;

import org.junit.jupiter.api.Test;

class PostgreSqlNormalizerTest {

    private static PostgreSqlNormalizer.RenderedSqlText normalize(PostgreSqlNormalizer normalizer, String sql) throws ScannerException {
        return normalizer.render(normalizer.normalize(normalizer.parse(sql)));
    }

    @Test
    void replacesLiteralsFoldsListsAndCase() throws ScannerException {
        PostgreSqlNormalizer normalizer = new PostgreSqlNormalizer(140500);

        PostgreSqlNormalizer.RenderedSqlText rendered = normalize(normalizer,
                "select Name from Orders  where id in (1, 2, 3) and total > -5.5 -- note\n and code = 'a''b'");

        assertEquals("SELECT name FROM orders WHERE id IN (?+) AND total > ? AND code = ?",
                rendered.getSqlTextForSqlHash());
        assertEquals("select Name from Orders  where id in (?+) and total > ? -- note\n and code = ?",
                rendered.getSqlTextUserFriendly());
        // Statements differing in literals and layout share the hash text.
        assertEquals(rendered.getSqlTextForSqlHash(), normalize(normalizer,
                "SELECT name\nFROM orders WHERE id IN (7,8) AND total > 3 AND code = $$x$$").getSqlTextForSqlHash());
        // pg_stat_statements shows the literals as parameters.
        assertEquals(rendered.getSqlTextForSqlHash(), normalize(normalizer,
                "select name from orders where id in ($1, $2, $3) and total > $4 and code = $5").getSqlTextForSqlHash());
        // pg_stat_activity keeps a final ";", pg_stat_statements drops it; a text of several statements keeps its inner ones.
        assertEquals(rendered.getSqlTextForSqlHash(), normalize(normalizer,
                "select name from orders where id in (7, 8) and total > 3 and code = 'x' ; -- sent\n /* by psql */ ").getSqlTextForSqlHash());
        assertEquals("SELECT ?; SELECT ?", normalize(normalizer, "select 1; select 2;").getSqlTextForSqlHash());
    }

    @Test
    void backslashEscapesOnlyBeforeStandardConformingStrings() throws ScannerException {
        String sql = "select 'a\\' , b";

        // 9.0: the backslash escapes the quote, so the string runs to the end.
        assertEquals("SELECT ?", normalize(new PostgreSqlNormalizer(90000), sql).getSqlTextForSqlHash());
        assertEquals("SELECT ?, b", normalize(new PostgreSqlNormalizer(90100), sql).getSqlTextForSqlHash());
    }

    @Test
    void keepsBinaryOperatorsAndSplitsSignFromOperator() throws ScannerException {
        PostgreSqlNormalizer normalizer = new PostgreSqlNormalizer(0);

        // A '+' or '-' after a key word that ends an operand is an operator, not a sign.
        assertEquals("SELECT CURRENT_DATE - ?", normalize(normalizer, "select current_date - 1").getSqlTextForSqlHash());
        assertEquals("SELECT CURRENT_DATE + ?", normalize(normalizer, "select current_date + 1").getSqlTextForSqlHash());
        // "=-" is "=" followed by a sign, as in "= -1".
        assertEquals("SELECT a FROM t WHERE b = ?", normalize(normalizer, "select a from t where b=-1").getSqlTextForSqlHash());
    }

    @Test
    void rejectsUnreadableCharacters() {
        assertThrows(ScannerException.class, () -> new PostgreSqlNormalizer(0).parse("select \u0001"));
    }
}
