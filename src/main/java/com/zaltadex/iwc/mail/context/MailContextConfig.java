package com.zaltadex.iwc.mail.context;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Imports the mail CyberArk credentials configuration.
 *
 */
@Configuration
@Import(MailCyberArkContextConfig.class)
public class MailContextConfig {


}
