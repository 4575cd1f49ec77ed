/*
 * Fetches mail credentials from the CyberArk remote manager, using the query that the mail service
 * currently supplies.
 */
package com.zaltadex.iwc.mail.credentials;

import com.zaltadex.iwc.mail.MailService;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;

import org.springframework.beans.factory.annotation.Autowired;

public class MailCyberArkCredentialsRetrievalService {

	@Autowired
	private MailService mailService;

	@Autowired
	private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

	public Credentials retrieveCredentials() {
		// The query is requested from the mail service on every call rather than kept here, so
		// each retrieval uses whatever query it returns at that moment.
		String currentCyberArkQuery = mailService.getCyberArkQuery();
		return cyberArkRemoteCredentialsManager.getCredentials(currentCyberArkQuery);
	}
}
