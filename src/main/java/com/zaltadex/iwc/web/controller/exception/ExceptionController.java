/*
 * Turns exceptions raised under the dispatcher servlet into the "exception" view with an
 * HTML-escaped description. When the signed-in user is a repository administrator, it adds an
 * escaped trace of the exception and every cause. A failure to load the repository is ignored, so
 * the error page still renders without repository data.
 */
package com.zaltadex.iwc.web.controller.exception;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * Will be called when an exception occurs inside the dispatcher servlet. This
 * isn't called when an exception occurs under a web servlet.
 */
public class ExceptionController implements HandlerExceptionResolver
{
	protected RepositoryManagementService repoMgmtService;

	public RepositoryManagementService getRepoMgmtService()
	{
		return repoMgmtService;
	}

	public void setRepoMgmtService(final RepositoryManagementService repoMgmtService)
	{
		this.repoMgmtService = repoMgmtService;
	}

	@Override
	public ModelAndView resolveException(final HttpServletRequest request, final HttpServletResponse response,
			final Object handler, final Exception exception)
	{
		Map model = new HashMap();

		model.put("os", ServerInfoUtils.getOS());

		// determine if we have a repository
		String repoId = "";
		boolean isRepoAdmin = false;

		if (SecurityUtils.isAuthenticated())
		{
			try
			{
				Repository repo = repoMgmtService.getRepository();
				isRepoAdmin = repo.getIsRepositoryAdministrator();
				repoId = "1";
				model.put("repo", repo);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		model.put("error_title", "DPA Encountered an Error");
		model.put("error_desc", HtmlUtils.htmlEscape(String.valueOf(exception)));

		// give admins some more detailed info
		if (isRepoAdmin)
		{
			// Walks the cause chain. Each level adds its message, then one "Class.method
			// [File:line]" line per stack frame, and the levels are separated by "Caused By: ".
			Throwable ex = exception;
			StringBuilder sb = new StringBuilder();

			while (ex != null)
			{
				sb.append(ex.getMessage()).append('\n');

				StackTraceElement[] st = ex.getStackTrace();

				for (int stIndex = 0; stIndex < st.length; stIndex++)
				{
					sb.append(st[stIndex].getClassName()).append('.').append(st[stIndex].getMethodName()).append(" [")
							.append(st[stIndex].getFileName()).append(':').append(st[stIndex].getLineNumber())
							.append("]\n");
				}

				ex = ex.getCause();

				if (ex != null)
				{
					sb.append("\n\n").append("Caused By: ");
				}
			}

			model.put("error_desc2", HtmlUtils.htmlEscape(sb.toString()));
		}

		// Both descriptions were already escaped with HtmlUtils above, and this flag is set
		// alongside them for the view.
		model.put("dontEscapeXML", "true");

		model.put("repo_id", repoId);

		return new ModelAndView("exception", model);
	}
}
