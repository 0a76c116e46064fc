/*
 * Stand-in for the social share SDK: launchShare opens the system share sheet (ACTION_SEND chooser)
 * with the title as subject and the text followed by the link.
 */
package com.obravan.standin;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.plugins.share.ShareProvider;

public class ShareStandInProvider extends ShareProvider {

    @Override
    public int launchShare(final GameActivity activity, String imageUrl, final String title, String text, String url) {
        Log.d(TAG, "Share => " + title + " / " + text + " / " + url + " / " + imageUrl);
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? text : text + " " + url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(Intent.createChooser(send, title));
                } catch (Exception e) {
                    Log.e(TAG, "Share sheet error => " + e.getMessage(), e);
                }
            }
        });
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
