/*
 * Starts backend.BackendServer in a child JVM and collects every line it prints, via a reader
 * thread, into a shared list. start waits until a line says "listening" and does nothing while the
 * process is alive; stop ends it. sentCodes and lastOtp read the OTP lines from that same list.
 * await pumps Robolectric's main looper so results of the app's requests reach its views.
 */
package com.lanbetec.customer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the backend stand-in (stubs/backend) as a child process, and waits for the app's replies. */
public final class StandIn {

    /**
     * Shared by every test class in the JVM; after stop it still holds the ended process, which
     * start detects through isAlive.
     */
    private static Process process;
    /**
     * The reader thread appends while test threads iterate, and a copy-on-write list lets them
     * iterate without ConcurrentModificationException.
     */
    private static final List<String> output = new CopyOnWriteArrayList<>();

    public static void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        // Cleared so lines, and OTP codes, from an earlier server process are not taken for new
        // ones.
        output.clear();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "backend.BackendServer",
                "stubs/backend/seed.json", "target/certs/server.p12", "changeit")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon the reader does not keep the test JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for the startup line; if the process dies or 20 seconds pass first,
        // the collected output goes into the exception.
        while (output.stream().noneMatch(l -> l.contains("listening"))) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("backend stand-in did not start: " + output);
            }
            Thread.sleep(20);
        }
    }

    public static void stop() throws Exception {
        if (process != null) {
            process.destroy();
            // Waits for exit so the port is free before a later start binds it again.
            process.waitFor();
        }
    }

    /** The codes the stand-in sent to that number, oldest first. */
    public static List<String> sentCodes(String phone) {
        List<String> codes = new ArrayList<>();
        for (String line : output) {
            // The prefix includes ": ", so a number "55" does not match lines for "555"; "OTP for
            // 555: 012345" yields "012345", the text after the last space.
            if (line.startsWith("OTP for " + phone + ": ")) {
                codes.add(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return codes;
    }

    public static String lastOtp(String phone) {
        List<String> codes = sentCodes(phone);
        // null when no code was printed for that number.
        return codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round first runs posted main-thread work, then checks the condition; the
            // deadline is checked afterwards, so success in the last round still counts.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the screen");
            }
            Thread.sleep(10);
        }
    }

}
