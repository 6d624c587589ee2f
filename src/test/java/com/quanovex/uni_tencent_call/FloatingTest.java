/*
 * Checks the plug-in's minimised call windows, its overlay-permission path, its call timers and
 * its custom messages under Robolectric, using a Host and a second cloud client, bob, in the same
 * room. Each test opens a call through call(), which passes a JSON argument to Plug.openCall, runs
 * the host until it is still, then lets bob enter the room. Bob sends text through send(). The
 * tests then read the answers on the page callback, the views added to the shadow WindowManager,
 * and the activities and services that Host keeps. The static FloatingService.isbackpage is reset
 * before each test, and Host.close ends screens, services and the shared cloud after it.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.Style2FloatingView;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.quanovex.uni_tencent_call.widgets.VoiceFloatingView;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh Host and a
     * fresh page callback.
     */
    private final Host host = new Host();
    private final Host.Callback page = new Host.Callback();
    /**
     * Set by call(), so it is null until the first call; each call replaces it with a new client.
     */
    private Host.Other bob;

    @Before
    public void open() {
        // The flag is static, so a value left by an earlier test would let the first asserts of
        // minimisedAndBack pass, or the later false checks fail, for the wrong reason.
        FloatingService.isbackpage = false;
    }

    @After
    public void close() {
        host.close();
    }

    /** Opens a call (with isShowBackIcon 1 and the given keys) and lets bob enter its room. */
    private <T extends Activity> T call(int type, String callType, Class<T> screen, Object... keys) {
        // Each call gets its own room, even within one test; style1MinimiseAndReturn opens four
        // calls.
        int room = Host.newRoom();
        // The tests pair type 1 with the one-to-one screens chosen by callType, type 0 with
        // TRTCMainActivity and type 3 with VoiceOneByOneActivity.
        JSONObject d = Host.json("roomid", room, "userid", "alice", "usersig", "sig-alice", "type", type,
                "callType", callType, "isShowBackIcon", 1);
        // Keys are name/value pairs put after the defaults, so a repeated name overrides its
        // default. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i += 2) {
            d.put((String) keys[i], keys[i + 1]);
        }
        host.plug.openCall(d, page);
        // The host is run before bob joins, so the call screen and its services exist when his
        // entry arrives.
        host.run();
        bob = new Host.Other(host);
        bob.enter("bob", room);
        // A second run delivers bob's entry to alice's side. The screen lookup returns null if the
        // plug-in started a different class.
        host.run();
        return host.activity(screen);
    }

    private void send(String msg) {
        // Command id 1 shows up as the "cmd1 " prefix in Other.events. The run lets alice's side
        // handle the message before the test reads any answers.
        bob.cloud.sendCustomCmdMsg(1, msg.getBytes(), false, false);
        host.run();
    }

    private void click(Activity a, int id) {
        // performClick calls the listener at once; the run then builds or tears down whatever that
        // listener started or finished.
        a.findViewById(id).performClick();
        host.run();
    }

    private <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first view of the type that was added to the shadow WindowManager, or null
        // if there is none. This is how the tests see whether a floating window is shown.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private JSONObject last() {
        // Throws if the callback has had no answer yet.
        return page.answers.get(page.answers.size() - 1);
    }

    /** Style 1 window after minimising: its form and text; a tap reopens the screen and takes it away. */
    private void minimisedAndBack(boolean video, String time) {
        // Two seconds of looper time pass before the asserts, because the window's show is
        // delayed.
        host.seconds(2);
        assertTrue(FloatingService.isbackpage);
        assertNotNull(host.service(FloatingService.class));
        VoiceFloatingView w = window(VoiceFloatingView.class);
        // A video call shows the video box and hides the icon; a voice call does the reverse. A
        // video window renders bob.
        assertEquals(video ? View.VISIBLE : View.GONE, w.findViewById(R.id.float_video_box).getVisibility());
        assertEquals(video ? View.GONE : View.VISIBLE, w.findViewById(R.id.float_icon).getVisibility());
        assertEquals(video ? "bob" : null, w.getVideoView().getUserId());
        // The window text is the last time bob sent, or the fixed label for a group call.
        assertEquals(time, text(w.findViewById(R.id.float_text)));
        // The tap removes the window, stops FloatingService and clears the flag.
        w.performClick();
        host.run();
        assertNull(window(VoiceFloatingView.class));
        assertNull(host.service(FloatingService.class));
        assertFalse(FloatingService.isbackpage);
        // The screen of the other kind must not have been started. For example, a video call's
        // window must not reopen the voice screen.
        Class<? extends Activity> other = video ? TRTCMainActivity_OneByOneVoice.class : TRTCMainActivity_OneByOneVideo.class;
        assertNull(host.activity(other));
    }

    /** Style 1: the back button (video), Home (voice) and Back or 小窗 (group, keeping its camera) minimise a call; a tap returns. */
    @Test
    public void style1MinimiseAndReturn() {
        TRTCMainActivity_OneByOneVideo video = call(1, "video", TRTCMainActivity_OneByOneVideo.class);
        send("00:07");
        click(video, R.id.video_back);
        minimisedAndBack(true, "00:07");
        // Hanging up on the screen that the tap brought back ends this call before the next one
        // opens.
        click(video, R.id.video_hangup);

        // isshowFloat 1 is added only here; with it, Home on the voice screen minimises.
        TRTCMainActivity_OneByOneVoice voice = call(1, "voice", TRTCMainActivity_OneByOneVoice.class, "isshowFloat", 1);
        send("00:03");
        host.home(TRTCMainActivity_OneByOneVoice.class);
        minimisedAndBack(false, "00:03");
        click(voice, R.id.voice_hangup);

        // A group call whose buttons map asks for the float, video-enable and camera buttons.
        TRTCMainActivity group = call(0, "video", TRTCMainActivity.class,
                "buttons", Host.json("float", 1, "videoEnable", 1, "camera", 1));
        click(group, R.id.trtc_camera);
        group.onBackPressed();
        host.run();
        // The camera switched just before Back stays on the rear camera after minimising.
        assertFalse(TRTCCloud.sharedInstance(host.app).getDeviceManager().isFrontCamera());
        minimisedAndBack(true, "多人视频");
        // Marks bob's events so far, so that only the events from turning video off and floating
        // again are compared: exactly one, alice's video going off.
        int seen = bob.events.size();
        click(group, R.id.trtc_video_enable);
        click(group, R.id.trtc_float);
        minimisedAndBack(false, "多人视频");
        assertEquals(Arrays.asList("video alice false"), bob.events.subList(seen, bob.events.size()));

        // ended before the window's delayed show: nothing is shown
        click(call(1, "voice", TRTCMainActivity_OneByOneVoice.class), R.id.voice_back);
        host.plug.close();
        host.run();
        host.seconds(1);
        assertNull(window(VoiceFloatingView.class));
    }

    /** Style 2: the back button shows Style2FloatingView with a running clock (none without the permission); a tap returns. */
    @Test
    public void style2MinimiseAndReturn() throws InterruptedException {
        VoiceOneByOneActivity screen = call(3, "voice", VoiceOneByOneActivity.class);
        // With overlays denied, the back button adds no window. The resume that follows leaves the
        // flag false.
        ShadowSettings.setCanDrawOverlays(false);
        click(screen, R.id.voice_back);
        host.seconds(1);
        assertNull(window(Style2FloatingView.class));
        host.plug.onActivityResume();
        host.seconds(1);
        assertFalse(FloatingService.isbackpage);
        // With overlays allowed, the same back button sets the flag and shows the window.
        ShadowSettings.setCanDrawOverlays(true);
        click(screen, R.id.voice_back);
        host.seconds(1);
        assertTrue(FloatingService.isbackpage);
        Style2FloatingView w = window(Style2FloatingView.class);
        assertEquals(View.VISIBLE, w.getVisibility());
        // The clock first reads 00:00, then 00:01 once a real second has passed.
        assertEquals("00:00", clock(w, ""));
        assertEquals("00:01", clock(w, "00:00"));
        w.performClick();
        host.run();
        assertNull(window(Style2FloatingView.class));
        assertFalse(FloatingService.isbackpage);
        // The tap returns to the same activity instance instead of building a new one.
        assertSame(screen, host.activity(VoiceOneByOneActivity.class));
    }

    /** The window's clock once it differs from the given text (its timer runs on real time). */
    private String clock(View w, String from) throws InterruptedException {
        // Up to 50 rounds, each of 100 ms real sleep and one looper second, so about 5 s of wall
        // time at most. The current text is returned even if it never changed, so the assert shows
        // what it saw.
        for (int i = 0; i < 50 && text(w.findViewById(R.id.timeText)).equals(from); i++) {
            Thread.sleep(100);
            host.seconds(1);
        }
        return text(w.findViewById(R.id.timeText));
    }

    /** Minimising without the permission adds no window; the notices (code -1), the return to the voice screen, and the permission methods. */
    @Test
    public void overlayPermissionNotice() {
        call(1, "voice", TRTCMainActivity_OneByOneVoice.class);
        ShadowSettings.setCanDrawOverlays(false);
        // Pausing and resuming before any minimising adds no answer; the codes are still only 4
        // and 5 afterwards.
        host.plug.onActivityPause();
        host.plug.onActivityResume();
        // FloatingService is started (isStart) but adds no window while overlays are denied.
        click(host.activity(TRTCMainActivity_OneByOneVoice.class), R.id.voice_back);
        host.seconds(1);
        assertTrue(FloatingService.isStart);
        assertNull(window(VoiceFloatingView.class));
        ShadowSettings.setCanDrawOverlays(true);
        host.plug.onActivityPause();
        host.plug.onActivityResume();
        assertTrue(host.plug.isFloatPermission());
        assertEquals(Arrays.asList(4, 5), page.codes());

        // Once minimised, a pause and resume without the permission add two answers with code -1.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(host.plug.isFloatPermission());
        host.plug.onActivityPause();
        host.plug.onActivityResume();
        assertEquals(Arrays.asList(4, 5, -1, -1), page.codes());
        // After one second the plug-in starts the voice screen again with istask true. The
        // following run delivers that intent, clears the flag and stops FloatingService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(TRTCMainActivity_OneByOneVoice.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("istask", false));
        host.run();
        assertFalse(FloatingService.isbackpage);
        assertNull(host.service(FloatingService.class));

        // Neither intent names a class the host can load, so both land in otherIntents. Each one
        // opens the overlay-permission settings for this package.
        host.plug.floatPermission();
        host.plug.openFloatSetting();
        host.run();
        assertEquals(2, host.otherIntents.size());
        for (Intent i : host.otherIntents) {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
            assertEquals("package:" + host.app.getPackageName(), i.getDataString());
        }
    }

    /** The answering side's timer (VideoService, VoiceService) sends and reports the time past an hour, and ends at endTime. */
    @Test
    public void callTimerAndEndTime() {
        // The answering side (isCall true) accepts, with endTime at 3800 seconds.
        timer(true, call(1, "video", TRTCMainActivity_OneByOneVideo.class, "isCall", true, "endTime", 3800),
                R.id.video_accept);
        // Cleared so that last() and the codes refer only to the voice call.
        page.answers.clear();
        timer(false, call(1, "voice", TRTCMainActivity_OneByOneVoice.class, "isCall", true, "endTime", 3800),
                R.id.voice_accept);
    }

    private void timer(boolean video, Activity screen, int accept) {
        click(screen, accept);
        // Accepting adds the answers 4 and then 5.
        assertEquals(Arrays.asList(4, 5), page.codes().subList(page.codes().size() - 2, page.codes().size()));
        // 3700 seconds is 61 minutes 40 seconds, so timeMsg is 61:40 or 61:41 depending on where
        // the second falls; minutes run past 60. time is 3660 plus the seconds part, for example
        // 61:41 gives 3701. Bob receives the same text as a cmd1 message.
        begin(video, 3700);
        JSONObject a = last();
        String t = a.getString("timeMsg");
        assertTrue(t, t.matches("61:4[01]"));
        assertEquals(101, (int) a.getInteger("code"));
        assertEquals(3660 + Integer.parseInt(t.substring(3)), (int) a.getInteger("time"));
        assertTrue(bob.events.contains("cmd1 " + t));

        // 3900 seconds is past endTime 3800. The side answers 102, stops its service, closes its
        // screen, and bob's last event is alice leaving.
        begin(video, 3900);
        assertEquals(102, (int) last().getInteger("code"));
        assertNull(video ? host.service(VideoService.class) : host.service(VoiceService.class));
        assertNull(host.activity(screen.getClass()));
        assertEquals("leave alice", bob.events.get(bob.events.size() - 1));
    }

    private void begin(boolean video, int secondsAgo) {
        // Backdating the static beginDate stands in for elapsed call time; the one looper second
        // that follows lets the timer tick once with it.
        Date d = new Date(System.currentTimeMillis() - secondsAgo * 1000L);
        if (video) {
            VideoService.beginDate = d;
        } else {
            VoiceService.beginDate = d;
        }
        host.seconds(1);
    }

    /** The other party's "bg"/"af" and its time on a one-to-one call, and endTime on the receiving side. */
    @Test
    public void customMessages() {
        // The receiving side, with no isCall and endTime 120.
        TRTCMainActivity_OneByOneVideo screen = call(1, "video", TRTCMainActivity_OneByOneVideo.class, "endTime", 120);
        // "bg" sets the static iosbg and "af" clears it; neither adds an answer beyond 4 and 5.
        send("bg");
        assertTrue(TRTCMainActivity_OneByOneVideo.iosbg);
        send("af");
        assertFalse(TRTCMainActivity_OneByOneVideo.iosbg);
        assertEquals(Arrays.asList(4, 5), page.codes());

        // "01:05" is answered as 65 seconds and shown in the status text, and the call goes on.
        send("01:05");
        assertEquals(65, (int) last().getInteger("time"));
        assertEquals("01:05", text(screen.findViewById(R.id.video_status)));
        assertNotNull(host.service(VideoService.class));
        // "02:05" is 125 seconds, past endTime 120. It gives a 101 answer (the fourth, index 3)
        // carrying that time, then a 102, and the service and screen end.
        send("02:05");
        assertEquals(Arrays.asList(4, 5, 101, 101, 102), page.codes());
        JSONObject a = page.answers.get(3);
        assertEquals(125, (int) a.getInteger("time"));
        assertEquals("02:05", a.getString("timeMsg"));
        assertEquals("02:05", text(screen.findViewById(R.id.video_status)));
        assertNull(host.service(VideoService.class));
        assertNull(host.activity(TRTCMainActivity_OneByOneVideo.class));
    }
}
