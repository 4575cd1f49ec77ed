package com.zaltadex.idc.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

class KeyGeneratorDaoImplTest {

    @Test
    void failedInsertOfANewSequenceIsNotTakenAsStored() throws Exception {
        // The first SELECT finds no row and the INSERT then loses to one made meanwhile with 7.
        JdbcTemplate table = new JdbcTemplate() {
            private int selects;
            private int inserts;

            @Override
            @SuppressWarnings("unchecked")
            public <T> T queryForObject(String sql, Object[] args, Class<T> requiredType) {
                if (selects++ == 0) {
                    throw new EmptyResultDataAccessException(1);
                }
                return (T) Long.valueOf(7);
            }

            @Override
            public int update(String sql, Object... args) {
                if (sql.startsWith("INSERT") && inserts++ == 0) {
                    throw new DuplicateKeyException("row exists");
                }
                return 1;
            }
        };
        KeyGeneratorDaoImpl dao = new KeyGeneratorDaoImpl();
        dao.setJdbcTemplate(table);
        dao.afterPropertiesSet();

        assertThrows(DuplicateKeyException.class, () -> dao.generateKey("ORDER"));
        assertEquals(8L, dao.generateKey("ORDER"));
    }
}
