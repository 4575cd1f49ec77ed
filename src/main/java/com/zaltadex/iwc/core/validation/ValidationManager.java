package com.zaltadex.iwc.core.validation;

import org.springframework.validation.Errors;

/**
 * Interface to hide the implementation of validation.
 */
public interface ValidationManager
{
    /**
     * Performs validations on the target object passed in.
     * 
     * @param object the object to validate
     * @param objectName the instance name of the object for use in constructing
     *            error messages
     * @return a <code>Errors</code> instance which houses any
     *             validation errors that occurred during validation. If the passed-in
     *             target argument had no errors, the Errors object that is returned will have no 
     *             errors.
     */
    public Errors validateObject(Object object, String objectName);


    /**
     * @return a string summarizing the errors in the <code>Errors</code> object.
     */
    public String errorsToString(Errors errors);
    
}
