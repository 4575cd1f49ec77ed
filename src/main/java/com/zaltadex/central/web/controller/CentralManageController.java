/*
 * Renders the admin page that lists remote repositories, sending non-admin users back to
 * central.cen and showing the error view while a license overallocation exists. When the
 * repository list comes back empty, an entry describing this server, built from the incoming
 * request, is saved under the logged-in user's name. A CentralException from loading or saving
 * goes to handleException and the manage view is still returned, holding whatever model entries
 * were set before the failure.
 */
package com.zaltadex.central.web.controller;

import com.zaltadex.central.CentralException;
import com.zaltadex.central.CentralFlags;
import com.zaltadex.central.RemoteRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class CentralManageController extends AbstractCentralController {

    @Override
    protected ModelAndView doHandleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!isAdminUser()) {
            return new ModelAndView(new RedirectView("central.cen"));
        }

        Map<String, Object> model = getModelMap(request, response);

        // license overallocation blocks the manage page
        if (getLicenseStateService().getLicenseOverallocationExists()) {
            setOverallocationMessage(getMessage("main.error.title"), model);
            return new ModelAndView("error", model);
        }

        // Set before the repository lookup, so this flag stays in the model even when the lookup
        // throws.
        model.put("centralEnabled", CentralFlags.isCentralHost(repoMgmtService));
        try {
            List<RemoteRepository> repos = centralService.getRemoteRepositories();

            // add local repo if no repos exist
            if (repos.isEmpty()) {
                String user = getLoggedInUsername(request);
                RemoteRepository repo = getLocalRepository(request);
                // If the save returns null, the empty list from the lookup is kept and the page
                // shows no repositories.
                RemoteRepository savedRepo = centralService.saveRemoteRepository(repo, user);
                if (savedRepo != null) {
                    // The saved entry replaces the empty repos list put in the model below, so
                    // the page shows it at once.
                    repo = savedRepo;
                    repos = Collections.singletonList(repo);
                }

            }
            model.put("repositories", repos);
        }
        catch (CentralException e) {
            handleException(e, model);
        }
        return new ModelAndView("central/manage", "model", model);
    }

    @Override
    protected boolean isAjaxCall(HttpServletRequest request) {
        return false;
    }

    /**
     * Builds an unsaved entry for this host, using the host name and port the client used in its
     * request. The protocol follows request.isSecure(), so a plain request to example:8080 gives
     * http on port 8080.
     */
    private RemoteRepository getLocalRepository(HttpServletRequest request) {
        String host = request.getServerName();
        int port = request.getServerPort();
        RemoteRepository repo = new RemoteRepository();
        repo.setServer(host);
        repo.setPort(port);
        repo.setDisplayName("Central DPA server");
        String protocol = request.isSecure() ? "https" : "http";
        repo.setProtocol(protocol);
        repo.setIsCentralHost(Boolean.TRUE);
        return repo;
    }

}
