/*
 * Turns an input string and the current minute into a short code and checks codes against it; both
 * public methods take the minute from the injected clock and pass it to generateCode, which
 * computes an HMAC over the minute and input.
 */
package com.telletix.dpa.security;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.ignite.common.crypto.digest.DigestParameters;
import com.zaltadex.ignite.common.crypto.digest.Digester;
import com.zaltadex.iwc.core.utils.StringTable;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeBasedCodeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeBasedCodeService.class);

    private final ClockService clockService;

    @Autowired
    public TimeBasedCodeService(ClockService clockService) {
        this.clockService = clockService;
    }

    public String getCurrentCode(String input) throws GeneralSecurityException {
        long minute = getCurrentMinute();
        return generateCode(minute, input);
    }

    @VisibleForTesting
    String generateCode(long minute, String input) throws GeneralSecurityException {
        DigestParameters params = new DigestParameters();
        params.setSaltSizeInBytes(0);
        // Picks the first installed security provider that offers HMACSHA256.
        params.setProvider(Security.getProviders("Mac.HMACSHA256")[0].getName());

        // The message is the minute followed directly by the input, e.g. minute 2 and "abc" give
        // "2abc".
        var base64EncodedHMAC256Hash = Digester.generateHMAC(params, StringTable.getString(43),
                minute + input);
        byte[] decode = Base64.getDecoder().decode(base64EncodedHMAC256Hash);
        // Six digest bytes, from index 1 to 6, encode to exactly eight URL-safe Base64 characters
        // with no padding.
        return Base64.getUrlEncoder().encodeToString(Arrays.copyOfRange(decode, 1, 7));
    }

    public boolean isValidCode(String code, String input) {
        if(code == null || code.isBlank()) {
           return false;
        }
        try {
            long minute = getCurrentMinute();
            // Also accepting the previous minute keeps a code valid across one minute boundary.
            return code.equals(generateCode(minute, input)) || code.equals(generateCode(minute - 1, input));
        } catch (GeneralSecurityException e) {
            LOGGER.debug("Failed to validate code {}", code, e);
            return false;
        }
    }

    @VisibleForTesting
    long getCurrentMinute() {
        // Whole minutes since the Unix epoch, e.g. epoch second 125 gives minute 2.
        return clockService.getZonedDateTime().toInstant().getEpochSecond() / 60;
    }

}
