package com.zaltadex.iwc.core.validation;

/**
 * This class will contain all of the possible error codes that could be thrown by the validation in IWC.
 */
public class ValidationErrCodes
{

   /** SQL Name is null or empty string */
   public static final String EMPTY_NAME = "sql.name.empty";

   /** SQL Name exceeds max length */
   public static final String NAME_TOO_LONG = "sql.name.max.length.exceeded";

   /** SQL Name has invalid characters (single byte) */
   public static final String INVALID_CHARS_SINGLE_BYTE = "sql.name.invalid.characters.single.byte";

   /** SQL Name has invalid characters (double byte) */
   public static final String INVALID_CHARS_DOUBLE_BYTE = "sql.name.invalid.characters.double.byte";

   /** SQL Name has no alpha characters */
   public static final String NO_ALPHA_CHARS = "sql.name.no.alpha.characters";

   /** SQL Description exceeds max length */
   public static final String DESC_TOO_LONG = "sql.desc.max.length.exceeded";

   /**
    * Only applicable in the edit operation, the error thrown when a SQL Statement created from ignite is set to be
    * renamed. These cannot be renamed.
    */
   public static final String CANNOT_BE_NAMED = "sql.cannot.be.named";

}
