package com.zaltadex.idc.wizard.exception.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.webflow.execution.repository.NoSuchFlowExecutionException;

/**
 * Resolver that logs every exception and sends expired flow executions back to the entrance page
 * instead of an error view.
 */
public class WizardExceptionHandler extends SimpleMappingExceptionResolver {

  @Override
  public ModelAndView resolveException(
      HttpServletRequest request,
      HttpServletResponse response,
      Object handler,
      Exception e) {
    logger.warn(
        "An exception was caught in the Wizard code. Redirecting to the entrance page.",
        e);

    // If the flow execution no longer exists, redirect to the entrance page
    if (e instanceof NoSuchFlowExecutionException) {
      // The second argument false makes the URL absolute to the server root rather than relative
      // to the servlet context.
      return new ModelAndView(new RedirectView("/iwc/ng/options", false));
    }

    // A null result lets the next resolver in the chain try to handle the exception.
    ModelAndView mv;
    // Determine the name of the error page that will be
    // displayed
    String viewName = determineViewName(e, request);
    if (viewName != null) {
      // If a view name was found, return the appropriate
      // view
      mv = getModelAndView(viewName, e, request);
    } else {
      // If no view name was found, this ExceptionResolver
      // is unable to handle the exception. Return null and
      // pass the exception to the next resolver
      mv = null;
    }

    return mv;
  }

}
