/*
 * Handles POSTs that create, edit, test, enable or disable a remote repository, and answers each
 * with a JSON map whose result is success or failed, plus an optional error. Non-admins are
 * redirected, and non-POST requests get a 405 with a JSON error. The save and test actions build a
 * new repository object from the form fields, while enable and disable load the stored one and set
 * its flag. Test only checks the connection. The other actions save the object and, when the save
 * succeeds, remove its host and port from the session blacklist.
 */
package com.zaltadex.central.web.controller;

import com.zaltadex.central.CentralException;
import com.zaltadex.central.RemoteConnectionTestResult;
import com.zaltadex.central.RemoteRepository;
import com.zaltadex.central.util.CentralRetryHelper;
import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.web.controller.CentralSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class UpdateServerController extends AbstractCentralController {

    @Override
    protected ModelAndView doHandleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (!isAdminUser()) {
            return new ModelAndView(new RedirectView("central.cen"));
        }

        Map<String, String> attrs = new HashMap<>();

        if (!isPost(request)) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            attrs.put("result", "failed");
            attrs.put("error", "Invalid action.");
            return new ModelAndView(new MappingJackson2JsonView(), attrs);
        }

        RemoteRepository updateRepo = null;
        boolean success = false;
        String errorMsg = null;


        String action = request.getParameter("action");
        String id = request.getParameter("id");
        if ("save".equals(action) || "test".equals(action)) {

            String displayName = request.getParameter("displayName");
            String[] ssl = request.getParameterValues("ssl");
            String server = request.getParameter("server");
            String port = request.getParameter("port");
            String notes = request.getParameter("notes");
            String enabled = request.getParameter("enabled");

            updateRepo = new RemoteRepository();
            // An empty id leaves the id unset on the new object.
            if (StringUtils.isNotEmpty(id)) {
                updateRepo.setId(Long.valueOf(id));
            }

            updateRepo.setDisplayName(displayName);
            // Only the presence of an ssl parameter counts, so any value, even an empty one,
            // selects https.
            updateRepo.setProtocol(ssl == null ? "http" : "https");
            updateRepo.setServer(server.trim());
            updateRepo.setPort(Integer.valueOf(port));
            updateRepo.setNotes(notes);
            // Boolean.valueOf is true only for "true" in any case, so a missing enabled field
            // gives false.
            updateRepo.setEnabled(Boolean.valueOf(enabled));
        }
        else if ("enable".equals(action) || "disable".equals(action)) {
            try {
                updateRepo = centralService.getRemoteRepositoryById(Long.valueOf(id));
                updateRepo.setEnabled("enable".equals(action));
                if (!updateRepo.getEnabled()) {
                    centralService.clearCacheByRepo(updateRepo);
                }
            }
            catch (Exception e) {
                // If the lookup fails, updateRepo stays null, so the save branch is skipped and
                // the response reports failed with no error text.
                logger.error("Error updating enabled flag on remote repository {}", id, e);
            }
        }

        // Test never saves. An SSL result sets useSsl to true and copies no error, while a non-SSL
        // result copies the test's error message.
        if ("test".equals(action)) {

            RemoteConnectionTestResult testResult = centralService.testRepoConnection(updateRepo);
            success = testResult.isSuccess();
            if (testResult.isSsl()) {
                attrs.put("useSsl", "true");
            }
            else {
                attrs.put("useSsl", "false");
                errorMsg = testResult.getError();
            }
        }
        else if (updateRepo != null) {

            try {
                String user = getLoggedInUsername(request);
                RemoteRepository savedRemoteRepo = centralService.saveRemoteRepository(updateRepo, user);
                if (savedRemoteRepo != null) {
                    success = true;
                    removeFromBlackList(request, updateRepo);
                }
                // Runs whether or not the save returned an entry. When this server is not a
                // central host, it resets the session's cached local central URL to null.
                if (!centralService.isCentralHost()) {
                    CentralSession.get(request).setLocalCentralUrl(null);
                }
            }
            catch (CentralException e) {
                errorMsg = e.getMessage();
            }
        }

        if (success) {
            attrs.put("result", "success");
        }
        else {
            attrs.put("result", "failed");
            if (errorMsg != null) {
                attrs.put("error", errorMsg);
            }
        }

        return new ModelAndView(new MappingJackson2JsonView(), attrs);
    }

    /**
     * Every action this controller answers with JSON counts as an AJAX call, and any other or
     * missing action returns false.
     */
    @Override
    protected boolean isAjaxCall(HttpServletRequest request) {
        String action = request.getParameter("action");
        boolean ajaxAction = "enable".equals(action) || "disable".equals(action) || "test".equals(action) || "save".equals(action);
        return ajaxAction;
    }

    /**
     * Any exception, such as a missing session or a failing blacklist map, is swallowed, so a
     * failure here never changes the JSON result of a save that has already succeeded.
     */
    private void removeFromBlackList(HttpServletRequest request, RemoteRepository repo) {
        try {
            CentralSession session = CentralSession.get(request);
            Map<String, CentralRetryHelper> blackList = session.getBlacklist();
            if (blackList != null) {
                blackList.remove(CentralUtils.getRepoHostAndPort(repo));
            }
        }
        catch (Exception e) {
        }
    }

}
