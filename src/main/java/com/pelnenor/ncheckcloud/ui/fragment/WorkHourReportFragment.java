/*
 * Loads the registered person's work-hour report from the server each time the view is created and
 * appends one inflated row per returned period. The range and grouping come from the fragment
 * arguments under ReportActivity's keys. LoadReport reads them when it is constructed on the main
 * thread, resolves the grouping in the background, and fills the rows in onPostExecute only while
 * the fragment is still added.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourGroupType;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourRow;
import com.pelnenor.ncheckcloud.ui.ReportActivity;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.util.List;

/**
 * The work-hour report of the registered person: one row per day, week or month of the range in
 * its arguments, with the hours worked as h:mm.
 */
public class WorkHourReportFragment extends Fragment {

    private static final String TAG = "WorkHourReportFragment";

    /**
     * One inflated item_work_hour row per period is appended to this layout.
     */
    private LinearLayout rows;
    private View loading;
    private TextView txtEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_hour_report, container, false);
        rows = view.findViewById(R.id.work_hour_rows);
        loading = view.findViewById(R.id.loading_report);
        txtEmpty = view.findViewById(R.id.txt_no_work_hours);
        // The task starts before the view is returned, and its results go into the views found
        // just above.
        new LoadReport().execute();
        return view;
    }

    // Loads the report for the range and grouping in the arguments
    private class LoadReport extends AsyncTask<Void, Void, NCheckResponse<List<WorkHourRow>>> {
        /**
         * Field initialisers run in the constructor on the main thread, so the arguments are read
         * before the background work starts. A missing key gives a null string or a group value of
         * 0.
         */
        private final String dateFrom = getArguments().getString(ReportActivity.DATE_FROM);
        private final String dateTo = getArguments().getString(ReportActivity.DATE_TO);
        private final long groupValue = getArguments().getLong(ReportActivity.WORK_HOUR_GROUP_TYPE);

        @Override
        protected NCheckResponse<List<WorkHourRow>> doInBackground(Void... params) {
            // A group value that matches no type leaves the grouping at DAILY.
            WorkHourGroupType groupType = WorkHourGroupType.DAILY;
            for (WorkHourGroupType type : WorkHourGroupType.values()) {
                if (type.getValue() == groupValue) {
                    groupType = type;
                }
            }
            // The report is asked for the person stored in DeviceSettings.
            return DataService.getWorkHourReport(DeviceSettings.getPerson(), dateFrom, dateTo, groupType);
        }

        @Override
        protected void onPostExecute(NCheckResponse<List<WorkHourRow>> response) {
            // A newer report may have replaced this fragment meanwhile
            if (!isAdded()) {
                return;
            }
            loading.setVisibility(View.GONE);
            if (response.getStatusCode() != NCheckResponseStatus.SUCCESS) {
                LoggerUtil.log(TAG, "Work-hour report failed: " + response.getStatusCode() + " " + response.getMessage());
                Toast.makeText(getContext(), R.string.loading_work_hours_failed, Toast.LENGTH_LONG).show();
                return;
            }
            List<WorkHourRow> report = response.getReturnValue();
            // The empty message shows for both a null and an empty list; a null list also stops
            // before the loop.
            txtEmpty.setVisibility(report == null || report.isEmpty() ? View.VISIBLE : View.GONE);
            if (report == null) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Seconds are split into whole hours and the remaining minutes; for example 27900 s
            // gives 7 and 45.
            for (WorkHourRow row : report) {
                // Inflating against rows with attachToRoot false gives the row LinearLayout
                // parameters, and addView then attaches it.
                View item = inflater.inflate(R.layout.item_work_hour, rows, false);
                ((TextView) item.findViewById(R.id.txt_period)).setText(row.getPeriod());
                ((TextView) item.findViewById(R.id.txt_hours)).setText(getString(R.string.work_hours_value,
                        row.getSeconds() / 3600, row.getSeconds() % 3600 / 60));
                rows.addView(item);
            }
        }
    }
}
