/*
 * Shows and changes the repository's password-encryption settings. A request with no action, or
 * against a free-only repository, renders the securityConfig page. That page gets the crypto
 * configuration for administrators, the installed security providers with the algorithms of the
 * first one, and the server's SSL state. With an action on a non-free repository, an
 * administrator's POST runs one of three operations and gets a JSON answer: test a provider and
 * algorithm, update the encryption scheme, or list a provider's algorithms. The injected security
 * service and security manager must be set before requests arrive.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.crypto.utils.JavaSecurityUtils;
import com.zaltadex.ignite.common.security.IgniteSecurityManager;
import com.zaltadex.ignite.common.security.SecurityService;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.config.IgniteCryptographicConfiguration;
import com.zaltadex.ignite.common.security.domain.EncryptionProperties;
import com.zaltadex.ignite.common.security.exceptions.CryptographicConfigurationException;
import com.zaltadex.ignite.common.security.exceptions.CryptographicProviderInitializationException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.RepositoryLicenseState;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 *
 * The SecurityConfigurationController facilitates management of DPA security settings.
 *
 */
public class SecurityConfigurationController extends AbstractRepoController {

    /**
     *
     * The SecurityService.
     *
     */
    private SecurityService securityService;

    /**
     *
     * The DPA SecurityManager.
     *
     */
    private IgniteSecurityManager securityManager;

    /**
     *
     * The setter.
     *
     */
    public void setSecurityService(SecurityService securityService) {
        // Used to validate providers, read the current encryption type and load the crypto
        // configuration.
        this.securityService = securityService;
    }

    /**
     *
     * The setter.
     *
     */
    public void setSecurityManager(IgniteSecurityManager securityManager) {
        // Used only by the update action, to apply the new encryption scheme.
        this.securityManager = securityManager;
    }

