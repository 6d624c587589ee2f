/*
 * Acts as the uni-app host and the Android system around the plug-in under Robolectric. The
 * constructor grants camera and microphone, allows overlays, prepares the bindable style-2
 * service, runs Init.onCreate and builds a plain page Activity whose WXSDKInstance records fired
 * events. Robolectric only queues started activities and services, so run() keeps idling the main
 * looper and turns those queued intents into controllers, held one per class in two maps. It tears
 * them down when they finish, stop or unbind. Tests read the results through activity() and
 * service(), take the plug-in's answers through Callback, act as the other party with Other, and
 * must call close() afterwards.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.VideoOrVoiceCallService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app host and Android's part for the tests and the example: starts the plug-in,
 * holds a page with the Plug module, and runs the activities and services that the plug-in starts.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain Activity set up as the page, whose context the WXSDKInstance wraps.
     */
    public final ActivityController<Activity> page;
    public final Plug plug = new Plug();
    /**
     * Each entry is the event type followed by its params map.
     */
    public final List<String> pageEvents = new ArrayList<>();
    /**
     * Started intents whose component is missing or names no loadable class, such as settings
     * screens.
     */
    public final List<Intent> otherIntents = new ArrayList<>();
    /**
     * One controller per class. Starting a class that is already running delivers onNewIntent
     * instead of building a second one.
     */
    final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Overlays are allowed by default; tests revoke them where they need to.
        ShadowSettings.setCanDrawOverlays(true);
        // The binder is registered before Init.onCreate and before any plug-in call, so a bind
        // finds it.
        bindable = bindable();
        new Init().onCreate(app);
        page = Robolectric.buildActivity(Activity.class).setup();
        // fireEvent is overridden so that page events are recorded instead of sent to a JS page.
        plug.mWXSDKInstance = new WXSDKInstance(page.get()) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                pageEvents.add(type + " " + params);
            }
        };
    }

    /** Runs the main looper and whatever the plug-in started or stopped, until all is still. */
    public void run() {
        // At most 50 rounds, so a chain that keeps starting things ends instead of hanging. The
        // method returns at the first round that changes nothing.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent intent;
            // A service is created on its first start; every start intent then goes to
            // onStartCommand.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // Stopping a service the host does not hold changes nothing, so only real removals
                // count as a change.
                changed |= stopService(intent.getComponent().getClassName());
            }
            // The values are copied because stopService removes entries while the loop runs; this
            // loop handles services that stopped themselves.
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    changed |= stopService(c.get().getClass().getName());
                }
            }
            // A bound service is created once something binds it, and destroyed once all unbind.
            boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
            // If bindings exist but the service is absent, the prepared controller is created. If
            // the bindings are gone but the service is present, it is destroyed and a new one is
            // prepared, so the next bind gets a new binder.
            if (bound != (services.get(VideoOrVoiceCallService.class) != null)) {
                changed = true;
                if (bound) {
                    services.put(VideoOrVoiceCallService.class, bindable.create());
                } else {
                    stopService(VideoOrVoiceCallService.class.getName());
                    bindable = bindable();
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                startActivity(intent);
            }
            // The values are copied because finishing activities are removed inside the loop. Each
            // one is taken through pause, stop and destroy.
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities.values())) {
                if (c.get().isFinishing()) {
                    changed = true;
                    activities.values().remove(c);
                    c.pause().stop().destroy();
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /**
     * Static, so room numbers stay unique across every test in the JVM; the first room is 1001.
     */
    private static int lastRoom = 1000;

    /** A room no other test has used: the stand-in cloud's rooms outlive a test. */
    public static int newRoom() {
        return ++lastRoom;
    }

    /** Ends what the test left running: screens, services and the shared cloud. */
    public void close() {
        // Finishing comes first, so run() takes each screen through pause, stop and destroy and
        // also handles what they stop.
        for (ActivityController<? extends Activity> c : activities.values()) {
            c.get().finish();
        }
        run();
        // Services still held are destroyed directly, and the shared cloud from sharedInstance is
        // dropped.
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        TRTCCloud.destroySharedInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper for the given seconds, one second at a time, running what it starts. */
    public void seconds(int seconds) {
        // Stepping one second at a time lets run() build what a delayed task started before the
        // next second passes.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            run();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> type) {
        // Returns null for a class that was never started or has already been torn down.
        ActivityController<? extends Activity> c = activities.get(type);
        return c == null ? null : (T) c.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        return c == null ? null : (T) c.get();
    }

    /** The user presses Home on the given screen. */
    public void home(Class<? extends Activity> type) {
        // The activity is paused and stopped without finishing, so it stays in the map and can be
        // brought back.
        activities.get(type).userLeaving().pause().stop();
        run();
    }

    /**
     * The next VideoOrVoiceCallService to create once something binds; it is replaced after each
     * unbind.
     */
    private ServiceController<VideoOrVoiceCallService> bindable;

    /** Makes the style-2 service ready to be bound: its binder answers bindService. */
    private ServiceController<VideoOrVoiceCallService> bindable() {
        // onBind is called on the built but uncreated service, and run() later creates this same
        // controller. The binder handed out therefore belongs to the service that is created.
        ServiceController<VideoOrVoiceCallService> c = Robolectric.buildService(VideoOrVoiceCallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoOrVoiceCallService.class), c.get().onBind(null));
        return c;
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // load gives null both for an intent without a component and for an unknown class.
        Class<? extends Activity> type = load(component == null ? null : component.getClassName());
        if (type == null) {
            otherIntents.add(intent);
            return;
        }
        ActivityController<? extends Activity> running = activities.get(type);
        if (running != null) {
            running.newIntent(intent);
            return;
        }
        // setup takes a new screen through create, start and resume.
        activities.put(type, Robolectric.buildActivity(type, intent).setup());
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = load(intent.getComponent().getClassName());
        ServiceController<? extends Service> running = services.get(type);
        if (running == null) {
            running = Robolectric.buildService(type, intent).create();
            services.put(type, running);
        }
        // Flags 0 and start id 1 are passed on every start.
        running.withIntent(intent).startCommand(0, 1);
    }

    private boolean stopService(String className) {
        // Returns true only if a held service was destroyed.
        ServiceController<? extends Service> running = services.remove(load(className));
        if (running != null) {
            running.destroy();
        }
        return running != null;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String className) {
        try {
            // A null name or an unknown class gives null instead of an exception.
            return className == null ? null : (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The page's JSON argument from key, value pairs. */
    public static JSONObject json(Object... kv) {
        // Pairs as in FloatingTest.call; a later repeat of a key overwrites the earlier one.
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A page callback that keeps every answer. */
    public static class Callback implements JSCallback {
        /**
         * invoke and invokeAndKeepAlive both append here, in arrival order; each answer must be a
         * JSONObject.
         */
        public final List<JSONObject> answers = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }

        /**
         * One entry per answer, in order, with null where an answer has no code.
         */
        public List<Integer> codes() {
            List<Integer> codes = new ArrayList<>();
            for (JSONObject answer : answers) {
                codes.add(answer.getInteger("code"));
            }
            return codes;
        }
    }

    /** Another person: a second client of the cloud that records what it receives. */
    public static class Other extends TRTCCloudListener {
        public final TRTCCloud cloud;
        public final List<String> events = new ArrayList<>();

        public Other(Host host) {
            // A sub-cloud of the shared instance gives a second client in the same process, with
            // this object as its listener.
            cloud = TRTCCloud.sharedInstance(host.app).createSubCloud();
            cloud.setListener(this);
        }

        public void enter(String userId, int roomId) {
            // It enters as userId, with "sig-" plus the id as the signature, the given room and
            // the video-call scene.
            cloud.enterRoom(new TRTCCloudDef.TRTCParams(1400000001, userId, "sig-" + userId, roomId, "", ""),
                    TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // Recorded as "enter " plus the user id.
            events.add("enter " + userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            events.add("leave " + userId);
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            // For example, "cmd1 61:40" when alice's side sends its time with command id 1.
            events.add("cmd" + cmdID + " " + new String(message));
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            events.add("audio " + userId + " " + available);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            // For example, "video alice false" when alice turns her video off.
            events.add("video " + userId + " " + available);
        }
    }
}
