package com.zaltadex.ignite.common.utils;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A utility class for email address validation
 */
public class EmailAddressUtils {

    private static final String ILLEGAL_CHARACTER_WARNING = "Email address contains illegal character";
    private static final String INVALID_DOMAIN_MSG = "Invalid domain";

    // Validate email, optionally also requiring that the domain portion is provided.
    public static boolean isValidEmail(final String emailAddress, final boolean verifyEmailDomain) {
        // Valid only when validateEmail returns null; any returned message means invalid.
        return (validateEmail(emailAddress, verifyEmailDomain) == null);
    }


    /**
     * Returns null when valid, otherwise a message for the first failure. Parse errors come back
     * as messages and are not thrown.
     */
    public static String validateEmail(final String emailAddress, final boolean verifyEmailDomain) {
        if (StringUtils.isEmpty(emailAddress)) {
            return "Email address is empty";
        }

        try {
            // First run our standard email validator
            InternetAddress emailAddr = new InternetAddress(emailAddress);
            emailAddr.validate();
            if (!verifyEmailDomain) {
                return null;
            }

            // Next ensure it has a domain portion
            if (!emailAddress.contains("@")) {
                return "No domain separator (@) exists";
            }
            // split, make sure there are exactly two non-empty parts
            String[] emailParts = emailAddress.split("@");
            // split drops trailing empty strings, so "a@" gives length 1 and "a@b@c" gives 3; both
            // are rejected.
            if (emailParts.length != 2 || StringUtils.isEmpty(emailParts[0]) || StringUtils.isEmpty(emailParts[1])) {
                return "Missing portions of email address";
            }
            return null;

        } catch (final Exception e) {
            String message;
            // Ensures a message-less exception still yields a non-null result, which callers read
            // as invalid.
            if (e.getMessage() == null) {
                message = "Parsing failed for email address [error=" + e + "]";
            } else {
                message = e.getMessage();
            }
            return message;
        }
    }

    /**
     * Simple check to validate an email address
     *
     * @param emailAddress Email address to validate
     * @return true if the email address is valid; else, false
     */
    public static boolean isValidEmail(final String emailAddress) {
        // Null and empty are rejected before InternetAddress sees them.
        if (StringUtils.isEmpty(emailAddress)) {
            return false;
        }

        try {
            // Stricter than the two-argument form: the period, domain and printable-range rules
            // below also apply.
            validateEmail(emailAddress);

            return true;
        } catch (final AddressException e) {
            return false;
        }
    }

    /**
     * Validate the email address.
     * <p>
     * For ASCII addresses, characters outside of the printable range are rejected. Periods may not
     * start the address, precede the domain separator, directly follow the domain separator, end the
     * address or appear twice in a row. The domain must contain at least one period.
     * <p>
     * If an illegal characters is found, an AddressException will be throw
     *
     * @param emailAddress the email address string to parse
     * @throws AddressException If an illegal character is found
     */
    public static void validateEmail(final String emailAddress) throws AddressException {
        InternetAddress emailAddr = new InternetAddress(emailAddress);
        emailAddr.validate();

        boolean isLocalPartSection = true;
        boolean inDomain = false;
        boolean hasDot = false;
        // The printable-range check applies only when the whole address is ASCII; one non-ASCII
        // character turns it off for every character.
        boolean isAscii = StringUtils.isAscii(emailAddress);

        for (int i = 0; i < emailAddress.length(); i++) {
            char currentChar = emailAddress.charAt(i);
            if (isAscii && (currentChar <= ' ' || currentChar >= (char) 0x007F)) {
                // Reported positions are 1-based.
                throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
            }

            if (isLocalPartSection) {
                if (currentChar == '.') {
                    // Can't start off with a period
                    if (i == 0) {
                        throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
                    }
                    // can't end in period before domain separator
                    if ((i + 1) < emailAddress.length() && emailAddress.charAt(i + 1) == '@') {
                        throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
                    }
                    // can't have two periods in a row
                    if ((i + 1) < emailAddress.length() && emailAddress.charAt(i + 1) == '.') {
                        throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
                    }
                } else if (currentChar == '@') {
                    // end of local part
                    isLocalPartSection = false;
                    // The '@' itself then also passes through the domain checks, but those only
                    // act on '.'. Everything after the first '@' counts as domain.
                    inDomain = true;
                }
            }

            // checks on the domain section
            if (inDomain) {
                // currentChar represents a dot
                if (currentChar == '.') {
                    // Can't start off with a period after domain separator
                    if (i - 1 >= 0 && emailAddress.charAt(i - 1) == '@') {
                        throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
                    }
                    // cant end in period
                    if ((i + 1) == emailAddress.length()) {
                        throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
                    }
                    // cant have two continuous periods
                    if ((i + 1) < emailAddress.length() && emailAddress.charAt(i + 1) == '.') {
                        throw new AddressException(ILLEGAL_CHARACTER_WARNING, emailAddress, i + 1);
                    }
                    // a dot was found in the domain
                    hasDot = true;
                }
            }
        }

        // there must at least one dot in the domain
        if (!hasDot) {
            // With no '@' at all, the position is -1 + 1 = 0.
            throw new AddressException(INVALID_DOMAIN_MSG, emailAddress, emailAddress.indexOf('@') + 1);
        }
    }
}
