/*
 * Supplies list rows for users in a voice call from a JSONArray of objects with userid, name,
 * avatar and vol; each row is inflated anew and shows the name, the avatar loaded by Glide with a
 * fallback drawable, and a sound level.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.quanovex.uni_tencent_call.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class UserViewAdapt extends BaseAdapter {
    private Context mContext;
    private JSONArray mDatalist;
    public UserViewAdapt(Context context,JSONArray datalist){
        mContext = context;
        mDatalist = datalist;
    }
    @Override
    public int getCount() {
        return mDatalist.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Replaces the array; getCount and getView read the new one from then on.
     */
    public void setData(JSONArray datalist){
        mDatalist = datalist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_voice_list_layout, null);
        JSONObject userInfoJSONObj = JSONObject.parseObject(mDatalist.getString(position));

        TextView userName = convertView.findViewById(R.id.userName);
        RoundedImageView userAvater = convertView.findViewById(R.id.userAvata);
        SoundLevelView userSoundLevel = convertView.findViewById(R.id.soundLevelView);
        // Passes the userid to the SoundLevelView; vol is divided by ten with integer division, so
        // 75 becomes level 7.
        userSoundLevel.setUserId(userInfoJSONObj.getString("userid"));
        userSoundLevel.setVol(userInfoJSONObj.getIntValue("vol")/10);
        userName.setText(userInfoJSONObj.getString("name"));
        // 圆角加载图标
        Glide.with(mContext).load(userInfoJSONObj.getString("avatar")).error(R.drawable.avater).into(userAvater);

        return convertView;
    }
}
