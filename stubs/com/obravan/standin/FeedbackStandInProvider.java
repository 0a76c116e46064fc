/*
 * Stand-in for the customer feedback service SDK: launchFeedback opens its feedback window (the player's
 * name, id, server and VIP level, the customer-service contacts, a message box; a sent message is kept in
 * SENT and logged). It holds the count of the service's unread replies: reported to Lua through
 * GameActivity.updateFeedbackUnreadCount whenever it changes, cleared when the window opens.
 * Replies arrive only through a test's own call to receiveReplies.
 */
package com.obravan.standin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.feedback.FeedbackProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FeedbackStandInProvider extends FeedbackProvider {

    /** Messages the player sent from the feedback window, in order. */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private static FeedbackStandInProvider s_current;

    private int _unreadCount = 0;

    @Override
    public void onApplicationCreate(GameApplication application, JSONObject config) {
        super.onApplicationCreate(application, config);
        s_current = this;
    }

    /** The service's replies to the player arriving (a test's own call). */
    public static void receiveReplies(int count) {
        synchronized (s_current) {
            s_current.setUnreadCount(s_current._unreadCount + count);
        }
    }

    private synchronized void setUnreadCount(int count) {
        _unreadCount = count;
        Log.d(TAG, "Feedback unread count => " + count);
        GameActivity.updateFeedbackUnreadCount(count);
    }

    @Override
    public int launchFeedback(final GameActivity activity, final String userId, final String serverId, final String roleName, final String extras) {
        Log.d(TAG, "Feedback window => " + userId + " / " + serverId + " / " + roleName + " / " + extras);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView info = new TextView(activity);
                info.setText("玩家：" + roleName + "\nID：" + userId + "\n服务器：" + serverId + "\nVIP：" + extras
                        + "\n客服电话：" + GameActivity.getServiceTel() + "  客服QQ：" + GameActivity.getServiceQQ());
                final EditText message = new EditText(activity);
                message.setHint("请输入您的意见或问题");
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.addView(info);
                content.addView(message);
                new AlertDialog.Builder(activity)
                        .setTitle("意见反馈")
                        .setView(content)
                        .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String text = message.getText().toString().trim();
                                if (!TextUtils.isEmpty(text)) {
                                    SENT.add(text);
                                    Log.d(TAG, "Feedback sent => " + userId + " : " + text);
                                }
                            }
                        })
                        .setNegativeButton("关闭", null)
                        .show();
            }
        });
        synchronized (this) {
            if (_unreadCount > 0) {
                setUnreadCount(0);
            }
        }
        return 1;
    }

    @Override
    public synchronized int getUnreadMessageCount(GameActivity activity) {
        return _unreadCount;
    }
}
