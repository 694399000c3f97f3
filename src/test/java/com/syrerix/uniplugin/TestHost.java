/*
 * Stands in for the uni-app runtime in Robolectric tests with four parts: one set-up Activity, a
 * UniSDKInstance around it, modules created against that instance, and JS callbacks that record
 * what the modules send. Work posted by module threads lands on the main looper, so await and
 * settle idle that looper in a loop while the test thread sleeps between checks. run and probe
 * shell out to external tools for tests that inspect written media.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Plays the uni-app runtime for the tests: an Activity page, its modules and JS callbacks. */
public final class TestHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final Callback events = new Callback();
    /**
     * The instance is built on the activity with events as its callback, and every module made by
     * module() shares it.
     */
    public final UniSDKInstance instance = new UniSDKInstance(activity, events);

    public <T extends UniModule> T module(Class<T> type) {
        try {
            // Each module needs a no-argument constructor; any reflective failure fails the test
            // as an AssertionError.
            T module = type.getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = instance;
            return module;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling before each check runs posted messages first, so a condition they satisfy is
            // seen at once; after five seconds the wait fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for what must not happen. */
    public static void settle() {
        // Twenty rounds of idling and a 10 ms sleep, 200 ms or more in all, give late events time
        // to arrive before a test asserts that they did not.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a process that fills its pipe cannot block;
        // stderr is merged in, and the exit code is asserted to be 0 with the output as the
        // failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** codec, width, height and frame count of the first video stream. */
    public static String probe(File file) throws IOException, InterruptedException {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames", "-show_entries",
            "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", file.getPath());
    }

    /** A JS callback that keeps what it receives; as in the runtime, a plain invoke is its last answer. */
    public static final class Callback implements UniJSCallback {
        /**
         * A copy-on-write list, so the test thread can read it while module threads add to it.
         */
        public final List<Object> received = new CopyOnWriteArrayList<>();
        /**
         * Read and written only inside the synchronized methods; once set, later data of either
         * kind is dropped.
         */
        private boolean ended;

        @Override
        public synchronized void invoke(Object data) {
            // The final data is recorded before the callback is marked as ended.
            invokeAndKeepAlive(data);
            ended = true;
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            if (!ended) received.add(data);
        }

        public JSONObject json(int index) {
            // Converts the entry through fastjson, so beans and maps both read as a JSONObject; an
            // entry that is a list does not fit the cast.
            return (JSONObject) JSON.toJSON(received.get(index));
        }

        public JSONObject last() {
            // On an empty list this asks for index -1 and throws.
            return json(received.size() - 1);
        }

        public JSONObject awaitNext(int index) {
            // The index is zero-based: awaitNext(0) waits for the first entry.
            await(() -> received.size() > index);
            return json(index);
        }
    }
}
