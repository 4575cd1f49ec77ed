package com.zaltadex.idc.wizard.command;

import java.io.Serializable;

/**
 * What the wizard returns to the web client with: the signed-in user (as registered with the IDC
 * state), whether to go back to the main page whatever the starting page was, and whether to show
 * the welcome page.
 */
public class WizardReturn implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as given, not copied.
	 */
	private final String[] user;
	private final boolean alwaysReturnToMain;
	/**
	 * The welcome page is shown unless a caller turns it off.
	 */
	private boolean useWelcome = true;

	public WizardReturn(String[] user, boolean alwaysReturnToMain) {
		this.user = user;
		this.alwaysReturnToMain = alwaysReturnToMain;
	}

	public String[] getUser() {
		return user;
	}

	public boolean isAlwaysReturnToMain() {
		return alwaysReturnToMain;
	}

	public boolean isUseWelcome() {
		return useWelcome;
	}

	public void setUseWelcome(boolean useWelcome) {
		this.useWelcome = useWelcome;
	}
}
