package com.zaltadex.iwc.customentities;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomEntityExportSummaryDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomPropertyDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.HeadersDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;
import com.zaltadex.iwc.utils.IWC;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Exports alerts, rules and custom properties as JSON documents (alone or together in a zip) and
 * reads them back from an uploaded zip for import.
 * <p>
 * Each document is a JSON object with a "headers" object (repository, user, time, DPA version)
 * and the list of entities under "alerts", "rules" or "customProperties". Fields declared
 * transient on the DTOs (ids and import flags) are not written or read.
 * <p>
 * An uploaded zip is kept in the import directory until deleteZipFile, so the import steps that
 * follow the upload can read it again.
 */
public class CustomEntitiesServiceImpl implements CustomEntitiesService {

	/**
	 * Fixed entry names; deleteZipFile and unzipFile work from this set, so a new document type
	 * must be added here as well.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomEntitiesServiceImpl.class);

	static final String ALERTS_FILE_NAME = "Alerts.json";
	static final String RULES_FILE_NAME = "Rules.json";
	static final String CUSTOM_PROPERTIES_FILE_NAME = "CustomProperties.json";

	private static final String ZIP_FILE_NAME = "CustomEntities.zip";
	private static final String ZIP_FILE_NAME_PREFIX = "CustomEntities_";
	private static final Set<String> ENTRY_NAMES = Set.of(ALERTS_FILE_NAME, RULES_FILE_NAME, CUSTOM_PROPERTIES_FILE_NAME);

	private static final String HEADERS = "headers";
	private static final String ALERTS = "alerts";
	private static final String RULES = "rules";
	private static final String CUSTOM_PROPERTIES = "customProperties";

	/**
	 * Transient fields are dropped on write and ignored on read. Unknown fields in an imported
	 * document are skipped rather than failing the import. Null fields are left out of the export.
	 */
	private final ObjectMapper mapper = JsonMapper.builder()
			.enable(MapperFeature.PROPAGATE_TRANSIENT_MARKER)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.serializationInclusion(JsonInclude.Include.NON_NULL)
			.build();

	private CustomEntitiesDAO customEntitiesDAO;

	/**
	 * All instances left on this default share one directory with fixed file names, so only one
	 * import can be in progress per directory; a new upload replaces the files of the last.
	 */
	private File importDirectory = new File(System.getProperty("java.io.tmpdir"), "customEntities");

	public void setCustomEntitiesDAO(CustomEntitiesDAO customEntitiesDAO) {
		this.customEntitiesDAO = customEntitiesDAO;
	}

	/**
	 * Directory that holds the uploaded zip and its extracted files.
	 */
	public void setImportDirectory(File importDirectory) {
		this.importDirectory = importDirectory;
	}

	@Override
	public String exportAlerts(List<AlertDetailDTO> alertsList, Repository repo) {
		return toJson(repo, ALERTS, alertsList);
	}

	@Override
	public String exportCustomValuesAndProperties(List<CustomPropertyDTO> customProperties, Repository repository) {
		return toJson(repository, CUSTOM_PROPERTIES, customProperties);
	}

	@Override
	public String getRuleName(Integer ruleId) {
		return customEntitiesDAO.getRuleName(ruleId);
	}

	@Override
	public List<RuleDTO> getRules() {
		return customEntitiesDAO.getRules();
	}

	@Override
	public String exportRules(List<RuleDTO> rules, Repository repo) {
		return toJson(repo, RULES, rules);
	}

	@Override
	public CustomEntityExportSummaryDTO getCustomEntityExportSummary() {
		return customEntitiesDAO.getCustomEntityExportSummary();
	}

	/**
	 * Extracts the kept zip into the import directory. Only the three known documents are
	 * extracted; a missing zip leaves the directory as it is.
	 */
	@Override
	public void unzipFile() throws IOException {
		File zipFile = new File(importDirectory, ZIP_FILE_NAME);
		if (!zipFile.isFile()) {
			LOGGER.warn("No custom entities zip file to extract in {}", importDirectory);
			return;
		}
		// Files.copy reads only to the end of the current entry, as ZipInputStream signals end of
		// stream there. The directory already exists because the zip is inside it.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Only the base name is used, so an entry cannot be written outside the directory.
				String name = new File(entry.getName()).getName();
				// A second entry with the same base name, for example "x/Alerts.json", replaces
				// the file extracted from the first.
				if (!entry.isDirectory() && ENTRY_NAMES.contains(name)) {
					Files.copy(zip, new File(importDirectory, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} else {
					LOGGER.debug("Skipping zip entry {}", entry.getName());
				}
			}
		}
	}

