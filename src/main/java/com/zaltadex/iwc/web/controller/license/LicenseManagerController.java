/*
 * Serves the license manager page and its AJAX-style actions. It first checks that the caller is a
 * repository administrator, a check skipped while upgrading. It then dispatches on the "action"
 * request parameter to deactivate, delete, offline-deactivate, download a receipt, synchronize, or
 * approve an upgrade; those handlers write plain "type|99message" text and return null. Otherwise
 * it wraps each license in a LicenseInfoUI, sets one of four upgrade-flow flags, and renders the
 * licenseManager view. The inner LicenseInfoUI and LicenseDpaUI classes work out view values such
 * as unit totals, expiry flags and which remove button to show. The repositoryMonitor setter must
 * be called before any upgrade approval or any page render during an upgrade.
 */
package com.zaltadex.iwc.web.controller.license;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.DeletedLicenseDpa;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseProductType;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.util.LicenseUtils;
import com.zaltadex.iwc.core.utils.BuildDates;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.common.DataValidationUtils;
import com.zaltadex.iwc.utils.IWC;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Handle Deactivation, Downloading Receipts, Sync Licenses and generally manage the DPA licenses. Renders the
 * <code>licenseManager</code> view.
 */
public class LicenseManagerController extends AbstractLicenseController {

	private static final String ACTION_DEACTIVATE = "deactivate";
	private static final String ACTION_DELETE = "delete";
	private static final String ACTION_OFFLINE_DEACTIVATE = "offline_deactivate";
	private static final String ACTION_DOWNLOAD_RECEIPT = "download_receipt";
	private static final String ACTION_SYNCHRONIZE = "sync";
	/**
	 * Action value that approves a pending upgrade; unlike the other actions it is checked only
	 * after the license list is built, and it does not require POST.
	 */
	private static final String ACTION_UPGRADE_APPROVED = "99";
	/**
	 * Matches eight groups of four hex digits joined by hyphens, 39 characters in all; a key in
	 * any other form is not used in the receipt file name.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("[a-fA-F0-9]{4}(-([a-fA-F0-9]){4}){7}");

	/**
	 * Passed to getOfflineLicenseDeactivationHistory when the page is rendered, so at most 100
	 * past receipts are requested.
	 */
	private static final int OFFLINE_DEACTIVATION_RECEIPTS_LIMIT = 100;
	private RepositoryMonitor repositoryMonitor;

