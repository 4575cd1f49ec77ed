/*
 * Serves the contact management page through a single handleRequest entry point that reads a
 * function code from request parameter "f". The request first passes, in order, login,
 * HTTP-method, admin, license-overallocation and manage-contacts checks. It then lists contacts
 * and groups, fetches one contact or group, creates one, or sends a test email. Each branch fills
 * a shared model map, mostly through private helpers that read from the injected
 * ContactManagementService, and the injected MailService supplies SMTP display details and sends
 * test mail.
 */
package com.zaltadex.iwc.web.controller.contact;

import com.zaltadex.ignite.common.utils.EmailAddressUtils;
import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactGroup;
import com.zaltadex.iwc.contacts.ContactManagementService;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.message.MailMessage;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.Map;
import java.util.ResourceBundle;

import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * This class controls activity on the contact management page.
 * 
 */
public class ContactManagementController extends AbstractRepoController {

	/**
	 * Model key under which each non-list branch records which function code produced the
	 * response; the constants below are the accepted values of the "f" parameter.
	 */
	public static final String FUNCTION = "function";
	public static final String LIST_FUNCTION = "l";
	public static final String GET_CONTACT_FUNCTION = "sc";
	public static final String CREATE_CONTACT_FUNCTION = "cc";
	public static final String GET_CONTACTS_FUNCTION = "gc";
	public static final String GET_GROUP_FUNCTION = "sg";
	public static final String CREATE_GROUP_FUNCTION = "cg";
	public static final String GET_GROUPS_FUNCTION = "gg";
	public static final String SEND_TEST_EMAIL = "st";
	public static final String GET_SNMP_CONTACT_FUNCTION = "gsc";
	
   /** ADPA view **/
	private View contactManagementView;
   /** ADPA service **/
	private ContactManagementService contactManagementService;
	/* Mail Service */
	private MailService mailService;
	/**
	 * Loaded once per controller instance for the default locale; it supplies the SMTP error text
	 * used by the test-email branch.
	 */
	private final ResourceBundle rb = ResourceBundle.getBundle("iwcMessages");

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

	   IgniteUserDetails user = getIgniteUserDetails();

		// check which user is logged in
		if (null == user) {
			return getNoUserModelAndView();
      }

	   // An unrecognised code passes every check below, matches no branch and reaches the final
	   // return null.
	   String function = request.getParameter("f");
	   if (function == null) {
	      function = LIST_FUNCTION;
	   }
	   Repository repo = getRepository();

	   Map model = getModelMap(request, response);
	   // these functions are only allowed via POST
	   if (!isPost(request)) {
	      // A missing "f" parameter is treated as the list function "l". Any other code,
	      // including "l", may also be served over
	      // GET.
	      switch (function) {
	         case CREATE_CONTACT_FUNCTION:
	         case GET_CONTACT_FUNCTION:
	         case GET_CONTACTS_FUNCTION:
	         case CREATE_GROUP_FUNCTION:
	         case GET_GROUP_FUNCTION:
	         case GET_GROUPS_FUNCTION:
	         case GET_SNMP_CONTACT_FUNCTION:
            case SEND_TEST_EMAIL:
	            return methodNotAllowed(response, model);
	      }
	   }
		// This runs after the method check, so a GET for a POST-only function gets
		// method-not-allowed even when the user is not an admin.
		if (!userIsAdmin()) {
			return nonAdminErrorResponse(model);
		}
		
		// The model is filled before the overallocation and permission checks so the error view
		// and the bare page still see user, repository and SMTP details.
		model.put("user", user.getUsername());
		model.put("repo", repo);
		model.put("repository", repo);
		Boolean userCanManageContacts = repo.userCanManageContacts();
		model.put("canManageContacts", userCanManageContacts);
		model.put("smtpInfo", mailService.getMailServerDisplay());
		
		// If overallocation exists throw an error 
		if (getLicenseStateService().getLicenseOverallocationExists()) {
	      setOverallocationMessage(getMessage("main.error.title"), model);
	      return new ModelAndView("error", model);
		}
		
