/*
 * Collects the headers, body and attachments of one outgoing email and writes them into a JavaMail
 * MimeMessage through Spring's MimeMessageHelper. Callers fill it with the setters and add
 * methods, then call configureMimeMessage. That method picks multipart mode from isMultiPart,
 * copies the headers in addHeader, chooses a body form from which of text and html are filled, and
 * attaches each file and inline resource by its path. The attachment and inline lists are created
 * lazily, and their accessors treat a null list as empty.
 */
package com.zaltadex.iwc.mail.message;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailMessage
{
   private String[] to;
   private String[] cc;
   private String[] bcc;
   private String from;
   private String replyTo;
   private String subject;
   /**
    * Tells whether text holds HTML when it is sent alone; setContent resets it to false because
    * there the HTML goes in html.
    */
   boolean textIsHTML;
   private String text;

   private String html;
   private List<FileAttachment> fileAttachments;
   private List<InlineResource> inlineResources;

   public void setFrom(String from)
   {
      this.from = from;
   }

   public String getFrom()
   {
      return from;
   }

   public String getReplyTo()
   {
      return replyTo;
   }

   public void setReplyTo(String replyTo)
   {
      this.replyTo = replyTo;
   }

   /**
    * Wraps the address in a one-element array, so a null argument gives an array holding null
    * rather than a null field, and addHeader's null check then does not skip it; setCc and setBcc
    * behave the same.
    */
   public void setTo(String to)
   {
      setTo(new String[] {to});
   }

   public void setTo(String[] to)
   {
      this.to = to;
   }

   public String[] getTo()
   {
      return to;
   }

   public void setCc(String cc)
   {
      setCc(new String[] {cc});
   }

   public void setCc(String[] cc)
   {
      this.cc = cc;
   }

   public String[] getCc()
   {
      return cc;
   }

   public void setBcc(String bcc)
   {
      setBcc(new String[] {bcc});
   }

   public void setBcc(String[] bcc)
   {
      this.bcc = bcc;
   }

   public String[] getBcc()
   {
      return bcc;
   }

   public void setSubject(String subject)
   {
      this.subject = subject;
   }

   public String getSubject()
   {
      return subject;
   }

   public void setText(String text)
   {
      setText(text, false);
   }

   public void setText(String text, boolean textIsHTML)
   {
      this.text = text;
      this.textIsHTML = textIsHTML;
   }

   /**
    * When both strings are non-empty, configureMimeMessage sends them as text and HTML
    * alternatives of one multipart message.
    */
   public void setContent(String text, String html)
   {
      this.html = html;
      this.text = text;
      this.textIsHTML = false;
   }

   public String getText()
   {
      return text;
   }

   public String getHtml()
   {
      return html;
   }

   public boolean isHTML()
   {
      return textIsHTML;
   }

   /**
    * Takes the path first and the name second, the reverse of the FileAttachment constructor,
    * which the call below swaps back.
    */
   public void addAttachment(String filePath, String attachedFileName)
   {
      if (fileAttachments == null)
      {
         fileAttachments = new ArrayList<>();
      }
      fileAttachments.add(new FileAttachment(attachedFileName, filePath));
   }

   public FileAttachment[] getAttachments()
   {
      // Returns a fresh array from toArray, or an empty array when the list is null or empty, so
      // callers can loop without a null check.
      return hasAttachments() ? fileAttachments.toArray(new FileAttachment[0]) : new FileAttachment[0];
   }

   public boolean hasAttachments()
   {
      return CollectionUtils.isNotEmpty(fileAttachments);
   }

   public int getNumberOfAttachments()
   {
      return hasAttachments() ? fileAttachments.size() : 0;
   }

   public void addInlineResource(String identifier, String filePath)
   {
      if (inlineResources == null)
      {
         inlineResources = new ArrayList<>();
      }
      inlineResources.add(new InlineResource(identifier, filePath));
   }

   public InlineResource[] getInlineResources()
   {
      return hasInlineResources() ? inlineResources.toArray(new InlineResource[0]) : new InlineResource[0];
   }

   public boolean hasInlineResources()
   {
      return CollectionUtils.isNotEmpty(inlineResources);
   }

   public int getNumberOfInlineResources()
   {
      return hasInlineResources() ? inlineResources.size() : 0;
   }

   /**
    * Must be true whenever configureMimeMessage adds both text and HTML, an attachment or an
    * inline resource, because MimeMessageHelper accepts those only in multipart mode. Example:
    * text "Hi" with html null and no files gives false, a single-part message.
    */
   public boolean isMultiPart()
   {
      return (StringUtils.isNotEmpty(text) && StringUtils.isNotEmpty(html))
            || CollectionUtils.isNotEmpty(fileAttachments) || CollectionUtils.isNotEmpty(inlineResources);
   }

   protected void addHeader(MimeMessageHelper helper) throws MessagingException
   {
      if (getFrom() != null)
      {
         helper.setFrom(getFrom());
      }
      if (getReplyTo() != null)
      {
         helper.setReplyTo(getReplyTo());
      }
      // To is passed on without a null check, so recipients must be set before
      // configureMimeMessage; every other header is skipped when null.
      helper.setTo(getTo());
      if (getCc() != null)
      {
         helper.setCc(getCc());
      }
      if (getBcc() != null)
      {
         helper.setBcc(getBcc());
      }
      if (getSubject() != null)
      {
         helper.setSubject(getSubject());
      }
   }

   public void configureMimeMessage(MimeMessage message) throws MessagingException
   {
      // Multipart mode is fixed when the helper is constructed, so isMultiPart must agree with the
      // body and parts added below; UTF-8 is the message encoding.
      MimeMessageHelper helper = new MimeMessageHelper(message, this.isMultiPart(), "UTF-8");
      addHeader(helper);
      // If both text and html are non-empty, they are sent as alternatives. If text is non-null
      // and html is null or empty, text is sent, as HTML only if textIsHTML. Otherwise a non-null
      // html is sent as HTML. Example: empty text with html "<p>x</p>" skips the first two
      // branches and reaches the third. With both null, no body is set.
      if (StringUtils.isNotEmpty(text) && StringUtils.isNotEmpty(html))
      {
         helper.setText(text, html);

      }
      else if (text != null && StringUtils.isEmpty(html))
      {
         helper.setText(text, textIsHTML);
      }
      else if (html != null)
      {
         helper.setText(html, true);
      }
      if (hasAttachments())
      {
         // Attachments are added in insertion order, each under its attached name.
         for (FileAttachment attachment : getAttachments())
         {
            FileSystemResource fileResource = new FileSystemResource(new File(attachment.getFilePath()));
            helper.addAttachment(attachment.getAttachedFileName(), fileResource);
         }

      }
      if (hasInlineResources())
      {
         for (InlineResource inlineResource : getInlineResources())
         {
            FileSystemResource fileResource = new FileSystemResource(new File(inlineResource.getFilePath()));
            // Each inline part is added under its identifier, which an HTML body can reference as
            // a content ID.
            helper.addInline(inlineResource.getIdentifier(), fileResource);
         }
      }
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder("MailMessage [");
      sb.append("from=").append(getFrom());
      sb.append(", replyTo=").append(getReplyTo());
      // A null address array prints as empty; addresses are joined with "|", so {"a","b"} prints
      // as "a|b".
      sb.append(", to=").append(String.join("|", Objects.requireNonNullElseGet(getTo(), () -> new String[] {})));
      sb.append(", cc=").append(String.join("|", Objects.requireNonNullElseGet(getCc(), () -> new String[] {})));
      sb.append(", bcc=").append(String.join("|", Objects.requireNonNullElseGet(getBcc(), () -> new String[] {})));
      sb.append(", subject=").append(getSubject());
      sb.append(", isHTML=").append(isHTML());

      // The attachment and inline sections appear only when non-empty, with each item printed by
      // its own toString and joined with "|".
      if (hasAttachments())
      {
         String attachments = Arrays.stream(getAttachments())
               .map(String::valueOf)
               .collect(Collectors.joining("|"));

         sb.append(", attachments=").append(attachments);
      }

      if (hasInlineResources())
      {
         String inlineResources = Arrays.stream(getInlineResources())
               .map(String::valueOf)
               .collect(Collectors.joining("|"));
         sb.append(", inlineResources=").append(inlineResources);
      }

      sb.append(']');
      return sb.toString();
   }

}
