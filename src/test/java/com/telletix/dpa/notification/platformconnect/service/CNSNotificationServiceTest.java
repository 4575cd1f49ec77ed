/*
 * Drives the CNS notification path against a local HTTP server that answers on a notification
 * path. Setup starts the server, points the server URL system property at it with a
 * {cloudProviderId} placeholder, and wires the onboard, UAMS and data-exchange services around an
 * in-memory DAO. Each test records onboarding state first and then sends a test message. The
 * server queues the Authorization header and body of every request, so a test can check what was
 * posted or that nothing was.
 */
package com.telletix.dpa.notification.platformconnect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectHttpClient;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectOnboardServiceImpl;
import com.telletix.dpa.plugin.platformconnect.cns.CNSDataExchangeService;
import com.telletix.dpa.plugin.platformconnect.dao.PlatformConnectDao;
import com.telletix.dpa.plugin.platformconnect.domain.PlatformConnectOnboardCreate;
import com.telletix.dpa.plugin.platformconnect.uams.UAMSServiceImpl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CNSNotificationServiceTest {

    /**
     * setUp sets this property and tearDown clears it, so it does not leak into other tests in the
     * same JVM. The handler listens under /na-01/, the region given at onboarding, in the place of
     * {cloudProviderId}.
     */
    private static final String SERVER_URL_PROPERTY = "com.zaltadex.platformconnect.serverUrl";

    /**
     * The server thread fills this queue and the test polls it, so the requests are handed over
     * safely and a test can wait with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Backs the DAO below: getValues returns a copy, and setValue with null removes the key.
     */
    private final Map<String, String> stored = new HashMap<>();
    private HttpServer server;
    private PlatformConnectOnboardServiceImpl onboardService;
    private CNSNotificationService cnsNotificationService;

    @BeforeEach
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only channel 42 matches, which is the channel of the contact that sendTest builds. Each
        // request gets 202, and a length of -1 means no response body.
        server.createContext("/na-01/v1/cns/channels/42/notifications", exchange -> {
            // Records the Authorization header, a space, then the UTF-8 request body.
            received.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so the actual port is read back from its address.
        System.setProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/{cloudProviderId}");

        PlatformConnectDao dao = new PlatformConnectDao() {
            @Override
            public Map<String, String> getValues() {
                return new HashMap<>(stored);
            }

            @Override
            public void setValue(String name, String value) {
                if (value == null) {
                    stored.remove(name);
                } else {
                    stored.put(name, value);
                }
            }

            @Override
            public void deleteAll() {
                stored.clear();
            }
        };
        // All three services share this one HTTP client.
        PlatformConnectHttpClient httpClient = new PlatformConnectHttpClient();
        onboardService = new PlatformConnectOnboardServiceImpl();
        onboardService.setPlatformConnectDao(dao);
        onboardService.setPlatformConnectHttpClient(httpClient);
        UAMSServiceImpl uamsService = new UAMSServiceImpl();
        uamsService.setPlatformConnectHttpClient(httpClient);
        CNSDataExchangeService exchangeService = new CNSDataExchangeService();
        exchangeService.setPlatformConnectOnboardService(onboardService);
        exchangeService.setUamsService(uamsService);
        exchangeService.setPlatformConnectHttpClient(httpClient);
        cnsNotificationService = new CNSNotificationService(exchangeService);
    }

    @AfterEach
    void tearDown() {
        // Clearing the property and stopping the server at once leaves no state for the next test.
        System.clearProperty(SERVER_URL_PROPERTY);
        server.stop(0);
    }

    private NotificationSendResult sendTest() {
        return cnsNotificationService.testService(new CNSContact(null, "Pager", ContactStatus.ACTIVE, null, 42, null, "PAGER", "DBA pager"));
    }

    @Test
    void nothingIsSentBeforeTheOnboardingCompletes() throws Exception {
        // Stores the onboarding information but never marks the onboarding as final.
        onboardService.updatePCOnboardInfo(new PlatformConnectOnboardCreate("na-01", "token-1", null));

        // The send reports ERROR, and the server receives nothing within 200 ms.
        assertEquals(NotificationSendResultType.ERROR, sendTest().getSendResultType());
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void testMessageIsPostedToTheChannelWithTheIngestionToken() throws Exception {
        onboardService.updatePCOnboardInfo(new PlatformConnectOnboardCreate("na-01", "token-1", null));
        // This call marks the onboarding as complete, the one step the first test leaves out.
        onboardService.updateFinalOnBoardStatus(true);

        NotificationSendResult result = sendTest();

        assertEquals(NotificationSendResultType.OK, result.getSendResultType(), result.getSendResultMessage());
        // Waits up to 5 seconds for the request to arrive.
        String request = received.poll(5, TimeUnit.SECONDS);
        // The token given at onboarding is sent as a bearer token. The JSON body starts with the
        // test notification title and contains the contact name in brackets.
        assertTrue(request.startsWith("Bearer token-1 {\"title\":\"DPA test notification\""), request);
        assertTrue(request.contains("[Pager]"), request);
    }
}
