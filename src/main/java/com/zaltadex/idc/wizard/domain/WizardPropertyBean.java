package com.zaltadex.idc.wizard.domain;

/**
 * A wizard input field that carries a validation flag.
 */

public interface WizardPropertyBean 
{
	/**
	 * Integer flag recording the result of validating this field.
	 */
	public int getValidationFlag();
	public void setValidationFlag(int validationFlag);
	public void clearValidationFlag();
}
