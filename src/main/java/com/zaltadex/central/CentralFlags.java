/*
 * Keeps one lazily created shared instance holding an enabled switch and a CentralDAO. The static
 * getEnabled and isCentralHost read that instance directly, so getInstance must run first, and
 * setCentralDao before isCentralHost is called while enabled.
 */
package com.zaltadex.central;

import com.zaltadex.central.persist.CentralDAO;
import com.zaltadex.iwc.services.RepositoryManagementService;

public class CentralFlags {
	
    private static CentralFlags instance = null;

    private boolean enabled = true;
    private CentralDAO centralDao;
    
    private CentralFlags() {
    } 

    public static CentralFlags getInstance() {
        if (instance == null) {
        	instance = new CentralFlags();
        }
        return instance;
    }
    
    public void setCentralDao(CentralDAO dao) {
    	centralDao = dao;
    }
    
	public void setEnabled(boolean enabled) {
		// Writes through the shared instance rather than this, which is the same object once
		// getInstance has created it.
		instance.enabled = enabled;
	}
	public static boolean getEnabled() {
		return instance.enabled;
	}

    public static boolean isCentralHost(RepositoryManagementService mService) {
        // The service argument is only null-checked; the answer itself comes from the enabled flag
        // and the DAO.
        if (mService != null && instance.enabled && instance.centralDao.isCentralHost()) {
        	return true;
        }
        return false;
    }
}
