/*
 * Lets the user type a walk duration in minutes, prefilled with the stored value. The result goes
 * straight to the target fragment's onActivityResult with RESULT_OK. Preferences is created in
 * onCreateDialog and read again in onStart and when OK is pressed. A value under 10, or one that
 * isValidateWalkDuration rejects, triggers a validation message. The stored value is then sent
 * back instead.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.jalmeno.yar.walkydoggy.Preferences;
import org.jalmeno.yar.walkydoggy.R;

public class WalkDurationEditDialog extends DialogFragment {
    public static final String WALK_DURATION = "WalkDuration";

    private Preferences preferences;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        preferences = new Preferences(getActivity());
        Dialog dialog = createDialog();
        dialog.setCanceledOnTouchOutside(true);
        // Shows the soft keyboard as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    private Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.walk_duration_edit_dialog, new LinearLayout(getActivity())))
                .setTitle(R.string.edit_walk_duration)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        changeWalkDuration();
                    }
                });
        return builder.create();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's views exist by onStart, so the field can be found here. The whole text is
        // selected, so typing replaces the prefilled number.
        final EditText walkDurationEditText = (EditText) getDialog().findViewById(R.id.walkDuration);
        walkDurationEditText.setText(String.valueOf(preferences.getWalkDuration()));
        walkDurationEditText.setSelection(0, walkDurationEditText.getText().length());
    }

    private void changeWalkDuration() {
        final EditText walkDurationEditText = (EditText) getDialog().findViewById(R.id.walkDuration);
        int walkDuration;
        try {
            walkDuration = Integer.parseInt(walkDurationEditText.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric input is rejected like a too short duration
            walkDuration = 0;
        }
        // Example: input "5" is under 10, so the message is shown, the field resets to the stored
        // value, say 30, and 30 is sent. Input "abc" parses to 0 and takes the same path.
        if (walkDuration < 10) {
            new ValidationInfoDialog(getActivity(), getString(R.string.walk_duration_less_than_10_min)).show();
            walkDurationEditText.setText(String.valueOf(preferences.getWalkDuration()));
        } else if (!preferences.isValidateWalkDuration(walkDuration)) {
            new ValidationInfoDialog(getActivity(), getString(R.string.invalid_walk_duration)).show();
            walkDurationEditText.setText(String.valueOf(preferences.getWalkDuration()));
        }
        Intent intent = new Intent();
        // Parses the field again. After a rejection the field holds the stored value, so a number
        // within the checked range is sent.
        intent.putExtra(WALK_DURATION, Integer.parseInt(walkDurationEditText.getText().toString()));
        // Calls the target fragment directly with the request code set by setTargetFragment,
        // rather than going through the activity.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

}
