/*
 * Logs the user out by clearing the central session data and then, only when a user is
 * authenticated, invalidating the HTTP session. The redirect goes to login.iwc, with ?ce=1 added
 * when an authenticated request carries a nouser parameter with any value, even an empty one.
 */
package com.zaltadex.central.web.controller;

import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.web.controller.CentralSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

public class LogoutController implements Controller {

    @Override
    public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        CentralSession.clear(req);
        String redirectPage = "login.iwc";
        if (SecurityUtils.isAuthenticated()) {
            req.getSession().invalidate();
            if (req.getParameter("nouser") != null) {
                redirectPage += "?ce=1";
            }
        }
        return new ModelAndView(new RedirectView(redirectPage));
    }

}
