/*
 * When the bean is created, it registers one cron-triggered job per scheduler config on the shared
 * pool. Each job makes the producer collect and process data for its group. Before a job is
 * scheduled, the producer is told that group's first run time. When the bean is destroyed, the
 * producer is asked to shut down each group.
 */
package cern.nxcals.ds.importer.app.scheduler;

import cern.nxcals.ds.importer.producer.DataProducer;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);
    private final ThreadPoolTaskScheduler executor;
    private final DataProducer dataProducer;
    private final List<SchedulerConfig> schedulerConfigs;

    @Autowired
    public ScheduledTask(@Qualifier("dataCheckExecutor") ThreadPoolTaskScheduler executor, DataProducer collector,
                         List<SchedulerConfig> schedulerConfigs) {
        this.executor = Objects.requireNonNull(executor);
        this.dataProducer = Objects.requireNonNull(collector);
        this.schedulerConfigs = schedulerConfigs;
    }

    @PostConstruct
    public void run() {
        for (SchedulerConfig config: schedulerConfigs) {
            // An invalid cron expression throws here, which makes bean creation fail.
            CronTrigger trigger = new CronTrigger(config.getScheduledAtCron());
            // An empty trigger context has no previous run, so the next execution time is computed
            // from the current time.
            Instant runAt = trigger.nextExecutionTime(new SimpleTriggerContext()).toInstant();
            // The producer learns the start time before the job is handed to the pool, so it is
            // known before the first run can fire.
            dataProducer.initialDataProcessingScheduled(config.getGroupId(), runAt);
            log.info("Scheduling work for {} group to start at {}", config.getGroupId(), runAt);
            executor.schedule(() -> {

                // Exceptions are caught and logged so that one failed run does not stop the
                // trigger from firing at the next cron time.
                try {
                    dataProducer.collectAndProcess(config.getGroupId());
                } catch (Exception e) {
                    log.error("Error while collecting and processing data", e);
                }
            }, trigger);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Groups are shut down in list order, and a group id listed twice is shut down twice.
        schedulerConfigs.forEach(config -> dataProducer.shutdown(config.getGroupId()));
    }

}
