/*
 * Spring MVC view that writes contact and contact-group data as plain text for the operation named
 * by the model's "function" code. A non-empty err ends the reply early with "err|99" and the
 * message. Otherwise the reply starts with the function code and continues with sections separated
 * by "|99". Within a section, fields and items are separated by "!99", and list items are written
 * as name "!_99" id "!99". The sc, gsc and sg codes send the entity's own fields, then the items
 * linked to it, then the remaining items from the full list, which gives the client both the
 * selected and the available entries.
 */
package com.zaltadex.iwc.web.view.contact;

import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactGroup;
import com.zaltadex.iwc.contacts.SNMPContact;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

public class ContactManagementView implements View {

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public void render(Map<String, ?> model,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();

        String err = (String) model.get("err");

		if (err != null && !err.isEmpty()) {
			out.print("err");
			out.print("|99");
			out.print(err);
			out.flush();
			return;
		}

		// function must be present in the model, because isEmpty() is called on it. An empty
		// string or an unrecognized code leaves the body empty.
		String function = (String)model.get("function");
		if (!function.isEmpty()) {
			if (function.equals("gg")) {
				ContactGroup[] groups = (ContactGroup[])model.get("groups");

                out.print(function);
                // For example, groups A (id 1) and B (id 2) give "gg|99A!991|99B!992", and an
                // empty array gives just "gg".
                if (groups.length > 0) {
		            for (int i = 0; i < groups.length; i++) {
				        out.print("|99");
						out.print(groups[i].getName());
						out.print("!99");
						out.print(groups[i].getId());
		            }
                }
			} else if (function.equals("sc")) {
				Contact contact = (Contact)model.get("contact");
				ContactGroup[] groups = (ContactGroup[])model.get("groups");

                out.print(function);
                out.print("|99");
                out.print(contact.getId());
                out.print("!99");
                out.print(contact.getName());
                out.print("!99");
                out.print(contact.getEmail());
                out.print("!99");
                out.print(contact.isActive());

                out.print("|99");

                // The groups the contact already belongs to form the second section. Every entry
                // ends with "!99", so a non-empty list ends with that separator.
                ContactGroup[] selGroups = contact.getGroups();
	            if (selGroups != null) {
	                for (int i = 0; i < selGroups.length; i++) {
	                	out.print(selGroups[i].getName());
	                	out.print("!_99");
	                	out.print(selGroups[i].getId());
	                	out.print("!99");
	                }
	            }

                out.print("|99");

                // The third section lists the groups from the full list that are not already
                // selected, matched by id through a nested scan. Here the groups array must not be
                // null.
                for (int i = 0; i < groups.length; i++) {
                	boolean found = false;
                	if (selGroups != null) {
		                for (int j = 0; j < selGroups.length; j++) {
		                	if (groups[i].getId().equals(selGroups[j].getId())) {
		                		found = true;
		                		break;
		                	}
		                }
                	}
                	if (!found) {
                		out.print(groups[i].getName());
                		out.print("!_99");
                		out.print(groups[i].getId());
                		out.print("!99");
                	}
                }
			} else if (function.equals("gc")) {
				Contact[] contacts = (Contact[])model.get("contacts");
                out.print(function);
                if (contacts != null && contacts.length > 0) {
		            for (int i = 0; i < contacts.length; i++) {
				    	out.print("|99");

	                	// SNMP contacts get an "(SNMP)" prefix on their name so the client can
	                	// tell them apart.
	                	if (contacts[i] instanceof SNMPContact) {
	                		out.print("(SNMP)");
	                	}

			            out.print(contacts[i].getName());
				    	out.print("!99");
				    	out.print(contacts[i].getId());
		            }
                }
			} else if (function.equals("sg")) {
				ContactGroup group = (ContactGroup)model.get("group");
				Contact[] contacts = (Contact[])model.get("contacts");

                out.print(function);
                out.print("|99");
                out.print(group.getId());
                out.print("!99");
                out.print(group.getName());
                out.print("!99");

                // A null description leaves the field empty rather than printing "null".
                if (group.getDescription() != null) {
                	out.print(group.getDescription());
                }

                out.print("|99");

                Contact[] selContacts = group.getContacts();
	            if (selContacts != null) {
	                for (int i = 0; i < selContacts.length; i++) {
	                	if (selContacts[i] instanceof SNMPContact) {
	                		out.print("(SNMP)");
	                	}

	                	out.print(selContacts[i].getName());
	                	out.print("!_99");
	                	out.print(selContacts[i].getId());
	                	out.print("!99");
	                }
	            }

                out.print("|99");

                // Unlike groups in sc, contacts may be null here, and the third section is then
                // empty.
                if (contacts != null) {
		            for (int i = 0; i < contacts.length; i++) {
	                	boolean found = false;
	                	if (selContacts != null) {
			                for (int j = 0; j < selContacts.length; j++) {
			                	if (contacts[i].getId().equals(selContacts[j].getId())) {
			                		found = true;
			                		break;
			                	}
			                }
	                	}
	                	if (!found) {
	                		out.print(contacts[i].getName());
	                		out.print("!_99");
	                		out.print(contacts[i].getId());
	                		out.print("!99");
	                	}
		            }
	            }
	        } else if (function.equals("cc") || function.equals("cg")) {
	        	// The cc and cg codes only echo the code and the id taken from the model.
	        	String id = (String)model.get("id");

                out.print(function);
                out.print("|99");
                out.print(id);
			} else if (function.equals("gsc")) {
				SNMPContact contact = (SNMPContact)model.get("contact");
				ContactGroup[] groups = (ContactGroup[])model.get("groups");

                out.print(function);
                out.print("|99");
                out.print(contact.getId());
                out.print("!99");
                out.print(contact.getName());
                out.print("!99");
                // The SNMP fields are printed as they are, so any null value appears as "null".
                out.print(contact.getDescription());
                out.print("!99");
                out.print(contact.isActive());
                out.print("!99");
                out.print(contact.getHost());
                out.print("!99");
                out.print(contact.getPort());
                out.print("!99");
                out.print(contact.getCommunityString());
                out.print("!99");
                out.print(contact.getInstructions());

                out.print("|99");

                ContactGroup[] selGroups = contact.getGroups();
	            if (selGroups != null) {
	                for (int i = 0; i < selGroups.length; i++) {
	                	out.print(selGroups[i].getName());
	                	out.print("!_99");
	                	out.print(selGroups[i].getId());
	                	out.print("!99");
	                }
	            }

                out.print("|99");

                for (int i = 0; i < groups.length; i++) {
                	boolean found = false;
                	if (selGroups != null) {
		                for (int j = 0; j < selGroups.length; j++) {
		                	if (groups[i].getId().equals(selGroups[j].getId())) {
		                		found = true;
		                		break;
		                	}
		                }
                	}
                	if (!found) {
                		out.print(groups[i].getName());
                		out.print("!_99");
                		out.print(groups[i].getId());
                		out.print("!99");
                	}
                }
			} else if (function.equals("st")) {
				// This branch is reached only when err is null or empty, because a non-empty err
				// returned earlier. An empty err still counts as non-null here and produces
				// "err|99" with nothing after it. The st reply does not start with the function
				// code.
				if (model.get("err") != null) {
					out.print("err");
					out.print("|99");
					out.print(model.get("err"));
				} else if (model.get("warn") != null) {
					out.print("warn");
					out.print("|99");
					out.print(model.get("warn"));
				} else {
					out.print("success");
				}
			}
		}
	}

}
