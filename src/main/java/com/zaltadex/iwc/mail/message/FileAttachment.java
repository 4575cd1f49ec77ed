/*
 * Holds one email attachment as a pair: the file name shown to recipients and the local path the
 * file is read from.
 */
package com.zaltadex.iwc.mail.message;

public class FileAttachment
{
   private String attachedFileName;
   private String filePath;

   public FileAttachment(String attachedFileName, String filePath)
   {
      this.attachedFileName = attachedFileName;
      this.filePath = filePath;
   }

   public String getAttachedFileName()
   {
      return attachedFileName;
   }

   public String getFilePath()
   {
      return filePath;
   }

   @Override
   public String toString()
   {
      // The attachmentName label prints the attachedFileName field.
      return "FileAttachment [filePath=" + filePath + ", attachmentName=" + attachedFileName + "]";
   }
   
}
