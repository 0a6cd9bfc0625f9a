/*
 * Forwards push-service events from the Frontia receiver to the app. Bind and unbind results are
 * posted as Messages to one static Handler, and dropped when no Handler is registered.
 * Pass-through messages are parsed as JSON and shown as notifications. The Handler is shared by
 * the whole process, so whichever screen registered last gets every bind and unbind result.
 */
package com.alronix.pawlink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends FrontiaPushMessageReceiver {
    /**
     * Used as Message.what, so the registered Handler can tell a bind result from an unbind
     * result.
     */
    public final static int PUSH_ACTION_BIND = 0;
    public final static int PUSH_ACTION_UNBIND = 1;

    /**
     * Static and shared by all receiver instances; while it is null, bind and unbind results are
     * silently discarded.
     */
    private static Handler mPushNotifierHandler = null;
    synchronized public static void setPushNotifierHandler(Handler notifier){
        mPushNotifierHandler = notifier;
    }
    synchronized public static Handler getPushNotifierHandler(){
        return mPushNotifierHandler;
    }

    /**
     * 调用PushManager.startWork成功时触发，表示用户成功绑定
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        if(mPushNotifierHandler!=null){
            // arg1 carries the SDK error code and obj the userId, so the Handler must check arg1
            // before relying on the userId.
            Message msg = mPushNotifierHandler.obtainMessage(PUSH_ACTION_BIND, errorCode, 0, userId);
            msg.sendToTarget();
        }


    }

    /**
     * 接收透传消息
     *
     * @param context 上下文
     * @param message 消息
     * @param customContentString 自定义的内容
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // if validated, try to display notification.
        if (message!=null & !TextUtils.isEmpty(message)){
            try {
                // The payload must be a JSON object; any other text throws JSONException, which is
                // only logged, and no notification is shown.
                JSONObject customContent = new JSONObject(message);
                JCameraApp.showNotification(context, 0, customContent, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onNotificationClicked(Context context, String title, String description,
                                      String customContentString) {
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags,
                          List<String> failTags, String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags,
                          List<String> failTags, String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        if(mPushNotifierHandler!=null){
            // Unlike bind, no obj is attached; only the error code in arg1 reports the outcome.
            Message msg = mPushNotifierHandler.obtainMessage(PUSH_ACTION_UNBIND, errorCode, 0);
            msg.sendToTarget();
        }
    }

}
