/*
 * Shows four walk statistics as a list of name/value rows. The counts and averages are read from
 * Preferences each time the activity is created, and an analytics view is sent on each resume.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jalmeno.yar.walkydoggy.Preferences;
import org.jalmeno.yar.walkydoggy.R;
import org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper;

import roboguice.fragment.provided.RoboListFragment;

public class StatisticsFragment extends RoboListFragment {
    private static final String STATISTIC_NAME_ATTRIBUTE = "statisticName";
    private static final String STATISTIC_VALUE_ATTRIBUTE = "statisticValue";

    @Inject
    private Preferences preferences;

    @Inject
    private GoogleAnalyticsHelper googleAnalyticsHelper;

    /**
     * Order must match statisticValues in onActivityCreated, because row i pairs name i with value
     * i.
     */
    private static final int[] STATISTICS_NAMES_IDS = new int[]{
            R.string.total_amount_of_walks,
            R.string.total_amount_of_skipped_walks,
            R.string.average_steps_counted,
            R.string.average_walk_duration
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Values are read fresh whenever the activity is created, so the list reflects preferences
        // at that moment.
        int[] statisticValues = new int[]{
                preferences.getWalksAmount(),
                preferences.getSkippedWalksAmount(),
                preferences.getAverageCountedSteps(),
                preferences.getAverageWalkDuration()
        };
        ArrayList<Map<String, String>> statisticsData = new ArrayList<Map<String, String>>(STATISTICS_NAMES_IDS.length);
        for (int i = 0; i < STATISTICS_NAMES_IDS.length; i++) {
            // Each row map uses the same keys as SimpleAdapter's from-array, which puts the values
            // into statisticItemName and statisticItemValue.
            Map<String, String> statisticsPair = new HashMap<String, String>();
            statisticsPair.put(STATISTIC_NAME_ATTRIBUTE, getString(STATISTICS_NAMES_IDS[i]));
            statisticsPair.put(STATISTIC_VALUE_ATTRIBUTE, String.valueOf(statisticValues[i]));
            statisticsData.add(statisticsPair);
        }
        SimpleAdapter statisticsListAdapter = new SimpleAdapter(
                getActivity(),
                statisticsData,
                R.layout.statistics_item_view,
                new String[]{STATISTIC_NAME_ATTRIBUTE, STATISTIC_VALUE_ATTRIBUTE},
                new int[]{R.id.statisticItemName, R.id.statisticItemValue});
        setListAdapter(statisticsListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsHelper.sendView(getClass().getName());
    }

}
