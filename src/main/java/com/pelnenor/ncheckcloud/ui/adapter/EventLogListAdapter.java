package com.pelnenor.ncheckcloud.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventType;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.util.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One row per event: check-in or check-out and the event time. It shows the list instance it is
 * given, so rows added to that list appear after notifyDataSetChanged.
 */
public class EventLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private final List<Eventlog> items;

    public EventLogListAdapter(List<Eventlog> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_log, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        showEvent(holder.itemView, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fills the item_event_log views inside the given view. The event time is in UTC; adding
     * eventTimeZone (seconds) gives the local time shown.
     */
    public static void showEvent(View view, Eventlog eventlog) {
        boolean checkin = eventlog.getEventType() == EventType.CHECKIN;
        ((ImageView) view.findViewById(R.id.img_event_type)).setImageResource(checkin ? R.drawable.ic_checkin : R.drawable.ic_checkout);
        ((TextView) view.findViewById(R.id.txt_event_type)).setText(checkin ? R.string.event_checkin : R.string.event_checkout);
        String time = eventlog.getEventTime();
        try {
            time = TIME_FORMAT.format(DateUtil.addTime(DateUtil.YMDHMSS_FORMAT.parse(time), eventlog.getEventTimeZone()));
        } catch (ParseException e) {
            // An unreadable time is shown as the server sent it
        }
        ((TextView) view.findViewById(R.id.txt_event_time)).setText(time);
    }
}