		// Users who cannot manage contacts get the page without any contact or group data,
		// whatever function they asked for.
		if (!userCanManageContacts) {
			return new ModelAndView("contactManagement", "model", model);
		}
		
		// Unlike the other branches, this one renders the named view "contactManagement" with the
		// whole map under key "model", and sets no function key.
		if (function.equals(LIST_FUNCTION)) {
			// Non-SNMP and SNMP contacts go to separate keys, "contacts" and "snmpContacts", so
			// the page can show them apart.
			getContactsWithoutSNMP(model);	
			getSNMPContacts(model);
			getContactGroups(model);
			return new ModelAndView("contactManagement", "model", model);
		}
		else if (function.equals(GET_CONTACT_FUNCTION)) {
			// Each branch below tags the model with its code and renders the injected
			// contactManagementView with the map itself.
			model.put(FUNCTION, GET_CONTACT_FUNCTION);
			String contactId = request.getParameter("id");
			model.put("contact", contactManagementService.getContactById(contactId));
			getContactGroups(model);
			return new ModelAndView(contactManagementView, model);
		}
		else if (function.equals(SEND_TEST_EMAIL)) {
			model.put(FUNCTION, SEND_TEST_EMAIL);
			String contactName = request.getParameter("name");
			String contactEmail = request.getParameter("email");
			
			MailMessage message = new MailMessage();
			message.setTo(contactEmail);
			message.setSubject("DPA Contact Email Test Succeeded for " + contactName);
			message.setText("Your test of the contact " + contactName + " (" + contactEmail +") was successful. No further action is required.");
			// validateEmail runs only after sendMail succeeds, so a successful send can still
			// carry a "warn" about the address; if sending throws, no validation happens and only
			// "err" is set.
			try {
			   mailService.sendMail(message);
			   validateEmail(model, contactEmail);
			   model.put("success", "success");
         } 
			catch (Exception e) {
				// String.valueOf turns a null exception message into "null", and the text is
				// HTML-escaped because it is inserted into markup.
				model.put("err", rb.getString("email.contacts.SMTP.Error") + "<br><br>Error: " + HtmlUtils.htmlEscape(String.valueOf(e.getMessage())));
			}
			return new ModelAndView(contactManagementView, model);
		}

		else if (function.equals(CREATE_CONTACT_FUNCTION)) {
			model.put(FUNCTION, CREATE_CONTACT_FUNCTION);
			// Name and email must be present because trim is called on them directly; the trimmed
			// name is what the duplicate check and the saved contact use.
			String name = request.getParameter("name").trim();
			String email = request.getParameter("email").trim();
			String active = request.getParameter("active");
			if (contactManagementService.isExistingContactObject(name, null)) {
				model.put("err", "The contact already exists. Please enter a unique Contact Name.");
			}
			else {
				Contact c = new Contact();
				c.setName(name);
				c.setEmail(email);
				// Only "true" in any case gives an active contact; a missing value or, for
				// example, "on" gives false.
				c.setActive(Boolean.parseBoolean(active));
				// The parameter map holds every value of a repeated parameter, so group=3&group=7
				// adds both groups to the contact.
				String[] groupIds = request.getParameterMap().get("group");
				if (groupIds != null) {
					for (int i = 0; i < groupIds.length; i++) {
						c.addToGroup(contactManagementService.getContactGroupById(groupIds[i]));
					}
				}
				String id = contactManagementService.saveContact(c);
				// The saved contact's id returned by the service is handed back to the view.
				model.put("id", id);
			}
			return new ModelAndView(contactManagementView, model);
		}
				
		else if (function.equals(GET_CONTACTS_FUNCTION)) {
			model.put(FUNCTION, GET_CONTACTS_FUNCTION);
			getContacts(model);
			return new ModelAndView(contactManagementView, model);
		}

