package com.zaltadex.iwc.core.validation;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * This class will be used as the base class for validators. It overrides spring's vanilla <code>supports(Class)</code>
 * method so that a validator supports every class that can be assigned to its target class.
 */
public abstract class BaseValidator implements Validator
{

   /**
    * This override will check to see if the class instance passed in is assignable to the Class instance that the
    * actual validator belongs to.
    */
   @Override
   public final boolean supports(Class clazz)
   {
      // As in Spring's usual check, a validator supports any requested type that is its target
      // or a subtype of it, so a validator for SQLProperties also answers true for its
      // subclasses.
      return getTargetClass().isAssignableFrom(clazz);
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
