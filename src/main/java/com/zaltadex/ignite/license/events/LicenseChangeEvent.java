/*
 * Carries a license change type with the current and previous license info and the licenses it
 * concerns. The two shorter constructors build a list and pass it on to the four-argument one.
 */
package com.zaltadex.ignite.license.events;

import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;

import java.util.ArrayList;
import java.util.List;

public class LicenseChangeEvent {
    private LicenseChangeEventType licenseEventType;
    private LicenseInfo currentLicense;
    private LicenseInfo previousLicense;
    private List<LicenseDpa> licensesInvolved;

    public LicenseChangeEvent(LicenseChangeEventType licenseEventType, LicenseInfo currentLicense,
                              LicenseInfo previousLicense){
        // Starts with an empty list, so this constructor never leaves the involved licenses null.
        this(licenseEventType,currentLicense,previousLicense,new ArrayList<LicenseDpa>(0));
    }

    public LicenseChangeEvent(LicenseChangeEventType licenseEventType, LicenseInfo currentLicense,
                              LicenseInfo previousLicense, LicenseDpa licenseInvolved) {
        // A null licenseInvolved leaves the list empty rather than holding a null element.
        this(licenseEventType,currentLicense,previousLicense,new ArrayList<LicenseDpa>(1));
        if (licenseInvolved != null) {
            licensesInvolved.add(licenseInvolved);
        }
    }

    public LicenseChangeEvent(LicenseChangeEventType licenseEventType, LicenseInfo currentLicense,
                              LicenseInfo previousLicense, List<LicenseDpa> licensesInvolved) {
        this.licenseEventType = licenseEventType;
        this.currentLicense = currentLicense;
        this.previousLicense = previousLicense;
        // The caller's list is stored as given and not copied, so later changes to it show through
        // getLicensesInvolved, and a null list stays null.
        this.licensesInvolved = licensesInvolved;
    }

    public LicenseInfo getCurrentLicenseInfo(){
        return currentLicense;
    }

    public LicenseInfo getPreviousLicenseInfo(){
        return previousLicense;
    }

    public LicenseChangeEventType getLicenseEventType(){
        return licenseEventType;
    }

    public List<LicenseDpa> getLicensesInvolved() {
        return licensesInvolved;
    }
}
