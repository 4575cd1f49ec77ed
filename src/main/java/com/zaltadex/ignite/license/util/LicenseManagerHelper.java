/*
 * Gives static code access to the Spring-managed LicenseManagerDpa bean. Spring passes the
 * application context to a LicenseManagerHelper bean through setApplicationContext, which keeps it
 * in a static field. getInstance looks up the bean on first use and caches it. Each static
 * delegate forwards to that cached bean, so a call made before the context arrives blocks until
 * Spring supplies it.
 */
package com.zaltadex.ignite.license.util;

import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.LicenseProduct;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class LicenseManagerHelper implements ApplicationContextAware {

    /**
     * Shared by every instance and by the static methods; it stays null until Spring calls
     * setApplicationContext on a bean of this class.
     */
    private static ApplicationContext applicationContext;
    private static LicenseManagerDpa instance;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        LicenseManagerHelper.applicationContext = applicationContext;
    }

    // Waits until the application context has been set, then resolves the license manager bean once
    @VisibleForTesting
    public static LicenseManagerDpa getInstance() {
        if (instance == null) {
            while (applicationContext == null) {
                try {
                    // Polls once per second. An interrupt during the wait ends it and returns null
                    // without looking up the bean.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            // Runs only on the first successful call; later calls return the cached bean without
            // touching the context.
            instance = applicationContext.getBean(LicenseManagerDpa.class);
        }
        return instance;
    }

    /**
     * Like the delegates below, this calls getInstance() first, so it can block until the context
     * is set.
     */
    public static boolean isUnlimitedDbLicensing() {
        return getInstance().isUnlimitedDbLicensing();
    }

    public static LicenseProduct getDatabaseLicenseProduct(LicenseKeyCategory category) {
        return getInstance().getDatabaseLicenseProduct(category);
    }

    public static LicenseProduct getVmLicenseProduct() {
        return getInstance().getVmLicenseProduct();
    }

    public static boolean isVirtualizationSupported() {
        return getInstance().isVirtualizationSupported();
    }

}
