package com.zaltadex.idc.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about the cloud instance the server runs on. The vendor is recognised from the machine's
 * own firmware (DMI) data, so a machine outside a cloud sends no request at all; only on a
 * recognised cloud instance is that vendor's instance metadata service asked.
 */
public final class CloudData {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudData.class);

    /**
     * Link-local address used by both the AWS and the Azure metadata services.
     */
    private static final String METADATA_HOST = "http://169.254.169.254";
    private static final String AMAZON_TOKEN_URL = METADATA_HOST + "/latest/api/token";
    private static final String AMAZON_METADATA_URL = METADATA_HOST + "/latest/meta-data/";
    private static final String AZURE_METADATA_URL = METADATA_HOST + "/metadata/instance/";
    /**
     * format=text makes Azure answer leaf items as plain text instead of JSON.
     */
    private static final String AZURE_API_VERSION = "?api-version=2021-02-01&format=text";
    /**
     * Applies to connect and read separately, so one request can take about four seconds, and an
     * AWS lookup sends two.
     */
    private static final int TIMEOUT_MILLIS = 2000;

    private static final String DMI_SYS_VENDOR = "/sys/class/dmi/id/sys_vendor";
    private static final String DMI_BOARD_ASSET_TAG = "/sys/class/dmi/id/board_asset_tag";
    private static final String DMI_CHASSIS_ASSET_TAG = "/sys/class/dmi/id/chassis_asset_tag";
    private static final String XEN_HYPERVISOR_UUID = "/sys/hypervisor/uuid";
    /** Chassis asset tag that the Azure hypervisor gives every virtual machine. */
    private static final String AZURE_CHASSIS_ASSET_TAG = "7783-7084-3265-9085-8269-3286-77";

    /**
     * Volatile so a thread outside the lock sees the vendor only once fully assigned.
     */
    private static volatile CloudVendor cloudVendor;
    /**
     * Only non-null answers are cached, so a failed lookup is retried on the next call; concurrent
     * misses may each send a request.
     */
    private static final Map<String, String> METADATA_CACHE = new ConcurrentHashMap<>();

    private CloudData() {
    }

    /**
     * The vendor is determined once per process.
     */
    public static CloudVendor getCloudVendor() {
        // One volatile read on the fast path; the second check inside the lock stops two threads
        // from detecting twice.
        CloudVendor vendor = cloudVendor;
        if (vendor == null) {
            synchronized (CloudData.class) {
                if (cloudVendor == null) {
                    cloudVendor = detectCloudVendor();
                    LOGGER.debug("Cloud vendor detected: {}", cloudVendor);
                }
                vendor = cloudVendor;
            }
        }
        return vendor;
    }

    public static boolean isDPARunningOnCloud() {
        return getCloudVendor() != CloudVendor.NONE;
    }

    /**
     * Public host name of the instance, or null when not on a cloud or not available.
     */
    public static String getHostName() {
        switch (getCloudVendor()) {
            case AMAZON:
                // Falls back to the local host name when the public one is absent or the request
                // fails.
                return firstAvailable(getAmazonMetadata("public-hostname"), getAmazonMetadata("local-hostname"));
            case AZURE:
                return getAzureMetadata("compute/name");
            default:
                return null;
        }
    }

    /**
     * Public IP address of the instance, falling back to its private address; null when not on a
     * cloud or not available.
     */
    public static String getIP() {
        switch (getCloudVendor()) {
            case AMAZON:
                return firstAvailable(getAmazonMetadata("public-ipv4"), getAmazonMetadata("local-ipv4"));
            case AZURE:
                return firstAvailable(getAzureMetadata("network/interface/0/ipv4/ipAddress/0/publicIpAddress"),
                        getAzureMetadata("network/interface/0/ipv4/ipAddress/0/privateIpAddress"));
            default:
                return null;
        }
    }

    /**
     * A machine image started on a cloud instance gets the instance id as its initial password.
     */
    public static boolean initialDPAPasswordChangeRequired() {
        return isDPARunningOnCloud();
    }

    /**
     * The instance id (AWS) or VM id (Azure), or null when it cannot be read.
     */
    public static String getInitialDPAPassword() {
        switch (getCloudVendor()) {
            case AMAZON:
                return getAmazonMetadata("instance-id");
            case AZURE:
                return getAzureMetadata("compute/vmId");
            default:
                return null;
        }
    }

    /**
     * Marketplace product codes attached to the AWS instance; empty when there are none or when not
     * on AWS.
     */
    public static List<String> getAmazonProductCodes() {
        if (getCloudVendor() != CloudVendor.AMAZON) {
            // Immutable, unlike the list returned on AWS.
            return Collections.emptyList();
        }
        String codes = getAmazonMetadata("product-codes");
        List<String> result = new ArrayList<>();
        if (codes != null) {
            // Splits on runs of whitespace; empty pieces are dropped.
            for (String code : codes.split("\\s+")) {
                if (!code.isEmpty()) {
                    result.add(code);
                }
            }
        }
        return result;
    }

    /**
     * Region of the AWS instance, e.g. "us-east-1", or null when not on AWS or not available.
     */
    public static String getAmazonRegion() {
        if (getCloudVendor() != CloudVendor.AMAZON) {
            return null;
        }
        return getAmazonMetadata("placement/region");
    }

    private static CloudVendor detectCloudVendor() {
        String sysVendor = readLocalFile(DMI_SYS_VENDOR);
        String boardAssetTag = readLocalFile(DMI_BOARD_ASSET_TAG);
        String hypervisorUuid = readLocalFile(XEN_HYPERVISOR_UUID);
        // Any one of the three signals means AWS; AWS is checked before Azure.
        if ((sysVendor != null && sysVendor.startsWith("Amazon EC2"))
                || (boardAssetTag != null && boardAssetTag.startsWith("i-"))
                || (hypervisorUuid != null && hypervisorUuid.toLowerCase().startsWith("ec2"))) {
            return CloudVendor.AMAZON;
        }
        // equals gives false for null, so an unreadable tag means not Azure.
        if (AZURE_CHASSIS_ASSET_TAG.equals(readLocalFile(DMI_CHASSIS_ASSET_TAG))) {
            return CloudVendor.AZURE;
        }
        return CloudVendor.NONE;
    }

    /**
     * Null when the file is missing, unreadable or failing; content is trimmed so a trailing
     * newline does not break the comparisons.
     */
    private static String readLocalFile(String fileName) {
        Path path = Paths.get(fileName);
        try {
            if (Files.isReadable(path)) {
                return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.trace("Cannot read {}", fileName, e);
        }
        return null;
    }

    private static String firstAvailable(String first, String second) {
        return first != null ? first : second;
    }

    private static String getAmazonMetadata(String item) {
        return getCachedMetadata("aws:" + item, () -> {
            // A fresh token valid for 300 seconds is fetched per uncached item; if none is
            // obtained, the item is requested without a token.
            String token = request("PUT", AMAZON_TOKEN_URL, "X-aws-ec2-metadata-token-ttl-seconds", "300");
            return token != null
                    ? request("GET", AMAZON_METADATA_URL + item, "X-aws-ec2-metadata-token", token)
                    : request("GET", AMAZON_METADATA_URL + item, null, null);
        });
    }

    private static String getAzureMetadata(String item) {
        // Azure answers only requests carrying Metadata: true.
        return getCachedMetadata("azure:" + item,
                () -> request("GET", AZURE_METADATA_URL + item + AZURE_API_VERSION, "Metadata", "true"));
    }

    private static String getCachedMetadata(String key, MetadataRequest request) {
        String value = METADATA_CACHE.get(key);
        if (value == null) {
            value = request.get();
            if (value != null) {
                METADATA_CACHE.put(key, value);
            }
        }
        return value;
    }

    /**
     * Metadata services are link-local, so the request never goes through a proxy. Any failure or
     * non-200 answer gives null.
     */
    private static String request(String method, String url, String headerName, String headerValue) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            if (headerName != null) {
                connection.setRequestProperty(headerName, headerValue);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGGER.debug("Instance metadata request {} {} answered {}", method, url, connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                String value = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                // An empty body counts as unavailable and so is never cached.
                return value.isEmpty() ? null : value;
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Instance metadata request {} {} failed: {}", method, url, e.toString());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including failures and non-200 answers.
                connection.disconnect();
            }
        }
    }

    @FunctionalInterface
    private interface MetadataRequest {
        String get();
    }
}
