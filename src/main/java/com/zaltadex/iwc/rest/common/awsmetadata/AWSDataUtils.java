/*
 * On an Amazon-hosted server, emails the customer-support address once with the server unique ID,
 * the repository owner's contact and the AWS account ID. A change of the SWIP_USER_UUID repository
 * parameter, seen through the listener registered in afterPropertiesSet, calls
 * initializeAWSAccountID with the new value. That method reads the AWS_ACCOUNTID_MAIL_SENT
 * parameter and, unless it says "True", starts a single-thread scheduler. The scheduler reads the
 * account ID through the AWS CLI, sends the mail, then saves the flag so later triggers skip
 * sending.
 */
package com.zaltadex.iwc.rest.common.awsmetadata;

import com.zaltadex.idc.cloud.CloudVendor;
import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.message.MailMessage;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.telletix.dpa.contact.management.email.dao.EmailContactDao;
import com.telletix.dpa.contact.management.email.domain.EmailContact;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class AWSDataUtils implements ParameterChangeListener, InitializingBean {
	private final Logger LOGGER = LoggerFactory.getLogger(AWSDataUtils.class);
	private MailService mailService;
	private CloudInitializer cloudInitializer;
	private IgniteParameterService igniteParameterService;
	private SQLTranslationManager sqlTranslationManager;
	private EmailContactDao emailContactDao;
	private int MAX_ATTEMPTS = 3;
	/**
	 * The attempt counter is shared by every scheduler this instance starts and is reset to 1
	 * after a successful send or once the attempts are used up.
	 */
	private int CURRENT_ATTEMPTS = 1;
	private String MAIL_SUBJECT = "DPA AWS AMI - New Customer notification";
	
	public void setCloudInitializer(CloudInitializer cloudInitializer) {
		this.cloudInitializer = cloudInitializer;
	}
	
	public void setMailService(MailService mailService) {
		this.mailService = mailService;
	}
	
	public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
		this.igniteParameterService = igniteParameterService;
	}
	
	public void setSqlTranslationManager(SQLTranslationManager sqlTranslationManager) {
		this.sqlTranslationManager = sqlTranslationManager;
	}
	
	@Override
	public void afterPropertiesSet() {
		// Registration runs after Spring has called the setters, so igniteParameterService must be
		// injected by then; without it no parameter change reaches onRepositoryParameterChange.
		igniteParameterService.addParameterChangeListener(this);
	}
	
	public void setEmailContactDao(EmailContactDao emailContactDao) {
		this.emailContactDao = emailContactDao;
	}
	
	public void initializeAWSAccountID(String serveruniqueID) {
		try {
			if(cloudInitializer.getCloudVendor().equals(CloudVendor.AMAZON)) {
				String mail_sent = igniteParameterService.getRepositoryParameterValue(Parameter.AWS_ACCOUNTID_MAIL_SENT).getString();
				LOGGER.info("mail_already_sent: " + mail_sent);
				// Only the string "True", in any letter case, counts as already sent; null or any
				// other value starts a new send.
				if (null != mail_sent && mail_sent.equalsIgnoreCase("True")) {
					LOGGER.info("AWS account ID mail aready sent.");
				} else {
					// Each call builds its own scheduler, so several calls before the flag is
					// saved run separate senders that share one attempt counter.
					ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
					// Retries every 5 minutes until the mail is sent or the attempts are used up
					service.scheduleAtFixedRate(() -> {
						try {
							// Starting at 1, three failing runs at 0, 300 and 600 seconds raise
							// the counter to 4, so the run at 900 seconds shuts the scheduler down
							// and resets the counter instead of trying again.
							if(CURRENT_ATTEMPTS>MAX_ATTEMPTS) {
								service.shutdown();
								CURRENT_ATTEMPTS=1;
								return;
							}
							LOGGER.info("InitializeAWSAccountID");
							// Only the first line of the command's standard output is read and
							// used as the account ID.
							Process process = Runtime.getRuntime().exec("aws sts get-caller-identity --query \"Account\" --output text");
							BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
							String line = "";
							String amazonAccountId = reader.readLine();
							
							EmailContact repoOwnerContact = getRepoOwnerContact();
							
							// The recipient comes from a JVM system property rather than the
							// parameter service; when the property is unset, the check below fails
							// the attempt.
							String recipient = System.getProperty("com.zaltadex.idc.customer.support.team.email.id");
							
							LOGGER.info("DPA server unique ID : " + serveruniqueID + ", DPA repository contact name: " + repoOwnerContact.getName() 
							+ ", DPA repository contact e-mail address: " + repoOwnerContact.getEmail() + ", Amazon Account ID: " + amazonAccountId +
							", Mail Recipient: " + recipient);
							
							// Throwing sends the run into the catch block, so a missing value
							// costs one attempt rather than ending the retries.
							if(StringUtils.isEmpty(serveruniqueID) || null == repoOwnerContact || StringUtils.isEmpty(amazonAccountId) || StringUtils.isEmpty(recipient)) {
								LOGGER.error("One of the parameter sending for mail is null. So, mail will not be sent");
								throw new Exception("Mail parameters are not valid");
							}
							MailMessage message = new MailMessage();
							
							message.setContent(null, "<p>DPA server unique ID : " + serveruniqueID + "</p>" +
									"<p>DPA repository contact name : " + repoOwnerContact.getName() + "</p>" +
									"<p>DPA repository contact e-mail address : " + repoOwnerContact.getEmail() + "</p>" +
									"<p>Amazon Account ID : " + amazonAccountId + "</p>");
	      
							message.setTo(recipient);
							message.setSubject(MAIL_SUBJECT);
	      
							mailService.sendMail(message);
							// The scheduler is stopped and the flag saved only after sendMail
							// returns without throwing.
							service.shutdown();
							igniteParameterService.saveRepositoryOptionParameter(Parameter.AWS_ACCOUNTID_MAIL_SENT,"True");
							CURRENT_ATTEMPTS=1;
							LOGGER.info("Mail is sent with the details: DPA server unique ID : " +  serveruniqueID + ", DPA repository contact name : " 
									+ repoOwnerContact.getName() + ", DPA repository contact e-mail address : " + repoOwnerContact.getEmail() +
									", Amazon Account ID : " + amazonAccountId);
						}
						catch(Throwable ex) {
							CURRENT_ATTEMPTS++;
							LOGGER.error("Exception in sending mail for AWS AMI: ", ex);
						}
					}, 0, 300, TimeUnit.SECONDS);	
				}
			} 
			else {
				LOGGER.info("DPA environment is not AWS AMI.");
			}
		}
		catch (Throwable e) {
			// Failures while checking the vendor or reading the flag are only logged, and no
			// scheduler is started.
			LOGGER.error("Exception in Creating sending mail service for AWS AMI:  ", e);
		}
	}
	
	private EmailContact getRepoOwnerContact() {
		LOGGER.info("Fetching the contact details of Repository Owner");
		String sqlQuery = "select ID from CON_CONTACT_EMAIL where ID is not null order by ID";
	    // The ID-ordered query and a limit of 1 go to the current translator, and the SQL it
	    // returns is what the DAO runs to load the owner contact.
	    String sqlTopQuery = sqlTranslationManager.getTranslator().createTopNFilterQuery(sqlQuery, 1);
	    EmailContact emailContact = emailContactDao.getRepoOwnerContract(sqlTopQuery);
	    return emailContact;
	}

	/**
	 * Database-level parameter changes are ignored here, as are vSphere changes below.
	 */
	@Override
	public void onDatabaseParameterChange(Integer databaseId, Parameter parameters, ParameterValue newValue) {
		
	}

	@Override
	public void onRepositoryParameterChange(Parameter parameter, ParameterValue newValue) {
		// Only SWIP_USER_UUID is acted on; its new string value becomes the server unique ID in
		// the mail, and a null value is logged and ignored.
		if(parameter == Parameter.SWIP_USER_UUID) {
			if (newValue == null) {
				LOGGER.info("in AWSDataUtils: newValue of SWIP_USER_UUID is null.");
			} else {
				initializeAWSAccountID(newValue.getString());
			}
		}
	}

	@Override
	public void onVsphereParameterChange(Integer vSphereId, Parameter parameter, ParameterValue newValue) {
		
	}
}
