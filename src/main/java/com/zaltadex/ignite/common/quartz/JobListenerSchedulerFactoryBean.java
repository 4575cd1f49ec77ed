/*
 * Extends Spring's scheduler factory so that, once the scheduler has been built, job listeners are
 * attached to it. The setters only record configuration, and afterPropertiesSet does the
 * registration: one listener against each configured job group, and separately a second listener
 * against the key of a single job detail. Either registration is skipped when its listener or its
 * target is missing.
 */
package com.zaltadex.ignite.common.quartz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Matcher;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Scheduler factory bean that registers job listeners on the created scheduler, either for a set
 * of job groups or for a single job detail.
 *
 */
public class JobListenerSchedulerFactoryBean extends SchedulerFactoryBean {
  /**
   * Used only when jobGroupNames is also set and not empty.
   */
  private JobListener jobListener;
  private List<String> jobGroupNames;
  private JobListener jobDetailListener;
  private JobDetail jobDetail;

  public void setJobListener(JobListener jobListener) {
    this.jobListener = jobListener;
  }

  /**
   * Replaces any earlier list with a one-element list, so whichever of setJobGroupName and
   * setJobGroupNames is called last decides the groups.
   */
  public void setJobGroupName(String jobGroupName) {
    this.jobGroupNames = Collections.singletonList(jobGroupName);
  }

  public void setJobGroupNames(List<String> jobGroupNames) {
    this.jobGroupNames = jobGroupNames;
  }

  public void setJobDetail(JobDetail jobDetail) {
    this.jobDetail = jobDetail;
  }

  public void setJobDetailListener(JobListener jobDetailListener) {
    this.jobDetailListener = jobDetailListener;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The parent call builds the scheduler, so getScheduler is checked only after it.
    super.afterPropertiesSet();
    if (getScheduler() != null) {
      if (jobListener != null && jobGroupNames != null && !jobGroupNames.isEmpty()) {
        // Builds one group-equality matcher per configured group name, e.g. groups [a, b] give two
        // matchers.
        List<Matcher<JobKey>> jobKeyGroupMatchers = new ArrayList<>();
        for (String jobGroupName : jobGroupNames) {
          jobKeyGroupMatchers.add(GroupMatcher.jobGroupEquals(jobGroupName));
        }
        getScheduler().getListenerManager().addJobListener(jobListener, jobKeyGroupMatchers);
      }
      // Registered independently of the group listener, so a job in a listed group can notify both
      // listeners.
      if (jobDetailListener != null && jobDetail != null) {
        getScheduler().getListenerManager().addJobListener(jobDetailListener, KeyMatcher.keyEquals(jobDetail.getKey()));
      }
    }
  }
}
