/*
 * Supplies list rows for users in a video call, each built from one JSON object in a JSONArray
 * that carries userid, name and vol. Every row is inflated anew and, when it has a userid, its
 * TXCloudVideoView is bound to that user's main remote stream through the TRTCCloud given by
 * setTrtcCloud. Row clicks go to the listener given by addOnViewItemClick, and setData swaps the
 * array that getCount and getView read.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_tencent_call.R;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

public class UserVideoViewAdapt extends BaseAdapter {
    private Context mContext;
    private JSONArray mDatalist;
    private TRTCCloud mTrtcCloud;
    private OnViewItemClick onViewItemClick;
    private String mUserId;
    public UserVideoViewAdapt(Context context, JSONArray datalist){
        mContext = context;
        mDatalist = datalist;
    }

    @Override
    public int getCount() {
        return mDatalist.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are only built in getView; this returns null and getItemId returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The stored userId is never read; getView reads each row's own userid.
     */
    public void setData(JSONArray datalist,String userId){
        mDatalist = datalist;
        mUserId = userId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each element is read as a string and parsed; a null element yields null and an empty,
        // hidden row.
        JSONObject userInfoJSONObj = JSONObject.parseObject(mDatalist.getString(position));
        // A new row is inflated on every call and convertView is not reused, so each call binds
        // the user's stream again.
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_video_list_layout, null);
        if (userInfoJSONObj == null){
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        String userId = userInfoJSONObj.getString("userid");
        if (!TextUtils.isEmpty(userId)) {
            SoundLevelView soundLevel = convertView.findViewById(R.id.soundLevelView);
            TextView tvName = convertView.findViewById(R.id.userName);
            tvName.setText(userInfoJSONObj.getString("name"));
            tvName.setTag(userInfoJSONObj.getString("name"));
            // vol is divided by ten with integer division; for example 75 gives level 7.
            soundLevel.setVol(userInfoJSONObj.getIntValue("vol") / 10);
            soundLevel.setUserId(userId);

            TXCloudVideoView videoView = convertView.findViewById(R.id.videoView);
            videoView.setUserId(userId);
            // Calls mTrtcCloud, so setTrtcCloud must be called before any row with a userid is
            // built. The newest row built for a user takes that user's stream.
            mTrtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            mTrtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, videoView);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set before a row is clicked.
                    onViewItemClick.onClick(v);
                }
            });
        }else{
            // Rows without a userid still count in getCount but are hidden.
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setTrtcCloud(TRTCCloud trtcCloud){
        mTrtcCloud = trtcCloud;
    }

    public void addOnViewItemClick(OnViewItemClick onViewItemClick){
        this.onViewItemClick = onViewItemClick;
    }

    public interface OnViewItemClick{
        void onClick(View view);
    }
}
