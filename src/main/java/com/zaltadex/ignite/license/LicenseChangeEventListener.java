package com.zaltadex.ignite.license;

import com.zaltadex.ignite.license.events.LicenseChangeEvent;

/**
 * Permite ser informado de cambios de licencia.
 */
public interface LicenseChangeEventListener {

    /**
     * Called once for each license change.
     */
    public void onLicenseChangeEvent(LicenseChangeEvent licenseChangeEvent);

    /**
     * Prioridad del listener para la recepción de eventos.
     */
    public int getPriority();
}
