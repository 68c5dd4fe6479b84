/*
 * Untitled progress dialog used during the firmware download and write. It shows a message, a
 * progress bar and a percent label.
 */
package com.obdetia.skypro.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetia.skypro.R;

public class UpdateDialog extends Dialog {

    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView mDialogMessage, mProgressText;

    public UpdateDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fwupdate);
        // Neither the back key nor an outside touch closes it, so the owner must call dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mContext = context;
        mProgressBar = findViewById(R.id.pb_progressbar);
        mDialogMessage = findViewById(R.id.tv_message);
        mProgressText = findViewById(R.id.tv_progress);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        // Example: 59 sets the bar to 59 and the label to "59%".
        mProgressText.setText(String.format("%d%%", progress));
    }

    public void setMessage(int resId) {
        mDialogMessage.setText(resId);
    }

    public void setMessage(String message) {
        mDialogMessage.setText(message);
    }

}
