package com.zaltadex.idc.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper which holds and provides access to the connection customizer properties.
 * 
 * It is expected that the calling code for this class will load these properties and create instances
 * of this class.  There must be only one instance of this class.  Making it a singleton ensures that
 * only one instance is ever used.
 *
 */
@SuppressWarnings({"checkstyle:AbbreviationAsWordInName", "PMD.AvoidSynchronizedAtMethodLevel"})
public class ConnectionCustomizerHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionCustomizerHelper.class); 
    
    /** The singleton instance */
    private static ConnectionCustomizerHelper instance = null;
    /** Map of the properties.  Key is the property name and mapped to the property value */
    private static Map<String, String> customizerProperties = new HashMap<String, String>();
    
    /**
     * Gets the instance of the connect customizer helper instance.
     * 
     * If there is already and instance of this class then
     * that instance will be returned and the incoming properties with be ignored.
     * 
     * If there is not already an instance of this class then an instance of this class is created.
     * The map of properties passed in as a parameter is stored to used to respond to calls to 
     * getStringProperty and getIntegerProperty.
     * 
     * @param customizerProperties  The customizer properties that are then used by getStringProperty
     *                              and getIntegerProperty.
     * 
     * @return  The singleton instance of this class
     */
    public static synchronized ConnectionCustomizerHelper getInstance(final Map<String, String> customizerProperties) {
        if (instance == null) {
            instance = new ConnectionCustomizerHelper();
            // The map is only stored on the first call; later calls return the same instance and
            // ignore their argument, so properties cannot be reloaded this way.
            ConnectionCustomizerHelper.customizerProperties = customizerProperties;
        }
        return instance;
    }
    
    /**
     * Gets a string property from the customizer properties.  If the property was not provided then null
     * is returned.
     * 
     * @param propertyName  The name of the property to get the value for.
     * 
     * @return  The value of the property
     */
    public static String getStringProperty(final String propertyName) {
        // The static getters read the map without calling getInstance, so before the first
        // getInstance call they see the initial empty map and return null.
        String propertyValue = customizerProperties.get(propertyName);
        LOGGER.trace("propertyName={}, propertyValue={}", propertyName, propertyValue);
        return propertyValue;
    }
    
    /**
     * Gets an Integer property from the customizer properties.
     * @param propertyName  The name of the property to get the value for.
     * @return  The value of the property
     * @throws Exception    Thrown when the value is missing or cannot be converted to an Integer.
     */
    public static Integer getIntegerProperty(final String propertyName) throws Exception {
        String stringProperty = getStringProperty(propertyName);
        try {
            // A missing property gives a null string here, which Integer.valueOf rejects with
            // NumberFormatException, so missing and malformed values both end in the same checked
            // Exception.
            Integer integerProperty = Integer.valueOf(stringProperty);
            return integerProperty;
        } catch (NumberFormatException e) {
            // The cause is not chained, so only this message carries the property name and raw
            // value.
            throw new Exception("Unable to convert " + propertyName + "=" + stringProperty + " to an Integer.");
        }
    }
}
