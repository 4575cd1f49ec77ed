package com.zaltadex.iwc.core.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.Validator;

/**
 * Implementation of manager interface for validation.
 */
public class ValidationManagerImpl implements ValidationManager
{
    private List validators = new ArrayList();


    /**
     * Sets the list of validators available to use for validating {@link Object}s.
     * 
     * @param newValidators a list of Spring {@link Validator}s to use in locating a specific
     *            validator given a {@link Class} type.
     */
    public void setValidators(final List newValidators)
    {
        // Replaces the list rather than adding to it; the order given decides which validator
        // wins.
        this.validators = newValidators;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Errors validateObject(final Object object, final String objectName)
    {
        // The first validator whose supports() accepts the object is used, so a general validator
        // listed early hides more specific ones.
        Validator validator = findValidator(object);
        if (validator != null)
        {
            // BindException implements Errors, and it is returned as the result rather than
            // thrown.
            BindException bindException = new BindException(object, objectName);
            validator.validate(object, bindException);
            return bindException;
        }
        // Every object type must have a registered validator; there is no pass-through for types
        // without one.
        throw new IllegalArgumentException("No validators have been registered for target object ["
                + object.getClass().getName() + "].");
    }


    private Validator findValidator(final Object object)
    {
        for (ListIterator it = validators.listIterator(); it.hasNext();)
        {
            Validator validator = (Validator) it.next();
            // BaseValidator matches a validator when the object's runtime class is its target
            // class or a subclass of it.
            if (validator.supports(object.getClass()))
            {
                return validator;
            }
        }
        return null;
    }

    @Override
   public String errorsToString(Errors errors)
   {
      StringBuffer buffer = new StringBuffer();
      
      // Both sections are written whenever any error exists, so a heading can be followed by no
      // codes; every code is followed by a comma, including the last.
      if (errors.getErrorCount() > 0)
      {
         buffer.append("Global Errors: ");
         List globalErrs = errors.getGlobalErrors();
         for (int i=0; i < globalErrs.size(); i++)
         {
            buffer.append(((ObjectError)globalErrs.get(i)).getCode()).append(",");
         }
         
         buffer.append("  Field Errors (field-code): ");
         List fieldErrs = errors.getFieldErrors();
         for (int i=0; i < fieldErrs.size(); i++)
         {
            FieldError error = (FieldError)fieldErrs.get(i);
            buffer.append(error.getField()).append("-").append(error.getCode()).append(",");
         }
      }
      else
      {
         buffer.append("No errors in Errors object");
      }
      return buffer.toString();
   }
}
