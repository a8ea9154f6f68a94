/*
 * Shows an untitled about screen whose buttons, notice text and image all send their clicks to the
 * single onClick handler. That handler either starts an outside intent (a feedback message, a web
 * page, the help screen) or opens one of two managed dialogs. Dialogs are requested by integer id
 * through showDialog and built lazily in onCreateDialog, where each dialog button starts a browser
 * or store intent or cancels. Analytics tracking starts in onStart and stops in onStop, so each
 * visible period is reported as a paired session.
 */
package com.norlarel.belreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class About extends Activity implements View.OnClickListener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog; they only need to differ from each
     * other.
     */
    private static final int DIALOG_NOTICE = 1;
    private static final int DIALOG_REVIEW = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about_dialog);

        final TextView txtNotice = (TextView) findViewById(R.id.about_notice);
        // Underlined through HTML markup so the text reads as a link; clicking it opens the notice
        // dialog.
        txtNotice.setText(Html.fromHtml("<u>Notice</u>"));

        Button btn = (Button) findViewById(R.id.about_btn_feedback);
        // All clickable views share this Activity as listener, so onClick tells them apart by view
        // id.
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.about_btn_review);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.about_btn_close);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.about_btn_help);
        btn.setOnClickListener(this);

        final View imgFb = findViewById(R.id.about_fb);
        imgFb.setOnClickListener(this);

        txtNotice.setOnClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        AlertDialog alert = null;

        switch (id) {
            case DIALOG_NOTICE:
                final AlertDialog.Builder builderNotice = new AlertDialog.Builder( this)
                        .setMessage(getString( R.string.apache_notice))
                        .setCancelable(true)
                        .setTitle("Notice")
                        .setPositiveButton("Learn more", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // The license address comes from a string resource rather than
                                // being written out here.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString( R.string.apache_license)));
                                startActivity(browserIntent);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builderNotice.create();
                break;
            case DIALOG_REVIEW:
                final AlertDialog.Builder builder = new AlertDialog.Builder( this)
                        .setMessage(getString( R.string.dialog_review))
                        .setCancelable(true)
                        .setTitle("Review or Rate!")
                        .setPositiveButton("Review or Rate!", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                marketIntent.setData(Uri.parse("market://details?id=com.norlarel.belreren"));
                                // A false result means no app accepted the store link, which the
                                // toast reports; the dialog is cancelled either way.
                                boolean res = SMSActivity.startActivitySafe( About.this, marketIntent);
                                if( res == false)
                                {
                                    Toast.makeText( About.this, "Error opening Market: it appears not to be on this device", Toast.LENGTH_SHORT).show();
                                }
                                dialog.cancel();
                            }
                        })

                        .setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
        }
        return alert;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.about_btn_feedback) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tablet Talk v1.8.7 Dynavox Feedback");
            // Wrapped in a chooser so the user picks which app sends the plain-text message, with
            // recipient and subject already filled in.
            startActivity(Intent.createChooser(emailIntent, "Support"));
        } else if (id == R.id.about_btn_review) {
            showDialog(DIALOG_REVIEW);
        } else if (id == R.id.about_notice) {
            showDialog(DIALOG_NOTICE);
        } else if (id == R.id.about_btn_close) {
            finish();
        } else if (id == R.id.about_fb) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://social.example/pages/sample-page"));
            startActivity(browserIntent);
        } else if (id == R.id.about_btn_help) {
            startActivity(new Intent(this, Help.class));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics library sees when this screen
        // becomes visible and when it is hidden.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
