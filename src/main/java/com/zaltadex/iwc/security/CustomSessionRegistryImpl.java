/*
 * Keeps an in-memory registry of sessions per principal in two concurrent maps: principals maps
 * each principal to the set of its session ids, and sessionIds maps each id to its session entry.
 * registerNewSession and removeSessionInformation keep both maps in step, and a session-destroyed
 * event removes its entry. updateNewSession, called from the session control strategy, registers
 * the request's session when missing and stores the client address and a resolved host name on its
 * entry.
 */
package com.zaltadex.iwc.security;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.util.Assert;

/**
 * Base implementation of {@link SessionRegistry}.
 *
 * @see
 *     org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy
 */
public class CustomSessionRegistryImpl implements
        ApplicationListener<SessionDestroyedEvent>, SessionRegistry {
  private static final Logger LOGGER = LoggerFactory
          .getLogger(SessionRegistryImpl.class);

  /**
   * A principal's key is dropped when its last session id is removed.
   */
  private final ConcurrentMap<Object, Set<String>> principals;
  /**
   * Holds the session entries; the sets in principals refer to them by id.
   */
  private final Map<String, SessionInformation> sessionIds;

  public CustomSessionRegistryImpl() {
    this.principals = new ConcurrentHashMap<>();
    this.sessionIds = new ConcurrentHashMap<>();
  }

  public List<Object> getAllPrincipals() {
    return new ArrayList<>(principals.keySet());
  }

  public List<SessionInformation> getAllSessions(Object principal,
                                                 boolean includeExpiredSessions) {
    final Set<String> sessionsUsedByPrincipal = principals.get(principal);

    if (sessionsUsedByPrincipal == null) {
      return Collections.emptyList();
    }

    List<SessionInformation> list = new ArrayList<>(
            sessionsUsedByPrincipal.size());

    for (String sessionId : sessionsUsedByPrincipal) {
      SessionInformation sessionInformation = getSessionInformation(sessionId);

      // An id in a principal's set can lack an entry if it was removed from sessionIds in between,
      // so such ids are skipped.
      if (sessionInformation == null) {
        continue;
      }

      // Expired sessions stay registered until removed and are returned only when
      // includeExpiredSessions is true.
      if (includeExpiredSessions || !sessionInformation.isExpired()) {
        list.add(sessionInformation);
      }
    }

    return list;
  }

  public SessionInformation getSessionInformation(String sessionId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");

    return sessionIds.get(sessionId);
  }

  /**
   * Destroyed sessions are removed from both maps through removeSessionInformation, which ignores
   * unknown ids.
   */
  @Override
  public void onApplicationEvent(SessionDestroyedEvent event) {
    String sessionId = event.getId();
    removeSessionInformation(sessionId);
  }

  public void refreshLastRequest(String sessionId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");

    SessionInformation info = getSessionInformation(sessionId);

    if (info != null) {
      info.refreshLastRequest();
    }
  }

  public void registerNewSession(String sessionId, Object principal) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");
    Assert.notNull(principal, "Principal required as per interface contract");

    LOGGER.debug("Registering session {}, for principal {}", sessionId,
            principal);

    // Registering an existing id again first removes it, so the id leaves its old principal's set
    // before being added under the new principal.
    if (getSessionInformation(sessionId) != null) {
      removeSessionInformation(sessionId);
    }

    CustomSessionInformation info = new CustomSessionInformation(principal, sessionId, new Date());

    sessionIds.put(sessionId, info);

    Set<String> sessionsUsedByPrincipal = principals.get(principal);

    // Two threads may build a set for the same principal at once. putIfAbsent keeps the first one
    // stored and the other thread switches to it, so no session id lands in a discarded set.
    if (sessionsUsedByPrincipal == null) {
      // CopyOnWriteArraySet lets getAllSessions iterate while ids are added or removed.
      sessionsUsedByPrincipal = new CopyOnWriteArraySet<>();

      Set<String> prevSessionsUsedByPrincipal = principals.putIfAbsent(
              principal, sessionsUsedByPrincipal);

      if (prevSessionsUsedByPrincipal != null) {
        sessionsUsedByPrincipal = prevSessionsUsedByPrincipal;
      }
    }

    sessionsUsedByPrincipal.add(sessionId);

    LOGGER.trace("Sessions used by '{}' : {}", principal,
            sessionsUsedByPrincipal);
  }

  public void removeSessionInformation(String sessionId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");

    SessionInformation info = getSessionInformation(sessionId);

    if (info == null) {
      return;
    }

    LOGGER.trace("Removing session {} from set of registered sessions",
            sessionId);

    // The entry is removed before the principal's set is updated; the early return below covers a
    // principal whose set is already gone.
    sessionIds.remove(sessionId);

    Set<String> sessionsUsedByPrincipal = principals.get(info.getPrincipal());

    if (sessionsUsedByPrincipal == null) {
      return;
    }

    LOGGER.debug("Removing session {} from principal's set of registered sessions", sessionId);

    sessionsUsedByPrincipal.remove(sessionId);

    if (sessionsUsedByPrincipal.isEmpty()) {
      // No need to keep object in principals Map anymore

      LOGGER.debug("Removing principal {} from registry", info.getPrincipal());
      principals.remove(info.getPrincipal());
    }

    LOGGER.trace("Sessions used by '{}' : {}", info.getPrincipal(),
            sessionsUsedByPrincipal);
  }

  public void updateNewSession(HttpServletRequest request, Object principal) {
    final HttpSession session = request.getSession();
    String sessionId = session.getId();

    // Only an unregistered id is registered here, so an existing entry keeps its creation date and
    // principal.
    if (!sessionIds.containsKey(sessionId)) {
      registerNewSession(sessionId, principal);
    }

    SessionInformation sessionInformation = sessionIds.get(sessionId);

    // Only CustomSessionInformation entries can hold host and address; other entries are left
    // untouched.
    if (sessionInformation instanceof CustomSessionInformation) {
      String remoteAddress = request.getRemoteAddr();
      InetAddress ia;
      try {
        // The IPv4 and IPv6 loopback addresses are mapped to the local machine, so the host
        // becomes this server's name instead of a loopback name.
        switch (remoteAddress) {
          case "127.0.0.1":
          case "0:0:0:0:0:0:0:1":
            ia = InetAddress.getLocalHost();
            break;
          default:
            // For other addresses getHostName may perform a reverse DNS lookup; if it finds no
            // name, it returns the address text.
            ia = InetAddress.getByName(remoteAddress);
            break;
        }
        ((CustomSessionInformation) sessionInformation).setHost(ia.getHostName());
        ((CustomSessionInformation) sessionInformation).setAddress(remoteAddress);
      } catch (Exception ex) {
        ((CustomSessionInformation) sessionInformation).setHost(remoteAddress);
        ((CustomSessionInformation) sessionInformation).setAddress(remoteAddress);
      }
    }
  }
}
