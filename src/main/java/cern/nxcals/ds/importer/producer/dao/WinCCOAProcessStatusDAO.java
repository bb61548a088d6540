/*
 * Keeps one status row per group in NXCALS_TRANSFER_JOB_STATUSES through a Spring
 * NamedParameterJdbcTemplate, converting between rows and ProcessStatus objects. A read that
 * raises a DataAccessException falls back to inserting a fresh RUNNING row for that group and
 * returning it. Updates match on group_id alone and store the local host name rather than the one
 * held in the status. One static row mapper carries the requesting instance id into each read, so
 * every read shares that field.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WinCCOAProcessStatusDAO implements ProcessStatusDAO {
	private static final Logger log = LoggerFactory.getLogger(WinCCOAProcessStatusDAO.class);

	// @formatter:off
	private static final String GET_PROCESS_STATUS_QUERY =
			"select job_id, group_id, host_name, enabled, state, "
			+ "last_start_utc_stamp, "
			+ " next_start_utc_stamp, "
			+ "extract(day from last_run_duration*86400) as duration_sec "
			+ " from NXCALS_TRANSFER_JOB_STATUSES "
			+ " where group_id = :groupId";

	/**
	 * The start and next-start stamps are left out of the insert, so they take the table's
	 * defaults; the duration in seconds becomes a day-to-second interval through NUMTODSINTERVAL.
	 */
	private static final String CREATE_PROCESS_STATUS =
			"insert into NXCALS_TRANSFER_JOB_STATUSES "
			+ " (job_id, group_id, host_name, enabled, state, last_run_duration) "
			+ " values (:jobId, :groupId, :hostname, :enabled, :state, NUMTODSINTERVAL(:lastRunDuration, 'SECOND'))";

	/**
	 * Matches every row with the group id; job_id is neither set nor used to match, so the jobId
	 * parameter plays no part here.
	 */
	private static final String UPDATE_PROCESS_STATUS =
			"update NXCALS_TRANSFER_JOB_STATUSES "
			+ " set "
			+ "     enabled = :enabled, "
			+ "     state = :state, "
			+ "     host_name = :hostname, "
			+ "     last_start_utc_stamp = :lastStartUtcStamp, "
			+ "     next_start_utc_stamp = :nextStartUtcStamp, "
			+ "     last_run_duration = NUMTODSINTERVAL(:lastRunDuration, 'SECOND') "
			+ " where group_id = :groupId";
	// @formatter:on

	private static final String JOB_ID_PROPERTY = "jobId";
	/**
	 * These names are the named parameters in the SQL above; the mapper also uses ENABLED and
	 * STATE as column labels.
	 */
	private static final String GROUP_ID_PROPERTY = "groupId";
	private static final String HOSTNAME_PROPERTY = "hostname";
	private static final String ENABLED_PROPERTY = "enabled";
	private static final String STATE_PROPERTY = "state";
	private static final String LAST_START_UTC_STAMP_PROPERTY = "lastStartUtcStamp";
	private static final String NEXT_START_UTC_STAMP_PROPERTY = "nextStartUtcStamp";
	private static final String LAST_RUN_DURATION_PROPERTY = "lastRunDuration";

	/**
	 * Shared by all reads; its instance id must be set just before each query.
	 */
	private static final ProcessStatusMapper MAPPER = new ProcessStatusMapper();

	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Override
	@Transactional
	public ProcessStatus getProcessStatus(int instanceId, int groupId) {
		log.info("Getting process status for groupId {}", groupId);

		Map<String, Object> params = new ImmutableMap.Builder<String, Object>().put(GROUP_ID_PROPERTY, groupId).build();

		try {
			// The mapper copies this value into jobId, so it has to be set before the query runs.
			MAPPER.setInstanceId(instanceId);
			// queryForObject expects exactly one row; zero or several rows raise
			// DataAccessException subclasses, which lead to the insert below.
			return this.namedParameterJdbcTemplate.queryForObject(GET_PROCESS_STATUS_QUERY, params, MAPPER);
		} catch (DataAccessException e) {
			log.warn("Exception getting the process status for processId {} and groupId {}", instanceId, groupId, e);
		}

		return createProcessStatus(instanceId, groupId);
	}

	private ProcessStatus createProcessStatus(int processId, int groupId) {
		log.info("Creating process status for processId {} and groupId {}", processId, groupId);
		// A new row starts enabled ("Y"), RUNNING, with zero duration and no start stamps.
		ProcessStatus status =
				ProcessStatus.builder().jobId(processId).groupId(groupId).hostname(getHostname()).enabled("Y")
						.state(ProcessState.RUNNING)
						.lastRunDuration(0d).build();

		// The duration is passed as the integer 0, which NUMTODSINTERVAL turns into a zero
		// interval.
		Map<String, Object> params = new ImmutableMap.Builder<String, Object>().put(JOB_ID_PROPERTY, status.getJobId())
				.put(GROUP_ID_PROPERTY, groupId).put(HOSTNAME_PROPERTY, status.getHostname())
				.put(ENABLED_PROPERTY, status.getEnabled()).put(STATE_PROPERTY, status.getState().toString())
				.put(LAST_RUN_DURATION_PROPERTY, 0).build();

		this.namedParameterJdbcTemplate.update(CREATE_PROCESS_STATUS, params);

		return status;
	}

	private String getHostname() {
		String hostname;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.debug("Unknown host", e);
			// The fallback keeps the host name non-null for the SQL parameters.
			hostname = "Unknown";
		}
		return hostname;
	}

	@Override
	@Transactional
	public void updateProcessStatus(ProcessStatus processStatus) {
		log.info("Updating process status for processId {} and groupId {}", processStatus.getJobId(),
				processStatus.getGroupId());

		String hostname = getHostname();

		// Null stamps stay null, so the update writes NULL into those columns.
		Timestamp lastStart = processStatus.getLastStartUtcStamp() == null ? null
				: Timestamp.from(processStatus.getLastStartUtcStamp());
		Timestamp nextStart = processStatus.getNextStartUtcStamp() == null ? null
				: Timestamp.from(processStatus.getNextStartUtcStamp());

		Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
				.put(JOB_ID_PROPERTY, processStatus.getJobId()).put(GROUP_ID_PROPERTY, processStatus.getGroupId())
				.put(HOSTNAME_PROPERTY, hostname).put(ENABLED_PROPERTY, processStatus.getEnabled())
				.put(STATE_PROPERTY, processStatus.getState().toString())
				.put(LAST_RUN_DURATION_PROPERTY, processStatus.getLastRunDuration()).build();

		// The possibly null stamps go through MapSqlParameterSource because Guava's ImmutableMap
		// builder rejects null values.
		this.namedParameterJdbcTemplate.update(UPDATE_PROCESS_STATUS, new MapSqlParameterSource(params)
				.addValue(LAST_START_UTC_STAMP_PROPERTY, lastStart).addValue(NEXT_START_UTC_STAMP_PROPERTY, nextStart));
	}

	private static class ProcessStatusMapper implements RowMapper<ProcessStatus> {
		/**
		 * Defaults to 0 until setInstanceId is called.
		 */
		private int instanceId;

		@Override
		public ProcessStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
			// The job id is taken from the requesting instance, not from the stored job_id column
			Timestamp lastStartTimestamp = rs.getTimestamp("last_start_utc_stamp");
			Timestamp nextStartTimestamp = rs.getTimestamp("next_start_utc_stamp");

			Instant lastStart = lastStartTimestamp == null ? null : lastStartTimestamp.toInstant();
			Instant nextStart = nextStartTimestamp == null ? null : nextStartTimestamp.toInstant();

			// duration_sec comes from multiplying the interval by 86400 and taking its day part,
			// giving whole seconds: 2.5 seconds becomes 2 days 12 hours, read as 2. A state text
			// that is not a ProcessState constant name makes valueOf throw
			// IllegalArgumentException, which escapes the read instead of leading to creation.
			return ProcessStatus.builder().jobId(instanceId).groupId(rs.getInt("group_id"))
					.hostname(rs.getString("host_name")).enabled(rs.getString(ENABLED_PROPERTY))
					.state(ProcessState.valueOf(rs.getString(STATE_PROPERTY)))
					.lastRunDuration(rs.getDouble("duration_sec"))
					.lastStartUtcStamp(lastStart).nextStartUtcStamp(nextStart).build();
		}

		public void setInstanceId(int instanceId) {
			this.instanceId = instanceId;
		}
	}
}
