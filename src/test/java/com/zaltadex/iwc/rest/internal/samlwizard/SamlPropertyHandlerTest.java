/*
 * Writes an old SSO target URL into the system properties file that SamlPropertyHandler uses,
 * saves a config holding a new URL, and expects the audit service to record a change of the field
 * SSO Target URL from the old value to the new one. The file's earlier bytes are written back
 * afterwards, or the file is deleted if it did not exist before.
 */
package com.zaltadex.iwc.rest.internal.samlwizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.auditing.service.AuditService;
import com.zaltadex.iwc.rest.internal.samlwizard.config.SamlConfigDTO;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.test.ProxyStubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class SamlPropertyHandlerTest {

    @Test
    void savingRecordsThePreviousValueOfEachFieldUnderItsName() throws Exception {
        Path file = Paths.get(FileUtils.getSystemPropertiesFilePath(SamlPropertyHandler.class));
        // Null stands for a missing file, so the finally block knows to delete the file instead of
        // restoring it.
        byte[] saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            Files.write(file, List.of("com.zaltadex.security.saml.sso.targetUrl=https://old.example/sso"));
            List<List<Object>> entries = new ArrayList<>();
            AuditService auditService = ProxyStubs.proxy(AuditService.class, (method, args) -> {
                if (method.equals("auditFieldChange")) {
                    // Arguments 3 and 4 are suppliers, called here to get the old and new values,
                    // which are stored after the field name from argument 2.
                    entries.add(List.of(args[2], String.valueOf(((Supplier<?>) args[3]).get()), String.valueOf(((Supplier<?>) args[4]).get())));
                }
                return null;
            });
            SamlConfigDTO samlConfig = new SamlConfigDTO();
            samlConfig.setSsoTargetURL("https://new.example/sso");

            SamlPropertyHandler.writeProperties(samlConfig, auditService);

            // The recorded entries are the failure message, showing which fields were audited and
            // with which values.
            assertTrue(entries.contains(List.of("SSO Target URL", "https://old.example/sso", "https://new.example/sso")), entries.toString());
        } finally {
            // Runs even when the assertion fails, so the test never leaves its own property line
            // behind.
            if (saved != null) {
                Files.write(file, saved);
            } else {
                Files.delete(file);
            }
        }
    }
}
