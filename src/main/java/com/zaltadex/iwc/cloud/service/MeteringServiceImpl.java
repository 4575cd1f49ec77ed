/*
 * Reports hourly usage counts to AWS Marketplace Metering. init builds the client for the
 * configured region and fixes a start minute, persisting it on first start. It then schedules a
 * Quartz cron job every ten minutes, offset by that minute, plus an immediate run on first start.
 * Each run walks recent hour ends and sends every hour later than the last persisted one. A
 * successful send advances that timestamp, so the hour is not sent again. onRepositoryReady
 * publishes the start minute, reloads persisted usage once and starts a run on its own thread. It
 * relies on init having stored the start minute and created the client.
 */
package com.zaltadex.iwc.cloud.service;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMetering;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;
import com.amazonaws.services.marketplacemetering.model.AWSMarketplaceMeteringException;
import com.amazonaws.services.marketplacemetering.model.MeterUsageRequest;
import com.amazonaws.services.marketplacemetering.model.TimestampOutOfBoundsException;
import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.idc.core.bootstrap.cloud.Dimension;
import com.zaltadex.idc.core.job.listener.ExceptionLoggingGlobalJobListener;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.license.notify.MeteredLicensingEvent;
import com.zaltadex.iwc.cloud.MeteringEvent;
import com.zaltadex.iwc.cloud.dao.MeteringDao;
import com.zaltadex.iwc.cloud.exception.UsageMeteringException;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.stereotype.Service;

