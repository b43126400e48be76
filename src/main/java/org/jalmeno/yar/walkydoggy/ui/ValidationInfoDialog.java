/*
 * Extends the platform AlertDialog with a constructor that sets the message and one positive
 * button labelled from R.string.ok. Callers still have to call show().
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.jalmeno.yar.walkydoggy.R;

/**
 * Tells the user why an entered value was refused. Its OK button only closes it.
 */
public class ValidationInfoDialog extends AlertDialog {

    public ValidationInfoDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
