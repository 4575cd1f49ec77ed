/*
 * Spring Java configuration that loads properties/idc-monitor.properties into the environment and
 * pulls in the imported credentials configuration, while declaring no beans itself.
 */
package com.zaltadex.idc.database;

import com.zaltadex.idc.credentials.CyberArkMonitoredDatabaseContextConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:properties/idc-monitor.properties")
@Import(CyberArkMonitoredDatabaseContextConfig.class)
public class MonitoredDatabaseContextConfig {



}
