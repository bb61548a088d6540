/*
 * Runs the status DAO and DataProducer against an in-memory H2 database in Oracle mode. The first
 * test expects a first read of an unknown group to create an enabled, RUNNING row with zero
 * duration. It then expects a later read under another job id to return the stored stamps. The
 * second test checks that collectAndProcess never stamps a group whose flag is set to "N".
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.dao.WinCCOAProcessStatusDAO;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest(properties = { "spring.config.additional-location=file:stubs/oracle-standin.yml",
		"spring.datasource.url=jdbc:h2:mem:dao;MODE=Oracle" })
class ProcessStatusTest {

	// Minimal boot configuration: an auto-configured datasource plus only the DAO and producer
	// beans.
	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({ WinCCOAProcessStatusDAO.class, DataProducer.class })
	static class Config {
	}

	@Autowired
	private ProcessStatusDAO dao;

	@Autowired
	private DataProducer dataProducer;

	@Test
	void createsTheRowOnFirstSightAndGivesBackWhatIsUpdated() {
		ProcessStatus created = dao.getProcessStatus(7, 1);
		assertThat(created).extracting(ProcessStatus::getJobId, ProcessStatus::getEnabled, ProcessStatus::getState,
				ProcessStatus::getLastRunDuration).containsExactly(7, "Y", ProcessState.RUNNING, 0d);

		dao.updateProcessStatus(created);
		Instant lastStart = Instant.parse("2026-01-02T03:04:05.123Z");
		Instant nextStart = Instant.parse("2026-01-02T03:05:00Z");
		created.setLastStartUtcStamp(lastStart);
		created.setNextStartUtcStamp(nextStart);
		created.setLastRunDuration(42.7);
		dao.updateProcessStatus(created);

		// Reading with job id 8 still returns group 1's stored data, with the job id taken from
		// the argument.
		ProcessStatus read = dao.getProcessStatus(8, 1);
		// The .123 s start comes back exactly, so milliseconds are kept, while 42.7 comes back as
		// 42, so the duration loses its fraction.
		assertThat(read).extracting(ProcessStatus::getJobId, ProcessStatus::getLastStartUtcStamp,
				ProcessStatus::getNextStartUtcStamp, ProcessStatus::getLastRunDuration)
				.containsExactly(8, lastStart, nextStart, 42d);
	}

	@Test
	void disabledGroupIsNotRun() {
		ProcessStatus status = dao.getProcessStatus(7, 2);
		status.setEnabled("N");
		dao.updateProcessStatus(status);

		// The producer looks the group up under its own process id, not 7, so the "N" flag has to
		// be found by group.
		dataProducer.collectAndProcess(2);

		assertThat(dao.getProcessStatus(7, 2).getLastStartUtcStamp()).isNull();
	}
}
