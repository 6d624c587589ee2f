/*
 * Drives whole call flows under Robolectric through the Host harness. Each test opens a call with
 * openCall, lets simulated peers enter or leave the same room, clicks buttons on the opened screen
 * or the ring window, and then checks the result codes the page callback received and which
 * activities and services remain. host.run() follows every action so queued work finishes before
 * the asserts. The codes seen here are 4 when a call screen opens, 5 when a peer enters, 6 when
 * one leaves, 1 on hang-up and 7 on reject.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quanovex.uni_tencent_call.style2.VideoOrVoiceCallService;
import com.quanovex.uni_tencent_call.style2.VoiceOneByOneActivity;
import com.quanovex.uni_tencent_call.widgets.CallFloatingView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own harness and its own
     * empty callback.
     */
    private final Host host = new Host();
    private final Host.Callback page = new Host.Callback();

    @After
    public void close() {
        // close() runs after each test to release the harness, so one test's call does not carry
        // into the next.
        host.close();
    }

    /**
     * Opens a call as alice in a new room. The tests pair type and callType to reach each screen:
     * 0 is the group screen, 3 is the style-2 voice screen, and 1 or 2 give the one-to-one screen
     * matching callType. With isCall true, the ring window appears instead of a screen.
     */
    private int open(int type, String callType, boolean isCall) {
        int room = Host.newRoom();
        host.plug.openCall(Host.json("roomid", room, "userid", "alice", "usersig", "sig-alice", "type", type,
                "callType", callType, "isCall", isCall), page);
        host.run();
        return room;
    }

    /**
     * Each peer has its own cloud instance, and running the queue lets alice's side see the entry
     * before the next assert.
     */
    private Host.Other enter(String userId, int room) {
        Host.Other o = new Host.Other(host);
        o.enter(userId, room);
        host.run();
        return o;
    }

    private void click(View v) {
        v.performClick();
        host.run();
    }

    private void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /**
     * The whole list of codes so far is compared, so each check also proves that no extra answer
     * arrived.
     */
    private void codes(Integer... c) {
        assertEquals(Arrays.asList(c), page.codes());
    }

    /**
     * Reads info.userid from answer i, which group calls attach to their enter and leave answers.
     */
    private String info(int i) {
        return page.answers.get(i).getJSONObject("info").getString("userid");
    }

    /** The incoming ring window, seen among the windows added to the window manager. */
    private CallFloatingView ring() {
        // Robolectric's shadow window manager lists the views added through addView, so the ring
        // is found only while it is attached and this returns null after it is dismissed.
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof CallFloatingView) {
                return (CallFloatingView) v;
            }
        }
        return null;
    }

    /** Opens another call whose other party leaves: code 6, the screen and the service end. */
    private void otherLeaves(int type, String callType, Class<? extends Activity> screen, Class<? extends Service> service) {
        // The count taken before opening lets the slice compare only this call's answers.
        int n = page.answers.size();
        // bob enters and then his cloud leaves the room, which should give alice code 6 and close
        // her screen and service.
        enter("bob", open(type, callType, false)).cloud.exitRoom();
        host.run();
        assertEquals(Arrays.asList(4, 5, 6), page.codes().subList(n, page.answers.size()));
        assertNull(host.activity(screen));
        assertNull(host.service(service));
    }

    /** One-to-one video call: 4, 5, the other's stream in the large view, hang-up 1; leaving 6; no sticky restart. */
    @Test
    public void videoCall() {
        int room = open(1, "video", false);
        TRTCMainActivity_OneByOneVideo s = host.activity(TRTCMainActivity_OneByOneVideo.class);
        codes(4);
        Host.Other bob = enter("bob", room);
        // bob publishes video so alice's screen has a remote stream to put in the large view.
        bob.cloud.startLocalPreview(true, new TXCloudVideoView(host.app));
        host.run();
        codes(4, 5);
        assertEquals("bob", ((TXCloudVideoView) s.findViewById(R.id.video_big)).getUserId());
        click(s, R.id.video_hangup);
        codes(4, 5, 1);
        assertNull(host.activity(TRTCMainActivity_OneByOneVideo.class));
        assertNull(host.service(VideoService.class));
        assertTrue(bob.events.contains("leave alice"));
        otherLeaves(1, "video", TRTCMainActivity_OneByOneVideo.class, VideoService.class);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, new VideoService().onStartCommand(new Intent(), 0, 1));
    }

    /** One-to-one voice call: 4, 5, mute and hands-free reach the SDK, hang-up 1; leaving 6; no sticky restart. */
    @Test
    public void voiceCall() {
        int room = open(2, "voice", false);
        TRTCMainActivity_OneByOneVoice s = host.activity(TRTCMainActivity_OneByOneVoice.class);
        Host.Other bob = enter("bob", room);
        codes(4, 5);
        // Muting on alice's screen reaches bob as an audio-available false event for alice.
        click(s, R.id.voice_mute);
        assertTrue(bob.events.contains("audio alice false"));
        TRTCCloud cloud = TRTCCloud.sharedInstance(host.app);
        // The first speaker click sets audio route 0 and the second sets it back to 1.
        click(s, R.id.voice_speaker);
        assertEquals(0, cloud.getAudioRoute());
        click(s, R.id.voice_speaker);
        assertEquals(1, cloud.getAudioRoute());
        click(s, R.id.voice_hangup);
        codes(4, 5, 1);
        assertNull(host.activity(TRTCMainActivity_OneByOneVoice.class));
        assertNull(host.service(VoiceService.class));
        otherLeaves(2, "voice", TRTCMainActivity_OneByOneVoice.class, VoiceService.class);
        // The voice service is started with the dismissFloatingView toType here, and it still
        // returns not sticky.
        assertEquals(Service.START_NOT_STICKY, new VoiceService().onStartCommand(new Intent().putExtra("toType", "dismissFloatingView"), 0, 1));
    }

    /** Group call: 4, 5 and 6 with info.userid, the grid follows the people, Back keeps it, hang-up 1; voice rows. */
    @Test
    public void groupCall() {
        int room = open(0, "video", false);
        TRTCMainActivity s = host.activity(TRTCMainActivity.class);
        GridView grid = s.findViewById(R.id.trtc_grid);
        Host.Other bob = enter("bob", room);
        Host.Other carol = enter("carol", room);
        // One 4 for the open and one 5 for each of the two peers.
        codes(4, 5, 5);
        assertEquals("bob", info(1));
        assertEquals("carol", info(2));
        assertEquals(2, grid.getAdapter().getCount());
        // A row is filled whatever the grid's child count (scrolled or measuring)
        View row = grid.getAdapter().getView(1, null, new GridView(s));
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("carol", ((TXCloudVideoView) row.findViewById(R.id.videoView)).getUserId());
        carol.cloud.exitRoom();
        host.run();
        codes(4, 5, 5, 6);
        assertEquals("carol", info(3));
        assertEquals(1, grid.getAdapter().getCount());
        // Back leaves the group screen open; only hang-up ends it.
        s.onBackPressed();
        host.run();
        assertNotNull(host.activity(TRTCMainActivity.class));
        click(s, R.id.trtc_hang_up);
        codes(4, 5, 5, 6, 1);
        assertNull(host.activity(TRTCMainActivity.class));
        assertTrue(bob.events.contains("leave alice"));
        // A voice group call: row 1 shows bob's name as text.
        enter("bob", open(0, "voice", false));
        s = host.activity(TRTCMainActivity.class);
        row = ((GridView) s.findViewById(R.id.trtc_grid)).getAdapter().getView(1, null, new GridView(s));
        assertEquals("bob", ((TextView) row.findViewById(R.id.userName)).getText().toString());
    }

    /** Style-2 voice call: the screen binds its service and joins; 4, 5, hang-up 1. */
    @Test
    public void style2Call() {
        int room = open(3, "voice", false);
        VoiceOneByOneActivity s = host.activity(VoiceOneByOneActivity.class);
        // The screen's bind in onCreate has already created VideoOrVoiceCallService.
        assertNotNull(host.service(VideoOrVoiceCallService.class));
        enter("bob", room);
        codes(4, 5);
        click(s, R.id.voice_hangup);
        codes(4, 5, 1);
        assertNull(host.activity(VoiceOneByOneActivity.class));
        // Hang-up ends the voice service and the style-2 service as well as the screen.
        assertNull(host.service(VoiceService.class));
        assertNull(host.service(VideoOrVoiceCallService.class));
    }

    /** The incoming ring: reject 7, accept opens the screen answered, a tap opens it ringing. */
    @Test
    public void incomingRing() {
        open(2, "video", true);
        // Reject answers 7, removes the ring and opens no screen.
        click(ring().findViewById(R.id.call_reject));
        codes(7);
        assertNull(ring());
        assertNull(host.activity(TRTCMainActivity_OneByOneVideo.class));
        open(2, "video", true);
        // Accept removes the ring, opens the screen already answered and reports 4.
        click(ring().findViewById(R.id.call_accept));
        codes(7, 4);
        assertNull(ring());
        click(host.activity(TRTCMainActivity_OneByOneVideo.class), R.id.video_hangup);
        open(3, "voice", true);
        // The same accept path works for a style-2 ring, opening VoiceOneByOneActivity.
        click(ring().findViewById(R.id.call_accept));
        codes(7, 4, 1, 4);
        assertNull(ring());
        click(host.activity(VoiceOneByOneActivity.class), R.id.voice_hangup);
        open(2, "video", true);
        // Tapping the card body opens the video screen still ringing, with its accept button
        // visible. Code 4 arrives only after that accept.
        click(ring());
        assertNull(ring());
        TRTCMainActivity_OneByOneVideo s = host.activity(TRTCMainActivity_OneByOneVideo.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.video_accept).getVisibility());
        codes(7, 4, 1, 4, 1);
        click(s, R.id.video_accept);
        codes(7, 4, 1, 4, 1, 4);
    }

    /** Permission 1005 with the ring up: the grant opens nothing; accept then opens the screen answered. */
    @Test
    public void ringWaitsForAcceptAfterGrant() {
        // With the camera denied, openCall has to ask for permission 1005 while the ring is up.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        open(2, "video", true);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // The grant alone opens no screen because the call is still ringing.
        host.plug.onRequestPermissionsResult(1005, null, new int[]{0, 0});
        host.run();
        assertNull(host.activity(TRTCMainActivity_OneByOneVideo.class));
        click(ring().findViewById(R.id.call_accept));
        TRTCMainActivity_OneByOneVideo s = host.activity(TRTCMainActivity_OneByOneVideo.class);
        // The screen was opened through accept, so its own accept button is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.video_accept).getVisibility());
        codes(4);
    }

    /** showTipText shows its line on a running call, close ends it; close also ends a ring. */
    @Test
    public void closeAndTip() {
        enter("bob", open(1, "video", false));
        TRTCMainActivity_OneByOneVideo s = host.activity(TRTCMainActivity_OneByOneVideo.class);
        // showTipText writes its line into the running call screen's tip view.
        host.plug.showTipText("hi");
        host.run();
        assertEquals("hi", ((TextView) s.findViewById(R.id.video_tip)).getText().toString());
        host.plug.close();
        host.run();
        codes(4, 5, 1);
        assertNull(host.activity(TRTCMainActivity_OneByOneVideo.class));
        assertNull(host.service(VideoService.class));
        // close on a ringing style-2 call answers 1, removes the ring and opens no screen.
        open(3, "voice", true);
        host.plug.close();
        host.run();
        codes(4, 5, 1, 1);
        assertNull(ring());
        assertNull(host.activity(VoiceOneByOneActivity.class));
    }
}
