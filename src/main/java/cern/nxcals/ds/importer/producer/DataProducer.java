/*
 * Keeps a per-group process status record current through ProcessStatusDAO, keyed by this
 * process's id and the group id. Each method first reads the record, changes a few fields and then
 * writes the whole record back. Scheduling marks a group RUNNING with its next start time. A run
 * stamps its start and duration unless the group is not enabled. Shutdown marks the group STOPPED.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataProducer {
	private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

	// The same id that ApplicationPidFileWriter writes to application.pid
	private static final int INSTANCE_ID = (int) ProcessHandle.current().pid();

	@Autowired
	private ProcessStatusDAO processStatusDAO;

	public void initialDataProcessingScheduled(int groupId, Instant runAt) {
		ProcessStatus status = processStatusDAO.getProcessStatus(INSTANCE_ID, groupId);
		status.setState(ProcessState.RUNNING);
		status.setNextStartUtcStamp(runAt);
		processStatusDAO.updateProcessStatus(status);
	}

	public void collectAndProcess(int groupId) {
		Instant start = Instant.now();
		ProcessStatus status = processStatusDAO.getProcessStatus(INSTANCE_ID, groupId);
		// Only the exact string "Y" counts as enabled; null, "N" or any other value returns early
		// without writing the record.
		if (!"Y".equals(status.getEnabled())) {
			log.info("Transfer group {} is disabled, not running it", groupId);
			return;
		}
		status.setLastStartUtcStamp(start);
		// Milliseconds are divided by 1000d to give fractional seconds, e.g. 1500 ms becomes 1.5.
		status.setLastRunDuration(Duration.between(start, Instant.now()).toMillis() / 1000d);
		processStatusDAO.updateProcessStatus(status);
	}

	public void shutdown(int groupId) {
		ProcessStatus status = processStatusDAO.getProcessStatus(INSTANCE_ID, groupId);
		status.setState(ProcessState.STOPPED);
		processStatusDAO.updateProcessStatus(status);
	}
}
