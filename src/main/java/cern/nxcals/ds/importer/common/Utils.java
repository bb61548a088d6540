/*
 * Builds thread factories whose threads take names from the given format and are non-daemon, so
 * they keep the JVM running.
 */
package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class Utils {

    private Utils() {
    }

    public static ThreadFactory createThreadFactory(String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(false).build();
    }
}
