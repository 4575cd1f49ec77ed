/*
 * Zips rotated log files found directly in the logs folder under the dpa.home system property into
 * a logs/archive folder, one zip per log, and then deletes each original. Each archived name moves
 * its trailing number before the middle part. A failure on one file is logged and the walk goes
 * on. Other failures are logged once.
 */
package com.zaltadex.idc.repo.migration.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * Archives old log files.
 */
public final class LogArchiveUpgrade {
    private LogArchiveUpgrade() {
    }

    public static void archiveLogs(Logger logger) {
        try {
            String dpaHome = System.getProperty("dpa.home");
            // Without the dpa.home property, nothing is archived.
            if (dpaHome != null) {
                String logsDir = dpaHome + File.separator + "logs" + File.separator;
                String archivesDir = logsDir + "archive" + File.separator;
                if (Files.notExists(Path.of(archivesDir))) {
                    Files.createDirectory(Path.of(archivesDir));
                }

                Pattern pattern = Pattern.compile(".*\\.\\d+$");
                // Depth 1 keeps to the logs folder and its direct entries, so files already inside
                // archive are not walked again.
                Files.walk(Paths.get(logsDir), 1)
                        .filter(Files::isRegularFile)
                        .filter(l -> pattern.matcher(l.getFileName().toString()).matches())
                        .forEach(log -> {
                            try {
                                String fileName = log.getFileName().toString();
                                // Splits at the first and last dot. For example, "app.log.2" gives
                                // "app", "log" and "2", so the new name is "app.2.log" and the zip
                                // is "app.2.log.zip". A name with only one dot, such as "app.2",
                                // makes the substring call throw.
                                int startIndexOfLogExtension = fileName.indexOf('.');
                                int startIndexOfLastExtension = fileName.lastIndexOf('.');
                                String partName = fileName.substring(0, startIndexOfLogExtension);
                                String partNumber = fileName.substring(startIndexOfLogExtension + 1, startIndexOfLastExtension);
                                String partExtension = fileName.substring(startIndexOfLastExtension + 1);
                                String newLogFileName = String.join(".", partName, partExtension, partNumber);
                                File outputFile = new File(archivesDir + newLogFileName + ".zip");

                                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
                                    // The whole file is read into memory and written as the zip's
                                    // only entry.
                                    zos.putNextEntry(new ZipEntry(newLogFileName));
                                    zos.write(Files.readAllBytes(log));
                                    zos.closeEntry();
                                    // The original is deleted only after its entry has been
                                    // written and closed. If writing fails, the log file is kept.
                                    Files.delete(log);
                                }
                            } catch (IOException e) {
                                // Only IOException is handled here, so the forEach moves on to the
                                // next file.
                                logger.error("Failed to archive file {}", log.getFileName());
                            }
                        });
            }
        } catch (Exception e) {
            logger.error("Failed to archive old log files during patch 20204002: {}", e.getMessage());
        }
    }
}
