/*
 * Shows the person held by DeviceSettings together with a work-hour report for a chosen date range
 * and grouping. onCreate wires up the views and sets the defaults: the range runs from the first
 * day of the current month to today, and the grouping is daily. It then builds the first report.
 * The date pickers only update the shared dateFrom/dateTo strings and show the transparent
 * overlay. The report is rebuilt only when the refresh button or a grouping change calls
 * initializeReport, which swaps in a new report fragment carrying the current range and grouping
 * as arguments.
 */
package com.pelnenor.ncheckcloud.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourGroupType;
import com.pelnenor.ncheckcloud.store.EventLogStore;
import com.pelnenor.ncheckcloud.ui.fragment.WorkHourReportFragment;
import com.pelnenor.ncheckcloud.util.BitmapUtil;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.DeviceSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

/**
 * Report activity
 */
public class ReportActivity extends AbstractNCheckActivity {

	private static final String LOG_TAG = ReportActivity.class.getSimpleName();

	public static final String DATE_FROM = "DATE_FROM";
	public static final String DATE_TO = "DATE_TO";
	public static final String PERSON_ID = "PERSON_ID";
	public static final String WORK_HOUR_GROUP_TYPE = "WORK_HOUR_GROUP_TYPE";

	/**
	 * Both calendars start at the moment the activity is constructed; the picker callbacks change
	 * only year, month and day, so the time of day is kept.
	 */
	private Calendar mCalendarFrom = Calendar.getInstance();
	private Calendar mCalendarTo = Calendar.getInstance();
	private ProgressBar loadingDetails;
	private TextView txtName;
	private TextView txtNameShort;
	private TextView txtEmpCode;
	private TextView txtEmail;
	private CircleImageView imageView;
	private Button btnRefresh;
	private View viewTransparent;
	private TextView txtDateFrom;
	private TextView txtDateTo;

	private RadioGroup radioSum;

	/**
	 * Text form (DateUtil.YMD_FORMAT) of the two calendars, which is what gets passed to the
	 * report; set in onCreate and again in each picker callback.
	 */
	private String dateFrom;
	private String dateTo;
	private WorkHourGroupType workHourGroupType;

