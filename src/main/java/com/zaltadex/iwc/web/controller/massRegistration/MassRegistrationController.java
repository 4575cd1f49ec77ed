/*
 * Serves the mass-registration page to repository administrators, with a shared
 * MassRegistrationService holding the workflow between requests. Each request's "action" code
 * picks one step on that service: a pre-registration check from a server file or an uploaded file,
 * the registration itself, cancel, reset, done or a CSV template download. After the step, the
 * service's current state decides which results and counts go into the model for the
 * "massRegistration" view. "Done" answers with plain text through ResetView, and the template
 * download writes straight to the response and returns null. Failures land in "reg_error_desc"
 * through errorToView, or in "error_desc" when they reach the outer catch blocks.
 */
package com.zaltadex.iwc.web.controller.massRegistration;

import com.zaltadex.idc.wizard.domain.DtuLimitResult;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.massRegistration.MassRegistrationService;
import com.zaltadex.iwc.massRegistration.MassRegistrationState;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class MassRegistrationController extends AbstractRepoController {

  /**
   * These codes are matched against the "action" request parameter; an absent or unmatched code is
   * the initial call and goes straight to the state-based model building.
   */
  private static final String MASS_REG_PRE_REG_CHECK_ACTION = "3";
  private static final String MASS_REG_REGISTER_ACTION = "4";
  private static final String MASS_REG_DONE_ACTION = "6";
  private static final String MASS_REG_RESET_ACTION = "7";
  private static final String MASS_REG_CANCEL_PRE_REG_ACTION = "8";
  private static final String MASS_REG_CANCEL_REGISTER_ACTION = "9";
  private static final String MASS_REG_PRE_REG_CHECK_ACTION_UPLOADED_FILE = "10";
  private static final String MASS_REG_DOWNLOAD_TEMPLATE = "11";

  /**
   * One instance serves every request; it holds no fields, so sharing it is harmless.
   */
  private final ResetView resetView = new ResetView();

  /**
   * Injected through the setter and used without a null check, so it must be set before the first
   * request arrives.
   */
  private MassRegistrationService massRegistrationService;

  public void setMassRegistrationService(MassRegistrationService massRegistrationService) {
    this.massRegistrationService = massRegistrationService;
  }

  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    Map<String, Object> modelMap = getModelMap(request, response);
    try {
      final Repository repository = getRepository();
      // The anonymous subclass is caught by the IgniteSecurityException handler at the end of this
      // method, which shows a fixed message in the normal view instead of propagating.
      if (!repository.getIsRepositoryAdministrator()) {
        throw new IgniteSecurityException("You do not have permission to use mass registration.") {
          private static final long serialVersionUID = -7731706665745058017L;
        };
      }
      // Set before any service step so that service calls made during this request can resolve
      // messages.
      massRegistrationService.setMessageSourceAccessor(getMessageSourceAccessor());
      final String operation = request.getParameter("action");
      modelMap.put("action", operation);
      // The view receives the SSL setup and whether this request came over HTTPS.
      modelMap.put("sslIsConfigured", ServerInfoUtils.isSSL());
      modelMap.put("sslPort", ServerInfoUtils.getTomcatHttpsPort());
      modelMap.put("thisRequestUsesSsl", request.isSecure());

      //
      // The done and uploaded-file actions are only accepted as POST requests.
      //

      modelMap.put("massRegFileName", massRegistrationService.getMassRegistrationFileName());
      logger.debug("Database Action [{}]", operation);
      // The null check is needed because a switch on a null String throws NullPointerException; a
      // GET with done or uploaded-file gets methodNotAllowed.
      if (!isPost(request) && operation != null) {
        switch (operation) {
          case MASS_REG_DONE_ACTION:
          case MASS_REG_PRE_REG_CHECK_ACTION_UPLOADED_FILE:
            return methodNotAllowed(response, modelMap);
        }
      }

      //
      // Reset to initial blank form
      //

      if (MASS_REG_DONE_ACTION.equals(operation)) {
        // Done clears the workflow and answers with the text "done" instead of the page; the model
        // is not rendered.
        massRegistrationService.reset();
        return new ModelAndView(resetView, modelMap);
      }

      // Unlike done, reset falls through, so the page is redrawn from the freshly reset state.
      if (MASS_REG_RESET_ACTION.equals(operation)) {
        massRegistrationService.reset();
      }

      //
      // Run pre-registration check and display results
      //

      else if (MASS_REG_PRE_REG_CHECK_ACTION.equals(operation)
          || MASS_REG_PRE_REG_CHECK_ACTION_UPLOADED_FILE.equals(operation)) {
        try {
          if (MASS_REG_PRE_REG_CHECK_ACTION.equals(operation)) {
            massRegistrationService.runPreRegistrationCheckFromServerFile(repository);
          }
          else if (MASS_REG_PRE_REG_CHECK_ACTION_UPLOADED_FILE.equals(operation)) {
            final MultipartHttpServletRequest multipartRequest = getMultipartRequest(request);
            if (multipartRequest == null) {
              return errorToView(getMessage("mass.reg.file.request.error"), modelMap);
            }
            final MultipartFile multipartFile = multipartRequest.getFile("mass_reg_file");
            if (multipartFile == null) {
               return errorToView(getMessage("mass.reg.file.request.error"), modelMap);
            }
            // The parameter is in kilobytes: a value of 512 gives 524288 bytes, and the error
            // message shows 512 again by dividing back.
            final int sizeLimit = getIgniteParameterService()
                .getRepositoryParameterValue(Parameter.UPLOADED_FILE_SIZE_LIMIT).getInteger() * 1_024;
            if (multipartFile.getSize() > sizeLimit) {
              return errorToView(
                  getMessage("file.size.exceed", new String[]{ Integer.toString(sizeLimit / 1_024) }),
                  modelMap);
            }
            // The stream is closed here only when the service throws; the message then goes to the
            // view.
            final InputStream inputStream = multipartFile.getInputStream();
            try {
              massRegistrationService.runPreRegistrationCheckFromUploadedFile(repository, inputStream);
            }
            catch (Exception e) {
              FileUtils.closeInputStream(inputStream);
              return errorToView(e.getMessage(), modelMap);
            }
          }
        }
        catch (IllegalArgumentException e) {
          return errorToView(e.getMessage(), modelMap);
        }
        catch (Exception e) {
          String task = e.getMessage();
          String regError2 = "";
          if (e.getCause() != null) {
            regError2 = e.getCause().toString();
          }
          logger.error("{} {}", task, regError2, e);
          modelMap.put("reg_error_desc", task);
          modelMap.put("reg_error_desc2", regError2.trim());
        }
      }

      //
      // Run the final database registration and show results
      //

      else if (MASS_REG_REGISTER_ACTION.equals(operation)) {
        // Any exception from the registration is handled by the outer catch and shown through
        // "error_desc".
        massRegistrationService.runRegistration(repository);
      }

      //
      // Download template
      //

      else if (MASS_REG_DOWNLOAD_TEMPLATE.equals(operation)) {
         // Re-set action to the value of "action_selected"
         modelMap.put("action", request.getParameter("action_selected"));

         // On success massRegTemplateToView returns null because it has already written the
         // response.
         try {
           return massRegTemplateToView(response, modelMap);
         } catch (Exception e) {
           return errorToView(e.getMessage(), modelMap);
         }
      }

      //
      // Must be one of three things:
      //   Initial Call
      //   Cancel Preregistration
      //   Cancel Registration
      //
      else if (MASS_REG_CANCEL_PRE_REG_ACTION.equals(operation)
          || MASS_REG_CANCEL_REGISTER_ACTION.equals(operation)) {
        // Both cancel codes stop whatever phase is running; the state read below then reflects the
        // cancellation.
        massRegistrationService.cancel();
      }

      //
      // Collect information for initial page, or results of registration if any
      //
      if (massRegistrationService.getState() == MassRegistrationState.PRE_REGISTRATION_STARTED
          || massRegistrationService.getState() == MassRegistrationState.PRE_REGISTRATION_CANCELLED
          || massRegistrationService.getState() == MassRegistrationState.PRE_REGISTRATION_FINISHED) {
        // The state is read after the action has run, so the list shown belongs to the
        // pre-registration that just started, was cancelled or finished.
        modelMap.put("resultList", massRegistrationService.getRegistrationResultList());
        if (massRegistrationService.getState() == MassRegistrationState.PRE_REGISTRATION_FINISHED) {
          modelMap.put("showScalabilityMsg", massRegistrationService.isScalabilityRequirementChanged());
          int dbCount = massRegistrationService.getMonitoredDatabasesCount();
          modelMap.put("dbCount", dbCount);
          int regDbCount = massRegistrationService.getRegistrationCount();
          // The total adds databases already monitored to those about to be registered, e.g. 40
          // monitored plus 10 new gives 50.
          modelMap.put("totalDbCount", dbCount + regDbCount);
          modelMap.put("regDbCount", regDbCount);
          final DtuLimitResult dtuLimitResult = massRegistrationService.getDtuLimitResult();
          // Reaching the DTU limit is only logged here; the view receives dtuLimitResult and
          // decides what to show.
          if (dtuLimitResult.isDtuLimitReached()) {
            String dtuError = getMessage("mass.reg.dtuLimitReached",
                new Object[] { dtuLimitResult.getCurrentDtuLimit(),
                    dtuLimitResult.getConsumedDtu(), dtuLimitResult.getProjectedDtu() });
            logger.info(dtuError);
          }
          modelMap.put("dtuLimitResult", dtuLimitResult);
        }
      }
      // These states cover registration running, warned, cancelled or finished; any of them
      // exposes the registration result list.
      if (Stream.of(
          MassRegistrationState.REGISTRATION_STARTED, MassRegistrationState.REGISTRATION_LOW_MEMORY,
          MassRegistrationState.REGISTRATION_SLOW_SQL_STATS,
          MassRegistrationState.REGISTRATION_CANCELLED, MassRegistrationState.REGISTRATION_CANCELLED_FINISHED,
          MassRegistrationState.REGISTRATION_FINISHED)
          .anyMatch(state -> state == massRegistrationService.getState())) {
        List<?> registrationResultList = massRegistrationService.getRegistrationResultList();
        modelMap.put("resultList", registrationResultList);
        if (massRegistrationService.getState() == MassRegistrationState.REGISTRATION_FINISHED
            || massRegistrationService.getState() == MassRegistrationState.REGISTRATION_CANCELLED_FINISHED) {
          modelMap.put("databasesRegistered", massRegistrationService.getDatabasesRegistered());
          // Here regDbCount is the number of result rows, not getRegistrationCount as in the
          // pre-registration branch.
          modelMap.put("regDbCount", registrationResultList.size());
        }
      }

      //
      // Return to initial view and reset registration state
      //
      if (massRegistrationService.getState() == MassRegistrationState.PRE_REGISTRATION_ERROR) {
        // The message is read before reset is called, so the view shows the error from the failed
        // check.
        final String error = massRegistrationService.getErrorMsg();
        massRegistrationService.reset();
        return errorToView(error, modelMap);
      }
      // Every path that renders the normal page ends here with the state and error message for the
      // view.
      modelMap.put("state", massRegistrationService.getState());
      modelMap.put("error", massRegistrationService.getErrorMsg());
      return new ModelAndView("massRegistration", "model", modelMap);
    } catch (IgniteSecurityException e) {
      // A fixed message is shown regardless of the exception's own text.
      String error = "You do not have permission to use mass registration.";
      logger.warn(error);
      modelMap.put("error_desc", error);
      return new ModelAndView("massRegistration", "model", modelMap);
    } catch (Exception e) {
      // The exception's toString and any cause go into the model so the page still renders with
      // details.
      String error = "Mass Registration Error: " + e;
      String error2 = "";
      if (e.getCause() != null) {
        error2 = getMessage("err.caused.by", new String[]{ e.getCause().toString() });
      }
      logger.error("{} {}", error, error2, e);
      modelMap.put("error_desc", error);
      modelMap.put("error_desc2", error2);
      return new ModelAndView("massRegistration", "model", modelMap);
    }
  }

  /**
   * Every error path that uses this helper shows the same view, with the message under
   * "reg_error_desc".
   */
  private ModelAndView errorToView(String message, Map<String, Object> modelMap) {
    modelMap.put("reg_error_desc", message);
    logger.error(message);
    return new ModelAndView("massRegistration", "model", modelMap);
  }

  /**
   * Undoes the download headers so that an error page that follows is served as HTML, not as an
   * attachment.
   */
  private void resetResponse(HttpServletResponse response) {
    response.setContentType("text/html");
    response.setHeader("Content-Disposition", "");
  }

  /**
   * Sets attachment headers, writes the service's CSV bytes and flushes; a null return tells
   * Spring the response is already complete.
   */
  private ModelAndView massRegTemplateToView(HttpServletResponse response, Map<String, Object> modelMap) {
    String templateName = massRegistrationService.getMassRegistrationTemplateName();
    try {
      response.setContentType("application/x-download");
      response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
      response.setHeader("Content-Disposition", "attachment; filename=" + templateName);
      final OutputStream out = response.getOutputStream();
      out.write(massRegistrationService.createCsvTemplate());
      out.flush();
      return null;
    } catch (IOException e) {
      // Headers set for the download must be cleared before falling back to the HTML error view.
      resetResponse(response);
      return errorToView(e.getMessage(), modelMap);
    }
  }

  /**
   * Renders the bare text "done" as the reply to the done action, ignoring the model.
   */
  private final class ResetView implements View {
    public String getContentType() {
      return MediaType.TEXT_PLAIN_VALUE;
    }

    @Override
    public void render(Map<String, ?> model, @NotNull HttpServletRequest request, HttpServletResponse response) throws Exception {
      response.setContentType(MediaType.TEXT_PLAIN_VALUE);
      response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
      final PrintWriter out = response.getWriter();
      out.print("done");
    }
  }
}