    /**
     *
     * Controller main entry point.
     *
     * @param request  The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @return The ModelAndView object.
     * @throws Exception When a bad thing happens.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        IgniteUserDetails user;
        Map<String, Object> model;
        // Stays null only until one of the two user branches assigns it. Action requests return
        // from inside the branch instead.
        ModelAndView modelAndView = null;
        Repository repo;
        Map<String, Object> ajaxResponse;

        user = this.getIgniteUserDetails();

        model = this.getModelMap(request, response);

        if (user == null) {
            modelAndView = this.getNoUserModelAndView();
        } else {
            // The repository is fetched outside any try, so its exceptions propagate out of
            // handleRequest to the caller.
            repo = this.getRepository();

            // If privileged operation (POST), process it.
            // Otherwise, render the action view.

            model.put("user", repo.getUserName());
            model.put("repo", repo);

            boolean isAdmin = repo.getIsRepositoryAdministrator();
            model.put("isAdmin", isAdmin);

            String action = request.getParameter("action");
            model.put("action", action);

            // A free-only license turns off both the actions and the crypto configuration display.
            boolean isFreewareOnly = (repo.getLicenseState() == RepositoryLicenseState.FREE_ONLY);
            model.put("isFreewareOnly", isFreewareOnly);

            ajaxResponse = new HashMap<>();

            // An action is processed only on a non-free repository and only when the action has
            // non-blank text; otherwise the page is rendered.
            if (!isFreewareOnly && StringUtils.hasText(action)) {
                // A non-administrator gets the refusal in the page model, while ajaxResponse stays
                // empty for the JSON return below.
                if (!isAdmin) {
                    // Verify that the user is the repository administrator.

                    model.put("err", "Adminitrative privileges required for action [" + action + "]");
                } else if (!isPost(request)) {
					// Changes are accepted only by POST; other methods get 405 and an error JSON
					// body.
					ajaxResponse.put("type", "error");
					ajaxResponse.put("message", "Invalid action");
					response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                } else if ("testProvider".equals(action)) {
                    String encryptionPassphrase = request.getParameter("newpassphrase");
                    if (StringUtils.isEmpty(encryptionPassphrase)) {
                        ajaxResponse.put("type", "error");
                        ajaxResponse.put("message", "Encryption passphrase not provided");
                    }
                    String providerName = request.getParameter("providerName");
                    String algorithmName = request.getParameter("algorithmName");
                    // Validation runs only when both names have text. The passphrase is passed
                    // through for the service's own check.
                    if (StringUtils.hasText(providerName) && StringUtils.hasText(algorithmName)) {
                        try {
                            securityService.validateJCEProviderAndAlgorithm(providerName, algorithmName, encryptionPassphrase);
                            ajaxResponse.put("type", "success");
                            ajaxResponse.put("message", "The specified cryptographic provider and algorithm are valid for password encryption.");
                        } catch (CryptographicProviderInitializationException e) {
                            // A provider that fails to initialise is reported with the exception's
                            // own message.
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", e.getMessage());
                        }
                    } else {
                        // Reports whether both names are missing or which one of the two is.
                        if (StringUtils.isEmpty(providerName) && StringUtils.isEmpty(algorithmName)) {
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", "Cryptographic provider and algorithm name not provided");
                        } else if (StringUtils.isEmpty(providerName)) {
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", "Cryptographic provider name not provided");
                        } else {
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", "Cryptographic algorithm name not provided");
                        }
                    }
                } else if ("update".equals(action)) {
                    // parametersOk turns true only once a valid type, and where required a new
                    // passphrase, are present. Each later check can only turn it back off.
                    boolean parametersOk = false;
                    String encryptionType = request.getParameter("encryptionType");
                    EncryptionType type = null;
                    try {
                        // valueOf needs the exact constant name, e.g. CUSTOM. An unknown name
                        // throws IllegalArgumentException and a missing parameter throws
                        // NullPointerException. Either way type stays null and nothing is applied.
                        type = EncryptionType.valueOf(encryptionType);
                    } catch (Exception e) {
                        ajaxResponse.put("type", "error");
                        ajaxResponse.put("message", "Invalid Encryption Type parameter [" + encryptionType + "]");
                    }
                    // While the DEFAULT encryption type is in use, a new passphrase is required.
                    boolean defaultEncryption = (securityService.getCurrentEncryptionType() == EncryptionType.DEFAULT);
                    String newPassphrase = null;
                    if (type != null) {
                        newPassphrase = request.getParameter("newpassphrase");
                        // An empty new passphrase is refused only while the current scheme is
                        // DEFAULT; under other schemes it may stay empty.
                        if (defaultEncryption && StringUtils.isEmpty(newPassphrase)) {
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", "Encryption passphrase not provided");
                        } else {
                            parametersOk = true;
                        }
                    }
                    String currentPassphrase = null;
                    if (parametersOk) {
                        // The current passphrase is optional and is read only once the earlier
                        // checks pass.
                        currentPassphrase = request.getParameter("passphrase");
                    }
                    String providerName = null;
                    String algorithmName = null;
                    // Only the CUSTOM type needs a provider and algorithm; for other types both
                    // stay null in the properties.
                    if (parametersOk && (type == EncryptionType.CUSTOM)) {
                        providerName = request.getParameter("providerName");
                        algorithmName = request.getParameter("algorithmName");
                        if (StringUtils.isEmpty(providerName)) {
                            parametersOk = false;
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", "Cryptographic provider name not provided");
                        } else if (StringUtils.isEmpty(algorithmName)) {
                            parametersOk = false;
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", "Cryptographic algorithm name not provided");
                        }
                    }

                    if (parametersOk) {
                        // Action parameters are acceptable.
                        // Invoke the action.

                        EncryptionProperties config =
                                new EncryptionProperties(type, providerName, algorithmName, newPassphrase, currentPassphrase);
                        try {
                            // On success the reply also carries reload set to "true" alongside
                            // type and message.
                            securityManager.updateEncryptionScheme(config);
                            ajaxResponse.put("type", "success");
                            ajaxResponse.put("message", "Encryption settings have been successfully updated. Passwords have been re-encrypted with the new settings.");
                            ajaxResponse.put("reload", "true");
                        } catch (CryptographicConfigurationException e) {
                            String message = null;

                            // The cause's message is preferred. The exception's own message is
                            // used when there is no cause or the cause's message is empty.
                            if (e.getCause() != null) {
                                message = e.getCause().getMessage();
                            }

                            if (StringUtils.isEmpty(message)) {
                                message = e.getMessage();
                            }
                            ajaxResponse.put("type", "error");
                            ajaxResponse.put("message", message);
                        }
                    }
                } else if ("algorithms".equals(action)) {
                    String provider = request.getParameter("provider");
                    if (!StringUtils.isEmpty(provider)) {
                        // Answers at once with a fresh map that holds only the algorithm list,
                        // with no type or message keys.
                        List<String> algorithms = JavaSecurityUtils.getPasswordBasedEncryptionAlgorithms(provider);
                        ajaxResponse = new HashMap<>();
                        ajaxResponse.put("algorithms", algorithms);
                        return new ModelAndView(new MappingJackson2JsonView(), ajaxResponse);
                    } else {
                        // With no provider, the refusal goes into the page model and the empty
                        // ajaxResponse is returned below.
                        model.put("err", "Provider not provided");
                    }
                }

                // Return the ajax result.
                return new ModelAndView(new MappingJackson2JsonView(), ajaxResponse);

            } else {
                // Display the security configuration.

                // If not free-only repository then include the crypto configuration.

                if (isAdmin && !isFreewareOnly) {
                    // Loaded only for administrators; parameterService comes from the base
                    // controller.
                    IgniteCryptographicConfiguration cryptoConfig = securityService.getCryptographicConfiguration(parameterService);

                    model.put("cryptoConfig", cryptoConfig);
                }

                // The raw system property value is passed on, and it is null when the property is
                // not set.
                model.put("disablePassphraseEntryRequirement",
                        System.getProperty("com.zaltadex.ignite.security.encryption.disablePassphraseEntryRequirement"));

                List<String> providers = JavaSecurityUtils.getInstalledSecurityProviders();

                model.put("installedProviders", providers);

                // The algorithm list is filled only for the first provider, and is left out when
                // no provider is installed.
                if (!providers.isEmpty()) {
                    List<String> algorithms = JavaSecurityUtils.getPasswordBasedEncryptionAlgorithms(providers.get(0));

                    model.put("algorithmsForProvider", algorithms);
                }

                // SSL state comes from the server configuration, while thisRequestUsesSsl below
                // reflects only this request.
                boolean sslIsConfigured = ServerInfoUtils.isSSL();

                model.put("sslIsConfigured", sslIsConfigured);
                
                String sslPort = ServerInfoUtils.getTomcatHttpsPort();
                model.put("sslPort", sslPort);

                model.put("thisRequestUsesSsl", request.isSecure());
                
                // Set the model that we're returning.

                modelAndView = new ModelAndView("securityConfig", "model", model);
            }
        }

        return modelAndView;
    }
}