	/**
	 * Replaces whatever fragment is in the placeholder, so each call drops the previous report.
	 * Dates go in as strings and the grouping as its long value, under the public keys declared
	 * above. workHourGroupType must not be null; it is set to DAILY in onCreate and is only ever
	 * reassigned to enum constants.
	 */
	private void initializeReport(String dateFrom, String dateTo, WorkHourGroupType workHourGroupType) {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		Fragment fragment = new WorkHourReportFragment();

		Bundle bundle = new Bundle();
		bundle.putString(DATE_FROM, dateFrom);
		bundle.putString(DATE_TO, dateTo);
		bundle.putLong(WORK_HOUR_GROUP_TYPE, workHourGroupType.getValue());

		fragment.setArguments(bundle);

		fragmentTransaction.replace(R.id.fragment_placeholder, fragment);
		fragmentTransaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Empties the shared event-log list before any report fragment is added.
		EventLogStore.eventLogs.clear();
		setContentView(R.layout.activity_report);
		setSupportActionBar(findViewById(R.id.toolbar));

		getSupportActionBar().setTitle(getString(R.string.reports));

		loadingDetails = findViewById(R.id.loading_details);
		txtName = findViewById(R.id.txtName);
		txtNameShort = findViewById(R.id.txt_name_short);
		txtEmpCode = findViewById(R.id.txtEmpCode);
		txtEmail = findViewById(R.id.txtEmail);
		imageView = findViewById(R.id.itemPersonImage);
		btnRefresh = findViewById(R.id.btn_refresh);
		viewTransparent = findViewById(R.id.view_transparent);
		radioSum = findViewById(R.id.radio_group_sum);

		ImageButton btnDateFrom = findViewById(R.id.btn_from_date);
		ImageButton btnDateTo = findViewById(R.id.btn_to_date);
		ImageButton btnToggle = findViewById(R.id.btn_toggle);
		ImageButton btnHide = findViewById(R.id.btn_hide);

		View reportPersonAll = findViewById(R.id.report_person_all);
		View reportPersonShort = findViewById(R.id.report_person_short);

		// The header starts collapsed; btnToggle expands it to the full person view and btnHide
		// collapses it again.
		reportPersonAll.setVisibility(View.GONE);
		reportPersonShort.setVisibility(View.VISIBLE);

		txtDateFrom = findViewById(R.id.txt_from_date);
		txtDateTo = findViewById(R.id.txt_to_date);

		workHourGroupType = WorkHourGroupType.DAILY;

		// The overlay is shown after a date is picked and hidden again each time a report is
		// rebuilt.
		viewTransparent.setVisibility(View.GONE);

		// Moves the start date to day 1 of the current month while the end stays today, e.g. on
		// the 17th the default range is the 1st to the 17th.
		mCalendarFrom.set(
				Calendar.DATE,
				mCalendarFrom.getActualMinimum(Calendar.DATE)
		);

		btnDateFrom.setOnClickListener(view -> {
			int year = mCalendarFrom.get(Calendar.YEAR);
			int month = mCalendarFrom.get(Calendar.MONTH);
			int day = mCalendarFrom.get(Calendar.DAY_OF_MONTH);

			// DatePickerDialog months are zero-based like Calendar.MONTH, so the values pass
			// straight through with no offset.
			DatePickerDialog picker = new DatePickerDialog(ReportActivity.this, (datePicker, pickedYear, monthOfYear, dayOfMonth) -> {
				mCalendarFrom.set(Calendar.YEAR, pickedYear);
				mCalendarFrom.set(Calendar.MONTH, monthOfYear);
				mCalendarFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				// Only the text and the overlay change here; the report keeps its old range until
				// refresh or a grouping change.
				dateFrom = DateUtil.YMD_FORMAT.format(mCalendarFrom.getTime());

				txtDateFrom.setText(dateFrom);
				viewTransparent.setVisibility(View.VISIBLE);
			}, year, month, day);

			picker.setTitle(getString(R.string.select_date));
			picker.show();
		});

		btnDateTo.setOnClickListener(view -> {
			int year = mCalendarTo.get(Calendar.YEAR);
			int month = mCalendarTo.get(Calendar.MONTH);
			int day = mCalendarTo.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog picker = new DatePickerDialog(ReportActivity.this, (datePicker, pickedYear, monthOfYear, dayOfMonth) -> {
				mCalendarTo.set(Calendar.YEAR, pickedYear);
				mCalendarTo.set(Calendar.MONTH, monthOfYear);
				mCalendarTo.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				dateTo = DateUtil.YMD_FORMAT.format(mCalendarTo.getTime());
				txtDateTo.setText(dateTo);
				viewTransparent.setVisibility(View.VISIBLE);
			}, year, month, day);

			picker.setTitle(getString(R.string.select_date));
			picker.show();
		});

		btnToggle.setOnClickListener(v -> {
			reportPersonAll.setVisibility(View.VISIBLE);
			reportPersonShort.setVisibility(View.GONE);
		});

		btnHide.setOnClickListener(v -> {
			reportPersonAll.setVisibility(View.GONE);
			reportPersonShort.setVisibility(View.VISIBLE);
		});

		btnRefresh.setOnClickListener(v -> {
			viewTransparent.setVisibility(View.GONE);
			initializeReport(dateFrom, dateTo, workHourGroupType);
		});

		radioSum.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				// An id outside the three cases leaves the previous grouping in place. Either way
				// the report is rebuilt at once, using any dates picked but not yet refreshed.
				switch (checkedId) {
					case R.id.radioDaily:
						workHourGroupType = WorkHourGroupType.DAILY;
						break;
					case R.id.radioWeekyly:
						workHourGroupType = WorkHourGroupType.WEEKLY;
						break;
					case R.id.radioMonthly:
						workHourGroupType = WorkHourGroupType.MONTHLY;
						break;
				}

				viewTransparent.setVisibility(View.GONE);
				initializeReport(dateFrom, dateTo, workHourGroupType);
			}
		});

		txtName.setText(getString(R.string.full_name_string,
				DeviceSettings.getPerson().getFirstName(),
				DeviceSettings.getPerson().getLastName()));

		txtNameShort.setText(getString(R.string.full_name_string,
				DeviceSettings.getPerson().getFirstName(),
				DeviceSettings.getPerson().getLastName()));

		txtEmpCode.setText("(" + DeviceSettings.getPerson().getEmployeeCode() + ")");
		txtEmail.setText(DeviceSettings.getPerson().getEmail());

		// The thumbnail is optional; without it the image view keeps its layout default.
		if (null != DeviceSettings.getThumbnail()) {
			imageView.setImageBitmap(BitmapUtil.toBitmap(DeviceSettings.getThumbnail()));
		}

		// These strings must be filled before the call below so the first report gets real dates
		// rather than nulls.
		dateFrom = DateUtil.YMD_FORMAT.format(mCalendarFrom.getTime());
		dateTo = DateUtil.YMD_FORMAT.format(mCalendarTo.getTime());

		txtDateFrom.setText(dateFrom);
		txtDateTo.setText(dateTo);

		initializeReport(dateFrom, dateTo, workHourGroupType);
	}
}
