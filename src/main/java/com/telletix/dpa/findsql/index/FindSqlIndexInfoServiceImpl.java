package com.telletix.dpa.findsql.index;

import com.telletix.dpa.findsql.index.config.IndexConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindSqlIndexInfoServiceImpl implements FindSqlIndexInfoService {

  private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlIndexInfoServiceImpl.class);
  private final IndexConfig indexConfig;

  public FindSqlIndexInfoServiceImpl(IndexConfig indexConfig) {
    this.indexConfig = indexConfig;
  }

  /**
   * Check if the index of a specified database directory exists and is readable
   * @param databaseId the database whose index is checked
   * @return true if both Index and Dimension Index folders exist on disk and can be read, false otherwise
   */
  @Override
  public boolean isIndexReady(int databaseId) {
    // allMatch short-circuits, so the dimension folder is not checked once the text folder fails.
    return Stream.of(indexConfig.getTextIndexDirectory(databaseId),
                     indexConfig.getDimensionIndexDirectory(databaseId))
                 .allMatch(idx -> Files.exists(idx) && Files.isReadable(idx));
  }

  /**
   * Check if the FindSQL index location is custom, i.e. different from the default location
   */
  @Override
  public boolean isCustomIndexLocationDefined() {
    Optional<Path> customLocation = indexConfig.getCustomIndexDirectory();

    // A custom path counts only if it exists and is readable; a configured but missing path falls
    // back to the default.
    boolean isCustomIndexDefined =
        customLocation.filter(Files::exists)
            .filter(Files::isReadable).isPresent();

    if (isCustomIndexDefined) {
      // Both sides are normalized so that paths like "a/./b" and "a/b" compare equal; a custom
      // path equal to the default is not treated as custom.
      return customLocation.get().normalize()
          .compareTo(indexConfig.getDefaultIndexDirectory()
              .normalize()) != 0;
    }

    return false;
  }

  /**
   * Calculate the size of the FindSQL index directory
   * @return the size of the index in whole MB divided by 1024
   */
  @Override
  public int getIndexDirectorySize() {
    // When no custom location applies, the default directory is measured. The result is whole MB
    // divided by 1024 with truncation, so 3,000 MB gives 2 and anything under 1,024 MB gives 0.
    if (!isCustomIndexLocationDefined()) {
      return getDirectorySize(indexConfig.getDefaultIndexDirectory(), false) / 1024;
    } else {
      Optional<Path> customDirectory = indexConfig.getCustomIndexDirectory();
      if (customDirectory.isPresent()) {
        return getDirectorySize(customDirectory.get(), false) / 1024;
      }
    }

    // Reached only if the custom location vanishes between the check above and this lookup.
    throw new IllegalStateException("Error occurred reading Find SQL index location.");
  }

  @Override
  public int getIndexDirectorySize(int databaseId, boolean roundUp) {
    return getDirectorySize(indexConfig.getIndexDirectory(databaseId), roundUp);
  }

  private int getDirectorySize(Path dir, boolean roundUp) {
    if (Files.exists(dir)) {
      try (Stream<Path> walk = Files.walk(dir)) {
        // Only regular files are summed; directory entries add nothing.
        long bytes = walk.filter(Files::isRegularFile)
                         .mapToLong(p -> p.toFile().length())
                         .sum();

        // For 1,572,864 bytes (1.5 MB), rounding up gives 2 and truncating gives 1.
        return roundUp
               ? (int) Math.ceil((bytes / 1024.0) / 1024.0)
               : (int) ((bytes / 1024) / 1024);
      } catch (IOException e) {
        // A failed walk is logged and the size is reported as 0 rather than thrown.
        LOGGER.error("Error occurred reading Find SQL index location.", e);
      }
    }

    // A missing directory reports 0.
    return 0;
  }

}
