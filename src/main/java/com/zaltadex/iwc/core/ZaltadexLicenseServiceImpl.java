/*
 * Loads license rows from ZaltadexLicenseDao, turns each into a LicenseEntry, and answers whether
 * only free keys are installed and when the latest free key expires. loadLicenses resolves each
 * row's holder into the key string. parseLicense splits that key on "|", checks its server id
 * against the row's server and its edition initial against the product, and for editions contained
 * in compositeBD checks a hash field against the repository GUID parameter. Rows failing any check
 * or parse are dropped silently. Both setters must be called before use.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.StringTable;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.ArrayList;
import java.util.List;

public class ZaltadexLicenseServiceImpl implements ZaltadexLicenseService {
    private IgniteParameterService parameterService;
    private ZaltadexLicenseDao licenseDao;

    private static final int SERVER_INDEX = 0;
    /**
     * In a DAO row, slot 1 holds the resolved key and slot 2 the product, and parseLicense reads
     * them in that way.
     */
    private static final int PRODUCT_INDEX = 1;
    private static final int LICENSE_INDEX = 2;
    private static final int GUID_INDEX_START = 0;
    private static final int KEY_FIELD_COUNT = 2;
    private static final int EXPIRY_INDEX = 3;
    private static final int GUID_HASH_INDEX = 7;

    private static final String FREE_KEY_SERVER = StringTable.getString(17);
    private static final String KEY_PREFIX = StringTable.getString(19);

    private static final String serverSegmentA = StringTable.getSegment(22, GUID_INDEX_START);
    private static final String serverSegmentB = StringTable.getSegment(22, 7);
    private static final String serverSegmentC = StringTable.getSegment(22, 1);
    private static final String serverSegmentD = StringTable.getSegment(22, 6);
    private static final String compositeAB = serverSegmentA + serverSegmentB;
    private static final String compositeCD = serverSegmentC + serverSegmentD;
    private static final String compositeBD = serverSegmentB + serverSegmentD;

    /**
     * Returns the server licenses in the repository
     */
    List<LicenseEntry> loadLicenses() {
        List<Object[]> licenseRows = this.licenseDao.getLicenseRows();
        List<LicenseEntry> entries = new ArrayList<>(licenseRows.size());
        for (Object[] licenseRow : licenseRows) {
            // Overwrites slot 1 of the DAO's array with the resolved key, which is where
            // parseLicense reads the key string.
            licenseRow[1] = ValueTransformer.resolveValue(licenseRow[3]);
            LicenseEntry entry = parseLicense(licenseRow);
            if (entry != null) {
                entries.add(entry);
            }
        }

        return entries;
    }

    private LicenseEntry parseLicense(Object[] licenseRow) {
        LicenseEntry entry = null;
        try {
            String server = (String)licenseRow[SERVER_INDEX];
            String key = (String)licenseRow[PRODUCT_INDEX];
            String product = (String)licenseRow[LICENSE_INDEX];
            // Field 0 is the server id, field 2 the expiry date in the license key format,
            // optional field 3 the edition and field 7 a hash; a key with fewer than three fields
            // throws and the catch below skips it.
            String[] keyParts = key.split("\\|");
            String serverid = keyParts[0];
            long expiry = DateFormatFactory.getZaltadexLicenseKeyFormat().parse(keyParts[2]).getTime();
            String edition = keyParts.length > 3 ? keyParts[3] : null;

            // True only when the row's server equals the key's server id ignoring case, so row
            // server "srv1" accepts key field "SRV1".
            boolean serverKey = (!StringUtils.isEmpty(server) && server.equalsIgnoreCase(serverid));
            // Passes when either the product or the edition is blank, otherwise only when the
            // product equals the edition's first character ignoring case; edition "Pro" accepts
            // product "p" but not "pr".
            boolean productKey = (!StringUtils.hasText(product) || !StringUtils.hasText(edition) || product.equalsIgnoreCase(edition.substring(0,1)));
            if (serverKey && productKey) {
                // Editions not contained in compositeBD skip the GUID test; for the others field 7
                // must parse as an int equal to the hashCode of the repository GUID string, and a
                // null edition throws from contains and is skipped.
                boolean guidKey = (!compositeBD.contains(edition) || Integer.parseInt(keyParts[GUID_HASH_INDEX]) == parameterService.getRepositoryParameterValue(Parameter.REPO_GUID).getString().hashCode());
                if (guidKey) {
                    entry = new LicenseEntry(serverid, edition, expiry);
                }
            }
        } catch(Exception e) {
            // keys that cannot be parsed are skipped
        }
        return entry;
    }

    @Override
    public boolean isOnlyFreeKeyPresent() {
        // The loop stops at the first non-free entry, so the result is true only for a non-empty
        // list made entirely of free entries; an empty list gives false.
        boolean foundFreeKey = false;
        boolean foundUserKey = false;
        List<LicenseEntry> licenses = loadLicenses();
        for (LicenseEntry license : licenses) {
            if (!license.isFreeKey()) {
                foundUserKey = true;
                break;
            }
            foundFreeKey = true;
        }
        return foundFreeKey && !foundUserKey;
    }

    @Override
    public long geFreeKeyExpirationDate() {
        // Takes the largest expiry among free entries, or -1 when there is no free entry.
        return loadLicenses().stream()
                .filter(LicenseEntry::isFreeKey)
                .mapToLong(le -> le.expiryTime)
                .max()
                .orElse(-1);
    }

    static class LicenseEntry {
        final String serverName;
        final String edition;
        final long expiryTime;

        LicenseEntry(String serverName, String edition, long expiryTime) {
            this.serverName = serverName;
            this.edition = edition;
            this.expiryTime = expiryTime;
        }

        /**
         * A null serverName gives false, since equals is called on the constant.
         */
        boolean isFreeKey() {
            return FREE_KEY_SERVER.equals(serverName);
        }

        boolean isSpecialEdition() {
            return compositeBD.contains(edition);
        }
    }

    public void setZaltadexLicenseDao(ZaltadexLicenseDao _licenseDao) {
        licenseDao = _licenseDao;
    }

    public void setParameterService(IgniteParameterService _parameterService) {
        parameterService = _parameterService;
    }
}
