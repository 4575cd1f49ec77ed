package com.zaltadex.iwc.web.controller.license;

import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.license.DpaFreePreUpgradeState;
import com.zaltadex.ignite.license.util.LicenseUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Base of the license management pages, with the upgrade state questions they share. While the
 * product is upgrading from a version without licenses, the upgrade may only proceed once a
 * license whose maintenance covers this build is applied.
 */
public abstract class AbstractLicenseController extends AbstractRepoController {

	/**
	 * Delegates straight to handleRequestImpl, so every license page implements that method rather
	 * than overriding this one.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return handleRequestImpl(request, response);
	}

	/**
	 * Handles the request of the license page.
	 */
	public abstract ModelAndView handleRequestImpl(HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	/**
	 * @return true if the repository needs a migration and has no license yet
	 */
	protected boolean isUpgrading() {
		return LicenseUtils.isUpgrading();
	}

	protected boolean isLicenseKeyApplied() {
		return licenseInformationService.isLicenseKeyApplied();
	}

	protected boolean isLicenseMaintenanceExpiredForBuildDate() {
		return licenseInformationService.isLicenseMaintenanceExpiredForBuildDate();
	}

	/**
	 * @return true if a license is applied and its maintenance covers this build
	 */
	protected boolean proceedWithUpgrade() {
		// The key check runs first, so the maintenance date is only consulted once a license is
		// applied; with no key the answer is false.
		return isLicenseKeyApplied() && !isLicenseMaintenanceExpiredForBuildDate();
	}

	/**
	 * @return true if the upgrade is from a free edition expired too long ago to be granted an
	 *         automatic evaluation
	 */
	protected boolean isUpgradingFromDpaFreeWithoutAutoEval() {
		return licenseInformationService.getDpaFreePreUpgradeState()
				== DpaFreePreUpgradeState.UPGRADING_FROM_LONG_EXPIRED_FREE__NO_AUTOEVAL;
	}

	/**
	 * @return true if the license server could not be reached: a connection, host lookup or
	 *         timeout failure is somewhere in the cause chain
	 */
	protected boolean containsConnectionError(Throwable throwable) {
		// Walks from the given throwable down its causes until one has no cause; a null throwable
		// gives false.
		for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
			if (cause instanceof ConnectException || cause instanceof UnknownHostException
					|| cause instanceof NoRouteToHostException || cause instanceof SocketTimeoutException) {
				return true;
			}
			// Also counts an IOException whose message mentions "connect" in any case, so
			// "Connection reset" matches as well as "Could not connect".
			if (cause instanceof IOException && cause.getMessage() != null
					&& cause.getMessage().toLowerCase().contains("connect")) {
				return true;
			}
			// Stops on a throwable that names itself as its own cause, which would otherwise
			// repeat forever.
			if (cause.getCause() == cause) {
				break;
			}
		}
		return false;
	}

	/**
	 * @return the message of the last exception of the cause chain, or its class name when it has
	 *         none
	 */
	protected String getRootCause(Throwable throwable) {
		Throwable root = Utils.getRootCause(throwable);
		String message = root.getLocalizedMessage();
		// With no message the class name stands in, e.g. "java.net.SocketTimeoutException", so the
		// page still has text to show.
		return message != null ? message : root.getClass().getName();
	}
}
