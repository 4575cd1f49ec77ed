/*
 * Checks that a property file monitor built without initial properties reports the file's first
 * load to its listeners as a change.
 */
package com.zaltadex.iwc.utils.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyFileMonitorTest {

    @Test
    void theFirstLoadIsDeliveredWhenNoInitialPropertiesWereGiven(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("mail.properties");
        Files.writeString(file, "mail.host=smtp.example.com\n");
        List<Properties> delivered = new CopyOnWriteArrayList<>();

        // The 60000 interval plays no part, because the test calls runFileCheck itself instead of
        // waiting for it.
        PropertyFileMonitor monitor = new PropertyFileMonitor(file.toString(), 60000L, null, null);
        monitor.addListener(new PropertyFileListener() {
            @Override
            public void propertiesChanged(Properties originalProperties, Properties newProperties) {
                delivered.add(newProperties);
            }

            @Override
            public void propertyFileAccessError(String filePath, Throwable t) {
            }
        });
        // One check runs on the calling thread's request, and its result is asserted straight
        // after.
        monitor.runFileCheck();

        // Exactly one change is delivered, and its new properties hold the value read from the
        // file.
        assertEquals(1, delivered.size());
        assertEquals("smtp.example.com", delivered.get(0).getProperty("mail.host"));
    }
}