	public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
		this.repositoryMonitor = repositoryMonitor;
	}

	/**
	 * Each branch that writes the response itself returns null, so Spring renders no view; only
	 * the fall-through path and the error paths return a ModelAndView.
	 */
	@Override
	public ModelAndView handleRequestImpl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> model = getModelMap(request, response);

		Repository repo = null;

		// The repository is not checked while upgrading
		if (!isUpgrading()) {
			repo = getRepository(request, model);

			if (repo == null) {
				model.put("error_title", "Error");
				model.put("error_desc", "Unexpected error getting repository.");
				return new ModelAndView("error", model);
			}
			if (!repo.getIsRepositoryAdministrator()) {
				model.put("error_title", "Error");
				model.put("error_desc", "You must be an administrator to access this page.");
				return new ModelAndView("error", model);
			}
		}

		// Runs after the admin check, so non-admins get the error page rather than this redirect
		// when license management is turned off.
		if (!licenseInformationService.manageLicensesAndAllocation()) {
			return new ModelAndView(new RedirectView("main.iwc"));
		}

		String action = request.getParameter("action");

		// Deactivate, delete, offline deactivate and sync act only on POST; a GET with one of
		// these actions falls through and just renders the page.
		if (actionsEqual(action, ACTION_DEACTIVATE) && isPost(request)) {
			if (licenseInformationService.isLicensingServiceAvailable()) {
				return handleDeactivate(request, response, false);
			}
			else {
				// In this case, the user must do an offline deactivation, so
				// return a string that will trigger showing the info popup.
				return writeResponse("offline", getMessage("license.mgmt.offline.deactivation.info.popup"), response);
			}
		}
		else if (actionsEqual(action, ACTION_DELETE) && isPost(request)) {
			return handleDeactivate(request, response, false);
		}
		else if (actionsEqual(action, ACTION_OFFLINE_DEACTIVATE) && isPost(request)) {
			return handleDeactivate(request, response, true);
		}
		else if (actionsEqual(action, ACTION_DOWNLOAD_RECEIPT)) {
			String receipt = request.getParameter("deactivation_receipt");
			String key = request.getParameter("key");

			try {
				// If the key is missing, matcher throws, and the catch below handles it; a key
				// that does not match gives a name such as receipt-123456.txt built from the
				// current millisecond count.
				downloadDeactivationReceipt(receipt, (KEY_PATTERN.matcher(key).matches()) ? key : String.valueOf(System.currentTimeMillis()), response, model);
				return null;
			}
			catch (Exception ex) {
				// Download failed: reset the download headers and render the page with an error message.
				response.setContentType("text/html");
				response.setHeader("Content-Disposition", "");
				model.put("err", getMessage("license.mgmt.offline.deactivation.download.error"));
			}
		}
		else if (actionsEqual(action, ACTION_SYNCHRONIZE) && isPost(request)) {
			return handleSynchronize(request, response);
		}

		List<LicenseInfoUI> licenseList = new ArrayList<LicenseInfoUI>();
		List<LicenseInfoUI> evaluationLicenseList = new ArrayList<LicenseInfoUI>();

		try {
			Collection<LicenseInfo> licenses = licenseInformationService.getLicenses();
			// Computed once for all licenses so that every LicenseInfoUI hides expired evaluation
			// keys the same way.
			boolean hasNonExpiredNonEval = hasNonExpiredNonEvalKey(licenses);
			for (LicenseInfo licenseInfo : licenses) {
				int amount = licenseInformationService.getUnitsAllocated(licenseInfo.getLicenseProduct());
				LicenseInfoUI linfo = new LicenseInfoUI(licenseInfo, amount, hasNonExpiredNonEval);
				// Only DBSH and DBSHDS licenses that show an evaluation key also appear in the
				// evaluations list; every license still goes into licenseList.
				if (linfo.hasEvalLicense() && (linfo.getLicenseInfo().getLicenseProduct() == LicenseProduct.DBSH || linfo.getLicenseInfo().getLicenseProduct() == LicenseProduct.DBSHDS)) {
					evaluationLicenseList.add(linfo);
				}

				licenseList.add(linfo);
			}
		}
		catch (LicenseException ex) {
			model.put("err", ex.getMessage());
		}

		if (actionsEqual(action, ACTION_UPGRADE_APPROVED)) {
			repositoryMonitor.setUpgradeApproved(true);
			request.getSession().setAttribute("saved_uri", "main.iwc");

			// Wait for upgrade to finish or 30 seconds
			int cnt = 0;
			boolean upgrading = isUpgrading();
			// Polls once a second, up to 30 times, so the request blocks for about 30 seconds at
			// most; an interrupted sleep is ignored and polling goes on.
			while (upgrading && cnt < 30) {
				cnt++;
				try {
					Thread.sleep(1000);
				}
				catch (Exception ex) {
				}
				upgrading = isUpgrading();
			}

			if (upgrading) {
				return upgradeWaiting(response);
			}
			else {
				return upgradeStarted(response);
			}
		}

		if (isUpgrading()) {
			// Any upgrade approval left over from an earlier request is cleared while the upgrade
			// page is shown, so a new approval is needed.
			repositoryMonitor.setUpgradeApproved(false);

			model.put("upgrading", Boolean.TRUE);
			model.put("version", IWC.getVersion());

			boolean keyApplied = isLicenseKeyApplied();
			boolean expired = isLicenseMaintenanceExpiredForBuildDate();

			// Flags are checked in order: an applied key with maintenance still valid for this
			// build gives altFlow4, an applied key with expired maintenance gives altFlow3 plus
			// the build date, and without an applied key it is altFlow2 or altFlow1.
			if (keyApplied && !expired) {
				// License applied and maintenance still valid for this build
				model.put("altFlow4", Boolean.TRUE);
			}
			else if (keyApplied && expired) {
				// Maintenance expired for this build date
				model.put("altFlow3", Boolean.TRUE);
				model.put("builddate", new Date(BuildDates.getBuildEpochMillis()));
			}
			else if (isUpgradingFromDpaFreeWithoutAutoEval()) {
				model.put("altFlow2", Boolean.TRUE);
			}
			else {
				model.put("altFlow1", Boolean.TRUE);
			}
		}
		else {
			model.put("upgrading", Boolean.FALSE);
		}

		model.put("licenses", licenseList);
		model.put("evaluations", evaluationLicenseList);
		model.put("offlineDeactivationHistory", licenseInformationService.getOfflineLicenseDeactivationHistory(OFFLINE_DEACTIVATION_RECEIPTS_LIMIT));
		model.put("buyUrl", licenseInformationService.getURLToBuyLicense());
		model.put("portalUrl", licenseInformationService.getURLToCustomerPortal());

		return new ModelAndView("licenseManager", "model", model);
	}

	/**
	 * Attempts to deactivate a license, either online or as an offline deactivation, and writes the result to the response.
	 * 
	 * @param request
	 * @param response
	 * @param offlineDeactivation
	 *            - True if performing an offline deactivation, false if normal deactivation.
	 * @return always null; the result is written directly to the response.
	 * @throws IOException
	 */
	private ModelAndView handleDeactivate(HttpServletRequest request, HttpServletResponse response, boolean offlineDeactivation) throws IOException {
		String key = request.getParameter("key");
		// Tags are stripped before the null check, so a key that is present but made only of
		// markup still reaches returnLicense.
		key = DataValidationUtils.removeHtmlTags(key);
		StringBuilder sb = new StringBuilder();
		DeletedLicenseDpa deletedLicenseDpa = null;

		if (key == null) {
			// Missing key
			return writeResponse("error", getMessage("license.mgmt.deactivation.unknown.key"), response);
		}

		try {
			deletedLicenseDpa = licenseInformationService.returnLicense(key, offlineDeactivation);
		}
		catch (LicenseException ex) {
			// Any LicenseException from returnLicense, online or offline, sends the client the
			// offline-deactivation popup.
			return writeResponse("offline", getMessage("license.mgmt.offline.deactivation.info.popup"), response);
		}

		try {
			if (deletedLicenseDpa != null) {
				if (offlineDeactivation) {
					// Show the offline deactivation result and steps, followed by the deactivation receipt.
					sb.append(getMessage("license.mgmt.offline.deactivation.popup.result", new String[] { key })).append(getMessage("license.mgmt.offline.deactivation.popup.steps", new String[] { licenseInformationService.getURLToCustomerPortal() })).append("|99");
					sb.append(deletedLicenseDpa.getOfflineDeactivationReceipt().getValue());
				}
				else { // Confirm successful deletion (download of receipt does not occur).
					sb.append(getMessage("license.mgmt.deactivation.success", new String[] { deletedLicenseDpa.getLicenseDpa().getDisplayName() })).append("|99");
				}

				return writeResponse("success", sb.toString(), response);
			}
			else {
				// Unable to determine status, provide feedback.
				return writeResponse("error", getMessage("license.mgmt.deactivation.unknown.error", new String[] { key }), response);
			}
		}
		catch (Exception ex) {
			sb.append("An error occurred deactivating license with key: ");
			sb.append("<br><br>Error: ").append(ex.getLocalizedMessage()).append("<br><br><br>");

			// Adds a customer-service contact hint only when the failure is a connection error.
			if (containsConnectionError(ex)) {
				sb.append("For offline deactivation, please contact <a href='mailto:customerservice@support.example?subject=DPA%20Offline%20Deactivation'>customerservice@support.example</a> for assistance.<br><br>");
			}

			return writeResponse("error", sb.toString(), response);
		}
	}

	private void downloadDeactivationReceipt(String receipt, String suffix, HttpServletResponse response, Map<String, Object> model)
			throws IOException {
		// Headers are set before the output stream is obtained, so the browser saves the receipt
		// as a text attachment.
		response.setContentType("application/x-download");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Disposition", "attachment; filename=receipt-" + suffix + ".txt");

		OutputStream out = response.getOutputStream();
		out.write(receipt.getBytes());
		out.flush();
	}

	private ModelAndView handleSynchronize(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder sb = new StringBuilder();

		try {
			List<?> licensesSynced = licenseInformationService.syncLicenses();

			// The outcome is written as "success|99" or "error|99" plus text; for example, two
			// synced licenses give "success|99Successfully updated 2 licenses." and one gives "...
			// 1 license.".
			sb.append("success").append("|99");
			if (!licensesSynced.isEmpty()) {
				sb.append("Successfully updated ");
				sb.append(licensesSynced.size());
				if (licensesSynced.size() == 1) {
					sb.append(" license.");
				}
				else {
					sb.append(" licenses.");
				}
			}
			else {
				sb.append("No licenses were found to update.");
			}
		}
		catch (LicenseException e) {
			sb.append("error").append("|99");
			if (containsConnectionError(e)) {
				sb.append("Synchronize was not performed because the DPA server could not contact the license server.");
			}
			else {
				// getRootCause reports the underlying cause rather than the wrapping
				// LicenseException.
				sb.append("Synchronize was not performed due to the following error: " + getRootCause(e));
			}
		}

		PrintWriter writer = response.getWriter();
		writer.write(sb.toString());
		writer.flush();

		return null;
	}

	/**
	 * Any exception from the repository lookup is logged and stored under "err" and "error_desc",
	 * and null is returned; the caller then shows the error view.
	 */
	private Repository getRepository(HttpServletRequest request, Map<String, Object> model) {
		Repository repo = null;
		try {
			repo = getRepository();
		}
		catch (Exception ex) {
			String msg = getMessage("err.repo", new String[] { ex.toString() });
			logger.error(msg);
			model.put("err", msg.trim());
			model.put("error_desc", msg.trim());
		}

		return repo;
	}

	/**
	 * Tells the polling client that the upgrade was still running after the wait, as "waiting|99".
	 */
	private ModelAndView upgradeWaiting(HttpServletResponse response) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("waiting").append("|99");
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(sb.toString());
		writer.flush();

		return null;
	}

	/**
	 * Tells the client the upgrade finished within the wait, as "started|99".
	 */
	private ModelAndView upgradeStarted(HttpServletResponse response) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("started").append("|99");
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(sb.toString());
		writer.flush();

		return null;
	}

	private ModelAndView writeResponse(String type, String msg, HttpServletResponse response) throws IOException {
		// For example, type "error" with message "Unknown key" gives "error|99Unknown key".
		String result = type + "|99" + msg;
		// Set before getWriter, since the servlet API ignores a character encoding set after the
		// writer is obtained.
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(result);
		writer.flush();

		return null;
	}

	private boolean actionsEqual(String action, String value) {
		// A null or empty action never matches, so a request with no action just renders the page.
		return StringUtils.isNotEmpty(action) && action.equals(value);
	}

	/**
	 * Returns true at the first key that is neither evaluation nor expired; an empty collection
	 * gives false.
	 */
	private boolean hasNonExpiredNonEvalKey(Collection<LicenseInfo> licenses) {
		for (LicenseInfo info: licenses) {
			for (LicenseDpa key: info.getLicenseDpas()) {
				if (!key.isEvaluation() && !key.isLicenseExpired()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * View wrapper for one license: it holds the keys to display, the total licensed units from
	 * non-evaluation keys, and the units allocated, which are passed in.
	 */
	public class LicenseInfoUI {
		private LicenseInfo licenseInfo;
		private List<LicenseDpaUI> licenseDpas = new ArrayList<LicenseDpaUI>();
		private int unitsLicensed = 0;
		private int unitsUsed = 0;
		private boolean hasEvalLicense = false;

		public LicenseInfoUI(LicenseInfo licenseInfo, int unitsUsed, boolean hasNonExpiredNonEvalKey) {
			this.licenseInfo = licenseInfo;
			this.unitsUsed = unitsUsed;
			// For example, with non-evaluation keys of 5 and 10 effective units plus one expired
			// evaluation key, and hasNonExpiredNonEvalKey true, unitsLicensed becomes 15, two keys
			// are listed, and hasEvalLicense stays false.
			for (LicenseDpa key : licenseInfo.getLicenseDpas()) {
				if (key.isEvaluation()) {
					//if there is a non expired non eval license, don't show expired eval licenses in UI
					if (key.isLicenseExpired()) {
						if (!hasNonExpiredNonEvalKey) {
							licenseDpas.add(new LicenseDpaUI(key));
							this.hasEvalLicense = true;
						}
					}
					else {
						licenseDpas.add(new LicenseDpaUI(key));
						this.hasEvalLicense = true;
					}
				}
				else {
					// Evaluation keys never add to unitsLicensed, even when shown.
					unitsLicensed += key.getEffectiveLicensedUnits();
					licenseDpas.add(new LicenseDpaUI(key));
				}
			}
		}

		public LicenseInfo getLicenseInfo() {
			return licenseInfo;
		}

		public List<LicenseDpaUI> getLicenses() {
			return licenseDpas;
		}

		public int getUnitsLicensed() {
			return unitsLicensed;
		}

		public int getUnitsUsed() {
			return unitsUsed;
		}

		public boolean hasEvalLicense() {
			return hasEvalLicense;
		}

		public String getLicenseUnitDisplay() {
			// Formats the licensed unit total in INSTANCES units for display.
			return LicenseUtils.getDisplayForAmount(LicenseUnit.INSTANCES, unitsLicensed);
		}
	}

	/**
	 * View wrapper for one license key; its getters supply the expiry flags, name and button
	 * choice the page shows.
	 */
	public class LicenseDpaUI {
		LicenseDpa licenseDpa;

		public LicenseDpaUI(LicenseDpa licenseDpa) {
			this.licenseDpa = licenseDpa;
		}

		public LicenseDpa getLicenseDpa() {
			return licenseDpa;
		}

		/**
		 * Expiring commercial keys count here, but getExpired treats them as regular keys using
		 * isLicenseExpired.
		 */
		public boolean getMaintenanceExpired() {
			if (licenseDpa.isCommercial() || licenseDpa.isExpiringCommercial()) {
				return expiredCommercial();
			}

			return false;
		}

		public boolean getExpired() {
			if (licenseDpa.isCommercial()) {
				return expiredCommercial();
			}

			return licenseDpa.isLicenseExpired();
		}

		private boolean expiredCommercial() {
			// During upgrade, compare the maintenance expiration against the build date.
			if (isUpgrading()) {
				// While upgrading, maintenance counts as expired when it ended before the build
				// time, even if it has not yet ended by today.
				return licenseDpa.getMaintenanceExpirationDate().getTime() < BuildDates.getBuildEpochMillis();
			}

			return licenseDpa.isMaintenanceExpired();
		}

		public boolean getExpiredKey() {
			return licenseDpa.isLicenseExpired();
		}

		public String getDisplayName() {
			// Keeps the text before the first hyphen, so "Name - Detail" shows as "Name"; a name
			// starting with a hyphen gives an empty string.
			int ix = licenseDpa.getDisplayName().indexOf('-');

			if (ix < 0) {
				return licenseDpa.getDisplayName();
			}

			return licenseDpa.getDisplayName().substring(0, ix).trim();
		}

		public boolean getShowRenew() {
			return licenseDpa.getLicenseProduct().isLicenseProductType(LicenseProductType.NORMAL);
		}

		//At this point this just provides the text of which button to show
		//If null will not show either button
		public String getShowRemoveLabel() {
			String label = null;
			// A deletable key that is not returnable gets "delete"; a returnable and deletable key
			// gets "delete" if expired and "deactivate" if not; a key that is not deletable gets
			// null, so no button is shown.
			if (!licenseDpa.isReturnable() && licenseDpa.isDeletable()) {
				label = ACTION_DELETE;
			}
			else if (licenseDpa.isReturnable() && licenseDpa.isDeletable()) {
				if (this.getExpiredKey()) {
					label = ACTION_DELETE;
				}
				else {
					label = ACTION_DEACTIVATE;
				}
			}

			return label;
		}
	}
}
