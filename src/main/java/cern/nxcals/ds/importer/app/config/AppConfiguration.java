/*
 * Builds the beans that drive scheduled group transfers. A list of scheduler configs is bound from
 * properties, its group ids are gathered into a set, and a scheduler thread pool is sized from the
 * same list.
 */
package cern.nxcals.ds.importer.app.config;

import cern.nxcals.ds.importer.app.scheduler.SchedulerConfig;
import cern.nxcals.ds.importer.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class AppConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AppConfiguration.class);

    @Bean
    public static ConversionService conversionService() {
        return new DefaultConversionService();
    }

    /**
     * Shutdown runs when the context closes, which stops the pool's threads.
     */
    @Bean(destroyMethod = "shutdown")
    public ThreadPoolTaskScheduler dataCheckExecutor(List<SchedulerConfig> schedulerConfigs) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadFactory(Utils.createThreadFactory("data-checker-%d"));
        // One thread per configured group lets every group's cron job run at the same time. An
        // empty config list gives a pool size of zero, which the scheduler rejects at startup.
        scheduler.setPoolSize(schedulerConfigs.size());
        scheduler.initialize();
        return scheduler;
    }

    @Bean
    @ConfigurationProperties(prefix = "winccoa.producer.transfer.group")
    public List<SchedulerConfig> schedulerConfigs() {
        // Property binding fills this empty list with indexed entries under the prefix, such as
        // group[0] and group[1].
        return new ArrayList<>();
    }

    @Bean
    public Set<Integer> groupIds(List<SchedulerConfig> schedulerConfigs) {
        // The set drops duplicate ids, so two configs that both use group 3 give the set {3}.
        return schedulerConfigs.stream().map(SchedulerConfig::getGroupId).collect(Collectors.toSet());
    }
}
