/*
 * The sample service pack's pre-check, a stand-in for the product's own pre-checks: it checks the
 * free disk space under the server home against min.free.space.mb, writes its report into the log
 * bundle, prints its progress as status_update lines and, on failure, writes its failure list and returns 0.
 */
package com.me.opmanager.migration;

import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UpgradeBackupHandler {

    public Integer install(Properties props) throws IOException {
        String statusUpdate = props.getProperty("server.health.check.status.exchange.message", "status_update:");
        ConsoleOut.println(statusUpdate + "shc.check.diskspace::::10");
        String home = props.getProperty("home");
        long freeMB = new File(home).getUsableSpace() / (1024 * 1024);
        long minFreeMB = Long.parseLong(props.getProperty("min.free.space.mb", "0"));
        boolean isPassed = freeMB >= minFreeMB;

        // the report's name is the log bundle's when an analyzer name is given: it goes into that bundle
        Path report = Paths.get(home, "logs", "ServerHealthCheck", props.getProperty("server.health.check.analyzer.name"), props.getProperty("standalone.healthcheck.report"));
        Files.createDirectories(report.getParent());
        Files.write(report, Arrays.asList("Check,Result,Free MB,Minimum MB", "Free disk space," + (isPassed ? "PASSED" : "FAILED") + "," + freeMB + "," + minFreeMB));
        ConsoleOut.println(statusUpdate + "shc.check.diskspace::::100");
        if (isPassed) {
            return 1;
        }

        String[] params = {home, String.valueOf(freeMB), String.valueOf(minFreeMB)};
        Properties failure = new Properties();
        failure.put("ErrorCode", "SHC_DISK_SPACE");
        failure.put("ErrorMessage", MessageFormat.format("Free space under {0} is {1} MB, below the {2} MB required.", (Object[]) params));
        failure.put("Solution", "Free some disk space under the server home and retry.");
        failure.put("DefaultHealthCheckErrorMessage", "shc.error.diskspace");
        failure.put("HealthCheckErrorMessageParams", params);
        failure.put("DefaultHealthCheckErrorSolution", "shc.solution.diskspace");
        List<Properties> failureList = new ArrayList<>();
        failureList.add(failure);
        File failureFile = new File(props.getProperty("standalone.healthcheck.patch"), props.getProperty("server.health.check.failure.file.name"));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(failureFile))) {
            out.writeObject(failureList);
        }
        return 0;
    }
}
