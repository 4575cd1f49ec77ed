/*
 * Deletes a saved report. Only POST requests are accepted, and a logged-in user is required. The
 * "rptId" request parameter is passed to the report service together with the current repository.
 * Success renders the configured view without an "err" entry. Any failure puts an "err" message
 * into the model and renders the same view.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class DeleteReportController extends AbstractReportController
{
    private View view;

    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
                                      HttpServletResponse response)
            throws Exception
    {
        Map<String, Object> model = new HashMap<>();

        if (!isPost(request))
        {
            // Non-POST requests stop here with an empty model, before the user or the repository
            // is touched.
            return methodNotAllowed(view, response, model);
        }

        String errstr = "An unknown error occurred.";
        // The flag starts true and is cleared only for a privilege failure, so that case reaches
        // the view with its message but skips the error-level log below.
        boolean error = true;

        IgniteUserDetails userDetails = getIgniteUserDetails();

        if (userDetails != null)
        {
            String id = request.getParameter("rptId");
            model.put("user", userDetails.getUsername());

            try
            {
                Repository repo = getRepository();

                getReportService().deleteReport(repo, id);

                // Returning early on success means "err" is never set, which is how the view can
                // tell success from failure.
                return new ModelAndView(view, model);
            }
            catch (InsufficientDatabasePrivilegesException ide)
            {
                errstr = ide.getMessage();
                logger.debug("Report Deletion Error: {}", ide.toString());
                error = false;
            }
            catch (Throwable t)
            {
                // Other failures keep the generic text and append the throwable's message in
                // brackets, for example "An unknown error occurred.\n\r[timeout]".
                errstr += "\n\r[" + t.getMessage() + "]";
                logger.debug("Couldn't delete report", t);
            }
        }
        else
        {
            // An expired session leaves the flag true, so this message is also logged as an error.
            errstr = "User session has expired";
        }

        if (error)
        {
            logger.error(errstr);
        }

        model.put("err", errstr);

        return new ModelAndView(view, model);
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }

}
