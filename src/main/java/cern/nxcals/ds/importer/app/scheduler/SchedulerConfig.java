/*
 * Holds one transfer group's id and its cron schedule.
 */
package cern.nxcals.ds.importer.app.scheduler;

import lombok.Data;

@Data
public class SchedulerConfig {
    private int groupId;
    private String scheduledAtCron;
}