	/**
	 * Writes the three documents as one zip to the response. The parameters hold the alerts,
	 * rules and custom properties documents, in that order.
	 */
	@Override
	public void zipExportCustomEntities(HttpServletResponse response, String zipFileName, String dir, String settingFile) throws IOException {
		// Colons are removed because some file systems reject them. Truncation keeps at most three
		// fraction digits, so a time of 10:15:30.123456Z gives "101530.123Z" in the name.
		String fileName = ZIP_FILE_NAME_PREFIX + Instant.now().truncatedTo(ChronoUnit.MILLIS).toString().replace(":", "") + ".zip";
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
		// Closing the zip writes its central directory and also closes the response stream.
		try (ZipOutputStream zip = new ZipOutputStream(response.getOutputStream())) {
			addEntry(zip, ALERTS_FILE_NAME, zipFileName);
			addEntry(zip, RULES_FILE_NAME, dir);
			addEntry(zip, CUSTOM_PROPERTIES_FILE_NAME, settingFile);
		}
	}

	@Override
	public List<CustomPropertyDTO> getCustomPropertyDataFromJSONFile() throws IOException {
		return readList(CUSTOM_PROPERTIES_FILE_NAME, CUSTOM_PROPERTIES, new TypeReference<List<CustomPropertyDTO>>() {
		});
	}

	@Override
	public List<RuleDTO> getRulesDataFromJSONFile() throws IOException {
		return readList(RULES_FILE_NAME, RULES, new TypeReference<List<RuleDTO>>() {
		});
	}

	@Override
	public List<AlertDetailDTO> getAlertsDataFromJSONFile() throws IOException {
		return readList(ALERTS_FILE_NAME, ALERTS, new TypeReference<List<AlertDetailDTO>>() {
		});
	}

	/**
	 * Keeps the given alert definition document as the alerts file to import.
	 */
	@Override
	public void importAlert(InputStream reader) {
		try {
			// The directory is created here because this path can run without an upload. Failures
			// are only logged, and the caller gets no exception.
			Files.createDirectories(importDirectory.toPath());
			Files.copy(reader, new File(importDirectory, ALERTS_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOGGER.error("Unable to store the alert definition file", e);
		}
	}

	/**
	 * Keeps the uploaded zip in the import directory, replacing earlier files, and extracts it.
	 */
	@Override
	public void unzipFileProcess(MultipartFile file) throws IOException {
		// Removing the files of an earlier upload first stops a document that the new zip lacks
		// from being imported along with it.
		deleteZipFile();
		Files.createDirectories(importDirectory.toPath());
		try (InputStream input = file.getInputStream()) {
			Files.copy(input, new File(importDirectory, ZIP_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		unzipFile();
	}

	/**
	 * Deletes the kept zip and the files extracted from it.
	 */
	@Override
	public void deleteZipFile() throws IOException {
		// Missing files are not an error. The directory itself is left in place.
		Files.deleteIfExists(new File(importDirectory, ZIP_FILE_NAME).toPath());
		for (String name : ENTRY_NAMES) {
			Files.deleteIfExists(new File(importDirectory, name).toPath());
		}
	}

	private String toJson(Repository repository, String listName, List<?> entities) {
		HeadersDTO headers = new HeadersDTO();
		// The repository must not be null.
		headers.setRepositoryName(repository.getName());
		headers.setUserName(repository.getUserName());
		// Instant.toString gives ISO-8601 UTC text.
		headers.setGeneratedAtTime(Instant.now().toString());
		headers.setDpaVersion(IWC.getVersion());

		ObjectNode document = mapper.createObjectNode();
		document.set(HEADERS, mapper.valueToTree(headers));
		document.set(listName, mapper.valueToTree(entities));
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(document);
		} catch (JsonProcessingException e) {
			// Wrapped in an unchecked exception because the export methods declare none.
			throw new IllegalStateException("Unable to export " + listName, e);
		}
	}

	/**
	 * Reads the entity list of an extracted document; an empty list when the file or the list is
	 * missing.
	 */
	private <T> List<T> readList(String fileName, String listName, TypeReference<List<T>> type) throws IOException {
		File file = new File(importDirectory, fileName);
		if (!file.isFile()) {
			LOGGER.info("No {} to import", fileName);
			return new ArrayList<>();
		}
		JsonNode list = mapper.readTree(file).get(listName);
		// A missing or non-array list gives an empty list. A file that is not valid JSON throws
		// IOException instead.
		if (list == null || !list.isArray()) {
			return new ArrayList<>();
		}
		return mapper.readerFor(type).readValue(list);
	}

	private static void addEntry(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		// A null document still gives an empty entry, so the zip always holds all three names.
		if (content != null) {
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		zip.closeEntry();
	}
}
