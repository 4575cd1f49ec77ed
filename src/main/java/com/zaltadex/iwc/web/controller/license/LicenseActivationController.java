/*
 * Serves the license activation page. It first checks that license management is enabled and,
 * outside an upgrade, that the user administers the repository. It then uses the "at" request
 * parameter and the POST method to choose between a question page, an online activation form or
 * its results, and an offline upload form or its result. Online activation reads per-product form
 * fields and calls the license service once per product, collecting successes and errors; offline
 * activation stores an uploaded license file. Every branch renders the same licenseActivation
 * view, with a pageId in the model that selects the section to show.
 */
package com.zaltadex.iwc.web.controller.license;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.util.LicenseUtils;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.licensing.gen3.api.CustomerContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class LicenseActivationController extends AbstractLicenseController
{
    /**
     * Model key the licenseActivation view reads to pick a section: "0" for the choice between
     * online and offline, "1" for online, "2" for offline.
     */
    private static final String PAGE_ID_KEY = "pageId";
    private static final String PAGE_ID_QUESTION = "0";
    private static final String PAGE_ID_ONLINE = "1";
    private static final String PAGE_ID_OFFLINE = "2";

    /**
     * Values of the "at" request parameter; any other value, or a request that is not a POST,
     * falls through to the question page.
     */
    private static final String ACTIVATION_TYPE_ON = "1";
    private static final String ACTIVATION_TYPE_OFF = "2";

    /**
     * Value of the "action" parameter that submits the online form; a POST with "at" set to "1"
     * and any other action only displays the form.
     */
    private static final String ACTION_ACTIVATE_ONLINE = "1";

    /**
     * Read-only pairing of a license with a count of the units in use.
     */
    public class LicenseInfoUI
    {
        private LicenseInfo licenseInfo;
        private int unitsUsed;

        public LicenseInfoUI(LicenseInfo licenseInfo, int unitsUsed)
        {
            this.licenseInfo = licenseInfo;
            this.unitsUsed = unitsUsed;
        }

        public LicenseInfo getLicenseInfo()
        {
            return licenseInfo;
        }

        public int getUnitsUsed()
        {
            return unitsUsed;
        }
    };

    /**
     * One line of activation feedback for a product. tryOffline has no setter and stays false
     * unless the enclosing controller assigns it directly, which activateProduct does only for
     * failures.
     */
    public class LicenseActivationResult
    {
        private LicenseProduct licenseProduct;
        private String result;
        private boolean tryOffline;

        public LicenseActivationResult(LicenseProduct licenseProduct, String result)
        {
            this.licenseProduct = licenseProduct;
            this.result = result;
        }

        public LicenseProduct getLicenseProduct()
        {
            return this.licenseProduct;
        }

        public String getResult()
        {
            return this.result;
        }

        public boolean getTryOffline()
        {
            return this.tryOffline;
        }
    }

    /**
     * Gatekeeping runs first: when license management is off the user is redirected to main.iwc,
     * and outside an upgrade a repository administrator is required. During an upgrade the
     * repository check is skipped entirely. The request is then routed by activation type and HTTP
     * method.
     */
    @Override
    public ModelAndView handleRequestImpl(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        Map<String, Object> model = getModelMap(request, response);

        if (!licenseInformationService.manageLicensesAndAllocation())
        {
            return new ModelAndView(new RedirectView("main.iwc"));
        }
        Repository repository = null;
        if (!isUpgrading())
        {
            repository = getRepository(model);
            if (repository == null)
            {
                model.put("error_title", "Error");
                model.put("error_desc", "Unexpected error getting repository.");
                return new ModelAndView("error", model);
            }

            if (repository != null && !repository.getIsRepositoryAdministrator())
            {
                model.put("error_title", "Error");
                model.put("error_desc", "You must be an administrator to access this page.");
                return new ModelAndView("error", model);
            }
            model.put("upgrading", Boolean.FALSE);
        }
        else
        {
            model.put("upgrading", Boolean.TRUE);
        }

        String activationType = request.getParameter("at");
        // The product display names go into the model for every request that carries "at", even
        // when it then falls through to the question page.
        if (StringUtils.isNotEmpty(activationType))
        {
            model.put("cat1Text", LicenseProduct.CATEGORY_1.getDisplayName());
            model.put("cat2Text", LicenseProduct.CATEGORY_2.getDisplayName());
            model.put("dbshText", LicenseProduct.DBSH.getDisplayName());
            model.put("dbshdsText", LicenseProduct.DBSHDS.getDisplayName());
            model.put("azureText", LicenseProduct.AZURE_SQL.getDisplayName());
            model.put("vmText", LicenseProduct.VMWARE.getDisplayName());

            String action = request.getParameter("action");

            if (ACTIVATION_TYPE_ON.equals(activationType) && isPost(request))
            {
                if (StringUtils.isNotEmpty(action) && ACTION_ACTIVATE_ONLINE.equals(action))
                {
                    return handleOnlineActivation(request, model);
                }
                else
                {
                    // A POST without the activate action shows the online form, prefilled with the
                    // contact the license service already holds.
                    CustomerContact contact = licenseInformationService.getCustomerContact();
                    model.put("cancelText", "Cancel");
                    model.put("contactInfo", contact);
                    model.put(PAGE_ID_KEY, PAGE_ID_ONLINE);
                    return new ModelAndView("licenseActivation", "model", model);
                }
            }
            else if (ACTIVATION_TYPE_OFF.equals(activationType) && isPost(request))
            {
                MultipartHttpServletRequest multipartRequest = getMultipartRequest(request);
                // A null result means the request is not multipart, so there is no uploaded file
                // and the offline form with machine ids is shown instead.
                if (multipartRequest != null)
                {
                    return handleOfflineActivation(multipartRequest, model);
                }
                else
                {
                    addOfflineModelData(model);
                    model.put("cancelText", "Cancel");
                    return new ModelAndView("licenseActivation", "model", model);
                }
            }
        }

        // Default page, reached when "at" is absent, the request is a GET, or the activation type
        // is not recognised.
        model.put("portalUrl", licenseInformationService.getURLToCustomerPortal());
        model.put(PAGE_ID_KEY, PAGE_ID_QUESTION);
        return new ModelAndView("licenseActivation", "model", model);
    }

    /**
     * Builds the contact from form fields, then tries each of the six products in a fixed order.
     * Each product is independent, so one failure does not stop the others. Successes and errors
     * go to the model for the online page, and the cancel button reads "Done" once at least one
     * product has succeeded.
     */
    private ModelAndView handleOnlineActivation(HttpServletRequest request, Map<String, Object> model)
        throws Exception
    {
        String contactName = request.getParameter("contactName");
        String contactEmail = request.getParameter("contactEmail");
        String contactPhoneNumber = request.getParameter("contactPhoneNumber");
        String contactCompany = request.getParameter("contactCompany");
        CustomerContact contact = null;
        // If the contact fields are rejected, the failure is only logged and activation goes ahead
        // with a null contact.
        try
        {
            contact = CustomerContact.getCustomerContact(contactCompany, contactName, contactPhoneNumber, contactEmail);
        }
        catch (IllegalArgumentException ie)
        {
            logger.error("Error creating CustomerContact: {}, {}, {}, {}", new Object[]{contactCompany, contactName, contactPhoneNumber, contactEmail, ie});
        }

        List<LicenseActivationResult> successes = new ArrayList<LicenseActivationResult>();
        List<LicenseActivationResult> errors = new ArrayList<LicenseActivationResult>();

        activateProduct(LicenseProduct.CATEGORY_1, "dpact1", contact, successes, errors, request);
        activateProduct(LicenseProduct.CATEGORY_2, "dpact2", contact, successes, errors, request);
        activateProduct(LicenseProduct.DBSH, "dbsh", contact, successes, errors, request);
        activateProduct(LicenseProduct.DBSHDS, "dbshds", contact, successes, errors, request);
        activateProduct(LicenseProduct.AZURE_SQL, "dpaazu", contact, successes, errors, request);
        activateProduct(LicenseProduct.VMWARE, "dpavmw", contact, successes, errors, request);

        model.put("activateSuccesses", successes);
        model.put("activateErrors", errors);
        if (!successes.isEmpty())
        {
            model.put("cancelText", "Done");
        }
        else
        {
            model.put("cancelText", "Cancel");
        }
        model.put("contactInfo", contact);
        model.put(PAGE_ID_KEY, PAGE_ID_ONLINE);

        // Runs after the results are known, so an upgrade can continue once a license has been
        // activated.
        addUpgradingModelData(request, model);

        return new ModelAndView("licenseActivation", "model", model);
    }

    /**
     * Reads three form fields named from the prefix; for example, the prefix "dpaazu" reads
     * "dpaazuProduct", "dpaazuAmtType" and "dpaazuAmt". A product whose Product field is missing
     * or empty is skipped and adds nothing to either list.
     */
    private void activateProduct(LicenseProduct product, String productPrefix, CustomerContact contact,
        List<LicenseActivationResult> successes, List<LicenseActivationResult> errors, HttpServletRequest request)
    {
        String productName = request.getParameter(productPrefix + "Product");
        if (StringUtils.isNotEmpty(productName))
        {
            int amount = 0;
            String amountType = request.getParameter(productPrefix + "AmtType");
            // An amount type of "all" sends the -1 sentinel, which asks for every available unit;
            // any other type takes the number in the Amt field.
            if ("all".equals(amountType))
            {
                amount = LicenseConstants.GET_ALL_AVALIABLE;
            }
            else
            {
                // A missing or non-numeric Amt makes parseInt throw NumberFormatException, which
                // is not a LicenseException and so propagates out of this method.
                amount = Integer.parseInt(request.getParameter(productPrefix + "Amt"));
            }
            try
            {
                LicenseDpa dpa = licenseInformationService.activateLicense(product, productName, amount, contact);
                // A null result is turned into a LicenseException so that it is reported through
                // the same error path below.
                if (dpa == null)
                {
                    throw new LicenseException("Activation did not fail, but it appears that there was no change in " +
                        "the licensed amount.");
                }
                else
                {
                    int entitlementAmount = dpa.getLicensedUnits();
                    // The unit display text is lowercased so that it reads naturally mid-sentence
                    // after the count.
                    String amountText = LicenseUtils.getDisplayForAmount(dpa.getLicenseUnit(), entitlementAmount)
                        .toLowerCase();
                    String successMessage = "Successfully activated " + entitlementAmount + " " + amountText +
                        " for license: " + dpa.getDisplayName();

                    successes.add(new LicenseActivationResult(product, successMessage));
                }
            }
            catch (LicenseException le)
            {
                // The product and the requested name are appended in brackets so the user can tell
                // which of the six products failed.
                String errMessage = le.getLocalizedMessage() + " [" + product + ": " + productName + "]";
                LicenseActivationResult activationResult = new LicenseActivationResult(product, errMessage);
                // Connection failures are flagged so the result tells the page that offline
                // activation may work instead.
                activationResult.tryOffline = containsConnectionError(le);
                errors.add(activationResult);
                // escapeJava, followed by replacing CR and LF with spaces, keeps request-derived
                // text on a single log line.
                logger.error("{}", StringEscapeUtils.escapeJava(errMessage).replaceAll("[\\r\\n]", " "));
            }
        }
    }

    /**
     * Expects a multipart request carrying the upload under "chooseFile". The configured limit is
     * in kilobytes and is converted to bytes: with a limit of 512, files over 524288 bytes are
     * rejected and the message shows 512. In every case the page is rendered again as the offline
     * section with a "Done" button.
     */
    private ModelAndView handleOfflineActivation(HttpServletRequest request, Map<String, Object> model)
        throws Exception
    {
        byte[] bytes = null;
        MultipartFile file;
        file = ((MultipartHttpServletRequest) request).getFile("chooseFile");
        bytes = file.getBytes();
        int fileSizeLimitKB = getIgniteParameterService().getRepositoryParameterValue(Parameter.UPLOADED_FILE_SIZE_LIMIT).getInteger();
        int fileBytesLimit = fileSizeLimitKB * 1024;
        if (file.getSize() > fileBytesLimit)
        {
            model.put("activateError", getMessage("file.size.exceed", new String[]{Integer.toString(fileBytesLimit / 1024)}));
        }
        else
        {
            // Every exception, including the LicenseException raised for a null result, ends in
            // the same HTML error message with a help contact appended.
            try
            {
                LicenseDpa dpa = licenseInformationService.storeLicenseFromBytes(bytes);
                if (dpa == null)
                {
                    throw new LicenseException("Activation did not fail, but it appears that there was no change in " +
                        "the licensed amount.");
                }
                else
                {
                    String infoString = "License successfully activated: " + dpa.getDisplayName();
                    model.put("activateInfo", infoString);
                }
            }
            catch (Exception e)
            {
                // The message carries HTML markup and is written to the log unchanged.
                String errorMessage = e.getLocalizedMessage() + "<br><br>" + "If you need help with offline activation, please contact " +
                    "<a href='mailto:customerservice@vendor.example?subject=DPA%20Offline%20Activation'>customerservice@vendor.example</a> " +
                    "for assistance.";
                model.put("activateError", errorMessage);
                logger.error(errorMessage);
            }
        }

        model.put("cancelText", "Done");
        // Offline data is added after the result, so the page stays on the offline section and
        // shows the machine ids.
        addOfflineModelData(model);
        addUpgradingModelData(request, model);
        return new ModelAndView("licenseActivation", "model", model);
    }

    /**
     * Puts one machine id per active product under "mid" followed by the product's string form,
     * then selects the offline section and adds the portal link. A failed lookup stores "unknown"
     * so the page still renders.
     */
    private void addOfflineModelData(Map<String, Object> model)
    {
        for (LicenseProduct product : licenseInformationService.getActiveProductTypes())
        {
            String mid = null;
            try
            {
                mid = licenseInformationService.getExtendedMachineUniqueId(product);
            }
            catch (Exception e)
            {
                logger.error("Error getting machine id for product {}", product);
                mid = "unknown";
            }
            model.put("mid" + product, mid);
        }
        model.put(PAGE_ID_KEY, PAGE_ID_OFFLINE);
        model.put("portalUrl", licenseInformationService.getURLToCustomerPortal());
    }

    /**
     * Called only after an activation attempt, not when a form is merely displayed. It does
     * nothing unless both isUpgrading and proceedWithUpgrade are true.
     */
    private void addUpgradingModelData(HttpServletRequest request, Map<String, Object> model)
    {
        if (isUpgrading() && proceedWithUpgrade())
        {
            // The user just activated their license, and is currently upgrading.
            // Changing uri to real next page.
            request.getSession().setAttribute("saved_uri", "main.iwc");
            // Flag that we should wait for the upgrade to complete before
            // proceeding.
            model.put("waitForUpgrade", Boolean.TRUE);
        }
    }

    /**
     * Wraps the parent's getRepository: on any exception it returns null and leaves a localized
     * title and error description in the model, plus the cause when there is one.
     */
    private Repository getRepository(Map<String, Object> model)
    {
        Repository repository = null;
        try
        {
            repository = getRepository();
        }
        catch (Exception e)
        {
            String errorString = getMessage("err.repo", new String[]{e.toString()});
            // Stays empty when the exception has no cause, so error_desc2 holds an empty string
            // rather than being absent.
            String errorString2 = "";
            if (e.getCause() != null)
            {
                errorString2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
            }

            logger.error("{} {}", errorString, errorString2);
            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", errorString.trim());
            model.put("error_desc2", errorString2.trim());
        }

        return repository;
    }

}
