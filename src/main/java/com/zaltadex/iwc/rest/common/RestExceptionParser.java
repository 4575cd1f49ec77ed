/*
 * Turns the message text of SQL Server exceptions into named string parameters for error
 * responses. Each package-level method compiles one case-insensitive pattern for one message
 * wording, with named groups. It hands that pattern, the exception message and the wanted group
 * names to parseStringParameters. That method returns one parameter per name in the order given,
 * or logs and returns an empty array when the message does not match.
 */
package com.zaltadex.iwc.rest.common;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ParameterType;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parser of custom messages from SQL exception.
 * Currently it supports only exceptions from MSSQL. 
 * If the message does not match the expected pattern, an empty DpaContextParameter array will be returned.
 */
final class RestExceptionParser {

   
    private static final Logger LOGGER = LoggerFactory.getLogger(RestExceptionParser.class);
    
    /**
     * Each constant is both a named-group name inside the patterns and the parameter name in the
     * result, so renaming one means changing the matching group in every pattern that uses it.
     */
    private static final String DATABASE_NAME = "dbName";
    private static final String NAME = "name";
    private static final String USER = "user"; 

    private RestExceptionParser() {
    }
    
    static DpaContextParameter[] parseSqlExDbDoesNotExist(SQLException e) {
        // The dots in these patterns are unescaped, so each matches any character; the whole
        // message must still match, so extra leading or trailing text makes parsing return an
        // empty array.
        Pattern pattern = Pattern.compile("Database '(?<dbName>.+)' does not exist. Make sure that the name is entered correctly.", Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), DATABASE_NAME);
    }
    
    static DpaContextParameter[] parseSqlExForbiddenAccess(SQLException e) {
        // The user group uses .* so an empty principal name still matches and yields an empty
        // string, while dbName needs at least one character; results come back in the order
        // dbName, user.
        Pattern pattern = Pattern.compile("The server principal \"(?<user>.*)\" is not able to access the database \"(?<dbName>.+)\" under the current security context.", Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), DATABASE_NAME, USER);
    }
    
    static DpaContextParameter[] parseSqlExMultipleUsers(SQLException e) { 
        Pattern pattern = Pattern.compile("Database '(?<dbName>.+)' is already open and can only have one user at a time.", Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), DATABASE_NAME);
    }
    
    static DpaContextParameter[] parseSqlExDbOffline(SQLException e) {
        Pattern pattern = Pattern.compile("Database '(?<dbName>.+)' cannot be opened because it is offline.", Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), DATABASE_NAME);
    }

    static DpaContextParameter[] parseSqlExReadOnly(SQLException e) {
        // The parentheses around the quoted name are matched literally, so the named dbName group
        // holds only the text inside the quotes.
        Pattern pattern = Pattern.compile(
                "The target database \\('(?<dbName>.+)'\\) is in an availability group and is currently accessible for connections when the application intent is set to read only.",
                Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), DATABASE_NAME);
    }

    static DpaContextParameter[] parseSqlExCannotOpenDatabase(SQLException e) {
        Pattern pattern = Pattern.compile(
                "Cannot open database \"(?<dbName>.+)\" requested by the login. The login failed.",
                Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), DATABASE_NAME);
    }
    
    static DpaContextParameter[] parseSqlUniqueKeyViolation(SQLException e) {
        // The lazy .*? parts skip the object and index names; the greedy name group runs up to the
        // final ")." of the message, so "The duplicate key value is (a, b)." yields the single
        // value "a, b".
        Pattern pattern = Pattern.compile(
                "Cannot insert duplicate key row in object .*? with unique index .*? The duplicate key value is \\((?<name>.+)\\)\\.", 
                Pattern.CASE_INSENSITIVE);
        return parseStringParameters(pattern, e.getMessage(), NAME);
    }
    
    private static DpaContextParameter[] parseStringParameters(Pattern pattern, String message, String... names) {
        // matches() rather than find() is used, so the pattern has to cover the entire message
        // from start to end.
        Matcher matcher = pattern.matcher(message);
        if (matcher.matches()) {
            // Every requested name must exist as a group in the pattern, because
            // matcher.group(name) throws IllegalArgumentException for an unknown group.
            return Arrays.stream(names)
                    .map(name -> new DpaContextParameter(name, ParameterType.STRING, matcher.group(name)))
                    .toArray(DpaContextParameter[]::new);
        } else {
            // Logging both the pattern and the full message shows which wording failed to match;
            // callers get an empty array instead of an exception.
            LOGGER.error("Unable to parse exception. Wrong pattern for: {} original message was: {}", pattern, message);
            return new DpaContextParameter[0];
        }

    }
}
