package com.zaltadex.ignite.license;

import com.zaltadex.ignite.license.exceptions.LicenseBindException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.telletix.licensing.gen3.api.CustomerContact;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Manager de licenciamiento para DPA.
 */
public interface LicenseManagerDpa extends LicenseManagerDpaJmx {


    /**
     * Inicializa el Manager.
     */
    public void init();



    /**
     * @return Indica si el Manager está inicializado.
     */
    public boolean isInitialized();


    /**
     * Valida el estado de licenciamiento indicado.
     *
     * @param state el estado a validar.
     */
    public void validateLicenseState(String state) throws LicenseException, LicenseBindException;
    

    /**
     * Obtiene la información de licenciamiento del producto indicado.
     *
     * @param licenseProduct el producto.
     * @return La información de licenciamiento.
     */
    public LicenseInfo getLicenseInfo(LicenseProduct licenseProduct) throws LicenseException;


	/**
	 * Obtiene la información de todas las licencias almacenadas.
	 *
	 * @return Un mapa con todos los LicenseInfo existentes. La clave es el producto al cual aplica la información.
	 */
	public Map<LicenseProduct, LicenseInfo> getAllLicenseInfo() throws LicenseException;


	/**
	 * Obtiene el objeto con los datos del Customer.
	 *
	 * @return Un objeto con los datos del Customer.
	 */
	public CustomerContact getCustomerContact();


    /**
     * Registra los datos del customer.
     *
     * @param customerContact Un objeto con los datos del Customer.
     *
	 * @throws LicenseException
     */
    public void setCustomerContact(CustomerContact customerContact) throws LicenseException;


    /**
     * Instala las licencias por defecto si es necesario.
     *
     * @return un mapa donde el key es el producto cuyo intento de instalación falló y el valor la
     * excepción correspondiente.
     */
    public Map<LicenseProduct, Exception> installDefaultLicensesIfNeeded();


    /**
     * Almacena la licencia para el producto dado a partir de su archivo binario de licencia.
     *
     * @param licenseProduct El producto a usar para la licencia.
     * @param licenseFile El archivo binario de licencia,
	 *
	 * @throws LicenseException
     */
	public LicenseDpa storeLicenseFromBytes(LicenseProduct licenseProduct, byte[] licenseFile) throws LicenseException;


    /**
     * Almacena la licencia a partir de su archivo binario de licencia.
     *
     * @param licenseFile El archivo binario de licencia,
     *
	 * @throws LicenseException
     */
	public LicenseDpa storeLicenseFromBytes(byte[] licenseFile) throws LicenseException;


	/**
	 * Activa una licencia para un producto.
	 *
	 * @param licenseProduct El producto para el cual activar la licencia.
	 * @param productKey El Product Key.
	 * @param n El número de unidades licenciadas.
	 * @param customerContact Objeto con información de contacto.
	 * @return el LicenseDpa correspondiente a la licencia activada.
	 *
	 * @throws LicenseException
	 */
    public LicenseDpa activateLicense(LicenseProduct licenseProduct, String productKey, int n,
		CustomerContact customerContact) throws LicenseException ;


	/**
	 * Devuelve (desactiva) una licencia.
	 *
	 * @param productKey El Product Key de la clave a desactivar.
	 * @param force Si se debe forzar la devolución.
	 * @return un objeto DeletedLicenseDpa correspondiente al resultado de la llamada.
	 *
	 * @throws LicenseException
	 */
    public DeletedLicenseDpa returnLicense(String productKey, boolean force) throws LicenseException;


    /**
     * Resincroniza las licencias existentes y devuelve la lista de licencias sincronizadas.
     *
     * @throws LicenseException
     */
    public List<LicenseDpa> syncLicenses() throws LicenseException;


    /**
     * Agrega un listener de cambios de licencia.
     *
     * @param licenseChangeEventListener El listener.
     */
    public void addLicenseEventListener(LicenseChangeEventListener licenseChangeEventListener);


    /**
     * Remueve un listener de cambios de licencia.
     *
     * @param licenseChangeEventListener El listener.
     */
    public void removeLicenseEventListener(LicenseChangeEventListener licenseChangeEventListener);


	/**
	 * Obtiene el Machine ID extendido usado para activar una Licencia del producto indicado.
	 *
	 * @param licenseProduct El producto a licenciar.
	 * @return El Machine ID extendido.
	 */
	public String getExtendedMachineUniqueId(LicenseProduct licenseProduct) throws LicenseException;


	/**
	 * Obtiene un String con la URL al Customer Portal.
	 */
	public String getURLToCustomerPortal();


	/**
	 * Obtiene un String con la URL para comprar licencias.
	 */
	public String getURLToBuyLicense();

	/**
	 * Reports whether database licensing is unlimited.
	 */
	public boolean isUnlimitedDbLicensing();

	public List<LicenseProduct> getActiveProductTypes();

	public boolean isLicensingServiceAvailable();

	/**
	 * Selects the database license product for the given key category.
	 */
	public LicenseProduct getDatabaseLicenseProduct(LicenseKeyCategory category);

	public LicenseProduct getVmLicenseProduct();

	public boolean manageLicensesAndAllocation();

	public boolean isVirtualizationSupported();

	/**
	 * An empty result means no customer ID is available.
	 */
	Optional<String> getCustomerId() throws LicenseException;
}
