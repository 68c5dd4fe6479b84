/*
 * Shows a message passed in the launching intent under MESSAGE_KEY in a title-less screen, and
 * closes when OK is tapped.
 */
package com.obdetia.skypro.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdetia.skypro.R;

public class AlertDialogActivity extends Activity {

    public static String MESSAGE_KEY = "MESSAGE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alertdialog_activity);
        Bundle bundle = getIntent().getExtras();

        // With no extras, the message view keeps whatever text the layout gives it. A missing key
        // shows an empty string.
        if (bundle != null) {
            String message = bundle.getString(MESSAGE_KEY);
            if (message == null) {
                message = "";
            }

            TextView messageTextView = findViewById(R.id.tv_message);
            messageTextView.setText(message);

        }
        Button button = findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
