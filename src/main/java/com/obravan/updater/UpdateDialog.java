/*
 * Builds a title-less update dialog on a translucent background from a fixed layout. It exposes
 * its text, ignore checkbox, progress bar and three buttons, so UpdateAgent can set text,
 * visibility and click handling for each update case. Only the close button is wired here, to
 * dismiss; OK and cancel do nothing until a caller adds listeners.
 */
package com.obravan.updater;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obravan.gamesdk.R;
import com.obravan.sdk.common.utils.BaseUtils;

public class UpdateDialog extends Dialog {

    private ImageView wifiIndicator = null;
    private TextView updateContent = null;
    private CheckBox ignoreCheckbox = null;
    private Button closeButton = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private ProgressBar progressBar = null;

    public UpdateDialog(final Context context) {
        super(context);
        // The no-title feature must be requested before setContentView, which Android rejects once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.wonder_update_dialog, null);
        setContentView(view);

        wifiIndicator = (ImageView) view.findViewById(R.id.wonder_update_wifi_indicator);
        updateContent = (TextView) view.findViewById(R.id.wonder_update_content);
        closeButton = (Button) view.findViewById(R.id.wonder_update_id_close);
        ignoreCheckbox = (CheckBox) view.findViewById(R.id.wonder_update_id_check);
        okButton = (Button) view.findViewById(R.id.wonder_update_id_ok);
        cancelButton = (Button) view.findViewById(R.id.wonder_update_id_cancel);
        progressBar = (ProgressBar) view.findViewById(R.id.wonder_update_progress_bar);

        // The network indicator is set once at construction, visible on a mobile network. It does
        // not change if the connection changes while the dialog is open.
        wifiIndicator.setVisibility(BaseUtils.isMobileNetwork(context) ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateDialog.this.dismiss();
            }
        });
    }

    public ImageView getWifiIndicator() {
        return wifiIndicator;
    }

    public TextView getUpdateContent() {
        return updateContent;
    }

    public CheckBox getIgnoreCheckbox() {
        return ignoreCheckbox;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
