/*
 * Runs a multi-party call, audio or video depending on callType (video when it is missing),
 * directly on the shared TRTCCloud instance. onCreate reads the call intent, sets up the buttons,
 * preview and audio, then enters the room, and the nested listener turns room events into changes
 * to the users list. Each join or leave updates users, reports to the page through
 * Plug.setAllRteurn, redraws the grid with refresh and, when cloud mixing is on, rebuilds the
 * mixed layout in updateMix. The call intent is kept in a static field so a page recreated from
 * the floating window reuses it, and the inRoom flag keeps leave and onDestroy from both calling
 * exitRoom.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.style2.UserVideoViewAdapt;
import com.quanovex.uni_tencent_call.style2.UserViewAdapt;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 多人通话页面（typenum 0，视频或语音由 callType 决定），直接在 TRTCCloud 上运行通话，
 * 事件通过 Plug.setAllRteurn 回调给前端。
 */
public class TRTCMainActivity extends Activity implements View.OnClickListener {

    // 可选的编码分辨率，与 TRTC 常量一一对应
    private static final String[] RESOLUTIONS = {"160x120", "320x180", "320x240", "480x360", "640x360",
            "640x480", "960x540", "960x720", "1280x720", "1920x1080"};
    /**
     * Kept index-aligned with RESOLUTIONS: resolution() returns one index that is used in both
     * arrays, so adding or reordering an entry means changing both.
     */
    private static final int[] RESOLUTION_IDS = {TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_120,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_720, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080};
    // 通话参数；从小窗返回重建页面时，新 intent 只带 istask
    private static Intent callIntent;

    /**
     * The process-wide shared instance; the same object is also handed to TRTCCloudClass and, when
     * minimizing, to FloatingService.
     */
    private TRTCCloud trtcCloud;
    /**
     * inRoom is set just before enterRoom and cleared when exitRoom is issued, when entry fails,
     * or when the room is left.
     */
    private boolean isVideo, inRoom, frontCamera = true, beautyOn = true, videoOn = true, micMuted;
    /**
     * Null while no remote user is on the big view.
     */
    private String myUserId, bigUserId;
    /**
     * Each entry holds userid, name, avatar and vol; in audio calls the local user is the first
     * entry, in video calls only remote users are added.
     */
    private JSONArray users = new JSONArray();
    private BaseAdapter adapter;
    private TXCloudVideoView bigView, localView;
    private TextView tipView;

