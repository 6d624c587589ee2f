/*
 * Robolectric tests drive the plugin's page methods through the Host harness against the
 * in-process TRTCCloud, which keeps room members in memory and posts every callback to the main
 * looper. Each test joins alice with host.plug and often adds bob as a second client through
 * Host.Other in the same room. It calls host.run() after each step whose answers come from posted
 * callbacks, then compares the codes each page callback received, in call order.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.taobao.weex.WXSDKEngine;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * JUnit builds a new instance, and so a new Host, for each test, and runs close() after every
     * test even when it fails.
     */
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }


    /**
     * Joins alice to a fresh numeric room and drains the posted callbacks; it returns the room
     * number so bob can enter the same room.
     */
    private int join(Host.Callback cb) {
        int room = Host.newRoom();
        host.plug.joinRoom(Host.json("roomid", room, "userid", "alice", "usersig", "sig-alice"), cb);
        host.run();
        return room;
    }

    /** The audio room from joinRoom to exitRoom. */
    @Test
    public void audioRoomRunsFromJoinToExit() {
        Host.Callback cb = new Host.Callback(), a = new Host.Callback();
        int room = join(cb);
        Host.Other bob = new Host.Other(host);
        bob.enter("bob", room);
        host.run();
        // The cloud tells others about audio only when a client's published audio flips, so this
        // start is what gives alice code 103.
        bob.cloud.startLocalAudio(2);
        host.run();
        assertEquals(Arrays.asList(0, 101, 103), cb.codes());
        assertEquals("bob", cb.answers.get(1).getString("newsUserid"));
        assertEquals(Arrays.asList("alice", "bob"), cb.answers.get(1).getJSONArray("list"));
        assertEquals("bob", cb.answers.get(2).getString("userid"));
        TRTCCloud cloud = TRTCCloud.sharedInstance(host.app);
        // Bob's last event becomes alice's audio going false only if her audio was already
        // published, which the cloud allows only after startLocalAudio, so this also shows that
        // joinRoom started her microphone.
        host.plug.muteLocalAudio(Host.json("mute", 1), a);
        host.run();
        assertEquals("audio alice false", bob.events.get(bob.events.size() - 1));
        host.plug.muteLocalAudio(Host.json("mute", 0), a);
        host.plug.setAudioRoute(Host.json("route", 1), a);
        assertEquals(1, cloud.getAudioRoute());
        host.plug.setAudioRoute(Host.json("route", 0), a);
        assertEquals(0, cloud.getAudioRoute());
        // On this page API mute 0 leaves the named user muted and mute 1 for "all" makes bob
        // audible again.
        host.plug.muteRemoteAudio(Host.json("userid", "bob", "mute", 0), a);
        assertTrue(cloud.isRemoteAudioMuted("bob"));
        host.plug.muteRemoteAudio(Host.json("userid", "all", "mute", 1), a);
        assertFalse(cloud.isRemoteAudioMuted("bob"));
        host.plug.removeUser(Host.json("userid", "bob"), a);
        host.run();
        // removeUser reaches bob as custom command 2 carrying the removed userid, the same message
        // the kick test sends the other way.
        assertTrue(bob.events.contains("cmd2 bob"));
        // There is one answer per call on a, and each code follows the state left behind: 1 for
        // muted, earpiece route 1 and bob muted, 0 after each undo, and 0 for removeUser.
        assertEquals(Arrays.asList(1, 0, 1, 0, 1, 0, 0), a.codes());
        bob.cloud.exitRoom();
        host.run();
        host.plug.exitRoom();
        host.run();
        assertEquals(Arrays.asList(0, 101, 103, 102, 1), cb.codes());
        assertEquals("bob", cb.answers.get(3).getString("outUserid"));
    }

    /** Screen sharing with its capture events and the capture-view. */
    @Test
    public void screenSharingRunsWithCaptureView() throws Exception {
        // The cloud keys string rooms with '$' and numeric ones with '#', so bob must enter by
        // this same string to meet alice.
        String room = "s" + Host.newRoom();
        Host.Callback cb = new Host.Callback(), cap = new Host.Callback(), r = new Host.Callback();
        host.plug.joinCaptureRoom(Host.json("strRoomId", room, "userid", "alice", "usersig", "sig-alice"), cb);
        Host.Other bob = new Host.Other(host) {
            @Override
            public void onUserSubStreamAvailable(String userId, boolean available) {
                events.add("sub " + userId + " " + available);
            }
        };
        // Bob's sdkAppId must equal the one the plugin reads, because the cloud builds its room
        // key from sdkAppId plus room id.
        bob.cloud.enterRoom(new TRTCCloudDef.TRTCParams(1400000001, "bob", "sig-bob", room, "", ""), 0);
        host.run();
        host.plug.startScreenCapture(cap);
        host.run();
        host.plug.pauseScreenCapture();
        host.run();
        host.plug.resumeScreenCapture();
        host.run();
        host.plug.stopScreenCapture();
        host.run();
        // Pairing calls with codes gives 0 for the accepted start, then 101 started, 102 paused,
        // 103 resumed and 104 stopped.
        assertEquals(Arrays.asList(0, 101, 102, 103, 104), cap.codes());
        // Stopping clears the pause flag before the share flag, so the published share flips only
        // once and stop gives a single false.
        assertEquals(Arrays.asList("enter alice", "sub alice true", "sub alice false", "sub alice true",
                "sub alice false"), bob.events);
        // Bob's share reaches alice as 105, both on the joinCaptureRoom callback and as cap's
        // sixth answer.
        bob.cloud.startScreenCapture(2, null, null);
        host.run();
        assertEquals(Arrays.asList(0, 101, 105), cb.codes());
        assertEquals(105, (int) cap.answers.get(5).getInteger("code"));
        SubViewComponent view = (SubViewComponent) WXSDKEngine.createComponent("capture-view", host.plug.mWXSDKInstance, "v1");
        TXCloudVideoView shown = view.getHostView();
        view.startRemoteView(Host.json("userId", "bob"), r);
        assertEquals("bob", shown.getUserId());
        view.stopRemoteView(Host.json("userId", "bob"), r);
        assertNull(shown.getUserId());
        assertEquals(Arrays.asList(0, 0), r.codes());
        view.onActivityDestroy();
        host.plug.onActivityDestroy();
        host.run();
        Host.Callback gone = new Host.Callback();
        // Once both destroy calls have run, the start is refused with 102 at once, with no
        // host.run.
        host.plug.startScreenCapture(gone);
        assertEquals(Arrays.asList(102), gone.codes());
    }

    /** A removal sent to this user or to "all" by another client reaches the page as code 3. */
    @Test
    public void kickToUserOrAllGivesCode3() {
        for (String to : new String[]{"alice", "all"}) {
            Host.Callback cb = new Host.Callback();
            int room = join(cb);
            Host.Other bob = new Host.Other(host);
            bob.enter("bob", room);
            host.run();
            // Command 2 with the target as bytes is the removal; alice answers 3 and leaves, so
            // bob sees her leave.
            bob.cloud.sendCustomCmdMsg(2, to.getBytes(), true, false);
            host.run();
            assertEquals(Arrays.asList(0, 101, 3), cb.codes());
            assertTrue(bob.events.contains("leave alice"));
        }
    }

    /** The cloud's refusals reach the page: joinRoom as code 2 with errCode (code 2 without an sdkAppId), a voice or group call as code 8. */
    @Test
    public void refusedEnterReachesThePage() {
        Bundle meta = shadowOf(host.app.getPackageManager())
                .getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
        // With sdkAppId 0 the cloud posts onError and onEnterRoom with -100010, and the page gets
        // a single answer: code 2 with that errCode.
        meta.putInt("tencenttrtc:appid", 0);
        Host.Callback cb = new Host.Callback(), call = new Host.Callback(), none = new Host.Callback();
        join(cb);
        // No host.run follows joinCaptureRoom, so its refusal without an appid must be answered
        // synchronously.
        meta.remove("tencenttrtc:appid");
        join(none);
        host.plug.joinCaptureRoom(Host.json("roomid", Host.newRoom(), "userid", "alice", "usersig", "sig-alice"), none);
        // The appid goes back in before openCall so the calls pass the sdkAppId check; roomid -1
        // then fails the cloud's room-number check and each call answers 8.
        meta.putInt("tencenttrtc:appid", 1400000001);
        assertEquals(Arrays.asList(2), cb.codes());
        assertEquals(-100010, (int) cb.answers.get(0).getInteger("errCode"));
        assertEquals(Arrays.asList(2, 2), none.codes());
        host.plug.openCall(Host.json("roomid", -1, "userid", "alice", "usersig", "sig-alice", "type", 1,
                "callType", "voice"), call);
        host.run();
        assertEquals(Arrays.asList(8), call.codes());
        host.plug.openCall(Host.json("roomid", -1, "userid", "alice", "usersig", "sig-alice", "type", 0), call);
        host.run();
        assertEquals(Arrays.asList(8, 8), call.codes());
        assertNull(host.activity(TRTCMainActivity.class));
    }

    /** Permission 1006: without the microphone joinRoom asks; denied shows the notice and joins nothing, granted joins. */
    @Test
    public void microphonePermissionGatesTheJoin() {
        // With RECORD_AUDIO denied, joinRoom asks the page activity for it with request code 1006
        // instead of entering.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Host.Callback cb = new Host.Callback();
        join(cb);
        assertEquals(1006, shadowOf(host.page.get()).getLastRequestedPermission().requestCode);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        // A denial shows the notice and leaves cb unanswered; a later grant for the same code
        // completes the join with 0.
        host.plug.onRequestPermissionsResult(1006, mic, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertEquals("需要开启权限麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertTrue(cb.answers.isEmpty());
        host.plug.onRequestPermissionsResult(1006, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals(Arrays.asList(0), cb.codes());
    }
}
