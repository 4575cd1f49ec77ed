package com.zaltadex.iwc.mail.message;

/**
 * A file embedded in an HTML mail message, referenced from the body by its content identifier
 * (e.g. <code>cid:chart1</code>).
 */
public class InlineResource
{
   private final String identifier;
   private final String filePath;

   /**
    * The identifier is the part after "cid:" in the body, e.g. chart1. The path is not checked
    * here.
    */
   public InlineResource(String identifier, String filePath)
   {
      this.identifier = identifier;
      this.filePath = filePath;
   }

   public String getIdentifier()
   {
      return identifier;
   }

   public String getFilePath()
   {
      return filePath;
   }
}