    /**
     * Listens for local broadcasts on "trtc_close-" plus the package name: "close" leaves the
     * room, "tip" shows the message text.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            if ("close".equals(state)) {
                leave();
            } else if ("tip".equals(state)) {
                tipView.setText(intent.getStringExtra("msg"));
                tipView.setVisibility(View.VISIBLE);
            }
        }
    };

    /** 由 extras 生成进房参数，字符串房间号不为空时优先 */
    public static TRTCCloudDef.TRTCParams roomParams(Intent intent) {
        // A missing sdkAppId or roomId falls back to 0.
        int sdkAppId = intent.getIntExtra("sdkAppId", 0);
        String userId = intent.getStringExtra("userId");
        String userSig = intent.getStringExtra("userSig");
        String strRoomId = intent.getStringExtra("strRoomId");
        String privateMapKey = intent.getStringExtra("privateMapKey");
        // A null privateMapKey becomes an empty string so the params never carry null there.
        if (privateMapKey == null) {
            privateMapKey = "";
        }
        // A non-empty string room id takes precedence, and in that case the numeric roomId extra
        // is ignored.
        if (!TextUtils.isEmpty(strRoomId)) {
            return new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, strRoomId, privateMapKey, "");
        }
        return new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, intent.getIntExtra("roomId", 0), privateMapKey, "");
    }

    /** 视频编码参数、旋转角度与美颜 */
    public static void setVideoParams(TRTCCloud trtcCloud, Intent intent) {
        // When an extra is missing, the defaults are 960x540, landscape mode, 15 fps and bitrate
        // 850.
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolution = RESOLUTION_IDS[resolution(intent)];
        encParam.videoResolutionMode = intent.getIntExtra("videoResolutionMode", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE);
        encParam.videoFps = intent.getIntExtra("videoFps", 15);
        encParam.videoBitrate = intent.getIntExtra("videoBitrate", 850);
        trtcCloud.setVideoEncoderParam(encParam);
        trtcCloud.setVideoEncoderRotation(intent.getIntExtra("videoEncoderRotation", 0));
        trtcCloud.setLocalViewRotation(intent.getIntExtra("setVideoRotation", 0));
        // Beauty always starts at the full levels from the JSON.
        setBeauty(trtcCloud, intent, true);
    }

    // 分辨率下标，未知的按 960x540
    private static int resolution(Intent intent) {
        // indexOf gives -1 for a missing or unlisted value, so "800x600" maps to index 6, which is
        // 960x540.
        int i = Arrays.asList(RESOLUTIONS).indexOf(intent.getStringExtra("videoResolution"));
        return i < 0 ? 6 : i;
    }

    // 美颜开关：关闭时各级别设为 0
    private static void setBeauty(TRTCCloud trtcCloud, Intent intent, boolean on) {
        // When the extra is absent or parses to null, beauty settings are left untouched.
        JSONObject style = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
        if (style == null) {
            return;
        }
        TXBeautyManager beauty = trtcCloud.getBeautyManager();
        beauty.setBeautyStyle(style.getIntValue("beautyStyle"));
        // k works as a multiplier: turning beauty off keeps the style but sets the three levels to
        // 0, and turning it on restores the JSON values.
        int k = on ? 1 : 0;
        beauty.setBeautyLevel(k * style.getFloatValue("beautyLevel"));
        beauty.setWhitenessLevel(k * style.getFloatValue("whitenessLevel"));
        beauty.setRuddyLevel(k * style.getFloatValue("ruddinessLevel"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page recreated from the floating window gets an intent carrying only istask, so it
        // stops the float and reuses the stored parameters; if nothing is stored, the istask
        // intent itself is stored.
        if (getIntent().getBooleanExtra("istask", false) && callIntent != null) {
            stopFloat();// 从小窗返回，页面重建后重新进房
        } else {
            callIntent = getIntent();
        }
        Intent in = callIntent;
        setRequestedOrientation(in.getIntExtra("isorientation", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_trtc_main);
        // Video when callType is 2 or missing; any other value makes an audio call.
        isVideo = in.getIntExtra("callType", 2) == 2;
        myUserId = in.getStringExtra("userId");
        bigView = findViewById(R.id.trtc_big_view);
        localView = findViewById(R.id.trtc_local_view);
        tipView = findViewById(R.id.trtc_tip);
        Button hangUp = findViewById(R.id.trtc_hang_up);
        JSONObject btuText = JSONObject.parseObject(in.getStringExtra("btuText"));
        if (btuText != null && !TextUtils.isEmpty(btuText.getString("hangUpText"))) {
            hangUp.setText(btuText.getString("hangUpText"));
        }
        hangUp.setOnClickListener(this);
        // 控制按钮：buttons 中为 1 的才显示，美颜/摄像头类按钮只用于视频
        JSONObject buttons = JSONObject.parseObject(in.getStringExtra("buttons"));
        // keys and ids are index-aligned, so entry i in one matches entry i in the other.
        String[] keys = {"float", "beauty", "videoEnable", "mic", "camera"};
        int[] ids = {R.id.trtc_float, R.id.trtc_beauty, R.id.trtc_video_enable, R.id.trtc_mic, R.id.trtc_camera};
        for (int i = 0; i < ids.length; i++) {
            View button = findViewById(ids[i]);
            // A button shows only when its key equals 1, and in audio calls only float (index 0)
            // and mic (index 3) can show. For example, {"mic":1,"camera":1} on an audio call shows
            // just mic; null buttons hides all five. Listeners are set even on hidden buttons.
            boolean show = buttons != null && buttons.getIntValue(keys[i]) == 1 && (isVideo || i == 0 || i == 3);
            button.setVisibility(show ? View.VISIBLE : View.GONE);
            button.setOnClickListener(this);
        }

        // The listener is set before enterRoom so that onEnterRoom and the user events reach this
        // page; TRTCCloudClass gets the instance for other components.
        trtcCloud = TRTCCloud.sharedInstance(this);
        trtcCloud.setListener(new TRTCCloudListenerImpl());
        TRTCCloudClass.setTrtcCloud(trtcCloud);
        GridView grid = findViewById(R.id.trtc_grid);
        if (isVideo) {
            // The video adapter starts empty; refresh feeds it the remote users minus the big-view
            // user.
            UserVideoViewAdapt videoAdapt = new UserVideoViewAdapt(this, new JSONArray());
            videoAdapt.setTrtcCloud(trtcCloud);
            videoAdapt.addOnViewItemClick(new UserVideoViewAdapt.OnViewItemClick() {
                @Override
                public void onClick(View view) {
                    showBig(((TXCloudVideoView) view.findViewById(R.id.videoView)).getUserId());
                }
            });
            adapter = videoAdapt;
            // Encoder parameters are applied before the preview starts and before entering the
            // room.
            setVideoParams(trtcCloud, in);
            trtcCloud.startLocalPreview(frontCamera, localView);
        } else {
            findViewById(R.id.trtc_video_area).setVisibility(View.GONE);
            // The local user is added so it appears in the audio grid and receives volume updates.
            users.add(user(myUserId, in.getStringExtra("myname"), in.getStringExtra("myavatar")));
            adapter = new UserViewAdapt(this, users);
        }
        grid.setAdapter(adapter);
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        // Volume reports every 300 ms drive onUserVoiceVolume.
        trtcCloud.enableAudioVolumeEvaluation(300);
        // Set before enterRoom so a later failure, leave or destroy sees the room as joined.
        inRoom = true;
        trtcCloud.enterRoom(roomParams(in), isVideo ? TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL : TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        // Registered only after setup; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("trtc_close-" + getPackageName()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without istask are ignored.
        if (intent.getBooleanExtra("istask", false)) {
            stopFloat();
            // 从小窗返回：本地预览和远端画面回到本页面
            if (isVideo) {
                // While floating, the cloud was handed to FloatingService, so all remote views and
                // the local preview are stopped and restarted on this page's views; the preview
                // comes back only if video is on.
                trtcCloud.stopAllRemoteView();
                trtcCloud.stopLocalPreview();
                if (videoOn) {
                    trtcCloud.startLocalPreview(frontCamera, localView);
                }
                if (bigUserId != null) {
                    trtcCloud.startRemoteView(bigUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, bigView);
                }
                // refresh re-feeds the grid so its remote cells are bound again.
                refresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first so a late close broadcast cannot reach a destroyed page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Skipped when leave, a failed entry or onExitRoom already cleared inRoom.
        if (inRoom) {
            inRoom = false;
            trtcCloud.exitRoom();
        }
    }

    @Override
    public void onBackPressed() {//返回键不关闭页面，有小窗按钮时最小化
        // When the float button is hidden, the back key does nothing, so it never closes the page.
        View floatButton = findViewById(R.id.trtc_float);
        if (floatButton.getVisibility() == View.VISIBLE) {
            onClick(floatButton);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.trtc_hang_up) {
            // Code 1 is reported before leaving so the page hears of the hang-up first.
            Plug.setAllRteurn(1, null);
            leave();
        } else if (id == R.id.trtc_float) {// 最小化为小窗
            // Static fields read by FloatingService: typefloat is 1, a video window, only while
            // the camera is on.
            FloatingService.typeid = 0;
            FloatingService.typefloat = isVideo && videoOn ? 1 : 0;// 摄像头关闭时用语音小窗
            TRTCMainActivity_OneByOneVideo.frontCamera = frontCamera;// 小窗按当前摄像头预览
            // The window shows the big-view user, otherwise the last users entry. In an audio call
            // with no remote users that entry is the local user, and in a video call with nobody
            // else it stays null.
            String floatUser = bigUserId;
            if (floatUser == null && !users.isEmpty()) {
                floatUser = users.getJSONObject(users.size() - 1).getString("userid");
            }
            FloatingService.setTRTCCloud(trtcCloud, floatUser, callIntent.getStringExtra("minWinText"));
            // Marks that a float is up, before the service starts.
            FloatingService.isbackpage = true;
            startService(new Intent(this, FloatingService.class));
            // The whole task goes to the back; the page stays alive and in the room.
            moveTaskToBack(true);
        } else if (id == R.id.trtc_beauty) {
            // setSelected marks the "off" state for the beauty, video and mic buttons.
            beautyOn = !beautyOn;
            setBeauty(trtcCloud, callIntent, beautyOn);
            v.setSelected(!beautyOn);
        } else if (id == R.id.trtc_video_enable) {
            videoOn = !videoOn;
            if (videoOn) {
                trtcCloud.startLocalPreview(frontCamera, localView);
            } else {
                trtcCloud.stopLocalPreview();
            }
            v.setSelected(!videoOn);
        } else if (id == R.id.trtc_mic) {
            micMuted = !micMuted;
            trtcCloud.muteLocalAudio(micMuted);
            v.setSelected(micMuted);
        } else if (id == R.id.trtc_camera) {
            frontCamera = !frontCamera;
            // The current lens choice is also passed on to the one-to-one page's static field when
            // minimizing.
            trtcCloud.getDeviceManager().switchCamera(frontCamera);
        }
    }

    // 离开房间并关闭页面
    private void leave() {
        // The float is stopped first so the window does not outlive the call page.
        stopFloat();
        if (inRoom) {
            inRoom = false;
            trtcCloud.exitRoom();
        }
        // Finishes even when already out of the room.
        finish();
    }

    private void stopFloat() {
        FloatingService.isbackpage = false;
        stopService(new Intent(this, FloatingService.class));
    }

    private static JSONObject user(String userId, String name, String avatar) {
        JSONObject user = new JSONObject();
        user.put("userid", userId);
        user.put("name", name);
        user.put("avatar", avatar);
        // vol starts at 0 and is updated by onUserVoiceVolume.
        user.put("vol", 0);
        return user;
    }

    /**
     * Linear search by userid, returning -1 when absent.
     */
    private int indexOf(String userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("userid").equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    // 有用户进出：回调前端（4 进入，3 离开），刷新宫格和混流
    private void usersChanged(int msg, String userId) {
        // Callers change users before calling this, so refresh and updateMix see the new list.
        JSONObject info = new JSONObject();
        info.put("userid", userId);
        Plug.setAllRteurn(msg, info);
        refresh();
        // Runs after refresh so the mixed layout uses the same list as the grid.
        updateMix();
    }

    // 点击的用户显示在大画面，并从宫格中移除
    private void showBig(String userId) {
        // The previous big-view user goes back into the grid on the next refresh, because refresh
        // excludes only bigUserId.
        bigUserId = userId;
        // Stopping first moves the stream off its grid cell before binding it to bigView.
        trtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, bigView);
        refresh();
    }

    // 刷新宫格；视频宫格不含大画面中的用户
    private void refresh() {
        // Video builds a filtered copy for its adapter; the audio adapter already holds users, so
        // notifying is enough.
        if (isVideo) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < users.size(); i++) {
                if (!users.getJSONObject(i).getString("userid").equals(bigUserId)) {
                    list.add(users.get(i));
                }
            }
            ((UserVideoViewAdapt) adapter).setData(list, myUserId);
        }
        adapter.notifyDataSetChanged();
    }

    // 云端混流：本地画面铺满，远端用户按 4 列小画面自下而上排列
    private void updateMix() {
        // Only when Plug.isCloudMixture is set, the call is video, and the page is in the room.
        if (!Plug.isCloudMixture || !isVideo || !inRoom) {
            return;
        }
        // Example: 960x540 in landscape gives w=960 and h=540; portrait swaps them to 540 by 960.
        String[] size = RESOLUTIONS[resolution(callIntent)].split("x");
        boolean portrait = callIntent.getIntExtra("videoResolutionMode", TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE) == TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        int w = Integer.parseInt(size[portrait ? 1 : 0]);
        int h = Integer.parseInt(size[portrait ? 0 : 1]);
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.mode = TRTCCloudDef.TRTC_TranscodingConfigMode_Manual;
        config.videoWidth = w;
        config.videoHeight = h;
        config.videoFps = callIntent.getIntExtra("videoFps", 15);
        config.videoBitrate = callIntent.getIntExtra("videoBitrate", 850);
        config.mixUsers = new ArrayList<>();
        // Runs users.size()+1 times: slot 0 is the local user at full size, slot i is users entry
        // i-1 at a quarter of each side.
        for (int i = 0; i <= users.size(); i++) {
            TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
            mixUser.userId = i == 0 ? myUserId : users.getJSONObject(i - 1).getString("userid");
            mixUser.width = i == 0 ? w : w / 4;
            mixUser.height = i == 0 ? h : h / 4;
            if (i > 0) {
                // Tiles fill rows of 4 upward from the bottom. With 960x540, user 1 is at x=0,
                // y=540-135=405; user 2 is at x=240; user 5 starts a new row at x=0,
                // y=540-270=270.
                mixUser.x = (i - 1) % 4 * w / 4;
                mixUser.y = h - ((i - 1) / 4 + 1) * h / 4;
            }
            // A higher zOrder stacks the small tiles above the full-frame local picture.
            mixUser.zOrder = i;
            config.mixUsers.add(mixUser);
        }
        trtcCloud.setMixTranscodingConfig(config);
    }

    /**
     * 腾讯云事件监听类
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener {

        @Override
        public void onEnterRoom(long result) {
            // A positive result means entry succeeded: the page gets code 2 and the mix is set up
            // now that the room is joined.
            if (result > 0) {
                Plug.setAllRteurn(2, null);
                updateMix();
            } else {
                Log.e("TRTCMainActivity", "进入房间失败 " + result);
                // Reports code 11; clearing inRoom keeps onDestroy from calling exitRoom for a
                // room that was never joined.
                Plug.setRteurn(11, null, null);
                inRoom = false;
                finish();
            }
        }

        @Override
        public void onExitRoom(int reason) {
            // Leaving the room for any reason closes the page.
            inRoom = false;
            finish();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // Only the id is known, so it also serves as the name and the avatar is empty.
            users.add(user(userId, userId, ""));
            usersChanged(4, userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // A user not in the list is still reported as leaving.
            int index = indexOf(userId);
            if (index >= 0) {
                users.remove(index);
            }
            // The big view is stopped and cleared so refresh and the float button do not point at
            // a user who has gone.
            if (userId.equals(bigUserId)) {
                trtcCloud.stopRemoteView(userId);
                bigUserId = null;
            }
            usersChanged(3, userId);
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // The grid is redrawn only when some volume actually changed.
            boolean changed = false;
            for (TRTCCloudDef.TRTCVolumeInfo volume : userVolumes) {
                // 本地用户的 userId 可能为空
                int index = indexOf(TextUtils.isEmpty(volume.userId) ? myUserId : volume.userId);
                // In video calls the local user is not in users, so its volume gives -1 and is
                // skipped.
                if (index >= 0 && users.getJSONObject(index).getIntValue("vol") != volume.volume) {
                    users.getJSONObject(index).put("vol", volume.volume);
                    changed = true;
                }
            }
            if (changed) {
                refresh();
            }
        }
    }
}
