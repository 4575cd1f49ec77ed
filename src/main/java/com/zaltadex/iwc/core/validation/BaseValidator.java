package com.zaltadex.iwc.core.validation;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * This class will be used as the base class for validators. It overrides spring's vanilla <code>supports(Class)</code>
 * method so that a validator supports every class that its target class can be assigned to.
 */
public abstract class BaseValidator implements Validator
{

   /**
    * This override will check to see if the class instance passed in is assignable from the Class instance that the
    * actual validator belongs to.
    */
   @Override
   public final boolean supports(Class clazz)
   {
      // The direction is reversed from Spring's usual check: a validator supports any requested
      // type that is a supertype of its target, so a validator for SQLProperties also answers true
      // for Object.
      return clazz.isAssignableFrom(getTargetClass());
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public abstract void validate(Object target, Errors errors);


   /**
    * This method will need to be overridden on all sub-classes.
    * 
    * @return A Class instance that represents the type that this validator validates against.
    */
   protected abstract Class getTargetClass();
}
