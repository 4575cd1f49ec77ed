package com.zaltadex.ignite.license;

/**
 * Operaciones de licenciamiento expuestas vía JMX.
 */
public interface LicenseManagerDpaJmx {

    /**
     * Verifica el estado de expiración de las licencias.
     */
    public void checkLicenseExpirations();

}
