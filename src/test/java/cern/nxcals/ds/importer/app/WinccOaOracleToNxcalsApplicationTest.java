/*
 * Starts the whole application against an in-memory H2 database in Oracle mode, with two groups
 * scheduled every second, then inspects the status table directly over JDBC. Each group is
 * expected to have one row that carries this process's id and host name, is enabled and RUNNING,
 * and has a whole-second next start. After a pause, every row should have a last start stamp. Once
 * the context closes, every row should read STOPPED.
 */
package cern.nxcals.ds.importer.app;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class WinccOaOracleToNxcalsApplicationTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the life of the JVM, so the
     * separate JdbcTemplate below sees the application's tables, even after the context is closed.
     */
    private static final String URL = "jdbc:h2:mem:app;MODE=Oracle;DB_CLOSE_DELAY=-1";
    private static final String ROWS = "select * from NXCALS_TRANSFER_JOB_STATUSES order by group_id";

    @Test
    void schedulesEachGroupAndStopsItsRowOnClose() throws Exception {
        Instant before = Instant.now();
        ConfigurableApplicationContext context = new SpringApplicationBuilder(WinccOaOracleToNxcalsApplication.class)
                .run("--spring.config.additional-location=file:stubs/oracle-standin.yml",
                        "--spring.datasource.url=" + URL,
                        "--winccoa.producer.transfer.group[0].groupId=11",
                        "--winccoa.producer.transfer.group[0].scheduledAtCron=* * * * * *",
                        "--winccoa.producer.transfer.group[1].groupId=12",
                        "--winccoa.producer.transfer.group[1].scheduledAtCron=* * * * * *");
        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, "sa", ""));

        List<Map<String, Object>> rows = jdbc.queryForList(ROWS);
        assertThat(rows).extracting(row -> row.get("GROUP_ID").toString()).containsExactly("11", "12");
        for (Map<String, Object> row : rows) {
            assertThat(row.get("JOB_ID").toString()).isEqualTo(String.valueOf(ProcessHandle.current().pid()));
            assertThat(row.get("HOST_NAME")).isEqualTo(InetAddress.getLocalHost().getHostName());
            assertThat(row.get("ENABLED")).isEqualTo("Y");
            assertThat(row.get("STATE")).isEqualTo("RUNNING");
            Instant nextStart = ((Timestamp) row.get("NEXT_START_UTC_STAMP")).toInstant();
            // A second-based cron fires on whole seconds, hence the zero-nanosecond check; the
            // upper bound allows one second for the next tick.
            assertThat(nextStart.getNano()).isZero();
            assertThat(nextStart).isBetween(before, Instant.now().plusSeconds(1));
        }

        // 2.5 seconds gives each once-a-second group at least one run before the stamps are
        // checked.
        Thread.sleep(2500);
        assertThat(jdbc.queryForList(ROWS)).extracting(row -> row.get("LAST_START_UTC_STAMP")).doesNotContainNull();

        // Closing the context is expected to run each group's shutdown, turning its row to
        // STOPPED.
        context.close();
        assertThat(jdbc.queryForList(ROWS)).extracting(row -> row.get("STATE")).containsOnly("STOPPED");
    }
}
