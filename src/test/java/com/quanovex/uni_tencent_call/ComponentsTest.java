/*
 * Checks the plugin's page components and module calls under Robolectric with the Host harness.
 * Components are created by tag through WXSDKEngine as a page would create them, their methods are
 * called directly, and results are read from callback answers, page events, views and shadowed
 * system services. Further tests cover MainActivity startup, permission requests 1005 and 1007,
 * openCall input checks and default texts, openApp and getVersion. A fresh test instance is used
 * each time, and close() releases its harness.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dcloud.MainActivity;
import io.dcloud.PandoraEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Host host = new Host();
    private final Host.Callback cb = new Host.Callback();
    /**
     * Permission result arrays: OK grants both requested permissions, and NO grants the first but
     * denies the second (-1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED).
     */
    private static final int[] OK = {0, 0}, NO = {0, -1};

    @After
    public void close() {
        host.close();
    }

    @SuppressWarnings("unchecked")
    private <T> T make(String tag) throws Exception {
        // Builds the component for a tag the same way a page would, bound to the plugin's instance
        // with a fixed ref.
        return (T) WXSDKEngine.createComponent(tag, host.plug.mWXSDKInstance, "ref");
    }


    private JSONObject last(Host.Callback c) {
        // Returns the most recent answer a callback received.
        return c.answers.get(c.answers.size() - 1);
    }

    private LivePlayView playing() throws Exception {
        // Returns a player that has started the rtmp stream, with its queued events already run.
        LivePlayView p = make("livePlayView");
        p.getHostView();
        assertEquals(0, p.play(Host.json("liveUrl", "rtmp://host/live/x")));
        host.run();
        return p;
    }

    private Intent opened() {
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedActivity()) != null && i.getComponent() == null) ;
        return i;
    }

    /** Start: Init registers the four tags; MainActivity runs AppInitRunnable. */
    @Test
    public void start() throws Exception {
        // Each of the four tags must map to its own component class.
        assertTrue(make("capture-view") instanceof SubViewComponent);
        assertTrue(make("liveroom") instanceof LiveRoom);
        assertTrue(make("liveroom-sub") instanceof LiveRoomSub);
        assertTrue(make("livePlayView") instanceof LivePlayView);
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("appid", "__UNI__X")).setup().get();
        // The log tag is built from the appid extra, and initDone shows the startup work ran.
        assertEquals("Main_Path___UNI__X", m.logTag);
        assertTrue(m.initDone);
    }

    /** liveroom-sub: preview, camera, remote views (with or without a callback) and the radius layout. */
    @Test
    public void liveRoomSub() throws Exception {
        int room = Host.newRoom();
        // alice joins and bob enters so the remote-view calls have a peer to bind.
        host.plug.joinRoom(Host.json("roomid", room, "userid", "alice", "usersig", "sig-alice"), cb);
        new Host.Other(host).enter("bob", room);
        host.run();
        TRTCCloud cloud = TRTCCloud.sharedInstance(host.app);
        LiveRoomSub c = make("liveroom-sub");
        FrameLayout hv = c.getHostView();
        // Before muted changes the layout, the host view's first child is the video view.
        TXCloudVideoView v = (TXCloudVideoView) hv.getChildAt(0);
        Host.Callback a = new Host.Callback();
        c.startSubPreview(a);
        assertEquals("alice", v.getUserId());
        c.switchSubCamera(a);
        // Switching from the default front camera answers frontCamera false, and the device
        // manager agrees.
        assertEquals(false, last(a).getBoolean("frontCamera"));
        assertFalse(cloud.getDeviceManager().isFrontCamera());
        c.updateSubPreview(a);
        c.startSubRemoteView(Host.json("userId", "bob", "streamType", 0), a);
        assertEquals("bob", v.getUserId());
        c.updateSubRemoteView(Host.json("userId", "bob", "streamType", 1), a);
        assertEquals("bob", v.getUserId());
        c.stopSubRemoteView(Host.json("userId", "bob", "streamType", 1), a);
        assertNull(v.getUserId());
        // With a null callback the remote-view calls still bind and unbind the view; they simply
        // send no answer.
        c.startSubRemoteView(Host.json("userId", "bob"), null);
        c.updateSubRemoteView(Host.json("userId", "bob"), null);
        assertEquals("bob", v.getUserId());
        c.stopSubRemoteView(Host.json("userId", "bob"), null);
        assertNull(v.getUserId());
        // muted("true") wraps a new txvideoView in a CardView, which is the radius layout. Later
        // preview calls use that inner view.
        c.muted("true");
        assertTrue(hv.getChildAt(0) instanceof CardView);
        TXCloudVideoView r = hv.findViewById(R.id.txvideoView);
        assertSame(r.getParent(), hv.getChildAt(0));
        c.startSubPreview(a);
        assertEquals("alice", r.getUserId());
        c.stopSubPreview(a);
        assertNull(r.getUserId());
        // There are eight calls with callback a, and each answered 0: start, switch and update
        // preview, then start, update and stop remote view, then start and stop preview.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0), a.codes());
    }

    /** liveroom-sub asks for camera and microphone (1007) and starts only when both are granted. */
    @Test
    public void liveRoomSubPermission() throws Exception {
        host.plug.joinRoom(Host.json("roomid", Host.newRoom(), "userid", "alice", "usersig", "sig-alice"), new Host.Callback());
        // With the camera denied, startSubPreview asks for 1007 and answers nothing yet.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        LiveRoomSub c = make("liveroom-sub");
        c.getHostView();
        c.startSubPreview(cb);
        assertEquals(1007, shadowOf(host.page.get()).getLastRequestedPermission().requestCode);
        assertTrue(cb.answers.isEmpty());
        // A denial shows the notice toast and still answers nothing. The later grant starts the
        // preview with code 0.
        c.onRequestPermissionsResult(1007, null, NO);
        assertTrue(cb.answers.isEmpty());
        assertEquals("需要开启权限摄像头/麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        c.onRequestPermissionsResult(1007, null, OK);
        assertEquals(Collections.singletonList(0), cb.codes());
    }

    /** livePlayView: play, the render mode as given, pause, resume, switchStream, stop and their page events. */
    @Test
    public void livePlayView() throws Exception {
        LivePlayView p = playing();
        String e = host.pageEvents.toString();
        // The page receives onPlayEvent with codes 2001 and 2004 plus the play URL, and
        // onNetStatus with the server host.
        assertTrue(e, e.contains("onPlayEvent {detail={code=2001"));
        assertTrue(e, e.contains("code=2004") && e.contains("EVT_PLAY_URL=rtmp://host/live/x"));
        assertTrue(e, e.contains("onNetStatus {detail={SERVER_IP=host}}"));
        host.pageEvents.clear();
        List<Integer> modes = new ArrayList<>();
        // The player field is swapped by reflection for a subclass that records setRenderMode,
        // which proves the modes pass through unchanged. The real player is then put back.
        Field player = LivePlayView.class.getDeclaredField("mLivePlayer");
        player.setAccessible(true);
        TXLivePlayer real = (TXLivePlayer) player.get(p);
        player.set(p, new TXLivePlayer(host.app) {
            @Override
            public void setRenderMode(int mode) {
                modes.add(mode);
            }
        });
        p.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
        p.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        assertEquals(Arrays.asList(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN,
                TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION), modes);
        player.set(p, real);
        p.setRenderMode(0);
        p.setRenderRotation(270);
        p.setVolume(50);
        p.setMute(true);
        p.pause();
        p.resume();
        p.switchStream("rtmp://host/live/y");
        p.stop();
        host.run();
        e = host.pageEvents.toString();
        // These codes must appear after the control calls, and switchStream's new URL must appear
        // too.
        for (String code : new String[]{"2007", "2004", "2015", "2006"}) {
            assertTrue(e, e.contains("code=" + code));
        }
        assertTrue(e, e.contains("live/y"));
        host.pageEvents.clear();
        // After destroy, no further events reach the page even after a second of simulated time.
        p.destroy();
        host.seconds(1);
        assertTrue(host.pageEvents.isEmpty());
    }

    /** The play type comes from the URL: rtmp, m3u8 or flv with a query (dots in it too), flv; empty or ill-fitting fails. */
    @Test
    public void playTypes() throws Exception {
        // play returns 0 for a URL it can classify, -1 for a missing or empty liveUrl, and -2 when
        // the URL fits no play type.
        LivePlayView p = make("livePlayView");
        p.getHostView();
        assertEquals(0, p.play(Host.json("liveUrl", "rtmp://host/live/x")));
        assertEquals(0, p.play(Host.json("liveUrl", "rtmp://host/live/x.flv")));
        assertEquals(0, p.play(Host.json("liveUrl", "http://h/a.m3u8?token=1")));
        // A dot inside the query must not hide the .flv suffix before it.
        assertEquals(0, p.play(Host.json("liveUrl", "http://h/a.flv?sign=a.b")));
        assertEquals(0, p.play(Host.json("liveUrl", "http://h/a.flv")));
        assertEquals(-1, p.play(Host.json("liveUrl", "")));
        assertEquals(-1, p.play(new JSONObject()));
        assertEquals(-2, p.play(Host.json("liveUrl", "http://h/live")));
    }

    /** Record answers (progress, result files, -1, -2), snapshot answers and deleteCache. */
    @Test
    public void recordAndSnapshot() throws Exception {
        LivePlayView p = playing();
        // A running record first answers progress code 1, and a second start while recording
        // answers -1.
        p.startRecord(cb);
        host.seconds(1);
        assertEquals(1, (int) cb.codes().get(0));
        Host.Callback again = new Host.Callback();
        p.startRecord(again);
        assertEquals(Collections.singletonList(-1), again.codes());
        // Stopping answers 0 with a video path and a cover path that both exist as files.
        p.stopRecord();
        host.run();
        JSONObject r = last(cb);
        assertEquals(0, (int) r.getInteger("code"));
        File video = new File(r.getString("videoPath")), cover = new File(r.getString("coverPath"));
        assertTrue(video.isFile() && cover.isFile());
        p.stop();
        Host.Callback idle = new Host.Callback();
        // After stop, a new record answers -2 because nothing is playing.
        p.startRecord(idle);
        assertEquals(Collections.singletonList(-2), idle.codes());

        Host.Callback s = new Host.Callback();
        // The first snapshot answers -1 before the view has a size. After a 40x30 layout it
        // answers 0 with that width and height and an image file.
        p.snapshot(s);
        host.run();
        View hv = p.getHostView();
        hv.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        hv.layout(0, 0, 40, 30);
        p.snapshot(s);
        host.run();
        assertEquals(Arrays.asList(-1, 0), s.codes());
        JSONObject shot = last(s);
        assertEquals(40, (int) shot.getInteger("width"));
        assertEquals(30, (int) shot.getInteger("height"));
        File image = new File(shot.getString("tempImagePath"));
        assertTrue(image.isFile());

        // The loop waits up to about 2 seconds (200 x 10 ms) for all three files to disappear, so
        // the removal may finish after the call returns.
        p.deleteCache();
        for (int i = 0; i < 200 && (image.exists() || video.exists() || cover.exists()); i++) {
            Thread.sleep(10);
        }
        assertFalse(image.exists() || video.exists() || cover.exists());
    }

    /** liveroom: a full-size video view for the page; play shows a room member's video in it. */
    @Test
    public void liveRoom() throws Exception {
        LiveRoom c = make("liveroom");
        TXCloudVideoView v = c.getHostView();
        // The host view fills its parent in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().height);
        int room = Host.newRoom();
        host.plug.joinRoom(Host.json("roomid", room, "userid", "alice", "usersig", "sig-alice"), cb);
        Host.Other bob = new Host.Other(host);
        bob.enter("bob", room);
        bob.cloud.startLocalPreview(true, new TXCloudVideoView(host.app));
        host.run();
        // play without a userId binds nothing, and with bob it shows his video in the host view.
        c.play(new JSONObject());
        assertNull(v.getUserId());
        c.play(Host.json("userId", "bob"));
        assertEquals("bob", v.getUserId());
    }

    /** getVersion; openApp brings PandoraEntry forward only when the app is not in front (its own task listed or not). */
    @Test
    public void openAppAndVersion() {
        assertEquals("2023-09-05版本", host.plug.getVersion());
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        // One task whose top activity belongs to this package, plus this process marked cached,
        // counts as not in front, so openApp starts PandoraEntry.
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(host.app, "X");
        shadowOf(am).setTasks(Collections.singletonList(own));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        host.plug.openApp();
        host.run();
        assertNotNull(host.activity(PandoraEntry.class));
        // Once the process is foreground, openApp starts no activity.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        host.plug.openApp();
        assertNull(opened());
    }

    /** openCall's input errors (codes 2 and 3) and its default texts. */
    @Test
    public void openCallInputAndDefaults() {
        JSONObject d = Host.json("userid", "alice", "usersig", "s");
        // A missing roomid, then a missing userid, then a missing usersig each answer 3 and open
        // nothing.
        host.plug.openCall(d, cb);
        d.put("roomid", Host.newRoom());
        d.remove("userid");
        host.plug.openCall(d, cb);
        d.put("userid", "alice");
        d.remove("usersig");
        host.plug.openCall(d, cb);
        assertEquals(Arrays.asList(3, 3, 3), cb.codes());
        assertNull(opened());
        // Removing the tencenttrtc:appid meta-data makes an otherwise complete openCall answer 2.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.remove("tencenttrtc:appid");
        d.put("usersig", "s");
        host.plug.openCall(d, cb);
        assertEquals(2, (int) last(cb).getInteger("code"));

        d.put("type", 1);
        // Each row holds a case, the expected left and right button texts, and the
        // minimised-window text.
        String[][] want = {
                {null, "拒绝|切换到语音|静音", "接听|切换摄像头|免提", "呼叫中"},
                {"voice", "拒绝|静音", "接听|免提", "呼叫中"},
                {"isCall", "拒绝|切换到语音|静音", "接听|切换摄像头|免提", "等待接听"},
                {"group", "拒绝|切换到语音|静音", "接听|切换摄像头|免提", "多人视频"}};
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putInt("tencenttrtc:appid", 1400000001);
        for (String[] w : want) {
            // A null callType gives the video button set. isCall true changes the minimised text,
            // and type 0 gives the group text.
            d.put("callType", "voice".equals(w[0]) ? "voice" : null);
            d.put("isCall", "isCall".equals(w[0]));
            d.put("type", "group".equals(w[0]) ? 0 : 1);
            host.plug.openCall(d, cb);
            Intent i = opened();
            JSONObject t = JSONObject.parseObject(i.getStringExtra("btuText"));
            assertEquals(w[1], t.getString("leftButtonText"));
            assertEquals(w[2], t.getString("rightButtonText"));
            assertEquals("取消", t.getString("cancelText"));
            assertEquals("挂断", t.getString("hangUpText"));
            assertEquals(w[3], i.getStringExtra("minWinText"));
        }
    }

    /** Permission 1005: openCall waits for camera and microphone; denied shows the notice. */
    @Test
    public void openCallPermission() {
        // With the camera denied, openCall asks for 1005 and opens nothing. A denial shows the
        // toast, and a grant opens the one-to-one video screen for type 1.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.plug.openCall(Host.json("roomid", Host.newRoom(), "userid", "alice", "usersig", "s", "type", 1), cb);
        assertEquals(1005, shadowOf(host.page.get()).getLastRequestedPermission().requestCode);
        assertNull(opened());
        host.plug.onRequestPermissionsResult(1005, null, NO);
        assertNull(opened());
        assertEquals("需要开启权限摄像头/录音权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        host.plug.onRequestPermissionsResult(1005, null, OK);
        assertEquals(TRTCMainActivity_OneByOneVideo.class.getName(), opened().getComponent().getClassName());
    }
}
