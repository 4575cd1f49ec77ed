/*
 * Calls the private validateDatabase of AzureSqlDbRepositoryValidationService by reflection, with
 * stub DAOs written into its private fields. The server stub reports a Basic edition in READ_ONLY
 * state; the validation stub reports an owner user, an empty database and an existing schema. The
 * expected single result is IS_WRITEABLE, not the tier requirement, even though the edition is
 * Basic.
 */
package com.telletix.dpa.repository.validation.sqlserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.dpa.repository.dao.AzureSqlDbRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.sqlserver.dao.AzureSqlDbRepositoryValidationDao;
import com.telletix.dpa.repository.validation.sqlserver.domain.AzureSqlDbDatabaseRequirements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AzureSqlDbRepositoryValidationServiceTest {

    private final AzureSqlDbRepositoryValidationService service = new AzureSqlDbRepositoryValidationService();

    @Test
    void readOnlyBasicTierDatabaseIsBlockedAsNotWriteable() throws Exception {
        inject("azureSqlDbRepositoryServerInfoDao", new AzureSqlDbRepositoryServerInfoDao() {
            @Override
            public String getEdition() {
                return "Basic";
            }

            @Override
            public String getUpdateability() {
                return "READ_ONLY";
            }
        });
        inject("azureSqlDbRepositoryValidationDao", new AzureSqlDbRepositoryValidationDao() {
            @Override
            public boolean isDbOwner() {
                return true;
            }

            @Override
            public boolean isDatabaseEmpty() {
                return true;
            }

            @Override
            public String getCurrentUser() {
                return "repo";
            }

            @Override
            public boolean schemaExists() {
                return true;
            }
        });

        // getDeclaredMethod finds the private no-argument method; setAccessible is needed before
        // it can be invoked.
        Method validateDatabase = AzureSqlDbRepositoryValidationService.class.getDeclaredMethod("validateDatabase");
        validateDatabase.setAccessible(true);

        // invoke returns the method's Optional, and Optional.equals compares the contained
        // requirement.
        assertEquals(Optional.of(AzureSqlDbDatabaseRequirements.IS_WRITEABLE), validateDatabase.invoke(service));
    }

    /**
     * The names must match the service's declared field names exactly; after a rename
     * getDeclaredField throws NoSuchFieldException.
     */
    private void inject(String fieldName, Object value) throws Exception {
        Field field = AzureSqlDbRepositoryValidationService.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(service, value);
    }
}
