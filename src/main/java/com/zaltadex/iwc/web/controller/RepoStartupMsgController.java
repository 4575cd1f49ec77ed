package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * The RepoStartupMsgController is used to present startup information to the user.
 *
 */
public class RepoStartupMsgController implements Controller {
    /**
     * The action code that asks for a status poll; it is also echoed back at the end of each poll
     * reply.
     */
    private static final String ACTION_STARTED_CHECK = "99";

    /**
     * Controller main entry point.
     *
     * @param request  The HttpServletRequest.
     * @param response The HttpServletResponse.
     *
     * @return The ModelAndView.
     *
     * @throws Exception When a bad thing happens.
     *
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // With action=99 it writes a plain-text status for polling; otherwise it renders the
        // startup page with the current IDC state.
        Map<String, Object> model;
        ModelAndView modelAndView;

        // Put IDC startup state in the model
        model = new HashMap<String, Object>();
        IDCState state = IDCStateProviderService.getState();
        model.put("idcState", state);

        String action = request.getParameter("action");

        if (StringUtils.isNotEmpty(action) && ACTION_STARTED_CHECK.equals(action)) {
            // return state info
            if (IDCState.STARTED == state) {
                modelAndView = this.startedAction(response);
            } else if (state.isErrorState()) {
                modelAndView = this.errorAction(response);
            } else {
                modelAndView = this.stillStartingAction(response);
            }

        } else {
            modelAndView = new ModelAndView("repoStartupMsg", model);
        }

        return modelAndView;
    }

    /**
     * default ajax response
     *
     * @param response the response object
     *
     * @return ModelAndView null object for AJAX
     *
     * @throws IOException the failure exception
     *
     */
    private ModelAndView stillStartingAction(HttpServletResponse response) throws IOException {
        return this.ajaxAction(response, "waiting");
    }

    /**
     * success ajax response
     *
     * @param response the response object
     *
     * @return ModelAndView null object for AJAX
     *
     * @throws IOException the failure exception
     *
     */
    private ModelAndView startedAction(HttpServletResponse response) throws IOException {
        return this.ajaxAction(response, "complete");
    }

    /**
     * error ajax response
     *
     * @param response the response object
     *
     * @return ModelAndView null object for AJAX
     *
     * @throws IOException the failure exception
     *
     */
    private ModelAndView errorAction(HttpServletResponse response) throws IOException {
        return this.ajaxAction(response, "error");
    }

    /**
     * handle all ajax requests
     *
     * @param response the response object
     * @param status   the status for the response
     *
     * @return ModelAndView has nothing returned back here so we must send a null object back
     *
     * @throws IOException the failure exception
     *
     */
    private ModelAndView ajaxAction(HttpServletResponse response, String status) throws IOException {
        // Writes "status|99" straight to the response, for example "complete|99". Returning null
        // tells Spring MVC the response is already handled, so no view is rendered.
        StringBuilder responseBuffer = new StringBuilder();

        responseBuffer.append(status).append("|").append(ACTION_STARTED_CHECK);

        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();

        out.write(responseBuffer.toString());

        out.flush();

        return null;
    }
}
