/*
 * main sets system properties and starts the servers, then runs Session through JUnitCore so that
 * AppTest supplies the activity as it does in the tests. It exits with 0 only if the session had
 * no failure. Session.run keeps the main looper turning while it waits for input: the daemon
 * READER thread moves each line into the LINES queue, and readLine polls that queue, idling the
 * looper between polls. call picks a public method of the activity by name and argument count
 * through reflection, and prints its result or the exception's cause.
 */
package com.special.riseofempires.strategygames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.ObjectStore;
import localserver.TranslateService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: plays Unity's part. Starts the object store and translation stand-ins, launches
 * UnityPlayerNativeActivity under Robolectric, then for each line on standard input
 * ("method arg1 arg2 ...", the last argument taking the rest of the line, or "" if left out) calls that public method
 * of the activity as Unity would, and prints what it returns. DNS goes to 127.0.0.1:53.
 */
public class UnityConsole {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Makes the AWS SDK read its region list from stubs/s3-regions.xml.
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride",
                new File("stubs/s3-regions.xml").getAbsolutePath());
        File store = Files.createTempDirectory("object-store").toFile();
        // The same folder is given to two servers: one on ObjectStore.PORT, and one on a free port
        // that the printed line names as the OSS endpoint.
        ObjectStore.start(ObjectStore.PORT, store, true);
        HttpServer oss = ObjectStore.start(0, store, false);
        HttpServer translate = TranslateService.start(0);
        System.setProperty("translate.endpoint",
                "http://127.0.0.1:" + translate.getAddress().getPort() + "/translate_a/single");
        System.out.println("Object store: S3 region us-west-2, OSS endpoint http://127.0.0.1:"
                + oss.getAddress().getPort() + ", files in " + store);
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // System.exit also ends the HTTP servers, which are never stopped otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Session extends AppTest {
        @Test
        public void run() throws Exception {
            useLocalResolver(activity);
            // Robolectric's device has no Android id; a phone always has one.
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                    Long.toHexString(new Random().nextLong()));
            System.out.println("Ready: type e.g. GetNetState, or unity2android copyToPasteboard hello");
            // The loop stops at end of input, or once a command such as AppQuit has made the
            // activity finish.
            for (String line; (line = readLine()) != null && !activity.isFinishing(); ) {
                if (!line.isBlank()) {
                    call(line.trim());
                }
            }
            // Replies still on their way get 3 seconds.
            for (int i = 0; i < 60 && !activity.isFinishing(); i++) {
                // Each round advances the looper 50 ms and also sleeps 50 ms of real time, so
                // replies from the servers' threads can arrive.
                idle();
                Thread.sleep(50);
            }
        }

        private void call(String line) {
            // Only the method name is split off here; the rest is split again for each candidate
            // method, because the method's argument count decides how many pieces to cut.
            String[] nameAndRest = line.split(" ", 2);
            String rest = nameAndRest.length > 1 ? nameAndRest[1] : "";
            for (Method method : UnityPlayerNativeActivity.class.getMethods()) {
                int count = method.getParameterCount();
                // The limit lets the last argument keep the rest of the line with its spaces:
                // "ShowFaq 12 {"a": 1}" gives "12" and "{"a": 1}" for a two-parameter method. With
                // limit 1, a non-empty rest stays a single word, so a method with no parameters
                // matches only when nothing follows the name.
                String[] words = rest.isEmpty() ? new String[0] : rest.split(" ", Math.max(count, 1));
                if (words.length == count - 1) {
                    // A missing last argument is "", as in "unity2android hideSplash".
                    words = Arrays.copyOf(words, count);
                    words[count - 1] = "";
                }
                // getMethods has no fixed order, so among overloads with the same name and
                // argument count, whichever comes first is called.
                if (!method.getName().equals(nameAndRest[0]) || words.length != count) {
                    continue;
                }
                try {
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        // Only int parameters are converted; any other parameter gets the word as
                        // a String, and a bad number ends in the NumberFormatException printed
                        // below.
                        values[i] = type == int.class ? Integer.valueOf(words[i]) : words[i];
                    }
                    Object returned = method.invoke(activity, values);
                    System.out.println("=> " + (method.getReturnType() == void.class ? "(void)" : returned));
                } catch (Exception e) {
                    // invoke wraps the method's own exception in InvocationTargetException, so its
                    // cause is what gets printed.
                    System.out.println("=> " + (e.getCause() != null ? e.getCause() : e));
                }
                // Runs the work the call posted to the main looper before the next line is read.
                idle();
                return;
            }
            System.out.println("=> no public method " + nameAndRest[0] + " taking " + (rest.isEmpty() ? 0 : "those") + " arguments");
        }

        /**
         * new String gives a marker that readLine tells apart by reference (==), so an input line
         * reading "end of input" is not taken as the end.
         */
        private static final String END = new String("end of input");
        private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();

        /** Reads one line, running the main looper while none has come; null at the end. */
        private static String readLine() throws Exception {
            // Once the reader has died and the queue is empty, end of input is reported without
            // polling.
            if (!READER.isAlive() && LINES.isEmpty()) {
                return null;
            }
            String line;
            while ((line = LINES.poll(20, TimeUnit.MILLISECONDS)) == null) {
                idle();
            }
            return line == END ? null : line;
        }

        /** Reads standard input unbuffered, a byte at a time, so no line waits in a buffer. */
        private static final Thread READER = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                // Bytes are decoded as UTF-8 only once a whole line has been collected, so a
                // multi-byte character is never cut in two.
                for (int c; (c = System.in.read()) >= 0; ) {
                    if (c == '\n') {
                        // A carriage return before the newline stays in the line; run removes it
                        // with trim.
                        LINES.add(line.toString("UTF-8"));
                        line.reset();
                    } else {
                        line.write(c);
                    }
                }
                // A last line with no final newline is still delivered.
                if (line.size() > 0) {
                    LINES.add(line.toString("UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // END is queued even after a read error, so readLine returns null instead of polling
            // forever.
            LINES.add(END);
        });

        static {
            // The thread is a daemon, so a read blocked on System.in does not keep the JVM alive;
            // it starts when Session is initialized, before run reads any line.
            READER.setDaemon(true);
            READER.start();
        }

        private static void idle() {
            // idleFor advances Robolectric's clock by 50 ms, so tasks posted with a delay falling
            // in that time also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