@Service
public class MeteringServiceImpl implements RepositoryReadyListener, MeteringService, ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(MeteringServiceImpl.class);

    /**
     * Number of hour ends before the next one that each run considers. The same count is passed as
     * the hours of persisted usage to load.
     */
    private static final int HOURS_TO_TRY_IN_PAST = 2;

    /**
     * Period of the cron trigger in minutes.
     */
    private static final int TRY_SEND_PERIOD_MINUTES = 10;

    @Autowired
    private AmazonMeteringPropertiesService amazonPropertiesService;

    @Autowired
    private UsageService usageService;

    @Autowired
    private MeteringDao meteringDao;

    @Autowired
    @Qualifier("taskExecutor")
    private ThreadPoolTaskExecutor taskExecutor;

    @Autowired
    private ExceptionLoggingGlobalJobListener exceptionLoggingGlobalJobListener;

    @Autowired
    private CloudInitializer cloudInitializer;

    @Autowired
    private IgniteParameterService parameterService;

    /**
     * Makes onRepositoryReady do its work only once.
     */
    private boolean usageDataFromLastRunLoaded;

    /**
     * Created by init, and used by every send.
     */
    private AWSMarketplaceMetering awsMarketplaceMetering;

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Failing to store the timestamp in the encrypted properties is fatal, because that timestamp
     * decides which hours get sent. Mirroring it to the repository parameter is best-effort and
     * logged only at debug level.
     */
    private void saveLastCloudMeteringUsageTimestamp(OffsetDateTime timeStamp) throws UsageMeteringException {
        try {
            amazonPropertiesService.setLastCloudMeteringUsage(timeStamp);
        } catch (Exception e) {
            LOGGER.error("Cannot persist last metering usage timestamp", e);
            throw new UsageMeteringException(e);
        }
        try {
            parameterService.updateRepositoryParameterValue(Parameter.METERING_USAGE_TIMESTAMP, new ParameterValue(timeStamp.toString()));
        } catch (Exception e) {
            LOGGER.debug("Cannot persist last metering usage timestamp to CONPRM: {}", e.getMessage());
        }
    }

    /**
     * Picks a dimension whose inclusive [from, to] range contains the quantity. With ranges 0–10
     * and 11–50, a quantity of 12 picks the second. If ranges overlap, any match may be returned.
     * If none matches, the IllegalStateException is wrapped as UsageMeteringException by the
     * general catch.
     */
    private String getAmazonUsageDimension(int quantity) {
        return cloudInitializer.getProductCode().getDimensions()
                .stream()
                .filter(dim -> quantity >= dim.getFrom() && quantity <= dim.getTo())
                .map(Dimension::getDimension)
                .findAny()
                .orElseThrow(() -> new IllegalStateException("dimension cannot be found"));
    }

    /**
     * Sends one hour and records the attempt. The quantity is the number of distinct entries in
     * the usage set for that hour end.
     */
    private synchronized void sendMeteringData(Instant hourEndUTC) throws UsageMeteringException {
        MeteringEvent event = new MeteringEvent();
        event.setReportDate(Instant.now());
        try {
            int quantity = usageService.getUsageData(hourEndUTC).size();
            Date timestamp = Date.from(hourEndUTC);
            String amazonUsageDimension = getAmazonUsageDimension(quantity);
            LOGGER.info("Sending metering info: timestamp={}, quantity={}, amazonUsageDimension={}",
                    timestamp, quantity, amazonUsageDimension);
            event.setUsageDate(hourEndUTC).setQuantity(quantity);
            MeterUsageRequest req = new MeterUsageRequest();
            req.setProductCode(cloudInitializer.getProductCode().getProductCode());
            req.setUsageDimension(amazonUsageDimension);
            req.setUsageQuantity(quantity);
            req.setDryRun(false);
            req.setTimestamp(timestamp);
            String response = awsMarketplaceMetering.meterUsage(req).toString();
            LOGGER.info("Response from metering service: {}", response);
            event.setMessage(response);
            // The hour end is stored with the system default offset. onRepositoryReady later
            // compares that offset with the current one.
            saveLastCloudMeteringUsageTimestamp(OffsetDateTime.ofInstant(hourEndUTC, ZoneId.systemDefault()));
            notifyMeteringSuccess(true);
        } catch (TimestampOutOfBoundsException e) {
            LOGGER.error("Timestamp for hourEnd {} used in Amazon Marketplace Metering Service request is out of bounds. "
                    + "Skipping. Error: {}", hourEndUTC, e);
            event.setMessage("UsageDate used in Amazon Marketplace Metering Service request is out of bounds. Error: "
                    + e.getMessage());
            notifyMeteringSuccess(false);
        } catch (AWSMarketplaceMeteringException e) {
            LOGGER.error("Received error from Amazon Marketplace Metering Service:", e);
            event.setMessage("Received error from Amazon Marketplace Metering Service: " + e.getMessage());
            notifyMeteringSuccess(false);
            throw new UsageMeteringException(e);
        } catch (UsageMeteringException e) {
            event.setMessage("Usage metering exception: " + e.getMessage());
            notifyMeteringSuccess(false);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error sending metering info:", e);
            event.setMessage("Error sending metering info: " + e.getMessage());
            notifyMeteringSuccess(false);
            throw new UsageMeteringException(e);
        } finally {
            // An event is stored for every attempt. A storage failure is only logged, so it cannot
            // replace the exception being thrown.
            try {
                meteringDao.storeMeteringEvent(event);
            } catch (Exception e) {
                LOGGER.warn("Failed to store metering event: {}", event, e);
            }
        }
    }

    /**
     * The published event carries the last persisted timestamp, so after a failure it reports the
     * last hour that succeeded. Runtime errors from listeners are logged and swallowed.
     */
    private void notifyMeteringSuccess(boolean success) {
        try {
            OffsetDateTime lastCloudMeteringUsage = amazonPropertiesService.getLastCloudMeteringUsage();
            MeteredLicensingEvent meteringEvent = new MeteredLicensingEvent(this, success, lastCloudMeteringUsage);
            applicationContext.publishEvent(meteringEvent);
        } catch (RuntimeException e) {
            LOGGER.error("Error when notifying status of metering:", e);
        }
    }

    @Override
    public synchronized void sendMeteringData() throws UsageMeteringException {
        OffsetDateTime lastCloudMeteringUsage = amazonPropertiesService.getLastCloudMeteringUsage();
        Instant lastCloudMeteringUsageInstant = lastCloudMeteringUsage != null ? lastCloudMeteringUsage.toInstant() : null;
        Instant firstHourToTry = usageService.getNextHourEndUTC(Instant.now())
                .minus(HOURS_TO_TRY_IN_PAST, ChronoUnit.HOURS);
        for (Instant hourEndUTC = firstHourToTry; hourEndUTC.isBefore(Instant.now());
                hourEndUTC = hourEndUTC.plus(1, ChronoUnit.HOURS)) {
            if (lastCloudMeteringUsageInstant == null || hourEndUTC.isAfter(lastCloudMeteringUsageInstant)) {
                sendMeteringData(hourEndUTC);
            }
        }
        // Keeps three hours of usage data.
        usageService.cleanOldData(3);
    }

    /**
     * The scheduler is built without auto-startup, so init starts it only after the job is
     * scheduled. Daemon scheduler threads do not keep the JVM alive.
     */
    private Scheduler createMeteringScheduler() {
        SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
        schedulerFactoryBean.setSchedulerName("metering-scheduler");
        schedulerFactoryBean.setAutoStartup(false);
        Properties quartzProperties = new Properties();
        quartzProperties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        quartzProperties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        schedulerFactoryBean.setQuartzProperties(quartzProperties);
        schedulerFactoryBean.setJobFactory(new SpringBeanJobFactory());
        schedulerFactoryBean.setTaskExecutor(taskExecutor);
        schedulerFactoryBean.setGlobalJobListeners(new JobListener[] {exceptionLoggingGlobalJobListener});
        try {
            schedulerFactoryBean.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return schedulerFactoryBean.getObject();
    }

    private CronTrigger createCronTrigger(JobDetail jobDetail, int startMinuteUTC) {
        // Seconds 0, minutes every ten starting at the start minute mod 10. A start minute of 37
        // gives "0 7/10 * * * ?", firing at :07, :17, …, :57 UTC.
        String cronExpression = String.format("0 %d/%d * * * ?",
                startMinuteUTC % TRY_SEND_PERIOD_MINUTES, TRY_SEND_PERIOD_MINUTES);
        CronTriggerFactoryBean cronTriggerFactoryBean = new CronTriggerFactoryBean();
        cronTriggerFactoryBean.setJobDetail(jobDetail);
        cronTriggerFactoryBean.setCronExpression(cronExpression);
        cronTriggerFactoryBean.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
        // After a missed firing, the job runs once immediately instead of waiting for the next
        // slot.
        cronTriggerFactoryBean.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
        cronTriggerFactoryBean.setName("meteringTrigger");
        try {
            cronTriggerFactoryBean.afterPropertiesSet();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        return cronTriggerFactoryBean.getObject();
    }

    private JobDetail createJobDetail() {
        JobDetailFactoryBean factoryBean = new JobDetailFactoryBean();
        factoryBean.setJobClass(MeteringJob.class);
        factoryBean.setName("meteringJob");
        Map<String, Object> jobDataMap = new HashMap<>();
        // SpringBeanJobFactory copies job data entries onto job bean properties, so
        // MeteringJob.setMeteringService receives this instance.
        jobDataMap.put("meteringService", this);
        factoryBean.setJobDataAsMap(jobDataMap);
        factoryBean.afterPropertiesSet();
        return factoryBean.getObject();
    }

    public void init() {
        awsMarketplaceMetering = AWSMarketplaceMeteringClient.builder()
                .withRegion(Regions.fromName(cloudInitializer.getRegion().getName()))
                .build();
        boolean firstStart = false;
        Integer startMinuteUTC = amazonPropertiesService.getStartMinuteUTC();
        // On first start, the current UTC minute becomes the start minute and is persisted, so
        // later restarts keep the same schedule.
        if (startMinuteUTC == null) {
            startMinuteUTC = OffsetDateTime.now(ZoneOffset.UTC).getMinute();
            firstStart = true;
            try {
                amazonPropertiesService.setStartMinuteUTC(startMinuteUTC);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot establish start minute", e);
            }
        }
        LOGGER.info("Start minute in UTC is {}", startMinuteUTC);
        JobDetail jobDetail = createJobDetail();
        CronTrigger cronTrigger = createCronTrigger(jobDetail, startMinuteUTC);
        try {
            Scheduler scheduler = createMeteringScheduler();
            Set<Trigger> triggers = new HashSet<>();
            triggers.add(cronTrigger);
            if (firstStart) {
                // on the first start, also run the job once right away
                Trigger meteringOnStartTrigger = TriggerBuilder.newTrigger()
                        .withIdentity("MeteringOnFirstDpaStart-trigger", cronTrigger.getJobKey().getGroup())
                        .startNow()
                        .build();
                triggers.add(meteringOnStartTrigger);
            }
            // With replace set to false, Quartz rejects a job whose key is already registered
            // instead of overwriting it.
            scheduler.scheduleJob(jobDetail, triggers, false);
            scheduler.start();
        } catch (SchedulerException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void onRepositoryReady() {
        if (usageDataFromLastRunLoaded) {
            return;
        }
        parameterService.updateRepositoryParameterValue(Parameter.METERING_START_MINUTE, new ParameterValue(amazonPropertiesService.getStartMinuteUTC().intValue()));
        OffsetDateTime lastCloudMeteringUsage = amazonPropertiesService.getLastCloudMeteringUsage();
        // If the offset saved with the last timestamp differs from the current system offset,
        // persisted usage is not loaded. No send is started, but the once-only flag is still set.
        if (lastCloudMeteringUsage != null && !lastCloudMeteringUsage.getOffset().equals(OffsetDateTime.now().getOffset())) {
            LOGGER.info("Skipping loading of inconsistent persisted usage data because of timezone changed");
            usageDataFromLastRunLoaded = true;
            return;
        }
        usageService.loadPersistedUsageData(HOURS_TO_TRY_IN_PAST);
        usageDataFromLastRunLoaded = true;
        // Sends on a separate thread so the listener returns at once. Because sendMeteringData is
        // synchronized, this run is serialized with scheduled runs.
        new Thread(() -> {
            try {
                LOGGER.debug("Running job for sending usage data after repository start");
                sendMeteringData();
            } catch (UsageMeteringException e) {
                LOGGER.error("Error sending usage data on repository start", e);
            }
        }, "MeteringServiceSendMeteringOnInit-thread").start();
    }

    /**
     * Quartz will not run two instances of this job at the same time.
     */
    @DisallowConcurrentExecution
    public static class MeteringJob implements Job {

        private MeteringService meteringService;

        public void setMeteringService(MeteringService meteringService) {
            this.meteringService = meteringService;
        }

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            LOGGER.debug("Running job for sending usage data scheduled to {}, starting at {}",
                    context.getScheduledFireTime(), ZonedDateTime.now());
            try {
                meteringService.sendMeteringData();
            } catch (UsageMeteringException e) {
                // Failures reach Quartz as JobExecutionException, where the registered global job
                // listener can see them.
                throw new JobExecutionException(e);
            }
        }
    }

}
