package com.zaltadex.central.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.iwc.webservice.model.CentralError;
import com.zaltadex.iwc.webservice.model.CentralLdap;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class CentralUtilsTest {

    @Test
    void ldapInformationSentByTheCentralServerIsReadBackByTheRemote() {
        CentralLdap sent = new CentralLdap();
        sent.setDomain("corp.example.com");
        sent.setGroups(List.of("CN=DBA,DC=corp", "CN=Ops,DC=corp"));
        sent.setEnabled(true);
        sent.setAccountNonLocked(true);
        sent.setCredentialsNonExpired(true);
        // One flag is false so the round trip is shown to keep false values as well as true ones.
        sent.setAccountNonExpired(false);

        String json = CentralUtils.centralLdapToString(sent);
        assertNotNull(json);
        CentralLdap received = CentralUtils.centralLdapFromString(json);

        assertEquals("corp.example.com", received.getDomain());
        assertEquals(sent.getGroups(), received.getGroups());
        // limitedGroups was never set on the sent object and reads back false.
        assertFalse(received.isLimitedGroups());
        assertTrue(received.isEnabled());
        assertTrue(received.isAccountNonLocked());
        assertTrue(received.isCredentialsNonExpired());
        assertFalse(received.isAccountNonExpired());
    }

    @Test
    void centralErrorCodeAndMessageReachTheCaller() {
        WebApplicationException fromEntity = CentralUtils.getWebApplicationException(Response.Status.UNAUTHORIZED, "No monitored database instances available.", 105);
        // The WebApplicationException is wrapped, so the error code has to be found through the
        // cause chain rather than only on the outer exception.
        CentralError error = CentralUtils.getCentralErrorFromException(new RuntimeException(fromEntity));
        assertEquals(105, error.getErrorCode());
        assertEquals("No monitored database instances available.", CentralUtils.getRootCauseString(fromEntity));

        // This response has no entity, so code and message can only come from the CEN-CODE and
        // CEN-MSG headers; the code arrives as the text "102" and is read back as the int 102.
        WebApplicationException fromHeaders = new WebApplicationException(
                Response.status(401).header("CEN-CODE", "102").header("CEN-MSG", "Invalid public key.").build());
        error = CentralUtils.getCentralErrorFromException(fromHeaders);
        assertEquals(102, error.getErrorCode());
        assertEquals("Invalid public key.", error.getErrorMessage());
    }
}
