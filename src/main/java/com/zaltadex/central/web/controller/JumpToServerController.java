/*
 * Builds the redirect that sends the logged-in user to a remote server chosen by the dest
 * parameter. The target is the repository's base URL, plus an optional database page, then these
 * query parameters: the URL-encoded local central URL, a time-based code computed from that local
 * URL, and a login token that the central service creates from the current user's name and
 * password. If the repository can't be found, or the code or token fails, the error is logged and
 * that part is left out instead of stopping the request.
 */
package com.zaltadex.central.web.controller;

import com.zaltadex.central.RemoteRepository;
import com.zaltadex.central.util.CentralUtils;
import com.telletix.dpa.security.TimeBasedCodeService;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class JumpToServerController extends AbstractCentralController {

    /**
     * Injected through the setter and used only to compute the secCode value.
     */
    private TimeBasedCodeService timeBasedCodeService;

    public void setTimeBasedCodeService(TimeBasedCodeService timeBasedCodeService) {
        this.timeBasedCodeService = timeBasedCodeService;
    }

    @Override
    protected ModelAndView doHandleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String username = getLoggedInUsername(request);
        String password = getLoggedInPassword(request);
        String repoId = request.getParameter("dest");
        String dbId = request.getParameter("db_id");

        Map<String, Object> model = getModelMap(request, response);
        StringBuilder url = new StringBuilder();

        // A missing or non-numeric dest makes getRemoteRepository return null, and then nothing is
        // appended to the URL.
        RemoteRepository remoteRepo = getRemoteRepository(repoId);
        if (remoteRepo != null) {
            url.append(CentralUtils.getRemoteIgniteUrl(remoteRepo));

            // Without db_id the link is base?centralUrl=..., while db_id=5 with ag=true gives
            // base/ng/agStatus?db_id=5&centralUrl=....
            if (dbId == null) {
                url.append("?"); // in case we want to continue adding centralUrl
            }
            else {
                String ag = request.getParameter("ag");
                String rac = request.getParameter("repo_id");
                // parseBoolean is true only for "true" in any case, so a missing ag parameter
                // selects database.iwc.
                boolean isAg = Boolean.parseBoolean(ag);

                if (isAg) {
                    url.append("/ng/agStatus?db_id=").append(dbId);
                }
                else {
                    url.append("/database.iwc?db_id=").append(dbId);
                }
                if (rac != null) {
                    url.append("&repo_id=").append(rac);
                }
                // if there is path multi instance drill down date
                String pmIntDate = request.getParameter("pm");
                if (pmIntDate != null) {
                    url.append("&pm=").append(pmIntDate);
                }
                url.append("&"); // in case we want to continue adding centralUrl
            }

            // add encoded central url
            url.append("centralUrl=").append(getEncodeCentralUrl(request));

            // add sec code for remote server to validate request
            try {
                url.append('&').append("secCode=").append(timeBasedCodeService.getCurrentCode(CentralUtils.getLocalCentralUrl(request)));
            }
            catch (GeneralSecurityException e) {
                logger.error("Failed to get secure code", e);
            }

            // create single signon token and send along
            getAndAddToken(url, remoteRepo, username, password, CentralUtils.getUserAgent(request));
            model.put("url", url.toString());
        }

        return new ModelAndView(new RedirectView(url.toString()));
    }

    /**
     * Any exception, including NumberFormatException from a null or non-numeric id, is logged and
     * turns into a null result. The full stack trace is logged only when trace logging is on.
     */
    private RemoteRepository getRemoteRepository(String id) {
        RemoteRepository repo = null;
        try {
            repo = centralService.getRemoteRepositoryById(Long.valueOf(id));
        }
        catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.warn("Error getting Remote Repository by ID, {}", id, e);
            }
            else {
                logger.warn("Error getting Remote Repository by ID, {}. {}", id, e.toString());
            }
        }
        return repo;
    }

    /**
     * Appends &tkn=<token> only when the service returns a non-null token. Errors are logged the
     * same way as in getRemoteRepository and leave the URL without a token.
     */
    private void getAndAddToken(StringBuilder url, RemoteRepository remoteRepo, String username, String password, String userAgent) {
        if (remoteRepo != null) {
            String tknName = "tkn";
            try {
                String token = centralService.createTokenForUser(remoteRepo, username, password, userAgent);
                if (token != null) {
                    url.append("&").append(tknName).append("=").append(token);
                }
            }
            catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.warn("Error creating login token on remote server {}", remoteRepo.getId(), e);
                }
                else {
                    logger.warn("Error creating login token on remote server {}. {}", remoteRepo.getId(), e.toString());
                }
            }
        }
    }

    /**
     * Returns null when there is no local central URL. Otherwise it encodes the value as UTF-8
     * form data, so its own ?, & and / characters don't break the outer query string.
     */
    private String getEncodeCentralUrl(HttpServletRequest request) {
        String localCentralUrl = CentralUtils.getLocalCentralUrl(request);
        String result = null;
        if (localCentralUrl != null) {
            result = URLEncoder.encode(localCentralUrl, StandardCharsets.UTF_8);
        }
        return result;
    }

    @Override
    protected boolean isAjaxCall(HttpServletRequest request) {
        return false;
    }

}
