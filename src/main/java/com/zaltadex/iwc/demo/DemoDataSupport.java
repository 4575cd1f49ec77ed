/*
 * Maps a request to a JSON file under a base folder and reads or writes objects there with
 * Jackson, matching fields directly whatever their visibility. The path is the base folder, then
 * folder, then subFolder, then a file name made by joining the request's sanitized items with dots
 * and ending in .json. Both load and save catch every exception, log it, and return empty or
 * nothing, so callers never see I/O or parse failures.
 */
package com.zaltadex.iwc.demo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoDataSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(DemoDataSupport.class);

    /**
     * Matches every character that is not an ASCII letter, digit or hyphen; each match becomes an
     * underscore, so dots and path separators cannot appear inside one item.
     */
    private static final Pattern FILE_NAME_ITEM_SANITIZE_PATTERN = Pattern.compile("[^a-zA-Z0-9-]");

    /**
     * Base folder, read from a system property when the instance is created and replaceable
     * through the setter; the default is a Windows drive root.
     */
    private String demoDataFolder = System.getProperty("com.zaltadex.demo.location", "c:\\");


    public void setDemoDataFolder(String demoDataFolder) {
        this.demoDataFolder = demoDataFolder;
    }

    <T> Optional<T> loadData(String folder, String subFolder, DemoDataRequest request, Class<T> type) {
        try {
            File filePath = getJsonFilePath(folder, subFolder, request).toFile();
            // A missing file is the normal case when nothing was recorded, so it returns empty
            // without logging an error.
            if (!filePath.exists()) {
                return Optional.empty();
            }
            ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            return Optional.of(mapper.readValue(filePath, type));
        } catch (Exception e) {
            LOGGER.error("Cannot load demo data", e);
            return Optional.empty();
        }
    }

    void saveData(String folder, String subFolder, DemoDataRequest request, Object data) {
        try {
            Path filePath = getJsonFilePath(folder, subFolder, request);
            // if parent folder does not exist, create it
            if (filePath.getParent() != null) {
                Files.createDirectories(filePath.getParent());
            }
            File file = filePath.toFile();
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, data);
        } catch (Exception e) {
            LOGGER.error("Cannot save demo data", e);
        }
    }

    private Path getJsonFilePath(String folder, String subFolder, DemoDataRequest request) {
        return getDemoDataFolder().resolve(folder).resolve(subFolder).resolve(getJsonFileName(request));
    }

    /**
     * Example: items {"db", "a b", null} give db.a_b.null.json, and an empty array gives just
     * .json.
     */
    private String getJsonFileName(DemoDataRequest request) {
        return Arrays.stream(request.toFileNameItems())
                .map(this::sanitizeFileNameItem)
                .collect(Collectors.joining(".", "", ".json"));
    }

    private String sanitizeFileNameItem(String param) {
        // A null item becomes the literal text null, so it does not fail the stream.
        return param == null ? "null" : FILE_NAME_ITEM_SANITIZE_PATTERN.matcher(param).replaceAll("_");
    }

    private Path getDemoDataFolder() {
        return Paths.get(demoDataFolder);
    }

}
