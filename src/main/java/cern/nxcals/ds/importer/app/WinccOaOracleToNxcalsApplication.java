/*
 * Boots a Spring context that scans the app, consumer, producer and common packages and turns on
 * scheduling. A listener writes the process id to a file while the application starts.
 */
package cern.nxcals.ds.importer.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@ComponentScan(basePackages = { "cern.nxcals.ds.importer.app", "cern.nxcals.ds.importer.consumer",
        "cern.nxcals.ds.importer.producer", "cern.nxcals.ds.importer.common" })
public class WinccOaOracleToNxcalsApplication {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(WinccOaOracleToNxcalsApplication.class);
        app.addListeners(new ApplicationPidFileWriter());

        // The run call builds the context, and the scheduled jobs are registered during that step.
        // Calling stop() then signals the lifecycle components without closing the context, so
        // this call does not trigger destroy callbacks.
        app.run(args).stop();
    }
}
