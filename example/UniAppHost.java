/*
 * Plays each line of a text script against the plugin's modules and component, and prints what
 * comes back, so one run can be read like a transcript. The test method builds the Activity, the
 * SDK instance and the fake camera device, loads the plugin list once, and then hands each script
 * line to a dispatcher. The dispatcher either calls a handler that imitates the system
 * (permissions, activity results, Wi-Fi, ads, WeChat) or calls a @UniJSMethod by reflection. After
 * every line, settle() runs the main looper's queued work and prints any started activities. The
 * network callbacks seen so far are recorded so that Wi-Fi lines can answer the newest one.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.ixcam.wxapi.WXEntryActivity;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;
import io.dcloud.sdk.poly.adapter.google.AdMobAdAdapter;
import io.dcloud.sdk.poly.adapter.google.AdMobFeedAdLoader;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.RemoteCameraDevice;

/**
 * The uni-app runtime's part, under Robolectric: reads dcloud_uniplugins.json, starts the hook,
 * creates the modules and the component on an Activity page, and runs the lines of the calls file
 * (system property "calls"), printing every callback and return value. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Keyed by the plugin name from the JSON list; a later entry with the same name replaces the
     * earlier one. Insertion order is kept, so permission and activity results reach modules in
     * the order they were declared.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Only class names are stored here; a component is instantiated when a "component" line names
     * it.
     */
    private final Map<String, String> componentClasses = new LinkedHashMap<>();
    private Application application;
    private Activity activity;
    private UniSDKInstance instance;
    /**
     * The component most recently created by a "component" line; "event" lines, destroy fallbacks
     * and method calls on names that are not modules all go to it.
     */
    private UniComponent<?> component;
    /**
     * Its offer text replaces $OFFER in call arguments, and "device" lines push frames, ROIs,
     * audio and files through it.
     */
    private RemoteCameraDevice device;
    /** Network requests in the order the calls file made them. */
    private final List<ConnectivityManager.NetworkCallback> networkRequests = new ArrayList<>();

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Events the component fires on this instance are printed under the name "event".
        instance = new UniSDKInstance(activity, callback("event"));
        device = new RemoteCameraDevice();
        // Must run before any script line, because modules need the instance and the hooks must
        // have run before modules are used.
        start();
        // The script path comes from the "calls" system property and falls back to
        // example/calls.txt; it is read as UTF-8.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are neither echoed nor run.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // A failing line is printed with "!" and does not stop the script, so later lines
                // still run after a bad argument or a missing target.
                run(line);
            } catch (Exception e) {
                System.out.println("  ! " + e);
            }
            // Settling after each line lets work that the line posted to the main thread finish
            // before the next line runs.
            settle();
            // Callbacks are appended only the first time they are seen, so the list stays in
            // registration order even though the shadow's collection is read again after every
            // line.
            for (ConnectivityManager.NetworkCallback request : shadowOf(application.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                if (!networkRequests.contains(request)) networkRequests.add(request);
            }
        }
    }

    /**
     * Hook onCreate runs for each group before that group's plugins are instantiated, so anything
     * a hook sets up is in place when modules are constructed.
     */
    private void start() throws Exception {
        String json;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Object group : JSON.parseObject(json).getJSONArray("nativePlugins")) {
            JSONObject plugins = (JSONObject) group;
            // The hook class needs a public or accessible no-argument constructor; a missing class
            // or constructor aborts the whole test, since start() is not inside the per-line try.
            UniAppHookProxy hook = (UniAppHookProxy) Class.forName(plugins.getString("hooksClass")).getDeclaredConstructor().newInstance();
            System.out.println("hook " + hook.getClass().getSimpleName() + ".onCreate");
            hook.onCreate(application);
            for (Object item : plugins.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                // Any type other than "module" is treated as a component.
                if ("module".equals(plugin.getString("type"))) {
                    UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    // Set directly because no runtime is present to inject the instance.
                    module.mUniSDKInstance = instance;
                    modules.put(plugin.getString("name"), module);
                } else {
                    componentClasses.put(plugin.getString("name"), plugin.getString("class"));
                }
            }
        }
        System.out.println("modules " + modules.keySet() + ", components " + componentClasses.keySet());
        // Runs whatever the hooks posted to the main looper before the first script line.
        settle();
    }

    /**
     * The first word is the command and the remainder is kept raw, because component and call
     * lines carry JSON that whitespace splitting would break. For example, "grant
     * android.permission.CAMERA" gives args ["android.permission.CAMERA"]. A command that needs an
     * argument but gets none throws ArrayIndexOutOfBoundsException, which the caller prints.
     */
    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "device": device(args); break;
            // The component name is cut off the front of the raw remainder, so "component cam
            // {\"type\":\"0\"}" passes the name "cam" and the JSON text "{\"type\":\"0\"}".
            case "component": createComponent(args[0], rest.substring(args[0].length()).trim()); break;
            case "event": component.addEvent(rest); break;
            case "destroy": destroy(rest); break;
            case "grant": shadowOf(application).grantPermissions(args); break;
            case "deny": shadowOf(application).denyPermissions(args); break;
            case "rationale": shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(args[0], true); break;
            case "answer": answerPermissions(args); break;
            case "result": activityResult(args[0]); break;
            case "wifi": wifi(args); break;
            case "ad": ad(Integer.parseInt(args[0]), args.length > 1 ? args[1] : ""); break;
            case "wechat": wechat(); break;
            // Any unrecognised first word is taken as "Target.method".
            default: call(words[0], rest);
        }
    }

    /**
     * Twenty rounds of idling with 10 ms sleeps give about 200 ms for work that background threads
     * post back to the main looper to arrive and run.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent started;
        // Drains every activity started since the last settle, so each one is printed once.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            // A wrapped EXTRA_INTENT, as a chooser carries, is printed with its title, inner
            // action, MIME type and stream URI; any other intent is printed with its extras.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("  started " + started.getAction() + (inner == null ? " " + started.getExtras()
                : " title=" + started.getStringExtra(Intent.EXTRA_TITLE) + " of " + inner.getAction() + " " + inner.getType()
                + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)));
        }
    }

    /**
     * Each callback is labelled with the name it was made for, so output from several pending
     * callbacks stays distinguishable.
     */
    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + name + " <- " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  " + name + " <- " + JSON.toJSONString(data) + " (kept)");
            }
        };
    }

    /** "Target.method {json}": the @UniJSMethod of a module or of the component, by name. */
    private void call(String target, String json) throws Exception {
        // The target splits at its first dot; a target with no dot makes substring throw, and that
        // is printed as the line's error.
        int dot = target.indexOf('.');
        String name = target.substring(0, dot);
        // A name that is not a registered module is routed to the current component.
        Object receiver = modules.containsKey(name) ? modules.get(name) : component;
        // The offer is serialised as a JSON string and its outer quotes are stripped, which leaves
        // the escaped text so $OFFER can sit inside a quoted JSON value. $FILES becomes the app's
        // files directory.
        String text = json.replace("$OFFER", JSON.toJSONString(device.offer()).replaceAll("^\"|\"$", ""))
            .replace("$FILES", application.getFilesDir().getPath());
        // getMethods includes inherited public methods; the first one with the right name and the
        // @UniJSMethod annotation is used, and overloads are not told apart.
        for (Method method : receiver.getClass().getMethods()) {
            if (!method.getName().equals(target.substring(dot + 1)) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            List<Object> values = new ArrayList<>();
            for (Class<?> type : method.getParameterTypes()) {
                // Each UniJSCallback parameter gets a printing callback named after the target,
                // and each other parameter gets its own freshly parsed copy of the JSON, or null
                // when no JSON followed the target.
                values.add(type == UniJSCallback.class ? callback(target) : text.isEmpty() ? null : JSON.parseObject(text));
            }
            Object result = method.invoke(receiver, values.toArray());
            // Return values are printed as JSON only for non-void methods.
            if (method.getReturnType() != void.class) System.out.println("  returns " + JSON.toJSONString(result));
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + target);
    }

    private void createComponent(String name, String json) throws Exception {
        AbsAttr attrs = new AbsAttr();
        JSONObject given = JSON.parseObject(json);
        // Every attribute is stored as its string form, so {"type":0} arrives as "0".
        for (String key : given.keySet()) attrs.put(key, given.getString(key));
        // The component class must have a public constructor taking exactly the instance, a
        // container and the component data.
        component = (UniComponent<?>) Class.forName(componentClasses.get(name))
            .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
            .newInstance(instance, new AbsVContainer(), new AbsComponentData(attrs));
        // Asking for the host view here makes the component build it at creation time, as the
        // runtime would when it mounts the component.
        View view = component.getHostView();
        System.out.println("  host view " + view.getClass().getSimpleName());
    }

    private void destroy(String name) {
        // Only a module implementing UniDestroyableModule is destroyed by name; any other name,
        // including an unknown one, destroys the current component. The field keeps its reference
        // afterwards.
        if (modules.get(name) instanceof UniDestroyableModule) {
            ((UniDestroyableModule) modules.get(name)).destroy();
        } else if (component != null) {
            component.destroy();
        }
    }

    /** The user's answer to the last permission request, given to every module as the runtime does. */
    private void answerPermissions(String[] args) {
        // Reads the most recent request recorded by the shadow Activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Each requested permission gets 0 for "granted" and -1 otherwise, so any word other than
        // "granted" counts as a denial.
        java.util.Arrays.fill(results, "granted".equals(args[0]) ? 0 : -1);
        // Granting in the shadow as well makes later permission checks agree with the answer.
        if ("granted".equals(args[0])) shadowOf(application).grantPermissions(request.requestedPermissions);
        System.out.println("  request " + request.requestCode + " " + String.join(",", request.requestedPermissions) + " " + args[0]);
        // Every module receives the result, not only the one that asked, and each module must
        // match the request code itself.
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The user's answer (ok or canceled) to the last activity started for a result, given to every module as the runtime does. */
    private void activityResult(String answer) {
        // Takes and removes the next activity started for a result, so successive "result" lines
        // answer successive starts.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  result " + started.requestCode + " " + started.intent.getAction() + " " + answer);
        for (UniModule module : modules.values()) {
            // Only "ok" gives RESULT_OK; the data intent is always null.
            module.onActivityResult(started.requestCode, "ok".equals(answer) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    private void device(String[] args) {
        switch (args[0]) {
            case "frame":
                // The frame is stamped with the current nanoTime so that its timestamp follows
                // real time.
                device.pushFrame(Integer.parseInt(args[1]), Integer.parseInt(args[2]), System.nanoTime());
                break;
            case "roi":
                device.sendRoi(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]));
                break;
            case "pcm":
                // "pcm N" fills N bytes with a 440 Hz sine at 8000 samples per second, amplitude
                // 8000, as 16-bit little-endian samples: low byte first, then the high byte from
                // the arithmetic shift. "pcm 1600" gives 800 samples. With an odd N, the last byte
                // stays zero.
                byte[] pcm = new byte[Integer.parseInt(args[1])];
                for (int i = 0; i < pcm.length / 2; i++) {
                    short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                device.pushPcm(pcm);
                break;
            case "file":
                // The content counts up 0, 1, 2 and wraps every 256 bytes, since the cast keeps
                // only the low byte.
                byte[] content = new byte[Integer.parseInt(args[2])];
                for (int i = 0; i < content.length; i++) content[i] = (byte) i;
                // "file id size [n]" passes n, or the whole size when n is absent, as the third
                // argument.
                device.sendFile(Integer.parseInt(args[1]), content, args.length > 3 ? Integer.parseInt(args[3]) : content.length, 1000);
                break;
            case "received":
                // Prints only the size of each message the device has received.
                for (byte[] message : device.received()) System.out.println("  device got " + message.length + " bytes");
                break;
            default:
                throw new IllegalArgumentException("device " + args[0]);
        }
    }

    private void wifi(String[] args) {
        WifiManager wifiManager = (WifiManager) application.getSystemService(WifiManager.class);
        switch (args[0]) {
            case "results":
                List<ScanResult> results = new ArrayList<>();
                // The words after "results" are read in groups of five (SSID, BSSID, capabilities,
                // level, frequency); the loop stops when fewer than five remain, so a partial
                // trailing group is ignored. "wifi results home aa:bb [WPA2] -50 2412" gives one
                // result.
                for (int i = 1; i + 4 < args.length + 1; i += 5) {
                    ScanResult result = new ScanResult();
                    result.SSID = args[i];
                    result.BSSID = args[i + 1];
                    result.capabilities = args[i + 2];
                    result.level = Integer.parseInt(args[i + 3]);
                    result.frequency = Integer.parseInt(args[i + 4]);
                    results.add(result);
                }
                shadowOf(wifiManager).setScanResults(results);
                // This broadcast is the one SyrerixWifi.scanNearby registers for, so a pending
                // scan gets these results.
                application.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
                break;
            case "connected":
                // The connection info is built and set here, but nothing is broadcast, so the
                // change is seen only by code that reads the connection info afterwards.
                WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(args[1]);
                shadowOf(info).setFrequency(Integer.parseInt(args[2]));
                shadowOf(wifiManager).setConnectionInfo(info);
                break;
            case "enabled":
                wifiManager.setWifiEnabled(Boolean.parseBoolean(args[1]));
                break;
            case "available":
            case "unavailable":
                // The system answers the newest request that is still registered.
                networkRequests.retainAll(shadowOf(application.getSystemService(ConnectivityManager.class)).getNetworkCallbacks());
                // With no registered request left, the line does nothing.
                if (networkRequests.isEmpty()) break;
                ConnectivityManager.NetworkCallback newest = networkRequests.get(networkRequests.size() - 1);
                if ("available".equals(args[0])) {
                    newest.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(7));
                } else {
                    newest.onUnavailable();
                }
                break;
            default:
                throw new IllegalArgumentException("wifi " + args[0]);
        }
    }

    /** Plays the ad layer: getAd, init, load, then show (or render a feed ad). */
    private void ad(int type, String adpid) throws Exception {
        // Runs the adapter directly, without any module, in the order the ad layer uses: getAd,
        // listeners, init, load, then show or render.
        AdMobAdAdapter adapter = new AdMobAdAdapter();
        // The user and extra strings are fixed, and only the type and adpid come from the line.
        DCBaseAOLLoader loader = adapter.getAd(activity, new DCloudAOLSlot(type, adpid, "user-1", "extra-1"));
        System.out.println("  adapter " + adapter.getAdapterSDKVersion() + " support=" + adapter.isSupport() + " loader "
            + (loader == null ? null : loader.getClass().getSimpleName()));
        // A null loader means the adapter offered nothing for this slot type, so nothing further
        // runs.
        if (loader == null) return;
        String name = "ad " + type;
        List<DCBaseAOL> loaded = new ArrayList<>();
        // A one-element array lets the anonymous listener record success; onError leaves it false.
        boolean[] done = new boolean[1];
        loader.setVideoAdCallback(new AOLLoader.RewVAOLInteractionListener() {
            public void onReward(org.json.JSONObject reward) { System.out.println("  " + name + " onReward " + reward); }
            public void onClick() { System.out.println("  " + name + " onClick"); }
            public void onClose() { System.out.println("  " + name + " onClose"); }
            public void onShow() { System.out.println("  " + name + " onShow"); }
            public void onShowError(int code, String message) { System.out.println("  " + name + " onShowError " + code + " " + message); }
        });
        loader.setLoadListener(new AOLLoader.LoadListener() {
            public void onLoaded(List<DCBaseAOL> ads) {
                System.out.println("  " + name + " loadSuccess " + (ads == null ? "" : ads.size() + " ad(s)"));
                if (ads != null) loaded.addAll(ads);
                done[0] = true;
            }

            public void onError(int code, String message) {
                System.out.println("  " + name + " loadFail " + code + " " + message);
            }
        });
        loader.init("", "");
        loader.load();
        settle();
        // After a load error, or a load that had not reported within the settle time, show and
        // render are skipped.
        if (!done[0]) return;
        System.out.println("  " + name + " isValid=" + loader.isValid());
        // Every loader other than the feed loader is shown on the Activity.
        if (!(loader instanceof AdMobFeedAdLoader)) {
            loader.show(activity);
            settle();
            return;
        }
        // A feed ad is taken from the first ad the load listener delivered.
        DCBaseAOL feed = loaded.get(0);
        feed.setFeedAdCallback(new AOLLoader.FeedAOLInteractionListener() {
            public void onClicked() { System.out.println("  " + name + " onClicked"); }
            public void onClosed(String reason) { System.out.println("  " + name + " onClosed"); }
            public void onShow() { System.out.println("  " + name + " onShow"); }
            public void onShowError() { System.out.println("  " + name + " onShowError"); }
            public void onRenderFail() { System.out.println("  " + name + " onRenderFail"); }
            public void onRenderSuccess() { System.out.println("  " + name + " onRenderSuccess"); }
        });
        feed.render();
        settle();
        // The express view is cast to TemplateView to print its headline and body text.
        View view = feed.getExpressAdView(activity);
        System.out.println("  " + name + " view " + view.getClass().getSimpleName() + ": "
            + ((io.dcloud.sdk.poly.adapter.google.template.TemplateView) view).getText());
        ((FrameLayout) activity.getWindow().getDecorView()).addView(view);
        System.out.println("  " + name + " view again while shown: " + feed.getExpressAdView(activity));
    }

    /** WeChat's callback intent, resolved and started as the manifest declares the activity. */
    private void wechat() {
        // An explicit intent for the WeChat entry class.
        Intent intent = new Intent().setClassName(application, WXEntryActivity.class.getName());
        // Resolving through the package manager reads the activity as the manifest declares it,
        // including its exported flag.
        ActivityInfo info = application.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // "started" is true when setup left the activity running rather than finishing it.
        Activity started = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        System.out.println("  " + info.name + " exported=" + info.exported + " started=" + !started.isFinishing());
    }
}
