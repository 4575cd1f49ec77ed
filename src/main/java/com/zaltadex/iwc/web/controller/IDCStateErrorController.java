/*
 * Builds the error page shown when the application's startup state is in an error condition. The
 * handler reads the current state from the static state provider and picks a message key for it.
 * Some states format their description directly with arguments such as versions, URLs or the
 * repository name; the rest are resolved from the key after the switch. Error details come from
 * the state's stored exception or message, and a repository label and the server OS are added. A
 * retry page and link are offered for most states, with the page restricted to internal links and
 * both values HTML-escaped. The two private helpers turn an exception into the detail text.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.CommonConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.CommonDatabaseConnectionException;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.iwc.utils.RedirectionUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;

public class IDCStateErrorController extends ApplicationObjectSupport implements Controller {

	private static final Logger LOGGER = LoggerFactory.getLogger(IDCStateErrorController.class);

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		MessageSourceAccessor messageSourceAccessor = getMessageSourceAccessor();
		
		IDCState state = IDCStateProviderService.getState();
		// "page" and "link" name where the "try again" action should lead; they are filtered and
		// escaped before reaching the model.
		String tryAgainPage = request.getParameter("page");
		String tryAgainPageLink = request.getParameter("link");
		// Without a page, the retry target defaults to the login page.
		if (!StringUtils.hasLength(tryAgainPage)) tryAgainPage = "login.iwc";

		String i18nKey = "idc.state.error.title";
		// The title always uses the generic error-title key; i18nKey is reassigned by the switch
		// and only affects the description.
		String title = messageSourceAccessor.getMessage(i18nKey);

		String desc2 = "";
		String ignite_version = String.valueOf(IDCStateProviderService.getIgniteVersion());
		String repo_version = String.valueOf(IDCStateProviderService.getRepositoryVersion());

		String desc = "";
		Map<String, Object> model = new HashMap<String, Object>();
		// Cases that set desc inside the switch already have formatted text; cases that only
		// change i18nKey leave desc empty, so it is filled from that key after the switch.
		mainswitch: switch (state) {
		case ERROR_STARTING:
			i18nKey = "idc.state.error.starting";
			break;
		case ERROR_GETTING_CONNECTION:
			i18nKey = "idc.state.error.getting.connection";
			List<String> args = new ArrayList<>();
			CommonRepositoryProperties repoProps = IDCStateProviderService.getRepositoryProperties();
			args.add(repoProps.getName());
			args.add(IDCStateProviderService.getConnectionUrl());
			desc = messageSourceAccessor.getMessage(i18nKey, args.toArray(new String[] {}));
			break mainswitch;
		case INVALID_REPO:
			// Together with the same flag set for invalid login credentials, this tells the view
			// not to escape XML in the message.
			model.put("dontEscapeXML", "1");
			i18nKey = "idc.state.invalid.repo";
			break;
		case ERROR_CHECKING_VALID_REPO:
			i18nKey = "idc.state.error.checking.valid.repo";
			break;
		case IDC_EARLIER_VERSION_THAN_REPO:
			i18nKey = "idc.state.idc.earlier.version.than.repo";
			// Formats the message with the running version and the repository version, which are
			// converted with String.valueOf.
			desc = messageSourceAccessor.getMessage(i18nKey, new String[] { ignite_version, repo_version });
			break mainswitch;
		case REPO_IS_LEGACY_VERSION:
			i18nKey = "idc.state.idc.repo.legacy.version";
			desc = messageSourceAccessor.getMessage(i18nKey, new String[] {IDCStateProviderService.getRepositoryProperties().getName()});
			break mainswitch;
		case ERROR_CHECKING_VERSION_REPO:
			i18nKey = "idc.state.error.checking.version.repo";
			break;
		case MISSING_TIMEZONE:
			i18nKey = "idc.state.missing.timezone";
			desc = messageSourceAccessor.getMessage(i18nKey, new String[] { ignite_version, repo_version });
			break mainswitch;
		case ERROR_GETTING_TIMEZONE:
			i18nKey = "idc.state.error.checking.timezone";
			break;
		case ANOTHER_IGNITE_IS_RUNNING:

			List<String> otherIDCUrls = IDCStateProviderService.getOtherIDCUrls();
			List<String> localUrls = IDCStateProviderService.getLocalUrls();
			
			// URLs of the other instance that are also local ones
			List<String> problems = new ArrayList<>();
			// Intersects the local URLs with the other instance's URLs; a non-empty result means
			// the other instance answers on one of this machine's own addresses.
			problems.addAll(localUrls);
			problems.retainAll(otherIDCUrls);
			
			// A distinct other instance gets a message listing its URLs, for example URLs A and B
			// appear as "A, B". No known URLs, or any overlap, gives the "is same" message.
			if(!otherIDCUrls.isEmpty() && problems.isEmpty()) {
				i18nKey = "idc.state.another.ignite.running";
				desc = messageSourceAccessor.getMessage(i18nKey, new String[] { StringUtils.collectionToDelimitedString(otherIDCUrls, ", ") });
			}else {
				i18nKey = "idc.state.another.ignite.running.is.same";
				desc = messageSourceAccessor.getMessage(i18nKey);
			}

			break mainswitch;
		case ERROR_CHECKING_ANOTHER_IGNITE_IS_RUNNING:
			i18nKey = "idc.state.error.checking.another.ignite.running";
			break;
		case MISSING_REPOSITORY_PROPERTIES_FILE:
			i18nKey = "idc.state.missing.repo.props.file";
			break;
		case ERROR_LOADING_REPOSITORY_PROPERTIES_FILE:
			i18nKey = "idc.state.error.loading.repo.props.file";
			break;
		case INVALID_REPOSITORY_LOGIN_CREDENTIALS:
			model.put("dontEscapeXML", "1");
			i18nKey = "idc.state.invalid.repo.login.credentials";
			break;
		case INVALID_DATABASE_TYPE:
			i18nKey = "idc.state.invalid.database.type";
			break;
		case STOPPED_DUE_TO_ERROR:
			i18nKey = "idc.state.error.stopped";
			break;
		default:
			// An unmapped state shows its own name as the description.
			desc = IDCStateProviderService.getState().toString();
		}
		// Resolves the description for every case that only chose a key.
		if(StringUtils.isEmpty(desc)) {
			desc = messageSourceAccessor.getMessage(i18nKey);
		}
		// A stored exception takes precedence over a plain error message; with neither, desc2
		// stays empty.
		if(IDCStateProviderService.getState().getError()!=null) {
			desc2 = getErrorDetails(IDCStateProviderService.getState().getError());
		}else if(StringUtils.hasText(IDCStateProviderService.getState().getErrorMsg())) {
			desc2 = IDCStateProviderService.getState().getErrorMsg();
		}

		LOGGER.debug("Show error page with title {} desc {} desc2 {} tryAgainPage {}", title, desc, desc2,
				tryAgainPage);

		String os = ServerInfoUtils.getDisplayOS();
		model.put("os", os);
		model.put("error_title", title);
		model.put("error_desc", desc);
		model.put("error_desc2", desc2);

		CommonRepositoryProperties repoAccessDetails = IDCStateProviderService.getRepositoryProperties();
		String repoName = "";
		if (null != repoAccessDetails) {
			if (null != repoAccessDetails.getName()) {
				// Only the part before the first "@" is shown; for example "repo@host" becomes
				// "repo". A name of just "@" splits into an empty array, which the length check
				// below guards, leaving repoName empty.
				final String[] tokens = repoAccessDetails.getName().split("@");
				if (tokens.length > 0) {
					repoName = tokens[0];
				}
			}
			// Oracle repositories also show the host, for example "repo (dbhost)".
			if (DatabaseType.ORACLE.equals(repoAccessDetails.getDatabaseType())) {
				repoName += " (" + repoAccessDetails.getHost() + ")";
			}
		} else {
			// Missing repository properties replace the label with a fixed explanatory text.
			repoName = "Unable to get Repository properties.";
		}
		model.put("repoName", repoName);
		// These four states never get a retry page or link.
		if (IDCState.SECURITY_ERROR != state && IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR != state
				&& IDCState.ERROR_INVALID_AMAZON_SUBSCRIPTION != state
				&& IDCState.ERROR_INVALID_AMAZON_SUBSCRIPTION_PRODUCT_CODE != state) {
			if (com.zaltadex.ignite.common.utils.StringUtils.isNotEmpty(tryAgainPage)) {
				// An external page is swapped for the main page, and an internal page is
				// HTML-escaped before it reaches the model.
				if (RedirectionUtils.isLinkInternal(tryAgainPage)) {
					model.put("page", HtmlUtils.htmlEscape(tryAgainPage));
				} else {
					model.put("page", "main.iwc");
				}
			}
			if (com.zaltadex.ignite.common.utils.StringUtils.isNotEmpty(tryAgainPageLink)) {
				model.put("link", HtmlUtils.htmlEscape(tryAgainPageLink));
			}
		}
		return new ModelAndView("idcStateError", model);
	}
	
	/**
	 * A connection failure with an UNKNOWN reason returns the stack trace of its cause, or of the
	 * exception itself when there is no cause. A known reason returns a one-line "Connection
	 * failure due to:" text with an optional "[caused by ...]" suffix. Any other exception returns
	 * its full stack trace.
	 */
	private static String getErrorDetails(Throwable ex) {
		if (ex instanceof CommonDatabaseConnectionException) {
			final CommonDatabaseConnectionException commonDatabaseConnectionException = (CommonDatabaseConnectionException) ex;
			if (commonDatabaseConnectionException.getConnectionFailureReason() == CommonConnectionFailureReason.UNKNOWN) {
				if (commonDatabaseConnectionException.getCause() == null) {// show the ConnectionException cause
					return getStackTrace(ex);
				} else {// show the getCause of the ConnectionException (usually SQLException or ClassNotFound)
					return getStackTrace(commonDatabaseConnectionException.getCause());
				}
			} else {// show the Connection Failure Reason Display Value
				final StringBuilder errorDetails = new StringBuilder();
				errorDetails.append("Connection failure due to: ");
				errorDetails.append(commonDatabaseConnectionException.getConnectionFailureReason().toString());
				if (commonDatabaseConnectionException.getCause() != null) {// does not always exist
					errorDetails.append(" [caused by ");
					errorDetails.append(commonDatabaseConnectionException.getCause());
					errorDetails.append("]");
				}
				return errorDetails.toString();
			}
		} else {
			return getStackTrace(ex);
		}
	}	
	
	/**
	 * Captures the full printed stack trace, including nested causes, as a string instead of
	 * writing it to standard error.
	 */
	private static String getStackTrace(final Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}
}
