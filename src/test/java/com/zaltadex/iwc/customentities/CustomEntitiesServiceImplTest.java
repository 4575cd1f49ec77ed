/*
 * Round-trips an alert, a rule and a custom property through the export zip and back through the
 * import. The export writes to an in-memory response and the import reads the same bytes from an
 * uploaded file. The JSON getters only return data after unzipFileProcess has run, and they return
 * empty lists after deleteZipFile. Each collaborator is a dynamic proxy that answers one named
 * method and returns null for every other call.
 */
package com.zaltadex.iwc.customentities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomPropertyDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.multipart.MultipartFile;

class CustomEntitiesServiceImplTest {

    @TempDir
    File importDirectory;

    @Test
    void exportedZipIsReadBackByTheImportWithoutIdsAndImportFlags() throws Exception {
        CustomEntitiesServiceImpl service = new CustomEntitiesServiceImpl();
        // The uploaded zip is unpacked under this temporary directory, which JUnit removes after
        // the test.
        service.setImportDirectory(importDirectory);
        // getName returns REPO1; every other repository method returns null.
        Repository repository = proxy(Repository.class, "getName", "REPO1");

        RuleDTO rule = new RuleDTO();
        rule.setId("12");
        rule.setName("Production");
        rule.setDescription("production databases");
        rule.setRuleExpression("Environment = 'PROD'");
        // The id and the duplicate flag are set so the assertions can show the import clears them.
        rule.setDuplicate(true);
        CustomPropertyDTO property = new CustomPropertyDTO();
        property.setName("Environment");
        property.setValues(List.of("PROD", "TEST"));
        AlertDetailDTO alert = new AlertDetailDTO();
        alert.setName("Blocking");
        alert.setActive(true);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        service.zipExportCustomEntities(response(zip), service.exportAlerts(List.of(alert), repository),
                service.exportRules(List.of(rule), repository), service.exportCustomValuesAndProperties(List.of(property), repository));
        // getInputStream returns one stream over the exported bytes, so the upload can be read
        // only once.
        service.unzipFileProcess(proxy(MultipartFile.class, "getInputStream", new ByteArrayInputStream(zip.toByteArray())));

        RuleDTO importedRule = service.getRulesDataFromJSONFile().get(0);
        assertEquals("Production", importedRule.getName());
        assertEquals("Environment = 'PROD'", importedRule.getRuleExpression());
        // The imported rule has no id, duplicate is false and allowInsert is true, whatever the
        // exported rule carried.
        assertNull(importedRule.getId());
        assertFalse(importedRule.isDuplicate());
        assertTrue(importedRule.isAllowInsert());
        assertEquals(List.of("PROD", "TEST"), service.getCustomPropertyDataFromJSONFile().get(0).getValues());
        assertTrue(service.getAlertsDataFromJSONFile().get(0).isActive());

        // Once the extracted files are deleted, the getters return empty lists instead of failing.
        service.deleteZipFile();
        assertTrue(service.getRulesDataFromJSONFile().isEmpty());
    }

    /**
     * Builds a response whose output stream copies each byte into the buffer. isReady is always
     * true and the write listener is ignored, which covers blocking writes only.
     */
    private static HttpServletResponse response(ByteArrayOutputStream body) {
        ServletOutputStream output = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
        return proxy(HttpServletResponse.class, "getOutputStream", output);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String method, Object result) {
        // Calls to any method other than the named one return null. A method with a primitive
        // return type, such as hashCode, then throws NullPointerException when the proxy unboxes
        // that null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, args) -> m.getName().equals(method) ? result : null);
    }
}
