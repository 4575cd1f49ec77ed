package com.zaltadex.iwc.utils;

import com.zaltadex.idc.cloud.CloudData;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerInfoUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerInfoUtils.class);
  /**
   * Appended to the file path of the "iwc" system resource; it climbs two directories to reach
   * conf/server.xml.
   */
  private static final String RELATIVE_SERVER_XML = "/../../conf/server.xml";
  /**
   * Appended to catalina.base or catalina.home; a result is used only if that file exists.
   */
  private static final String CATALINA_SERVER_XML = "/conf/server.xml";

  /**
   * Stays null while the URL cannot be built, so every getUrl call until one succeeds repeats the
   * whole derivation.
   */
  private static String url = null;
  private static String machineName = null;
  /**
   * Null only before the first getTomcatServerXmlInfo call; after that it holds either the parsed
   * handler or the empty placeholder.
   */
  private static TomcatServerXmlInfo tomcatServerXmlInfo = null;

  /**
   * The four overrides are set by getUrl only from property values that pass its checks, and they
   * are never cleared afterwards.
   */
  private static String urlOverride = null;
  private static String hostOverride = null;
  private static String portOverride = null;
  private static String protocolOverride = null;

  /**
   * Only ever switched to true, by a "true" value of the useIP property.
   */
  private static boolean useIPInURL = false;

  /**
   * Filled once by getDisplayOS with no locking, so concurrent first calls may each compute it.
   */
  private static String displayOS = null;

  /**
   * The atomic flags can be set and read from any thread without the class lock.
   */
  private static final AtomicBoolean isUsingDoubleByteChars = new AtomicBoolean(false);
  private static final AtomicBoolean isProductBeta = new AtomicBoolean(false);

  private ServerInfoUtils() {}

  public static void setUsingDoubleByteCharacters(boolean usingDoubleByteChars) {
    LOGGER.info("Setting 'is using double byte characters' to {}", usingDoubleByteChars);
    isUsingDoubleByteChars.set(usingDoubleByteChars);
  }

  public static boolean isUsingDoubleByteCharacters() {
    return isUsingDoubleByteChars.get();
  }

  public static void setIsBeta(boolean isBeta) {
    LOGGER.info("Setting 'is Beta' to {}", isBeta);
    isProductBeta.set(isBeta);
  }

  public static boolean isBeta() {
    return isProductBeta.get();
  }

  /**
   * Prefers the cloud host name when running on the cloud and that name is not null, then the
   * local host name. A lookup failure leaves the field null, so the next call tries again and
   * getUrl falls back to the IP.
   */
  public static synchronized String getServerMachineName() {
    if (machineName == null) {
      if (CloudData.isDPARunningOnCloud() && CloudData.getHostName() != null) {
        machineName = CloudData.getHostName();
      } else {
        try {
          InetAddress addr = InetAddress.getLocalHost();
          machineName = addr.getHostName();
        } catch (UnknownHostException e) {
          // IP will be used instead
          LOGGER.debug("Error retrieving machine name", e);
        }
      }
    }
    return machineName;
  }

  /**
   * Returns the cloud IP when on the cloud and it is not null. Otherwise it returns the first
   * address, in interface enumeration order, that passes the filter below, or null when none does.
   */
  public static synchronized String getIP() throws SocketException {
    InetAddress returnAddr = null;
    String returnVal = null;

    if (CloudData.isDPARunningOnCloud()) {
      returnVal = CloudData.getIP();
      if (returnVal != null) {
        return returnVal;
      }
    }

    Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
    NetworkInterface ni = null;
    while (netInterfaces.hasMoreElements()) {
      ni = netInterfaces.nextElement();

      LOGGER.trace("Net interface: {}", ni.getName());
      Enumeration<InetAddress> addresses = ni.getInetAddresses();
      while (addresses.hasMoreElements()) {
        InetAddress addr = addresses.nextElement();
        LOGGER.trace("IP address: {} isSiteLocalAddress: {} isLoopbackAddress(): {}", addr.getHostAddress(),
            addr.isSiteLocalAddress(), addr.isLoopbackAddress());
        if ((addr.getHostAddress()
            .indexOf("127.0.0.1") == -1) && (!addr.isLoopbackAddress() && (addr.getHostAddress()
                .indexOf(":") == -1))) {
          returnAddr = addr;
          LOGGER.trace("Interface {} will be used as the InternetInterface.", ni.getName());
          break;
        } else {
          returnAddr = null;
        }
      }
      // The inner break only leaves the address loop; this check stops the interface loop at the
      // first match.
      if (returnAddr != null) {
        break;
      }
    }
    if (returnAddr != null) {
      returnVal = returnAddr.getHostAddress();
    } else {
      returnVal = null;
    }
    return returnVal;
  }

  /**
   * Uses a fresh parser from the default factory, which is not namespace aware, so the handler
   * sees raw element names as qName.
   */
  private static void parseXmlFile(String filePath, DefaultHandler handler, boolean validation)
      throws SAXException, ParserConfigurationException, IOException {
    LOGGER.trace("Looking for Tomcat server configuration at [{}]", filePath);
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(validation);
      SAXParser xmlParser = spf.newSAXParser();
      xmlParser.parse(new File(filePath), handler);
    } catch (SAXException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (ParserConfigurationException e) {
      throw e;
    }
  }

  /**
   * After the cached url, a valid urlOverride wins outright. Otherwise the host is hostOverride,
   * else the IP when useIPInURL is set, else the machine name with the IP as fallback. The
   * protocol and port come from protocolOverride or the Tomcat connectors, and portOverride takes
   * precedence over the port. If any part is blank, url stays null.
   */
  @Deprecated(since = "2021.3")
  public static synchronized String getUrl() {
    try {
      if (url != null) {
        return url;
      } else {
        String propertyValue = System.getProperty("com.zaltadex.iwc.emailLinks.useIP");
        if (StringUtils.hasText(propertyValue)) {
          // Any value other than a case-insensitive "true" leaves the flag unchanged.
          if (propertyValue.equalsIgnoreCase("true")) {
            useIPInURL = true;
            LOGGER.info("Ignite Email Link set to use IP Address instead of Host Name in URL");
          }
        }
        propertyValue = System.getProperty("com.zaltadex.iwc.emailLinks.hostOverride");
        if (StringUtils.hasText(propertyValue)) {
          hostOverride = propertyValue.trim();
          LOGGER.info("Ignite Email Link URL Host Name/Address Overridden [{}]", hostOverride);
        }
        propertyValue = System.getProperty("com.zaltadex.iwc.emailLinks.portOverride");
        if (StringUtils.hasText(propertyValue)) {
          // The value is checked as numeric but stored as the trimmed string.
          if (StringUtils.isLong(propertyValue.trim())) {
            portOverride = propertyValue.trim();
            LOGGER.info("Ignite Email Link URL Port Overridden [{}]", portOverride);
          } else {
            LOGGER.warn(
                "Invalid System Property [com.zaltadex.iwc.emailLinks.portOverride]: {}. Property value must be numeric.",
                propertyValue);
          }
        }
        propertyValue = System.getProperty("com.zaltadex.iwc.emailLinks.protocolOverride");
        if (StringUtils.hasText(propertyValue)) {
          String value = propertyValue.trim();
          if (!value.equalsIgnoreCase("http") && !value.equalsIgnoreCase("https")) {
            LOGGER.warn(
                "Invalid System Property [com.zaltadex.iwc.emailLinks.protocolOverride]: {}. Property value must be 'http' or 'https'.",
                value);
          } else {
            protocolOverride = value;
            LOGGER.info("Ignite Email Link URL Protocol Overridden [{}]", protocolOverride);
          }
        }
        propertyValue = System.getProperty("com.zaltadex.iwc.emailLinks.urlOverride");
        if (StringUtils.hasText(propertyValue)) {
          String value = propertyValue.trim();
          // The prefix check is case-sensitive, so a value starting with "HTTPS" is rejected.
          if (value.startsWith("http")) {
            urlOverride = value.trim();
            url = urlOverride;
            if (!url.endsWith("/")) {
              url += "/";
            }
            url += "iwc";
            LOGGER.info("Ignite Email Link URL Overridden [{}]", urlOverride);
          } else {
            LOGGER.warn(
                "Invalid System Property [com.zaltadex.iwc.emailLinks.urlOverride]: {}. Property value must strat with http.",
                value);
          }
        }
        // Reached only when urlOverride was absent or rejected.
        if (url == null) {

          String host = null;
          if (StringUtils.hasText(hostOverride)) {
            host = hostOverride;
            LOGGER.info("Ignite Email Link URL Host Name/Address Overridden [{}]", hostOverride);
          } else if (useIPInURL) {
            host = getIP();
          } else {
            host = getServerMachineName();
            if (host == null) {
              host = getIP();
            }
          }
          String protocol = null;
          String port = null;
          if (StringUtils.hasText(protocolOverride)) {
            protocol = protocolOverride;
            // If the connector for the chosen protocol is absent, the port is null and url stays
            // null unless portOverride supplies one.
            if ("http".equalsIgnoreCase(protocolOverride)) {
              port = getTomcatHttpPort();
            } else {
              port = getTomcatHttpsPort();
            }
          } else if (StringUtils.hasText(getTomcatHttpPort())) {
            protocol = "http";
            port = getTomcatHttpPort();
          } else {
            protocol = "https";
            port = getTomcatHttpsPort();
          }
          // The override replaces the port from every branch above, including the
          // protocol-override branch.
          if (StringUtils.hasText(portOverride)) {
            port = portOverride;
          }
          if (StringUtils.hasText(port) && StringUtils.hasText(host) && StringUtils.hasText(protocol)) {
            url = protocol + "://" + host + ":" + port + "/iwc";
          }
        }
      }
    } catch (Exception ex) {
      // Any failure, such as a SocketException from getIP, leaves url null. The next call
      // therefore rereads the properties and tries again.
      LOGGER.warn("Unable to get the URL for Ignite Web Client: {}", ex.toString());
      url = null;
    }
    LOGGER.debug("Ignite Web Client URL is [{}]", url);
    return url;
  }

  public static List<String> getIDCUrls() {
    return getIdcUrls(true);
  }

  /**
   * Builds up to two URLs on the IP address, http first and then https, skipping a protocol whose
   * port is blank. The list is empty when there is no IP or when something throws; outputWarnings
   * only controls the warning log.
   */
  public static List<String> getIdcUrls(boolean outputWarnings) {
    List<String> iwcUrls = new ArrayList<>(2);
    try {
      String ipAddress = getIP();
      if (StringUtils.hasText(ipAddress)) {
        String httpPort = getTomcatHttpPort();
        if (StringUtils.hasText(httpPort)) {
          iwcUrls.add("http://" + ipAddress + ":" + httpPort + "/iwc");
        }
        String httpsPort = getTomcatHttpsPort();
        if (StringUtils.hasText(httpsPort)) {
          iwcUrls.add("https://" + ipAddress + ":" + httpsPort + "/iwc");
        }
      }
    } catch (Exception e) {
      if (outputWarnings) {
        LOGGER.warn("Unable to get the URL for Ignite wizard: {}", e.toString());
      }
    }
    // The guard skips joining the list when trace logging is off.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Ignite Wizard URL is [{}]",
          org.springframework.util.StringUtils.collectionToDelimitedString(iwcUrls, ", "));
    }
    return iwcUrls;
  }

  public static String getTomcatHttpPort() {
    return getTomcatServerXmlInfo().getHttpPortAttribute();
  }

  public static String getTomcatHttpsPort() {
    return getTomcatServerXmlInfo().getHttpsPortAttribute();
  }

  /**
   * The placeholder is stored before the lookup, so a missing path, a missing file or a parse
   * error is cached as "no ports" and never retried. The handler replaces it only when parsing
   * completes without an exception.
   */
  public static synchronized TomcatServerXmlInfo getTomcatServerXmlInfo() {
    if (tomcatServerXmlInfo == null) {
      tomcatServerXmlInfo = new EmptyTomcatServerXmlInfo();
      String filePath = null;

      try {
        filePath = getXmlFile();
      } catch (Exception e) {
        LOGGER.warn("Error determining file path for server.xml: {}", e.toString());
      }
      if (filePath != null) {
        LOGGER.debug("Looking for Tomcat server configuration at [{}]", filePath);

        try {

          TomcatServerXmlSAXHandler handler = new TomcatServerXmlSAXHandler();
          parseXmlFile(filePath, handler, false);

          tomcatServerXmlInfo = handler;
        } catch (FileNotFoundException e) {
          LOGGER.warn("File Not Found [{}]", filePath);
        } catch (Exception e) {
          LOGGER.warn("Error parsing file [{}]", filePath, e);
        }
      }
    }
    return tomcatServerXmlInfo;
  }

  /**
   * Tries catalina.base, then catalina.home, each only when its conf/server.xml exists. It then
   * falls back to a path relative to the "iwc" system resource, which is not checked for
   * existence. Whichever path is chosen is URL-decoded, so %20 becomes a space; if decoding
   * throws, the undecoded path is kept.
   */
  public static String getXmlFile() {
    String filePath = null;
    String catalinaBase = System.getProperty("catalina.base");
    if (catalinaBase != null && !catalinaBase.isEmpty()) {
      String testPath = catalinaBase + CATALINA_SERVER_XML;
      File f = new File(testPath);
      if (f.exists()) {
        filePath = f.getAbsolutePath();
        LOGGER.info("Using 'catalina.base' server.xml - {}", f.getAbsolutePath());
      }
    }

    if (filePath == null) {
      String catalinaHome = System.getProperty("catalina.home");
      if (catalinaHome != null && !catalinaHome.isEmpty()) {
        String testPath = catalinaHome + CATALINA_SERVER_XML;
        File f = new File(testPath);
        if (f.exists()) {
          filePath = f.getAbsolutePath();
          LOGGER.info("Using 'catalina.home' server.xml - {}", f.getAbsolutePath());
        }
      }
    }

    if (filePath == null) {
      URL iwcRoot = ClassLoader.getSystemResource("iwc");
      if (iwcRoot != null) {
        // URL.getFile returns the percent-encoded form, which is why the path is decoded below.
        filePath = iwcRoot.getFile() + RELATIVE_SERVER_XML;
        LOGGER.info("Using relative server.xml - {}", filePath);
      }
    }
    if (filePath != null) {
      try {
        filePath = URLDecoder.decode(filePath, StandardCharsets.UTF_8);
      } catch (Exception e) {

      }
    }
    return filePath;
  }

  /**
   * Reports no ports, so isSSL is false and getIdcUrls and getAllDefinedPorts return empty lists.
   */
  private static class EmptyTomcatServerXmlInfo implements TomcatServerXmlInfo {

    EmptyTomcatServerXmlInfo() {}

    @Override
    public String getHttpPortAttribute() {
      return null;
    }

    @Override
    public String getHttpsPortAttribute() {
      return null;
    }
  }

  /**
   * Collects ports while parsing; once the parse succeeds the handler object itself is cached as
   * the server info.
   */
  private static class TomcatServerXmlSAXHandler extends org.xml.sax.helpers.DefaultHandler
      implements TomcatServerXmlInfo {
    private String httpPort = null;
    private String httpsPort = null;

    TomcatServerXmlSAXHandler() {}

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // Counts Connectors with no protocol attribute or one starting with HTTP in any case, so
      // other protocols are skipped. A scheme of https fills the HTTPS port and anything else
      // fills the HTTP port. The last matching connector in the file wins, and a missing port
      // attribute stores null.
      if (qName.equals("Connector")) {
        String protocol = attributes.getValue("protocol");
        if (protocol == null || protocol.toUpperCase()
            .startsWith("HTTP")) {
          String port = attributes.getValue("port");
          String scheme = attributes.getValue("scheme");
          if (scheme != null && scheme.equalsIgnoreCase("HTTPS")) {
            httpsPort = port;
          } else {
            httpPort = port;
          }
        }
      }
    }

    @Override
    public String getHttpPortAttribute() {
      return httpPort;
    }

    @Override
    public String getHttpsPortAttribute() {
      return httpsPort;
    }
  }

  public static final String getOSArchitecture() {
    return System.getProperty("os.arch");
  }

  public static final String getOS() {
    return System.getProperty("os.name");
  }

  public static final String getOSVersion() {
    return System.getProperty("os.version");
  }

  /**
   * Matching "indows" catches both "Windows" and "windows".
   */
  public static final boolean isWindowsOS() {
    return getOS().indexOf("indows") >= 0;
  }

  /**
   * Maps Windows versions to short labels using the version and OS name, runs wmic for the build
   * number on version 10.0, and prefixes a letter to the version for known Unix-like systems. The
   * label is computed once and then reused.
   */
  public static final String getDisplayOS() {
    if (!StringUtils.hasText(displayOS)) {
      String os = getOS();
      String ver = getOSVersion();

      if (os.indexOf("indows") >= 0) {
        if (ver.equals("5.0")) {
          displayOS = "W2K";
        } else if (ver.equals("5.1")) {
          displayOS = "XP";
        } else if (ver.equals("5.2")) {
          displayOS = "2003";
        } else if (ver.equals("6.0") && os.indexOf("2008") >= 0) {
          displayOS = "Win2k8";
        } else if (ver.equals("6.0")) {
          displayOS = "Vista";
        } else if (ver.equals("6.1") && os.indexOf("2008") >= 0) {
          displayOS = "Win2k8r2";
        } else if (ver.equals("6.1")) {
          displayOS = "Win7";
        } else if (ver.equals("6.2")) {
          // Names reporting "unknown" are labelled by raw version before any name checks.
          if (os.toLowerCase()
              .indexOf("unknown") >= 0) {
            displayOS = "WinV6.2";
          } else if (os.indexOf("2012") >= 0) {
            displayOS = "Win2012";
          } else {
            displayOS = "Win8";
          }
        } else if (ver.equals("6.3")) {
          if (os.toLowerCase()
              .indexOf("unknown") >= 0) {
            displayOS = "WinV6.3";
          } else if (os.indexOf("2012") >= 0) {
            displayOS = "Win2012r2";
          } else {
            displayOS = "Win8.1";
          }
        } else if (ver.equals("10.0")) {
          Integer buildNumber = null;
          Runtime rt = Runtime.getRuntime();
          try {
            // The output is expected as a header line and one value. After trim and split on
            // newlines, exactly two tokens are required, otherwise the build number stays null.
            // Only IOException is caught here.
            Process pr = rt.exec("c:\\windows\\system32\\wbem\\wmic os get BuildNumber");
            String buildNumberResult =
                IOUtils.toString(pr.getInputStream(), StandardCharsets.UTF_8)
                    .trim();
            String[] tokens = buildNumberResult.split("\n");
            if (tokens.length == 2 && StringUtils.isInteger(tokens[1])) {
              buildNumber = StringUtils.stringToInt(tokens[1]);
            }
          } catch (IOException e) {
            LOGGER.warn("Error getting Windows build number.");
          }
          // Both client generations report this name, so the build decides: 22631 gives Win11 and
          // 19045 gives Win10, and an unknown build gives Win10.
          if (os.equalsIgnoreCase("windows 10")) {
            if (buildNumber != null && buildNumber >= 22000) {
              displayOS = "Win11";
            } else {
              displayOS = "Win10";
            }
          } else {
            // Assume Server OS
            displayOS = "Win2016";
            if (buildNumber != null) {
              if (buildNumber >= 20348) {
                displayOS = "Win2022";
              } else if (buildNumber >= 17763) {
                displayOS = "Win2019";
              }
            }
          }
        } else {
          // Windows versions not listed above fall back to the raw version, e.g. "WinV5.3".
          displayOS = "WinV" + ver;
        }
      } else if (os.indexOf("inux") >= 0) {
        // For example Linux with version 5.15.0 gives "L 5.15.0".
        displayOS = "L " + ver;
      } else if (os.indexOf("Solaris") >= 0 || os.indexOf("SunOS") >= 0) {
        displayOS = "S " + ver;
      } else if (os.indexOf("HP-UX") >= 0) {
        displayOS = "H " + ver;
      } else if (os.indexOf("AIX") >= 0) {
        displayOS = "A " + ver;
      } else {
        displayOS = os + " " + ver;
      }
    }
    return displayOS;
  }

  /**
   * True whenever server.xml yielded an HTTPS port, regardless of any HTTP connector.
   */
  public static boolean isSSL() {
    return StringUtils.hasText(getTomcatHttpsPort());
  }

  /**
   * Loopback and wildcard addresses are local outright; otherwise the address is local if some
   * local interface holds it. An exception in the first check falls through to the second, and one
   * in the second gives false.
   */
  public static boolean isLocalAddress(InetAddress address) {
    try {
      if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
        return true;
      }
    } catch (Exception e) {
    }
    try {
      return NetworkInterface.getByInetAddress(address) != null;
    } catch (Exception e) {
      return false;
    }
  }

  public static String getHostName(String hostAddress) {
    String result = null;
    try {
      InetAddress address;
      if (hostAddress.equals("127.0.0.1")) {
        address = InetAddress.getLocalHost();
      } else {
        address = InetAddress.getByName(hostAddress);
      }
      result = address.getHostName();
    } catch (Exception e) {
      result = hostAddress;
    }
    return result;
  }

  /*
   * Use with caution. Tomcat may not be the web server, may not have valid port entries, etc.
   */
  public static List<String> getAllDefinedPorts() {
    // Holds the HTTP port before the HTTPS port, leaving out whichever is blank, so the list may
    // be empty.
    List<String> ports = new ArrayList<>(2);
    String httpPort = getTomcatHttpPort();
    if (StringUtils.hasText(httpPort)) {
      ports.add(httpPort);
    }
    String httpsPort = getTomcatHttpsPort();
    if (StringUtils.hasText(httpsPort)) {
      ports.add(httpsPort);
    }
    return ports;
  }
}
