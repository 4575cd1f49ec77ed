/*
 * Stand-in for the maker's information-service JSON client class of the same name (no registry
 * serves it): runs queries and verbs on a remote information service over HTTPS with basic
 * authentication, trusting the certificates of the JVM's trust store. The host may carry a port;
 * without one the service's default port is used. The service path can be set with the system
 * property com.telletix.informationservice.simpleclient.path.
 */
package com.telletix.informationservice.simpleclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Swis {

    private static final int DEFAULT_PORT = 17778;
    private static final String SERVICE_PATH =
            System.getProperty("com.telletix.informationservice.simpleclient.path", "/InformationService/v3/Json/");
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 120000;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final URL baseUrl;
    private final String authorization;
    private final SSLSocketFactory socketFactory;

    public Swis(String host, String userName, String password)
            throws MalformedURLException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        String hostAndPort = host.contains(":") ? host : host + ":" + DEFAULT_PORT;
        this.baseUrl = new URL("https://" + hostAndPort + SERVICE_PATH);
        String user = userName == null ? "" : userName;
        String secret = password == null ? "" : password;
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        this.socketFactory = sslContext.getSocketFactory();
    }

    /**
     * Runs the query and returns the given column of its first row as text, or null when the
     * query returns no row or the column is NULL.
     */
    public String queryForString(String query, String column) throws IOException {
        JsonNode response = call("Query", Collections.singletonMap("query", query));
        JsonNode results = response.path("results");
        if (!results.isArray() || results.size() == 0) {
            return null;
        }
        JsonNode value = results.get(0).get(column);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Invokes a verb of an entity with the arguments in order and maps its result to the type.
     */
    public <T> T invoke(String entity, String verb, Class<T> resultType, Object... arguments) throws IOException {
        String path = "Invoke/" + URLEncoder.encode(entity, "UTF-8") + "/" + URLEncoder.encode(verb, "UTF-8");
        JsonNode response = call(path, Arrays.asList(arguments));
        return response == null || response.isNull() ? null : MAPPER.treeToValue(response, resultType);
    }

    private JsonNode call(String path, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl, path).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                MAPPER.writeValue(out, body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new JsonHttpCallException(status, read(connection.getErrorStream()));
            }
            String text = read(connection.getInputStream());
            return text.isEmpty() ? null : MAPPER.readTree(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Override
    public String toString() {
        return "Swis[" + baseUrl + "]";
    }
}
