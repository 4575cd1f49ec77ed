/*
 * Loads an XML description of database editions, license key categories, per-type settings and
 * product help text into one static bean, then answers lookups against it through static methods.
 * initialize, or reinitialize, which clears the bean first, must run before getDatabaseEditionInfo
 * or getLicenseKeyCategory, which throw while the bean is still null. Loading reads the named
 * resource, decrypts it when the encryptor reports it encrypted, and unmarshals it with JAXB.
 * build then groups the parsed lists into maps keyed by database type. Edition strings are
 * resolved by each entry's Matcher, which picks an equals, contains or default strategy at match
 * time.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseVersionFormatter;
import com.zaltadex.ignite.common.crypto.encryptors.StringEncryptorDecryptor;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.util.LicenseManagerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to map database edition strings to <code>DatabaseEdition</code>. Also used to retrieve
 * {@link LicenseKeyCategory} for given database type (and edition)
 */
public class DatabaseEditionMapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseEditionMapper.class);

  /**
   * Shared by every mapper handle and static method; null until initialize runs. After initialize
   * it holds either the parsed XML or the fallback defaults built in the catch block.
   */
  private static DatabaseEditions databaseEditionsBean;
  /**
   * Set by each initialize call that performs a load, and used there only to detect and decrypt
   * encrypted content.
   */
  private static StringEncryptorDecryptor stringEncrypterDecrypter;

  /**
   * Clearing the bean first is what forces initialize to load again; without it initialize would
   * skip loading because the bean is already set.
   */
  public static synchronized void reinitialize(String fileName, StringEncryptorDecryptor stringEncrypterDecrypter) {
    databaseEditionsBean = null;
    DatabaseEditionMapper.initialize(fileName, stringEncrypterDecrypter);
  }

  /**
   * Loads at most once: when the bean is already set, both arguments are ignored and only a new
   * handle is returned. A missing file, a decryption error or a parse error is logged and replaced
   * by defaults, so those cases do not reach the caller.
   */
  public static synchronized DatabaseEditionMapper initialize(String fileName, StringEncryptorDecryptor stringEncrypterDecrypter) {
    if (databaseEditionsBean == null) {
      // Declared outside the try so the catch block can trace whatever content was read before the
      // failure.
      String xml = null;
      DatabaseEditionMapper.stringEncrypterDecrypter = stringEncrypterDecrypter;
      try {
        // Lookup order is a class-loader resource, then a resource resolved by Class rules
        // relative to DatabaseVersionFormatter, then a plain file path.
        InputStream inputStream = DatabaseVersionFormatter.class.getClassLoader().getResourceAsStream(fileName);
        if (inputStream == null) {
          inputStream = DatabaseVersionFormatter.class.getResourceAsStream(fileName);
          if (inputStream == null) {
            File f = new File(fileName);
            if (f.exists()) {
              inputStream = new FileInputStream(fileName);
            }
          }
        }
        if (inputStream == null) {
          // Thrown inside the try so that a missing file also falls back to the defaults below.
          throw new FileNotFoundException("Can't find file " + fileName);
        }
        xml = IOUtils.toString(inputStream);
        // Plain XML passes through unchanged; only content the encryptor recognizes as encrypted
        // is decrypted.
        if (stringEncrypterDecrypter != null && DatabaseEditionMapper.stringEncrypterDecrypter.isStringEncrypted(xml)) {
          xml = DatabaseEditionMapper.stringEncrypterDecrypter.decryptString(xml);
        }
        databaseEditionsBean = parserEditionXml(xml);
        IOUtils.closeQuietly(inputStream);
      } catch (Exception e) {
        LOGGER.warn("Error creating DatabaseEditionMapper: {}. Using default values.", e.getMessage());
        LOGGER.trace("xml: {}", xml);
        // Fallback data is one default-matcher edition entry, one UNKNOWN-edition category entry
        // and one settings entry per valid database type, plus placeholder help text for every
        // LicenseProduct.
        databaseEditionsBean = new DatabaseEditions();
        databaseEditionsBean.databaseEditionList = new ArrayList<>();
        databaseEditionsBean.licenseKeyCategoryList = new ArrayList<>();
        databaseEditionsBean.databaseSettingsList = new ArrayList<>();
        databaseEditionsBean.productHelpList = new ArrayList<>();


        // A default matcher accepts any non-null edition string, so with these defaults
        // getDatabaseEditionInfo returns the UNKNOWN entry for any edition of a valid type.
        final Matcher defaultMatcher = new Matcher();
        defaultMatcher.type = "default";

        for (DatabaseType type : DatabaseType.getValidTypes()) {
          DatabaseEditionInfo dbEditionInfo = new DatabaseEditionInfo();
          dbEditionInfo.matcher = defaultMatcher;
          LicenseKeyCategoryInfo licenseKeyCategoryInfo = new LicenseKeyCategoryInfo();
          DatabaseSettings databaseSettings = new DatabaseSettings();

          dbEditionInfo.databaseType = type;
          databaseSettings.databaseType = type;
          licenseKeyCategoryInfo.databaseType = type;

          // Both entries use UNKNOWN, so getLicenseKeyCategory finds a configured category only
          // for DatabaseEdition.UNKNOWN. Other editions fall through to its requiresEdition-based
          // default, which yields the same categories as this switch.
          licenseKeyCategoryInfo.edition = dbEditionInfo.edition = DatabaseEdition.UNKNOWN;
          // Types that need no edition get TWO, or AZURE for AZURESQLDB; every other valid type
          // needs an edition and gets ONE.
          switch (type) {
            case SQLSERVER:
            case AZURESQLMI:
            case MYSQL:
            case MARIADB:
              databaseSettings.requiresEdition = false;
              licenseKeyCategoryInfo.licenseKeyCategory = LicenseKeyCategory.TWO;
              break;
            case AZURESQLDB:
              databaseSettings.requiresEdition = false;
              licenseKeyCategoryInfo.licenseKeyCategory = LicenseKeyCategory.AZURE;
              break;
            default:
              databaseSettings.requiresEdition = true;
              licenseKeyCategoryInfo.licenseKeyCategory = LicenseKeyCategory.ONE;
              break;
          }

          databaseEditionsBean.databaseEditionList.add(dbEditionInfo);
          databaseEditionsBean.licenseKeyCategoryList.add(licenseKeyCategoryInfo);
          databaseEditionsBean.databaseSettingsList.add(databaseSettings);
        }
        for (LicenseProduct product : LicenseProduct.values()) {
          ProductHelp productHelp = new ProductHelp();
          productHelp.helpString = "help unavailable";
          productHelp.licenseProduct = product;
          databaseEditionsBean.productHelpList.add(productHelp);
        }

        // Needed here as in the parse path: edition and category lookups read only the grouped
        // maps, not the lists.
        databaseEditionsBean.build();
      }
    }
    // Each call returns a fresh handle with no state of its own; all data lives in the static
    // fields.
    return new DatabaseEditionMapper();
  }

  @VisibleForTesting
  static DatabaseEditions parserEditionXml(String databaseEditionXml) throws JAXBException {
    JAXBContext context;
    Unmarshaller unmarshaller;

    context = JAXBContext.newInstance(DatabaseEditions.class);
    unmarshaller = context.createUnmarshaller();
    // External entities are not resolved while parsing the edition XML.
    XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      databaseEditionsBean = (DatabaseEditions) unmarshaller.unmarshal(
          xmlInputFactory.createXMLStreamReader(new StringReader(databaseEditionXml)));
    } catch (XMLStreamException e) {
      // Stream errors are wrapped so callers see a single exception type, which initialize catches
      // along with the rest.
      throw new JAXBException(e);
    }

    // Trimming strips the whitespace around the help element's text body, such as XML indentation
    // and line breaks.
    for (ProductHelp pr : databaseEditionsBean.productHelpList) {
      if (null != pr.helpString) {
        pr.helpString = pr.helpString.trim();
      }
    }
    databaseEditionsBean.build();

    return databaseEditionsBean;
  }

  /**
   * Returns the first entry for the type whose matcher accepts editionString, in XML order, or
   * null when none does. A default-type matcher accepts any non-null string, so entries after it
   * for the same type are never reached.
   */
  public static DatabaseEditionMapper.DatabaseEditionInfo getDatabaseEditionInfo(DatabaseType type, String editionString) {

    if (databaseEditionsBean == null) {
      throw new RuntimeException(DatabaseEditionMapper.class.getSimpleName() + " has not been initialized");
    }

    List<DatabaseEditionInfo> info = databaseEditionsBean.getEditionsForDatabase(type);
    for (DatabaseEditionInfo dbInfo : info) {
      if (type == dbInfo.getDatabaseType() && dbInfo.isMatch(editionString)) {
        return dbInfo;
      }
    }
    return null;
  }

  /**
   * Unlimited licensing returns ONE before the initialization check. Otherwise the type's
   * edition-to-category map decides. A missing type or edition logs a warning and falls back by
   * type: ONE when requiresEdition is true, AZURE for AZURESQLDB, else TWO. For example, MYSQL
   * with requiresEdition false gives TWO.
   */
  public static LicenseKeyCategory getLicenseKeyCategory(DatabaseType type, DatabaseEdition edition) {
    if (LicenseManagerHelper.isUnlimitedDbLicensing()) {
      return LicenseKeyCategory.ONE;
    }
    if (databaseEditionsBean == null) {
      throw new RuntimeException(DatabaseEditionMapper.class.getSimpleName() + " has not been initialized");
    }

    Map<DatabaseEdition, LicenseKeyCategory> categoryMap = databaseEditionsBean.getLicenseKeyCategory(type);
    if (null != categoryMap) {
      LicenseKeyCategory category = categoryMap.get(edition);
      if (null != category) {
        return category;
      }
    }
    LOGGER.warn("Unable to retrieve LicenseKeyCategory for {} {}. Using default value.", type, edition);
    if (requiresEdition(type)) {
      return LicenseKeyCategory.ONE;
    } else if (type == DatabaseType.AZURESQLDB) {
      return LicenseKeyCategory.AZURE;
    } else {
      return LicenseKeyCategory.TWO;
    }
  }

  /**
   * Gets the edition string to display. If a translated edition string exists in the
   * <code>DatabaseEditionInfo</code>, it is returned; otherwise the official edition string is returned.
   *
   * @param info the matched edition info
   * @param officialEditionString the edition string reported by the database
   * @return String indicating the database edition.
   */
  public static String getDisplayString(DatabaseEditionMapper.DatabaseEditionInfo info, String officialEditionString) {
    // An empty translated string counts as absent, so the official string is shown instead.
    if (StringUtils.isNotEmpty(info.getTranslatedEditionString())) {
      return info.getTranslatedEditionString();
    }
    return officialEditionString;
  }

  /**
   * Returns null for a null product or one without a help entry; initialize must have run first.
   */
  public static String getProductHelp(LicenseProduct product) {
    return databaseEditionsBean.getProductHelp(product);
  }

  /**
   * Under unlimited licensing no type requires an edition. Otherwise the first settings entry for
   * the type decides, and a type without an entry yields false.
   */
  public static boolean requiresEdition(DatabaseType type) {
    if (LicenseManagerHelper.isUnlimitedDbLicensing()) {
      return false;
    }
    return databaseEditionsBean.requiresEdition(type);
  }

  /**
   * Starts from the distinct categories configured for the type across all its editions and widens
   * them along the chain. For example, {AZURE} becomes {AZURE, TWO, ONE}, {TWO} becomes {TWO,
   * ONE}, and {ONE} stays as it is.
   */
  public static Set<LicenseKeyCategory> getSupportedLicenseKeyCategories(DatabaseType type) {
    EnumSet<LicenseKeyCategory> set = EnumSet.copyOf(databaseEditionsBean.getLicenseKeyCategory(type).values());
    // AZURE implies TWO, and TWO implies ONE.
    if (set.contains(LicenseKeyCategory.AZURE)) {
      set.add(LicenseKeyCategory.TWO);
    }
    if (set.contains(LicenseKeyCategory.TWO)) {
      set.add(LicenseKeyCategory.ONE);
    }
    return set;
  }

  @XmlRootElement(name = "databaseEditions")
  @VisibleForTesting
  static class DatabaseEditions {
    @XmlElementWrapper(name = "databaseEditionList", required = true)
    @XmlElement(name = "databaseEditionInfo", required = true)
    private List<DatabaseEditionInfo> databaseEditionList;
    private Map<DatabaseType, List<DatabaseEditionInfo>> mappedEditions = new HashMap<>();

    @XmlElementWrapper(name = "licenseKeyCategoryList", required = true)
    @XmlElement(name = "licenseKeyCategoryInfo", required = true)
    private List<LicenseKeyCategoryInfo> licenseKeyCategoryList;
    private Map<DatabaseType, Map<DatabaseEdition, LicenseKeyCategory>> mappedLicenseCategories = new HashMap<>();

    @XmlElementWrapper(name = "databaseSettingsList", required = true)
    @XmlElement(name = "databaseSettings", required = true)
    private List<DatabaseSettings> databaseSettingsList;

    @XmlElementWrapper(name = "productHelpList", required = true)
    @XmlElement(name = "productHelp", required = true)
    private List<ProductHelp> productHelpList;

    /**
     * Returns null for a type with no edition entries.
     */
    private List<DatabaseEditionInfo> getEditionsForDatabase(DatabaseType databaseType) {
      return mappedEditions.get(databaseType);
    }

    private Map<DatabaseEdition, LicenseKeyCategory> getLicenseKeyCategory(DatabaseType databaseType) {
      return mappedLicenseCategories.get(databaseType);
    }

    /**
     * Groups edition entries by type, keeping XML order within each group, and nests category
     * entries as type, then edition, then category. Collectors.toMap throws IllegalStateException
     * when two entries share a type and edition, so such duplicates make initialize fall back to
     * the defaults.
     */
    void build() {
      mappedEditions = databaseEditionList.stream()
          .collect(Collectors.groupingBy(DatabaseEditionInfo::getDatabaseType));
      mappedLicenseCategories = licenseKeyCategoryList.stream()
          .collect(Collectors.groupingBy(LicenseKeyCategoryInfo::getDatabaseType,
              Collectors.toMap(LicenseKeyCategoryInfo::getEdition,
                  LicenseKeyCategoryInfo::getLicenseKeyCategory)));
    }

    /**
     * The first settings entry for the type wins; a null or unlisted type gives false.
     */
    public boolean requiresEdition(DatabaseType type) {
      for (DatabaseSettings setting : databaseSettingsList) {
        if (type != null && type == setting.getDatabaseType()) {
          return setting.requiresEdition();
        }
      }
      return false;
    }

    /**
     * The first help entry for the product wins; a null or unlisted product gives null.
     */
    public String getProductHelp(LicenseProduct type) {
      for (ProductHelp lpItem : productHelpList) {
        if (type != null && type == lpItem.getLicenseProduct()) {
          return lpItem.getProductHelp();
        }
      }
      return null;
    }

    @VisibleForTesting
    List<DatabaseEditionInfo> getDatabaseEditionList() {
      return databaseEditionList;
    }

    @VisibleForTesting
    Map<DatabaseType, List<DatabaseEditionInfo>> getMappedEditions() {
      return mappedEditions;
    }

    @VisibleForTesting
    List<LicenseKeyCategoryInfo> getLicenseKeyCategoryList() {
      return licenseKeyCategoryList;
    }

    @VisibleForTesting
    Map<DatabaseType, Map<DatabaseEdition, LicenseKeyCategory>> getMappedLicenseCategories() {
      return mappedLicenseCategories;
    }

    @VisibleForTesting
    List<DatabaseSettings> getDatabaseSettingsList() {
      return databaseSettingsList;
    }

    @VisibleForTesting
    List<ProductHelp> getProductHelpList() {
      return productHelpList;
    }
  }

  /**
   * One XML row mapping a database type and edition to a license key category; build folds these
   * rows into the nested category map.
   */
  @XmlRootElement(name = "licenseKeyCategoryInfo")
  @VisibleForTesting
  static class LicenseKeyCategoryInfo {
    @XmlAttribute(name = "databaseType", required = true)
    private DatabaseType databaseType;

    @XmlAttribute(name = "edition", required = true)
    private DatabaseEdition edition;

    @XmlAttribute(name = "licenseKeyCategory", required = true)
    private LicenseKeyCategory licenseKeyCategory;

    public DatabaseType getDatabaseType() {
      return databaseType;
    }

    public DatabaseEdition getEdition() {
      return edition;
    }

    public LicenseKeyCategory getLicenseKeyCategory() {
      return licenseKeyCategory;
    }

    @Override
    public String toString() {
      return databaseType + ", " + edition + ", " + licenseKeyCategory;
    }
  }

  /**
   * Per-type flag read through requiresEdition; it also selects the fallback category in
   * getLicenseKeyCategory.
   */
  @XmlRootElement(name = "databaseSettings")
  @VisibleForTesting
  static class DatabaseSettings {
    @XmlAttribute(name = "databaseType", required = true)
    private DatabaseType databaseType;

    @XmlAttribute(name = "requiresEdition", required = true)
    private boolean requiresEdition;

    public DatabaseType getDatabaseType() {
      return databaseType;
    }

    public boolean requiresEdition() {
      return requiresEdition;
    }

    @Override
    public String toString() {
      return databaseType + ", requiresEdition=" + requiresEdition;
    }
  }

  @XmlRootElement(name = "productHelp")
  @VisibleForTesting
  static class ProductHelp {
    @XmlAttribute(name = "licenseProduct", required = true)
    private LicenseProduct licenseProduct;

    @XmlElement(name = "helpString", required = true)
    private String helpString;

    public LicenseProduct getLicenseProduct() {
      return licenseProduct;
    }

    public String getProductHelp() {
      return helpString;
    }

    @Override
    public String toString() {
      return licenseProduct + ", helpString=" + helpString;
    }
  }

  /**
   * Result of getDatabaseEditionInfo: the edition its matcher resolves to, plus an optional
   * display string used by getDisplayString.
   */
  @XmlRootElement(name = "databaseEditionInfo")
  public static class DatabaseEditionInfo {

    @XmlAttribute(name = "databaseType", required = true)
    private DatabaseType databaseType;

    @XmlAttribute(name = "edition", required = true)
    private DatabaseEdition edition;

    @XmlElement(name = "translatedEditionString")
    private String translatedEditionString;

    @XmlElement(name = "matcher", required = true)
    private Matcher matcher;

    public DatabaseEdition getDatabaseEdition() {
      return edition;
    }

    @VisibleForTesting
    String getTranslatedEditionString() {
      return translatedEditionString;
    }

    @VisibleForTesting
    DatabaseType getDatabaseType() {
      return databaseType;
    }

    @VisibleForTesting
    Matcher getMatcher() {
      return matcher;
    }

    /**
     * Delegates to the matcher, so a null editionString never matches.
     */
    private boolean isMatch(String editionString) {
      return matcher.isMatch(editionString);
    }

    @Override
    public String toString() {
      return "[DatabaseEdition: " + databaseType + " " + edition + " (" + (translatedEditionString == null ? "n/a" : translatedEditionString) + ") " + matcher +
          "]";
    }
  }

  /**
   * ALL requires every configured string to match, ANY at least one, and NONE none.
   */
  enum MatchCriteria {
    ALL,
    ANY,
    NONE
  }

  /**
   * The type attribute selects the strategy by name, ignoring case: equals, contains or default.
   * Any other value makes isMatch return false.
   */
  @XmlRootElement(name = "matcher")
  @VisibleForTesting
  static class Matcher {

    @XmlAttribute(name = "type", required = true)
    String type;

    /**
     * Used when the XML omits the attribute, as is the ALL default for matchCriteria below:
     * comparisons then ignore case.
     */
    @XmlAttribute(name = "ignoreCase")
    private boolean ignoreCase = true;

    @XmlElementWrapper(name = "strings")
    @XmlElement(name = "string")
    private List<String> strings = new ArrayList<>();

    @XmlAttribute(name = "matchCriteria")
    private MatchCriteria matchCriteria = MatchCriteria.ALL;

    /**
     * A new strategy object is built from the current fields on every call. A null editionString
     * or an unrecognized type returns false before any strategy runs.
     */
    public boolean isMatch(String editionString) {
      if (editionString != null) {
        MatcherType matcherType = null;
        if ("contains".equalsIgnoreCase(type)) {
          matcherType = new ContainsMatcher(ignoreCase, matchCriteria);
        } else if ("equals".equalsIgnoreCase(type)) {
          matcherType = new EqualsMatcher(ignoreCase, matchCriteria);
        } else if ("default".equalsIgnoreCase(type)) {
          matcherType = new DefaultMatcher();
        }
        if (matcherType != null) {
          return matcherType.isMatch(strings, editionString);
        }
      }
      return false;
    }

    @VisibleForTesting
    String getType() {
      return type;
    }

    @VisibleForTesting
    boolean isIgnoreCase() {
      return ignoreCase;
    }

    @VisibleForTesting
    List<String> getStrings() {
      return strings;
    }

    @VisibleForTesting
    MatchCriteria getMatchCriteria() {
      return matchCriteria;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("[Matcher <").append(type).append('>');
      // Default matchers ignore criteria, strings and case, so only their type is printed.
      if (!"default".equalsIgnoreCase(type)) {
        builder.append(' ').append(matchCriteria);
        builder.append(' ').append(strings).append(", ");
        builder.append(ignoreCase ? "case insensitive, " : "match case, ");
      }
      builder.append(']');
      return builder.toString();
    }
  }

  private interface MatcherType {
    boolean isMatch(List<String> strings, String value);
  }

  /**
   * Matches any value, even with an empty or null list; Matcher.isMatch has already rejected a
   * null edition string.
   */
  private static class DefaultMatcher implements MatcherType {

    @Override
    public boolean isMatch(List<String> strings, String value) {
      return true;
    }
  }

  private static abstract class AbstractMatcher implements MatcherType {

    protected final boolean caseInsensitive;
    protected final MatchCriteria matchCriteria;

    AbstractMatcher(boolean caseInsensitive, MatchCriteria matchCriteria) {
      this.caseInsensitive = caseInsensitive;
      this.matchCriteria = matchCriteria;
    }

    /**
     * Counts matching strings and stops once the outcome is decided: on the first hit for ANY and
     * NONE, and on the first miss for ALL. Example: ALL with contains and strings [Enterprise,
     * 64-bit] against "Enterprise Edition" hits once, misses on the second and breaks, and 1 != 2
     * gives false. With an empty list, ALL and NONE give true and ANY gives false.
     */
    @Override
    public boolean isMatch(List<String> strings, String value) {
      int matchCount = 0;
      if (strings != null && value != null) {
        for (String s : strings) {
          boolean match;
          if (caseInsensitive) {
            match = isCaseInsensitiveMatch(value, s);
          } else {
            match = isCaseMatch(value, s);
          }
          if (match) {
            matchCount++;
            if (matchCriteria == MatchCriteria.ANY || matchCriteria == MatchCriteria.NONE) {
              break;
            }
          } else if (matchCriteria == MatchCriteria.ALL) {
            // Insufficient to match all if one test fails
            break;
          }
        }

      }
      switch (matchCriteria) {
        case ALL:
          // A null list counts as vacuously all-matched. A null value leaves the count at 0, so it
          // fails unless the list is empty.
          return strings == null && matchCount == 0 || (strings != null && matchCount == strings.size());
        case ANY:
          return matchCount >= 1;
        case NONE:
          return matchCount == 0;
        default:
          return false;

      }
    }

    abstract boolean isCaseMatch(String value, String s);

    abstract boolean isCaseInsensitiveMatch(String value, String s);
  }

  /**
   * Whole-string comparison; value is non-null here because AbstractMatcher checks it before
   * calling.
   */
  private static class EqualsMatcher extends AbstractMatcher {

    EqualsMatcher(boolean caseInsensitive, MatchCriteria matchCriteria) {
      super(caseInsensitive, matchCriteria);
    }

    public boolean isCaseMatch(String value, String s) {
      return value.equals(s);
    }

    public boolean isCaseInsensitiveMatch(String value, String s) {
      return StringUtils.equalsIgnoreCase(value, s);
    }
  }


  /**
   * Substring test: each configured string must occur inside the edition string, such as
   * "Enterprise" inside "Enterprise Edition (64-bit)".
   */
  private static class ContainsMatcher extends AbstractMatcher {

    ContainsMatcher(boolean caseInsensitive, MatchCriteria matchCriteria) {
      super(caseInsensitive, matchCriteria);
    }

    public boolean isCaseMatch(String value, String s) {
      return value.contains(s);
    }

    public boolean isCaseInsensitiveMatch(String value, String s) {
      return StringUtils.containsIgnoreCase(value, s);
    }
  }
}
