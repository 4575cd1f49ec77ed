/*
 * Pulls in both repository credential configurations, each guarded by its own credentials-provider
 * condition.
 */
package com.zaltadex.idc.repo.context;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({RepoDefaultContextConfig.class, RepoCyberarkContextConfig.class})
public class RepoContextConfig {
}
