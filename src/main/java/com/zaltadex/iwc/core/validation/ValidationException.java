package com.zaltadex.iwc.core.validation;

import com.zaltadex.iwc.core.exceptions.IgniteException;

import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;

/**
 * Abstract superclass for representing exceptions thrown because an object in the user-interface
 * did not pass the <code>Validator</code> rules. Specialized forms of the this class can represent
 * the violation(s) caused by different business objects in this application.
 */
public abstract class ValidationException extends Exception implements IgniteException{
   
   private Errors validationErrors;

    /**
     * This constructor and the next leave validationErrors null, so getValidationErrorsExist()
     * returns false.
     */
    public ValidationException(String message) { super(message); }

    public ValidationException(Throwable cause) { super(cause); }

    /**
     * Creates an <code>ValidationException</code> with the specified <code>Errors</code>
     * object.
     * @param validationErrors the spring <code>error</code> object
     */
    public ValidationException(Errors validationErrors)
    {
       // No message is passed to super, so getMessage() falls back to the first validation error.
       this.validationErrors = validationErrors;
    }

    /**
     * If the superclass has no message set, the default message of the first validation
     * error is returned, if any exists.
     */
    @Override
    public String getMessage()
    {
       String message = super.getMessage();
       // Only the first error's default message is used; further errors are reachable only through
       // getValidationErrors().
       if (message == null && getValidationErrorsExist())
       {
          message = validationErrors.getAllErrors().get(0).getDefaultMessage();
       }
       return message;
    }

    


    
    /**
     * @return the encapsulated <code>org.springframework.validation.Errors</code> validation object.
     */
    public Errors getValidationErrors()
    {
       return validationErrors;
    }

   /**
    * @return a value of <code>true</code> if an encapsulated <code>Errors</code>
    * object exists in this class and contains one or more real errors; <code>false</code> otherwise.
    */
   public boolean getValidationErrorsExist()
   {
      // Holding an Errors object is not enough; it must also report at least one error.
      return validationErrors != null && validationErrors.hasErrors();
   }
}
