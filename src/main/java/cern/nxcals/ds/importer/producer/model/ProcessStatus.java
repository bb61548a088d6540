/*
 * Mutable status record for one transfer group under one job; Lombok generates the accessors,
 * equals/hashCode and a builder.
 */
package cern.nxcals.ds.importer.producer.model;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProcessStatus {
	private int jobId;
	private int groupId;
	private String hostname;
	private String enabled;
	private ProcessState state;
	private Instant lastStartUtcStamp;
	private Instant nextStartUtcStamp;
	private double lastRunDuration;
}
