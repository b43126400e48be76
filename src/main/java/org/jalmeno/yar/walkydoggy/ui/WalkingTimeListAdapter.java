/*
 * Supplies one row per AlarmTime walking time. Each row shows the formatted time, and it reports
 * its position to Callbacks: onRemoveWalkingTime from the delete button and onChangeWalkingTime
 * from a click on the whole row. setWalkingTimeList replaces the list and refreshes the views.
 * getCount and getItem read that list directly, so it must be set before the adapter is used.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.List;

import org.jalmeno.yar.walkydoggy.AlarmTime;
import org.jalmeno.yar.walkydoggy.R;
import org.jalmeno.yar.walkydoggy.util.TimeFormatUtil;

public class WalkingTimeListAdapter extends BaseAdapter {

    /**
     * Positions are indexes into the list last passed to setWalkingTimeList.
     */
    public interface Callbacks {
        public void onRemoveWalkingTime(int position);
        public void onChangeWalkingTime(int position);
    }

    private List<AlarmTime> walkingTimes;

    private Callbacks callbacks;

    @Inject
    private TimeFormatUtil timeFormatUtil;

    public void setWalkingTimeList(List<AlarmTime> walkingTimes) {
        this.walkingTimes = walkingTimes;
        notifyDataSetChanged();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public int getCount() {
        return walkingTimes.size();
    }

    @Override
    public Object getItem(int position) {
        return walkingTimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View walkingTimeView;

        // Inflates a row only when there is no recycled view. initWalkingTimeView binds new
        // listeners each time, so a reused row reports its current position.
        if (convertView == null) {
            Context context = parent.getContext();
            walkingTimeView = View.inflate(context, R.layout.walking_time_list_element, null);
        } else {
            walkingTimeView = convertView;
        }

        initWalkingTimeView(walkingTimeView, position);

        return walkingTimeView;
    }

    private void initWalkingTimeView(View walkingTimeView, final int position) {
        TextView walkingTime = (TextView) walkingTimeView.findViewById(R.id.walkingTime);
        walkingTime.setText(timeFormatUtil.formatAlarmTime(walkingTimes.get(position)));

        walkingTimeView.findViewById(R.id.delete_alert_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callbacks set, clicks are ignored.
                if (callbacks != null) {
                    callbacks.onRemoveWalkingTime(position);
                }
            }
        });

        walkingTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null) {
                    callbacks.onChangeWalkingTime(position);
                }
            }
        });
    }
}
