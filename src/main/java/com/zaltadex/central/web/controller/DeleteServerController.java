/*
 * Deletes the remote repository named by the id parameter, for admin users and POST requests only.
 * A successful delete, a GET, or a missing id all end in a redirect to centralManage.cen. A delete
 * that reports false or throws a CentralException instead returns a JSON body with result failure
 * and a fixed reason.
 */
package com.zaltadex.central.web.controller;

import com.zaltadex.central.CentralException;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class DeleteServerController extends AbstractCentralController {

    @Override
    protected ModelAndView doHandleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (!isAdminUser()) {
            return new ModelAndView(new RedirectView("central.cen"));
        }

        String id = request.getParameter("id");
        if (StringUtils.isNotEmpty(id) && isPost(request)) {
            try {
                boolean deleted = centralService.removeRepositoryById(Long.valueOf(id));
                // Both outcomes are logged, and only a false result leads on to the JSON failure
                // response.
                logger.info("RemoteRepository with id {} {} from central", id, deleted ? "deleted" : "NOT deleted");
                if (!deleted) {
                    return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "failure", "reason", "Failed to delete central server."));
                }
            }
            catch (CentralException e) {
                // The cause's message is appended so the underlying error shows in the log, since
                // the JSON reason stays generic.
                StringBuilder msg = new StringBuilder();
                msg.append(e.getMessage());
                if (e.getCause() != null) {
                    msg.append(" Root cause: ").append(e.getCause().getMessage());
                }
                logger.error(msg.toString());
                return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "failure", "reason", "Failed to delete central server."));
            }
        }
        return new ModelAndView(new RedirectView("centralManage.cen"));

    }

    @Override
    protected boolean isAjaxCall(HttpServletRequest request) {
        return false;
    }

}
