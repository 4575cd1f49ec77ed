package com.zaltadex.ignite.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * JSON Helper Methods
 */
@SuppressWarnings("unused")
public final class JSONUtils {
    /**
     * Shared by all calls; ObjectMapper can be used across threads once configured, and it is
     * never reconfigured here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JSONUtils() {
        // do nothing -- hide implicit public
    }

    /**
     * Build a JSONString from a list of Name/Value Pair Objects
     *
     * @param nameValuePairs The name/value pairs to convert
     * @return JSON string encoding
     */
    public static String buildJSONStringFromNVP(final List<NameValuePair> nameValuePairs) {

        // A null list yields "[]"; each pair becomes an object with "name" and "value" fields.
        final ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        if (nameValuePairs != null) {
            for (final NameValuePair nvp : nameValuePairs) {
                final ObjectNode node = arrayNode.addObject();
                node.put("name", nvp.getName());
                node.put("value", nvp.getValue());
            }
        }

        return arrayNode.toString();
    }

    public static String buildJSONStringFromNVP(final String name,
                                                final String value) {

        return buildJSONStringFromNVP(Collections.singletonList(new NameValuePair(name, value)));
    }

    /**
     * Get the JSON Encoded string of the given object
     *
     * @param obj The object to parse to json
     * @return The JSON encoded object string.
     * @throws JsonProcessingException
     */
    public static String getJSONStringFromObject(final Object obj) throws JsonProcessingException {
        // Pretty-printed, so the output spans several lines, unlike buildJSONStringFromNVP.
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    }


    /**
     * Parse the JSON string into a list of NameValuePair Objects
     *
     * @param jsonStringData The JSON String encoding of a list of NameValuePair objects
     * @return A List of Name/Value Pair Objects
     * @throws IOException
     */
    public static List<NameValuePair> getNameValuePairsFromJSON(final String jsonStringData) throws IOException {
        // Expects a JSON array. Arrays.asList gives a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(OBJECT_MAPPER.readValue(jsonStringData, NameValuePair[].class));
    }

    public static String getValueByName(final List<NameValuePair> nameValuePairs,
                                        final JsonName name) {
        // Missing input gives an empty string, never null.
        if (nameValuePairs == null || name == null) {
            return "";
        }

        return getValueByName(nameValuePairs, name.getJsonName());
    }

    public static String getValueByName(final List<NameValuePair> nameValuePairs,
                                        final String name) {
        if (nameValuePairs == null || name == null) {
            return "";
        }

        // Pairs with null values are skipped, so a later duplicate with a value can still match.
        // With several matches, findAny may return any of them. Gives "" when nothing matches.
        return nameValuePairs.stream()
                             .filter(n -> name.equals(n.getName()))
                             .map(NameValuePair::getValue)
                             .filter(Objects::nonNull)
                             .findAny()
                             .orElse("");
    }


    public static <T> T readJsonFile(final String fileName, final Class<T> objType) throws IOException {
        return OBJECT_MAPPER.readValue(new File(fileName), objType);
    }

}
