/*
 * Hosts a Tencent live player in a full-size cloud video view and lets script control playback,
 * recording and snapshots. initComponentHostView creates the view and the player together, and
 * passes every play event and network status to script as onPlayEvent and onNetStatus, with the
 * bundle entries under "detail". All script methods act on the one mLivePlayer, so they rely on
 * initComponentHostView having run first. Recording and snapshot results come back through JS
 * callbacks. Snapshots are saved as JPEG files in a "snapshot" folder under the external cache
 * dir, and deleteCache empties that folder and the movies folder on a background thread.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LivePlayView extends WXComponent<TXCloudVideoView> {
    /**
     * The log tag is LiveRoom's simple name, so this component logs under the same tag as
     * LiveRoomSub.
     */
    private String TAG=LiveRoom.class.getSimpleName();

    /**
     * Set only when the player's startRecord returns 0, and cleared by stopRecord or on
     * completion. While it is true, startRecord refuses a second start.
     */
    private boolean isRecord;

    /**
     * The host view handed to Weex, kept so destroy can release it later.
     */
    private TXCloudVideoView videoView;

    /**
     * Created once in initComponentHostView. Every script method calls it without a null check.
     */
    private TXLivePlayer mLivePlayer;

    public LivePlayView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public LivePlayView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected TXCloudVideoView initComponentHostView(Context context) {
        videoView = new TXCloudVideoView(context);

        FrameLayout.LayoutParams videoTxtParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(videoTxtParams);

        // The player is bound to the view before any play call. Fill-screen stays the render mode
        // until setRenderMode changes it.
        mLivePlayer = new TXLivePlayer(context);
        mLivePlayer.setPlayerView(videoView);
        mLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
        mLivePlayer.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle bundle) {
                // Gives {detail:{code:event, ...bundle entries}}. The code goes in first, so a
                // bundle key named "code" would replace the event number.
                Map<String,Object> params= new HashMap<>();
                Map<String,Object> detail= new HashMap<>();
                detail.put("code",event);
                for (String key : bundle.keySet()) {
                    detail.put(key,bundle.get(key));
                }
                params.put("detail",detail);
                fireEvent("onPlayEvent",params);
            }
            @Override
            public void onNetStatus(Bundle bundle) {

                Map<String,Object> params= new HashMap<>();
                Map<String,Object> detail= new HashMap<>();
                // Network status carries no event number, only the bundle entries.
                for (String key : bundle.keySet()) {
                    detail.put(key,bundle.get(key));
                }
                params.put("detail",detail);
                fireEvent("onNetStatus",params);

            }
        });

        return videoView;
    }

    /**
     * Only logs here. The player and view are released in destroy.
     */
    public void onDestroy() {
        Log.e(TAG,"=====播放==onDestroy===");
    }

    @JSMethod
    public int play(JSONObject jsonObject){
        Log.e(TAG,"=====播放====="+jsonObject);
        // A missing or empty "liveUrl" returns -1 without touching the player.
        String playUrl=jsonObject.getString("liveUrl");
        if(TextUtils.isEmpty(playUrl)) return  -1;
        // RTMP is the fallback for a URL that matches none of the checks below.
        int playType=TXLivePlayer.PLAY_TYPE_LIVE_RTMP;
        // Only the text after the last dot before any query string decides the type; a URL with
        // no such dot gives lastPos -1, so the whole URL becomes the suffix.
        int query = playUrl.indexOf("?");
        int lastPos = playUrl.lastIndexOf(".", query < 0 ? playUrl.length() : query);
        String houzhui = playUrl.substring(lastPos+1).toLowerCase();
        // The suffix runs to the end of the URL, so it still holds any query. For example,
        // ".../live.flv?t=1" gives "flv?t=1", which is longer than 4 and is cut at "?" to "flv".
        // "a.m3u8" gives "m3u8", which is kept as it is.
        if(houzhui.length() > 4){
            // strip the query string from the suffix, if any
            lastPos = houzhui.indexOf("?");
            if(lastPos >= 0){
                houzhui = houzhui.substring(0, lastPos);
            }
        }
        // An "rtmp:" prefix wins over any suffix. Next, "m3u" or "m3u8" selects VOD HLS and "flv"
        // selects live FLV.
        if(playUrl.startsWith("rtmp:")){
            playType=TXLivePlayer.PLAY_TYPE_LIVE_RTMP;
        }else if( houzhui.equals("m3u")||houzhui.equals("m3u8")){
            playType=TXLivePlayer.PLAY_TYPE_VOD_HLS;
        }else if(houzhui.equals("flv")){
            playType=TXLivePlayer.PLAY_TYPE_LIVE_FLV;
        }
        // The player's start code goes back to script unchanged.
        return mLivePlayer.startPlay(playUrl,playType);
    }

    @JSMethod
    public void pause(){
        Log.e(TAG,"=====暂停=====");
        mLivePlayer.pause();
    }

    @JSMethod
    public void resume(){
        Log.e(TAG,"=====恢复播放=====");
        mLivePlayer.resume();
    }

    @JSMethod
    public void stop(){
        Log.e(TAG,"=====停止=====");
        mLivePlayer.stopPlay(false);
    }

    /**
     * Makes sure only one cleanup thread runs at a time. That thread resets it once it has
     * finished.
     */
    private boolean isdelete=false;
    @Override
    @JSMethod
    public void destroy(){
        // Stopping and detaching the listener before super.destroy means no play or network event
        // reaches a destroyed component.
        mLivePlayer.stopPlay(false);
        mLivePlayer.setPlayListener(null);
        super.destroy();
        // videoView.onDestroy runs 500 ms later, on a Handler bound to the calling thread's
        // Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.onDestroy();
            }
        },500);
    }

    @JSMethod
    public void setRenderMode(int renderMode){
        // The fill-screen constant selects fill-screen, and any other value adjust-resolution.
        mLivePlayer.setRenderMode(renderMode==TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN?
                TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN :
                TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
    }

    @JSMethod
    public void setRenderRotation(int rotation){
        // The portrait constant selects portrait, and any other value selects landscape.
        mLivePlayer.setRenderRotation(rotation==TXLiveConstants.RENDER_ROTATION_PORTRAIT?
                TXLiveConstants.RENDER_ROTATION_PORTRAIT :
                TXLiveConstants.RENDER_ROTATION_LANDSCAPE);
    }

    @JSMethod
    public void switchStream(String url){
        // The URL goes to the player as it is, without the type detection done in play.
        mLivePlayer.switchStream(url);
    }

    @JSMethod
    public void startRecord(final JSCallback callback){

        Log.e(TAG,"=====开始录制=====");

        // If a recording is already running, the callback gets one reply with code -1. The running
        // recording and its listener stay as they are.
        if(isRecord){
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("code",-1);
            jsonObject.put("msg","已在录制中,要重新录制先停止录制，再开始");
            callback.invoke(jsonObject);
            return;
        }

        // The same callback gets several replies: code 1 for progress and 2 for record events
        // (both kept alive), and 0 or retCode when recording completes.
        mLivePlayer.setVideoRecordListener(new TXRecordCommon.ITXVideoRecordListener() {
            @Override
            public void onRecordEvent(int event, Bundle bundle) {
                Log.e("VideoRecord","progress-v:"+event);
                Log.e("VideoRecord","progress-b:"+bundle);
                //录制开始、录制结束和录制事件回调
                JSONObject json1=new JSONObject();
                json1.put("code",2);
                json1.put("msg",bundle);
                callback.invokeAndKeepAlive(json1);
            }

            @Override
            public void onRecordProgress(long milliSecond) {
                Log.e("VideoRecord","progress=time:"+milliSecond);
                JSONObject json1=new JSONObject();
                json1.put("code",1);
                json1.put("progress",milliSecond);
                callback.invokeAndKeepAlive(json1);
            }

            @Override
            public void onRecordComplete(TXRecordCommon.TXRecordResult txRecordResult) {
                // Cleared before the reply, so a startRecord issued from inside the callback is
                // not refused as already recording.
                isRecord=false;
                // An empty descMsg counts as success whatever retCode holds. Only a non-empty
                // message reports retCode.
                if(TextUtils.isEmpty(txRecordResult.descMsg)){
                    JSONObject json1=new JSONObject();
                    json1.put("code",0);
                    json1.put("coverPath",txRecordResult.coverPath);
                    json1.put("videoPath",txRecordResult.videoPath);
                    callback.invoke(json1);
                }else{
                    JSONObject json1=new JSONObject();
                    json1.put("code",txRecordResult.retCode);
                    json1.put("errorMsg",txRecordResult.descMsg);
                    callback.invoke(json1);
                }
            }
        });

        // The listener is set before the start, so events from the very start reach the callback.
        int result = mLivePlayer.startRecord(TXRecordCommon.RECORD_TYPE_STREAM_SOURCE);//开始录制
        // On failure isRecord stays false, but the listener set above stays registered on the
        // player.
        if(result == 0)//启动成功
        {
            isRecord = true;
        }
        else
        {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("code",-2);
            jsonObject.put("msg","执行录制操作失败~");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod
    public void stopRecord(){
        // Cleared at once. onRecordComplete clears it again when the player reports the end.
        isRecord=false;
        mLivePlayer.stopRecord();
    }

    @JSMethod
    public void setVolume(int volume){
        // The volume goes to the player without a range check.
        mLivePlayer.setVolume(volume);
    }

    @JSMethod
    public void setMute(boolean muted){
        mLivePlayer.setMute(muted);
    }

    @JSMethod
    public void snapshot(final JSCallback callback){
        // The result arrives later, through the listener.
        mLivePlayer.snapshot(new TXLivePlayer.ITXSnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                if (bitmap == null){
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("code",-1);
                    jsonObject.put("msg","获取快照失败");
                    callback.invoke(jsonObject);
                    return;
                }

                String tempImagePath=saveImage(bitmap);

                // saveImage returns null when the file cannot be written. That case gets the same
                // code -1 reply as a missing bitmap.
                if(tempImagePath!=null&&callback!=null){
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("code",0);
                    jsonObject.put("width",bitmap.getWidth());
                    jsonObject.put("height",bitmap.getHeight());
                    jsonObject.put("tempImagePath",tempImagePath);
                    jsonObject.put("msg","获取快照成功");
                    callback.invoke(jsonObject);
                }else{
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("code",-1);
                    jsonObject.put("msg","获取快照失败");
                    callback.invoke(jsonObject);
                }
            }
        });
    }

    /**
     * Runs off the UI thread and also starts its own thread for the file work.
     */
    @JSMethod(uiThread = false)
    public void deleteCache(){
        // A call made while a cleanup is running returns at once and does not queue another.
        if(isdelete)return;
        isdelete=true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only plain files directly inside each directory are deleted. Subdirectories are
                // left, and a failed delete is ignored.
                String snapshotPath = getDiskCachePath(getContext())+"/snapshot";
                String videopath =getFilePath(getContext());
                File moviesExternalFile = new File(snapshotPath);
                File moviesPrivateFile = new File(videopath);
                if (moviesExternalFile.isDirectory()) {
                    File[] files = moviesExternalFile.listFiles();
                    for(int i=0;i<files.length;i++){

                        if(files[i].isFile()){
                            files[i].delete();
                        }
                    }
                }
                if (moviesPrivateFile.isDirectory()) {
                    File[] files = moviesPrivateFile.listFiles();
                    for(int i=0;i<files.length;i++){
                        if(files[i].isFile()){
                            files[i].delete();
                        }
                    }
                }
                // The guard is reset only after both directories have been handled.
                isdelete=false;
            }
        }).start();
    }
    /**
     * 获取缓存文件地址
     */
    public String getDiskCachePath(Context context) {
        // Picks the external cache when external storage is mounted or not removable, and the
        // internal cache otherwise. saveImage always uses the external cache dir, so deleteCache
        // reaches its snapshots only in the first branch.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            return context.getExternalCacheDir().getPath();
        } else {
            return context.getCacheDir().getPath();
        }
    }

    /**
     * get video file directory.
     */
    private String getFilePath(Context context) {
        // The movies directory whose files deleteCache removes. The same storage test as
        // getDiskCachePath decides external or internal.
        String directoryPath;

        // If external storage exists, get directory from it.
        // otherwise get data from private storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            directoryPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath();
        } else {
            // get data from private storage.
            directoryPath = context.getFilesDir().getPath() + "/" + Environment.DIRECTORY_MOVIES;
        }
        return directoryPath;
    }

    public String saveImage(Bitmap bitmap){
        // Always the external cache dir. The "snapshot" subfolder is created under it if missing.
        String mImageDir = getContext().getExternalCacheDir().getAbsolutePath();
        File fileDir = new File(mImageDir, "snapshot");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The name is the current time in milliseconds, so two snapshots in the same millisecond
        // share a file and the later one overwrites the earlier.
        String fileName = System.currentTimeMillis()+".jpg";

        File file = new File(fileDir,fileName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 96 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 96, out);
            out.flush();
            // The path is returned only after a successful flush, and the finally block still
            // closes the stream.
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(out != null){
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when opening or writing the file fails.
        return null;
    }

}
