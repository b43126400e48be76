/*
 * Builds the settings screen from R.xml.preferences and wires three entries. Walk duration opens
 * WalkDurationEditDialog. Notification sound opens a single-choice list that previews each pick.
 * Walking times opens WalkingTimesActivity. The duration dialog reports back through
 * onActivityResult with REQUEST_EDIT_WALK_DURATION, and the value is then saved and the summary
 * refreshed. One MediaPlayer field is shared by the preview and the dialog buttons.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jalmeno.yar.walkydoggy.Preferences;
import org.jalmeno.yar.walkydoggy.R;
import org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper;

import roboguice.fragment.provided.RoboPreferenceFragment;

public class SettingsFragment extends RoboPreferenceFragment {
    /**
     * Tags results from the duration dialog so onActivityResult can ignore any other request.
     */
    private static final int REQUEST_EDIT_WALK_DURATION = 1;

    @Inject
    private GoogleAnalyticsHelper googleAnalyticsHelper;

    @Inject
    private Preferences preferences;

    /**
     * Player for the latest sound preview; null until the first pick.
     */
    private MediaPlayer mediaPlayer;
    private Preference walkDurationPreference;
    /**
     * Index into soundIDs of the sound picked in the open dialog, read when OK is pressed.
     */
    private int chosenSoundNumber;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated here, because the init steps in onViewCreated look them
        // up by key.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWalkDurationPreference();
        initNotificationSoundPreference();
        initWalkingTimesPreference();
    }

    private void initWalkingTimesPreference() {
        final Preference walkingTimesPreference = findPreference(Preferences.WALKING_TIMES);
        walkingTimesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(new Intent(SettingsFragment.this.getActivity(), WalkingTimesActivity.class));
                return true;
            }
        });
    }

    private void initNotificationSoundPreference() {
        final Preference notificationSoundPreference = findPreference(Preferences.SOUND_RESOURCE);
        notificationSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                openSoundChoiceDialog();
                return true;
            }
        });
    }

    private void initWalkDurationPreference() {
        walkDurationPreference = findPreference(Preferences.WALK_DURATION);
        // The number and the minutes string are joined directly, so any space between them must
        // come from the string resource.
        walkDurationPreference.setSummary(preferences.getWalkDuration() + getString(R.string.minutes));
        walkDurationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                openEditWalkDurationDialog();
                return true;
            }
        });
    }

    private void openEditWalkDurationDialog() {
        WalkDurationEditDialog walkDurationEditDialog = new WalkDurationEditDialog();
        // Links the dialog back to this fragment, so the dialog can call onActivityResult here
        // with this request code.
        walkDurationEditDialog.setTargetFragment(this, REQUEST_EDIT_WALK_DURATION);
        walkDurationEditDialog.show(getFragmentManager(), WalkDurationEditDialog.class.getName());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_WALK_DURATION) {
            // The default of 30 applies only if the result intent lacks the WALK_DURATION extra.
            preferences.saveWalkDuration(data.getIntExtra(WalkDurationEditDialog.WALK_DURATION, 30));
            // The summary is read back from preferences, so it shows what was actually stored.
            walkDurationPreference.setSummary(preferences.getWalkDuration() + getString(R.string.minutes));
            googleAnalyticsHelper.sendEvent("walk duration", "is changed", getClass().getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsHelper.sendView(getClass().getName());
    }

    private void openSoundChoiceDialog() {
        final LinkedHashMap<String, Integer> sounds = createSoundsArray();
        // LinkedHashMap keeps insertion order, so the names and IDs lists line up: position i in
        // soundNames labels the resource at position i in soundIDs.
        final ArrayList<String> soundNames = new ArrayList<String>(sounds.keySet());
        final ArrayList<Integer> soundIDs = new ArrayList<Integer>(sounds.values());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        initSoundChoiceDialog(soundNames, soundIDs, builder);
        builder.show();
    }

    private void initSoundChoiceDialog(final ArrayList<String> soundNames, final ArrayList<Integer> soundIDs, final AlertDialog.Builder builder) {
        // Start from the saved sound, so confirming without a new choice keeps it
        int currentSoundNumber = soundIDs.indexOf(preferences.getSoundResourceID());
        // If the saved ID is not in the list, indexOf gives -1. The dialog is then shown with no
        // item checked, and chosenSoundNumber falls back to 0, so pressing OK without a pick saves
        // the first sound.
        chosenSoundNumber = currentSoundNumber < 0 ? 0 : currentSoundNumber;
        builder.setTitle(R.string.choose_sound)
                .setSingleChoiceItems(soundNames.toArray(new CharSequence[soundNames.size()]),
                        currentSoundNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the pick and previews it; the sound is saved only when OK is
                        // pressed.
                        chosenSoundNumber = which;
                        playSound(soundIDs.get(which));
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Looks up the resource ID by the last picked index, or by the starting
                        // index if nothing was picked.
                        saveNotificationSound(soundIDs.get(chosenSoundNumber));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Releases the preview player before closing, so playback does not
                        // continue after Cancel.
                        closeDialog(dialog);
                    }
                });
    }

    /**
     * Insertion order here sets both the order of items in the dialog and their indices.
     */
    private LinkedHashMap<String, Integer> createSoundsArray() {
        LinkedHashMap<String, Integer> sounds = new LinkedHashMap<String, Integer>();
        sounds.put("Barking 1", R.raw.barking_1);
        sounds.put("Barking 2", R.raw.barking_2);
        sounds.put("Barking 3", R.raw.barking_3);
        sounds.put("Big dog barking", R.raw.big_dog_barking);
        sounds.put("Chihuahua barking", R.raw.chihuahua_barking);
        sounds.put("Small dog barking 1", R.raw.small_dog_barking_1);
        sounds.put("Small dog barking 2", R.raw.small_dog_barking_2);
        return sounds;
    }

    private void closeDialog(final DialogInterface dialog) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        dialog.cancel();
    }

    private void saveNotificationSound(final int chosenSoundID) {
        preferences.saveSoundResourceID(chosenSoundID);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    private void playSound(final int chosenSoundID) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        // create prepares a player for the raw resource. The completion listener frees it when
        // playback ends on its own.
        mediaPlayer = MediaPlayer.create(getActivity(), chosenSoundID);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }

        });
        mediaPlayer.start();
    }
}
