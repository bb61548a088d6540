CREATE TABLE NXCALS_TRANSFER_JOB_STATUSES (
    job_id NUMBER,
    group_id NUMBER,
    host_name VARCHAR2(255),
    enabled CHAR(1),
    state VARCHAR2(20),
    last_start_utc_stamp TIMESTAMP,
    next_start_utc_stamp TIMESTAMP,
    last_run_duration INTERVAL DAY TO SECOND
);
