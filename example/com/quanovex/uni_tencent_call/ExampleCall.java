package com.quanovex.uni_tencent_call;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a page opens a one-to-one video call as the caller, a second client of the
 * stand-in cloud joins the room as the other party, then hangs up. Every answer the page gets is
 * printed. Run it with: mvn -B test -Dtest=ExampleCall
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleCall {
    @Test
    public void call() {
        Host host = new Host();
        JSONObject data = new JSONObject();
        data.put("roomid", 8001);
        data.put("userid", "alice");
        data.put("usersig", "sig-alice");
        data.put("username", "Bob");
        data.put("type", 1);
        data.put("callType", "video");
        host.plug.openCall(data, new JSCallback() {
            @Override
            public void invoke(Object answer) {
                System.out.println("page <- " + answer);
            }

            @Override
            public void invokeAndKeepAlive(Object answer) {
                System.out.println("page <- " + answer);
            }
        });
        // Lets the page's answers to openCall print before the second client appears in the room.
        host.run();
        Host.Other bob = new Host.Other(host);
        // Same room number as the roomid given to openCall above; with different numbers the two
        // clients would never meet.
        bob.enter("bob", 8001);
        bob.cloud.startLocalAudio(2);
        host.seconds(3);
        // The second client leaving the room is what the page should report next.
        bob.cloud.exitRoom();
        host.run();
    }
}