		else if (function.equals(CREATE_GROUP_FUNCTION)) {
			model.put(FUNCTION, CREATE_GROUP_FUNCTION);
			String name = request.getParameter("name").trim();
			String description = request.getParameter("description");
			
			// Group names are checked with the same service call and null second argument used for
			// contacts.
			if (contactManagementService.isExistingContactObject(name, null)) {
				model.put("err", "The contact group already exists. Please enter a unique Group Name.");
			}
			else {
				ContactGroup group = new ContactGroup();
				group.setName(name);
				group.setDescription(description);
				String[] contactIds = request.getParameterMap().get("contact");
				if (contactIds != null) {
					for (int i = 0; i < contactIds.length; i++) {
						group.addContact(contactManagementService.getContactById(contactIds[i]));
					}
				}
				// If saving the group throws a RuntimeException, its message goes to "err" and no
				// "id" is put in the model.
				String id = "";
				try {
               id = contactManagementService.saveContactGroup(group);
               model.put("id", id);
            }
				catch (RuntimeException e) { 
				   model.put("err", e.getMessage());  
				}
			}
			return new ModelAndView(contactManagementView, model);
		}

		else if (function.equals(GET_GROUP_FUNCTION)) {
			model.put(FUNCTION, GET_GROUP_FUNCTION);
			String groupId = request.getParameter("id");
			model.put("group", contactManagementService.getContactGroupById(groupId));
			getContacts(model);
			return new ModelAndView(contactManagementView, model);
		}

		else if (function.equals(GET_GROUPS_FUNCTION)) {
			model.put(FUNCTION, GET_GROUPS_FUNCTION);
			getContactGroups(model);
			return new ModelAndView(contactManagementView, model);
		}

      else if (function.equals(GET_SNMP_CONTACT_FUNCTION)) {
         model.put(FUNCTION, GET_SNMP_CONTACT_FUNCTION);
         String contactId = request.getParameter("id");
         model.put("contact", contactManagementService.getContactById(contactId));
         getContactGroups(model);
         return new ModelAndView(contactManagementView, model);
      }
		
		return null;
	}
	/*
	 *  Method to check for a valid email and put a message about it.
	 */
	private void validateEmail(Map<String, Object> model, String ex) {
	   try {
         EmailAddressUtils.validateEmail(ex);
      } catch (AddressException e) {
         logger.warn("'{}' may be an invalid email address. Error: {}", ex, e.getMessage());   
         model.put("warn", "<br><br><b>Warning: '" + HtmlUtils.htmlEscape(String.valueOf(ex)) + "' may be an invalid email address.</b><br><br>Message: " + HtmlUtils.htmlEscape(String.valueOf(e.getMessage())));
      }		
	}

	/**
	 * Leaves "contacts" out of the model when the service returns null or an empty array, so the
	 * view sees no key rather than an empty list.
	 */
	private void getContacts(Map<String, Object> model) {
		Contact[] contacts = contactManagementService.getContacts();
		if (contacts != null && contacts.length > 0) {
			model.put("contacts", contacts);
		}
	}

	/**
	 * Unlike getContacts, this always sets "contacts", even to null or an empty array.
	 */
	private void getContactsWithoutSNMP(Map<String, Object> model) {
		Contact[] contacts = contactManagementService.getContactsWithoutSNMP();
		model.put("contacts", contacts);
	}

	/**
	 * Sets "snmpContacts" only when at least one SNMP contact exists.
	 */
	private void getSNMPContacts(Map<String, Object> model) {
		Contact[] contacts = contactManagementService.getContactsWithSNMP();
		if (contacts != null && contacts.length > 0) {
			model.put("snmpContacts", contacts);
		}
	}

	/**
	 * Always sets "groups" to whatever the service returns.
	 */
	private void getContactGroups(Map<String, Object> model) {
		model.put("groups", contactManagementService.getContactGroups());
	}
	
	/************************************** spring methods	*************************************/
	public View getContactManagementView() {
		return contactManagementView;
	}

	public void setContactManagementView(View contactManagementView) {
		this.contactManagementView = contactManagementView;
	}

	public ContactManagementService getContactManagementService() {
		return contactManagementService;
	}

	public void setContactManagementService(ContactManagementService contactManagementService) {
		this.contactManagementService = contactManagementService;
	}

   public MailService getMailService() {
      return mailService;
   }

   public void setMailService(MailService mailService) {
      this.mailService = mailService;
   }

}
