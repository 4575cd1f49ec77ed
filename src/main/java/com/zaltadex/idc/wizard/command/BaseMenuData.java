/*
 * Form data for the base menu: three repository status flags, a return address and an action id,
 * each read and written through its own getter and setter. Its credential getters return null and
 * its clearData has an empty body.
 */
package com.zaltadex.idc.wizard.command;

public class BaseMenuData extends IDCFormData {
	private static final long serialVersionUID = 1L;
	/**
	 * The three flags start false; returnAddress and actionId start null.
	 */
	private boolean repositoryCreated = false;
	private boolean repoPropsMissing = false;
	private boolean repoConnectionError = false;
	private String returnAddress;
	/**
	 * Boxed Integer, so it stays null until setActionId is called.
	 */
	private Integer actionId;

	public boolean isRepositoryCreated() {
		return repositoryCreated;
	}

	public void setRepositoryCreated(boolean repositoryCreated) {
		this.repositoryCreated = repositoryCreated;
	}

	@Override
	public String getIgniteUser() {
		return null;
	}

	@Override
	public String getIgnitePassword() {
		return null;
	}

	/**
	 * The empty body leaves the flags, return address and action id as they are.
	 */
	@Override
	public void clearData() {

	}

	public boolean isRepoPropsMissing() {
		return repoPropsMissing;
	}

	public void setRepoPropsMissing(boolean repoPropsMissing) {
		this.repoPropsMissing = repoPropsMissing;
	}

	public boolean isRepoConnectionError() {
		return repoConnectionError;
	}

	public void setRepoConnectionError(boolean repoConnectionError) {
		this.repoConnectionError = repoConnectionError;
	}

	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public String getReturnAddress() {
		return returnAddress;
	}

	public void setReturnAddress(String returnAddress) {
		this.returnAddress = returnAddress;
	}

}
