/*
 * Helpers shared by the tests: sample packs built on demand, throwaway server homes laid out from
 * the repository's files, commands whose output is kept, and a capture of root log messages for
 * later search. output and LOG are static and shared across every test in the JVM. output always
 * holds just the most recent command's text, while LOG keeps growing.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/* The tests' helpers: the sample packs, server homes laid out as the repository's, commands and the log. */
final class TestSupport {

    /**
     * Taken from the working directory, so the tests must run from the repository root.
     */
    static final Path REPO = Paths.get("").toAbsolutePath();
    static final Path SAMPLES = REPO.resolve("target/samplepack");
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    static String output = "";

    static Path samplePack(String name, String minFreeMB) throws Exception {
        Path ppm = SAMPLES.resolve(name + ".ppm");
        // A pack already built under that name is reused as it is, whatever minimum is passed now;
        // a failing build throws with the script's output.
        if (!Files.exists(ppm) && exec(REPO, "sh", "stubs/samplepack/make-sample-ppm.sh", SAMPLES.toString(), name, minFreeMB) != 0) {
            throw new IllegalStateException(output);
        }
        return ppm;
    }

    static Path serverHome(boolean withConfKeystore) throws IOException {
        Path home = Files.createTempDirectory("serverhome");
        // Only these four files are copied and lib is linked. The keystore and um_instance.config
        // are added only on request, which decides whether a run needs -c.
        for (String file : new String[] {"bin/serverhealthchecker.sh", "conf/update_conf.xml", "conf/OpManager/Ports.properties", "conf/healthcheck_schema.sql"}) {
            Files.createDirectories(home.resolve(file).getParent());
            Files.copy(REPO.resolve(file), home.resolve(file));
        }
        Files.createSymbolicLink(home.resolve("lib"), REPO.resolve("lib"));
        if (withConfKeystore) {
            Files.copy(SAMPLES.resolve("calvodex.keyStore"), home.resolve("conf/calvodex.keyStore"));
            Files.copy(SAMPLES.resolve("um_instance.config"), home.resolve("conf/um_instance.config"));
        }
        return home;
    }

    static int exec(Path dir, String... command) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so the process cannot
        // stall on a full pipe; each call replaces output.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    static void recordLog() {
        // Each call adds another handler to the root logger. Messages are kept with their
        // parameters filled in, without level or time.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * True only when a single logged line holds every part; the lock keeps the stream from seeing
     * the list mid-add.
     */
    static boolean logged(String... parts) {
        synchronized (LOG) {
            return LOG.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
        }
    }
}
