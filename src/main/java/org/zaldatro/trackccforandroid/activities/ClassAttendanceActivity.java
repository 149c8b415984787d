/*
 * Runs the attendance screen for one class on the app's selected date. It shows either each
 * student with their check-in or check-out value, or, in attendance view, each attendance value
 * with how many students hold it. Values change through row icon taps, bulk toolbar actions,
 * camera QR scans, a barcode entry dialog, phone NFC or a Bluetooth NFC reader, and every path
 * ends in a shared step that records the value, redraws the list and sets mModified. _postData
 * sends modified data to the server on stop, on a date change, when the direction or mode changes
 * and after clearing all. mRefresh is set before opening another screen and makes onStart reload
 * on return, and a receiver registered only between onStart and onStop syncs with the server when
 * a self-attendance notification arrives.
 */
package org.zaldatro.trackccforandroid.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.BluetoothNFC;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.NFCReader;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Also serves as the calendar's adapter, so the calendar can ask which dates hold attendance and
 * report date changes back here.
 */
public class ClassAttendanceActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter {

	/**
	 * Request code for opening the legend customizer; it has the value 1, as do REQUEST_CAMERA and
	 * CONFIRM_CLEAR_ALL, which are matched in separate callbacks.
	 */
	private static final int CUSTOMIZE_ATTENDANCES = 1;

	private TeacherSettings mSettings;
	protected TextView mHelpText;
	protected TextView mTitle;

	private boolean mIsWideScreen;	// show attendance legend in rows

	/**
	 * Permission request code for the camera; onRequestPermissionsResult starts the scanner only
	 * for a single granted result under this code.
	 */
	private final static int REQUEST_CAMERA = 1;
	private CodeScanner mCodeScanner;
	private CodeScannerView mScannerView;
	private Button mScannerButton;
	private AlertDialog mBarcodeDialog;
	/**
	 * Time of the newest barcode dialog message, read by the delayed reset so an older timer
	 * cannot wipe a newer message.
	 */
	private long mBarcodeMessageTime;

	/**
	 * Non-null only while the phone's own NFC reader runs; onPause, onResume and onNewIntent
	 * forward to it only then.
	 */
	private NFCReader mNfcReader;
	/**
	 * Non-null only while a Bluetooth NFC reader is initialized; while it is set, updateStatusText
	 * leaves the status bar untouched.
	 */
	private BluetoothNFC mBluetoothNFC;

	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// When the base class decides the screen should not be built, none of the views or fields
		// below are set up.
		if (!shouldCreate()) {
			return;
		}

		setContentView(R.layout.activity_class_attendance);

		// Students are loaded and sorted, and attendance is loaded, before the adapter is
		// attached, so the first draw already has ordered rows with current values.
		mSettings = mClass.getTeacher().getSettings();
		mClass.loadStudents();
		Collections.sort(mClass.getStudents(), new Student.Comparator());

		_reloadAttendance();

		mTitle = findViewById(R.id.title);
		mHelpText = findViewById(R.id.quick_attendance_help);
		_positionHelp();
		mIsWideScreen =_isWideScreen();
		mStudentList.setAdapter(new AttendanceListAdapter(mClass));

		mScannerView = findViewById(R.id.scanner_view);
		mScannerButton = findViewById(R.id.scanner_button);
		// The overlay button closes the camera preview and then checks for user data updates.
		mScannerButton.setOnClickListener(view -> {
			_stopCodeScanner();
			checkUserDataUpdates();
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is set when another screen is opened from here; the reload picks up that
		// screen's changes, and clearing the flag keeps a plain restart from reloading again.
		if (mRefresh) {
			_reloadData();
			mRefresh = false;
		}
		// Listens for broadcasts whose action is the WebService class name; onStop unregisters it,
		// so notifications only act while the screen is visible.
		mNotificationReceiver = new StudentSelfAttendanceNotificationReceiver();
		IntentFilter intentFilter = new IntentFilter(WebService.class.getName());
		registerReceiver(mNotificationReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// NFC is stopped and pending edits go to the server whenever the screen leaves view.
		_stopNFC();
		_postData();
		if (mNotificationReceiver != null){
			unregisterReceiver(mNotificationReceiver);
			mNotificationReceiver = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mNfcReader != null) {
			// Foreground dispatch pauses here and resumes in onResume; the camera is released
			// here, and onResume restarts the preview only if the scanner view is still shown.
			mNfcReader.disableForegroundDispatch();
		}
		if (mCodeScanner != null) {
			mCodeScanner.releaseResources();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mNfcReader != null) {
			mNfcReader.enableForegroundDispatch();
		}
		if (mCodeScanner != null && mScannerView.getVisibility() == View.VISIBLE) {
			mCodeScanner.startPreview();
		}
		updateStatusText();
		updateToolbarButtons();
	}

	@Override
	protected void updateStatusText() {
		// With a Bluetooth NFC reader active, or no user signed in, the current status text is
		// kept.
		if (mBluetoothNFC == null && mApp.getCurrentUser() != null) {
			int studentsCount = mClass.getStudents().size();
			if (mApp.isAttendanceView()) {
				setStatusText(String.format("%d students", studentsCount));
			} else if (isTimeInClass()) {
				setStatusText(getString(R.string.time_in_class_status));
			} else {
				// The labels come from the class's own names for these values, lowercased to sit
				// mid-sentence.
				String presentText = Attendance.AttendanceValue.Present.toString(mClass, isCheckout(), false, false).toLowerCase();
				String tardyText = Attendance.AttendanceValue.Tardy.toString(mClass, isCheckout(), false, false).toLowerCase();
				int presentCount = 0;
				int tardyCount = 0;
				for (Student student : mClass.getStudents()) {
					Attendance.AttendanceValue value = student.getAttendanceValue(mClass, isCheckout());
					if (value == Attendance.AttendanceValue.Present) {
						presentCount++;
					} else if (value == Attendance.AttendanceValue.Tardy) {
						tardyCount++;
					}
				}
				// Example: 25 students with 18 present and 2 tardy gives "25 students - 18
				// present, 2 tardy" in the class's labels; 18 present and none tardy drops the
				// tardy part; no present students, even with some tardy, falls back to the base
				// class text.
				if (presentCount > 0 && tardyCount > 0) {
					setStatusText(String.format("%d students - %d %s, %d %s",
							studentsCount, presentCount, presentText, tardyCount, tardyText));
				} else if (presentCount > 0) {
					setStatusText(String.format("%d students - %d %s",
							studentsCount, presentCount, presentText));
				} else {
					super.updateStatusText();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputed on rotation or resize; getView reads it for each row, so rows built
		// afterwards use the new value.
		mIsWideScreen =  _isWideScreen();
	}

	private boolean _isWideScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The width is converted to dp and compared with 600: a display 601 dp wide shows the
		// legend column, while exactly 600 does not.
		return Utils.px2dp(this, size.x) > (float)600;
	}

	private void _startCodeScanner() {
		mScannerView.setVisibility(View.VISIBLE);
		mScannerButton.setVisibility(View.VISIBLE);
		// The scanner and its callbacks are created once and reused; later calls only show the
		// views again and restart the preview.
		if (mCodeScanner == null) {
			mCodeScanner = new CodeScanner(this, mScannerView, Utils.getQRCameraId());
			// Callbacks may come off the UI thread, so both move to it before touching views.
			// After a decode, the preview restarts 2 seconds later and only if the view is still
			// shown, which leaves a gap between reads.
			mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> {
				setStudentPresent(result.getText(), true);
				new Handler().postDelayed(() -> {
					if (mScannerView.getVisibility() == View.VISIBLE) {
						mCodeScanner.startPreview();
					}
				}, 2000);
			}));
			mCodeScanner.setErrorCallback(error -> runOnUiThread(() -> {
				_stopCodeScanner();
				showAlert(error.getMessage());
			}));
		}
		mCodeScanner.startPreview();
	}

	private void _stopCodeScanner() {
		// Views are hidden only once a scanner exists; before the first start they stay as the
		// layout defines them.
		if (mCodeScanner != null) {
			mCodeScanner.releaseResources();
			mScannerView.setVisibility(View.GONE);
			mScannerButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the Bluetooth reader only while one exists.
		if (mBluetoothNFC != null)
			mBluetoothNFC.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA) {
			// An empty result array, as from an interrupted request, leaves the scanner off.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				_startCodeScanner();
			}
		}
		// REQUEST_ACCESS_LOCATION is the location request from _startBluetoothNFC. REQUEST_BLUETOOTH_SCAN
		// and REQUEST_BLUETOOTH_CONNECT are handled here but not requested in this class. On denial the
		// reader is stopped so the toolbar and status bar return to idle.
		if (requestCode == BluetoothNFC.REQUEST_ACCESS_LOCATION) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					_doStartBluetoothNFC();
				} else {
					Toast.makeText(this, "Location permission is required!", Toast.LENGTH_SHORT).show();
					_stopNFC();
				}
			}
		}
		if (requestCode == BluetoothNFC.REQUEST_BLUETOOTH_SCAN) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mBluetoothNFC.doScanDevices();
				} else {
					Toast.makeText(this, "Bluetooth scan permission is required!", Toast.LENGTH_SHORT).show();
					_stopNFC();
				}
			}
		}
		if (requestCode == BluetoothNFC.REQUEST_BLUETOOTH_CONNECT) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					_doStartBluetoothNFC();
				} else {
					Toast.makeText(this, "Bluetooth connect permission is required!", Toast.LENGTH_SHORT).show();
					_stopNFC();
				}
			}
		}
	}

	// NFC

	private boolean _startNfcReader() {
		mNfcReader = new NFCReader(this);
		// On success the status bar turns yellow and centered while the reader waits. On failure
		// the field is cleared so _isNfcStarted reports false, and _startNFC shows the unsupported
		// alert.
		if (mNfcReader.initNfc()) {
			mNfcReader.enableForegroundDispatch();
			setStatusText("Ready to scan ...");
			setStatusBackgroundColor(getResources().getColor(R.color.yellow));
			mStatusBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			return true;
		} else {
			mNfcReader = null;
			return false;
		}
	}

	private void _stopNfcReader() {
		if (mNfcReader != null) {
			mNfcReader.stop();
			mNfcReader = null;
		}
	}

	private boolean _startBluetoothNFC() {
		// Returns true whether the reader started now or the location permission request is still
		// pending; in the pending case onRequestPermissionsResult finishes the start or stops the
		// reader on denial.
		if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			_doStartBluetoothNFC();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					BluetoothNFC.REQUEST_ACCESS_LOCATION);
		}
		return true;
	}

	private void _doStartBluetoothNFC() {
		// Reached only in Bluetooth NFC mode. An existing instance is kept and initialized again,
		// and a failed init drops it, so _isNfcStarted reports false and the toolbar offers Start
		// NFC again.
		Utils.assertTrue(mApp.isNfcReader() && mApp.isBluetoothNFC());
		if (mBluetoothNFC == null) {
			mBluetoothNFC = new BluetoothNFC(this, mApp.isChipIdIsSsid(), true);
		}
		if (!mBluetoothNFC.initNFC()) {
			mBluetoothNFC = null;
		}
	}

	private void _stopBluetoothNFC() {
		if (mBluetoothNFC != null) {
			mBluetoothNFC.stop();
			mBluetoothNFC = null;
		}
	}

	private boolean _startNFC() {
		boolean started;
		if (mApp.isBluetoothNFC()) {
			started = _startBluetoothNFC();
		} else {
			started = _startNfcReader();
			if (!started) {
				showAlert("NFC is not supported on this device");
			}
		}
		return started;
	}

	private void _stopNFC() {
		// The mode flag read at this moment picks which reader to stop; afterwards the status bar
		// gets back its normal text, color and left alignment.
		if (mApp.isBluetoothNFC()) {
			_stopBluetoothNFC();
		} else {
			_stopNfcReader();
		}
		updateStatusText();
		setStatusBackgroundColor(getResources().getColor(R.color.statusbar));
		mStatusBar.setGravity(Gravity.LEFT);
	}

	private boolean _isNfcStarted() {
		// A reader counts as started when the object for the current mode exists, since each start
		// path clears the field when it fails.
		if (mApp.isBluetoothNFC()) {
			return mBluetoothNFC != null;
		} else {
			return mNfcReader != null;
		}
	}

	private void _positionHelp() {
		// The icon is only measured, never added to a view, to get the width of an attendance
		// icon.
		ImageView iconView = new ImageView(this);
		iconView.setImageResource(R.drawable.icon_36x36_attendance_na);
		int iconWidth = iconView.getDrawable().getIntrinsicWidth();
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(Utils.spToPx(14));
		textPaint.setFakeBoldText(true);
		String arrow = "\u2b07";
		int arrowWidth = Math.round(textPaint.measureText(arrow));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHelpText.getLayoutParams();
		// The left margin centers the help arrow over the row icon column: for example a 16 px
		// margin, a 36 px icon and a 14 px arrow give 16 + 18 - 7 = 27 px, and integer halves
		// round down.
		layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) + iconWidth/2 - arrowWidth/2,
				0, 0, 0);
		mHelpText.setLayoutParams(layoutParams);
		// INVISIBLE rather than GONE keeps the help's space in attendance view and for read-only
		// accounts, where icon taps are not offered.
		mHelpText.setVisibility((mApp.isAttendanceView() || mAccount.isReadOnly())
														? View.INVISIBLE : View.VISIBLE);
	}

	private void _postData() {
		// Posts only after an edit, and clears the flag so repeated stops or date changes do not
		// send again.
		if (mModified) {
			getWeb().postTeacherData();
			mModified = false;
		}
	}

	private void _reloadAttendance() {
		mClass.loadAttendance(mApp.getDateMillis(), isCheckout());
		// Time-in-class rows need both directions, so the opposite direction is also loaded when
		// that button is enabled.
		if (mSettings.isShowTimeInClassButton()) {
			mClass.loadAttendance(mApp.getDateMillis(), !isCheckout());
		}
	}

	private void _reloadData() {
		// Any running scanner or NFC reader is stopped before the data changes, so scanning has to
		// be started again under the new date or mode.
		_stopCodeScanner();
		_stopNFC();
		_reloadAttendance();
		// The help arrow shows only in the editable student list, not in attendance view, time in
		// class or for read-only accounts.
		mHelpText.setVisibility(((!mApp.isAttendanceView()) && !isTimeInClass() && !mAccount.isReadOnly()) ? View.VISIBLE : View.INVISIBLE);
		((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
		updateStatusText();
		updateToolbarButtons();
	}

	// CalendarAdapter

	@Override
	public boolean hasDataOnDate(GregorianCalendar date) {
		// A date counts as having data when a class attendance record exists for it in the app's
		// current check-in or check-out direction.
		Attendance attendance = getDb().loadClassAttendance(mClass, date.getTimeInMillis(), mApp.isCheckout());
		return attendance != null;
	}

	@Override
	public void onDateChanged(CalendarControl calendarControl, GregorianCalendar date) {
		// Pending edits are posted before the base class switches the date, then everything is
		// reloaded for the new date.
		_postData();
		super.onDateChanged(calendarControl, date);
		_reloadData();
	}

	// StudentPickerActivity overrides

	@Override
	protected void startNextActivity(int position) {
		HashMap<String, Object> extras;
		mRefresh = true;
		mApp.getCurrentUser().setSchoolClass(mClass);
		if (mApp.isAttendanceView()) {
			// Uses the same shift as the adapter's getItem, which lists value 1 first and value 0
			// last: with N values, row 0 opens value 1 and row N-1 wraps to value 0.
			position = (position + 1) % Attendance.AttendanceValue.values().length;
			extras = new HashMap<>();
			extras.put("Position", position);
			startActivity(ClassAttendanceDetailActivity.class, position, extras, true);
		} else {
			extras = new HashMap<>();
			extras.put("Position", position);
			// A negative position carries no student, so the current student is left as it was.
			if (position >= 0) {
				mApp.getCurrentUser().setStudent(mClass.getStudents().get(position));
			}
			startActivity(StudentAttendanceActivity.class, position, extras, true);
		}
	}

	private final static int CONFIRM_CLEAR_ALL = 1;

	private boolean showClearAll() {
		// Clear all is offered only when some attendance is recorded in the current direction and
		// time in class is off.
		return !mClass.allNotRecorded(isCheckout()) && !mApp.isTimeInClass();
	}

	@Override
	protected void addViewButton() {
		mToolBar.addButton(mApp.isAttendanceView() ? ToolbarButton.Name.StudentView : ToolbarButton.Name.AttendanceView,
				view -> {
					mApp.setAttendanceView(!mApp.isAttendanceView());
					_reloadData();
				});
		int titleId = isTimeInClass() ? R.string.attendance_time_in_class
				: (isCheckout() ? R.string.attendance_check_out : R.string.attendance_check_in);
		mTitle.setText(getText(titleId));
		if (mApp.showCheckInOutButton()) {
			// In the student list, with check-out active and the time-in-class button enabled, the
			// toggle is replaced by a Time in Class button; every other case gets the
			// check-in/check-out toggle. From time in class that toggle turns the mode off and
			// flips the direction.
			if (mApp.isAttendanceView() || isTimeInClass() || !isCheckout() ||
					!mApp.showTimeInClassButton()) {
				mToolBar.addButton(isCheckout() ? ToolbarButton.Name.CheckinView : ToolbarButton.Name.CheckoutView,
									view -> {
										// Edits are posted before the direction changes, because
										// _reloadData then loads the other direction's attendance.
										_postData();
										mApp.setTimeInClass(false);
										mApp.setCheckout(!isCheckout());
										_reloadData();
									});
			} else {
				mToolBar.addButton(ToolbarButton.Name.TimeInClass, view -> {
					_postData();
					mApp.setTimeInClass(true);
					_reloadData();
				});
			}
		}
		// Scanning and NFC buttons need a teacher and are left out during time in class.
		if (mClass.getTeacher() != null && !mApp.isTimeInClass()) {
			if (mApp.isBarcodeScanner()) {
				mToolBar.addButton(ToolbarButton.Name.BarcodeScanner, view -> {
					if (mApp.isBluetoothScanner()) {
						_startBluetoothScanner();
					} else {
						// Starts at once only when the check passes; otherwise
						// onRequestPermissionsResult starts the scanner for a granted
						// REQUEST_CAMERA answer.
						if (hasCameraPermission(REQUEST_CAMERA)) {
							_startCodeScanner();
						}
					}
				});
			}
			if (mApp.isNfcReader()) {
				// The button shows the reader's state, so the toolbar is rebuilt after a start or
				// stop to swap Start NFC and Stop NFC.
				if (_isNfcStarted()) {
					mToolBar.addButton(ToolbarButton.Name.StopNFC, view -> {
						_stopNFC();
						updateToolbarButtons();
					});
				} else {
					mToolBar.addButton(ToolbarButton.Name.StartNFC, view -> {
						// A failed start leaves the toolbar as it is; the Bluetooth path reports
						// success even while its permission request is pending.
						if (_startNFC()) {
							updateToolbarButtons();
						}
					});
				}
			}
		}
	}

	@Override
	protected void addStudentSortButton(ArrayList<Student> studentsInOrder, ListView listView) {
		// Sorting applies only to student rows, so attendance view gets no sort button.
		if (!mApp.isAttendanceView()) {
			super.addStudentSortButton(studentsInOrder, listView);
		}
	}

	private void _onChangeAll() {
		// Bulk changes set mModified and redraw every row and the toolbar, since the Clear all
		// choice depends on what is recorded.
		mModified = true;
		((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
		updateToolbarButtons();
	}

	@Override
	protected void addClearAllButton() {
		boolean showClearAll = showClearAll();
		// During time in class nothing is added; attendance view gets only Clear all, when
		// something is recorded; the student list gets either Clear all or the bulk-set buttons.
		if ((!mApp.isAttendanceView() && !mApp.isTimeInClass()) || showClearAll) {
			if (showClearAll) {
				mToolBar.addButton(ToolbarButton.Name.ClearAll, view -> showConfirmDialog
								(getString(R.string.mark_all_not_recorded), CONFIRM_CLEAR_ALL, true, false));
			} else {
				mToolBar.addButton(mApp.isCheckout()
								? ToolbarButton.Name.AllCheckedOut : ToolbarButton.Name.AllPresent, view -> {
					// Every student gets Present with the selected date and the current time; in
					// check-out direction the same value is set under the All checked out button.
					mClass.setAttendanceForAll(Attendance.AttendanceValue.Present,
							mApp.getDateMillis(), System.currentTimeMillis(), isCheckout());
					_onChangeAll();
				});
				// All absent exists only for check-in and sets AbsentExcused for every student.
				if (!mApp.isCheckout()) {
					mToolBar.addButton(ToolbarButton.Name.AllAbsent, view -> {
						mClass.setAttendanceForAll(Attendance.AttendanceValue.AbsentExcused,
								mApp.getDateMillis(), System.currentTimeMillis(), isCheckout());
						_onChangeAll();
					});
				}
			}
		}
	}

	@Override
	protected void onConfirmClicked(long item) {
		if (item == CONFIRM_CLEAR_ALL) {
			mClass.clearAttendance(mApp.getDateMillis(), System.currentTimeMillis(), isCheckout());
			_onChangeAll();
			// Clearing is posted at once rather than waiting for onStop.
			_postData();
		}
	}

	@Override
	protected void addSelectOrCustomizeButton() {
		if (mApp.isAttendanceView()) {
			mToolBar.addButton(ToolbarButton.Name.EditAttendanceLegend, view -> {
				HashMap<String, Object> extras = new HashMap<>();
				extras.put("Mode", CustomizeActivity.LegendType.Attendance.toString());
				mApp.getCurrentUser().setSchoolClass(mClass);
				startActivityForResult(CustomizeActivity.class, CUSTOMIZE_ATTENDANCES, extras, false);
				// Set after launching, so onStart reloads on return and legend changes show up.
				mRefresh = true;
			});
		} else if (!mApp.isTimeInClass()) {
			mToolBar.addButton(ToolbarButton.Name.Select, view -> startSelectMode());
		}
	}

	@Override
	protected void addStatisticsButton() {
		mToolBar.addButton(ToolbarButton.Name.Statistics, view -> {
			HashMap<String, Object> extras = new HashMap<>();
			extras.put("ClassId", mClass.getLocalId());
			startActivity(ClassAttendanceStatisticsActivity.class, extras, false);
			mRefresh = true;
		});
	}

	@Override
	protected void addExportCSVButton() {
		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			// Prompts for a period; exportCsvForPeriod below builds and writes the file for the
			// chosen period.
			ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this);
		});
	}

	@Override
	public void exportCsvForPeriod(final Period period) {
		String csv;
		String name;
		if (mApp.isTimeInClass()) {
			// Time in class exports times in class; otherwise attendance for the current direction
			// is exported.
			csv = ExportCsv.csvOfTimesInClassForClass(mClass, period);
			name = "Time in Class";
		} else {
			csv = ExportCsv.csvOfAttendancesForClass(mClass, period, isCheckout());
			name = "Attendance";
		}
		// Example file name: "Attendance - Math 7 - Term 1".
		name += " - " + mClass.getName() + " - " + period.getName();
		ExportCsv.writeCsv(csv, name, this);
	}

	@Override
	protected void onPhotoDownload(Intent intent) {
		// Photos appear only in student rows, so attendance view skips the redraw.
		if (!mApp.isAttendanceView()) {
			((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
		}
	}

	@Override
	public void onDataDownload(Intent intent) {
		// Downloaded data may change anything on screen, so it gets a full reload.
		_reloadData();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Tag intents go to the phone NFC reader only while it runs.
		if (mNfcReader != null) {
			mNfcReader.onNewIntent(intent);
		}
	}

	private void _startBluetoothScanner() {
		// Builds a dialog for typed or keyboard-style barcode input: each ID entered marks the
		// student, and the message and photo change in place instead of opening new alerts.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.barcode_scanner_title));
		alert.setMessage(getString(R.string.barcode_scanner_help));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(Utils.dpToPx(20), 0, Utils.dpToPx(20), 0);

		ImageView photoView = new ImageView(this);
		photoView.setImageResource(R.drawable.circle448_student);
		// The id lets _updateBarcodeDialog find this image and show the matched student's photo.
		photoView.setId(R.id.photo);
		layout.addView(photoView);

		layout.addView(_getBarcodeEditText(lp));

		alert.setView(layout);
		alert.setPositiveButton(R.string.Dismiss, (dialog, whichButton) -> {
			mBarcodeDialog = null;
		});
		// The check keeps a newer dialog's field from being cleared when an older dialog closes.
		alert.setOnDismissListener(dialog -> {
			if (mBarcodeDialog == dialog) {
				mBarcodeDialog = null;
			}
		});
		mBarcodeDialog = alert.create();
		mBarcodeDialog.show();
	}

	private EditText _getBarcodeEditText(LinearLayout.LayoutParams lp) {
		EditText input = new EditText(this);
		input.setLayoutParams(lp);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(R.string.student_id);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			// Accepts the Done action or an Enter key; Enter arrives as IME_NULL for both key down
			// and key up, so only key down acts, once per entry. The key event is read only when
			// the action is IME_NULL, since && binds tighter than ||.
			if (actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				String barcode = textView.getText().toString().trim();
				// Blank input is consumed but ignored; any other input is applied and the field is
				// cleared for the next entry.
				if (!barcode.isEmpty()) {
					setStudentPresent(barcode, true);
					textView.setText(null);
				}
				// Returning true consumes the action, so the editor's default Done handling does
				// not run.
				return true;
			}
			return false;
		});
		return input;
	}

	private void _updateBarcodeDialog(Student student, String message) {
		mBarcodeDialog.setMessage(message);
		TextView textView = mBarcodeDialog.findViewById(android.R.id.message);
		// Black for a found student, red when the ID matched no one.
		textView.setTextColor(getResources().getColor(student != null ? R.color.black : R.color.red));
		ImageView imageView = mBarcodeDialog.findViewById(R.id.photo);
		if (student != null) {
			student.setPhotoInView(this, imageView, false);
		} else {
			imageView.setImageResource(R.drawable.circle448_student);
		}
		// Example: messages at 0 ms and 1500 ms schedule checks at 2000 and 3500; the first sees
		// only 500 ms since the newest message and does nothing, the second sees 2000 ms and
		// restores the help text, placeholder photo and black color.
		mBarcodeMessageTime = System.currentTimeMillis();
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (System.currentTimeMillis() - mBarcodeMessageTime >= 2000 && mBarcodeDialog != null) {
				textView.setTextColor(getResources().getColor(R.color.black));
				mBarcodeDialog.setMessage(getString(R.string.barcode_scanner_help));
				imageView.setImageResource(R.drawable.circle448_student);
			}
		}, 2000);
	}

	public void setStudentPresent(String chipID, boolean sound) {
		// Matches the scanned or typed value with studentWithSSID; null means no student in this
		// class matches.
		Student student = mClass.studentWithSSID(chipID);
		String message;
		// Vibrates for 400 ms on every scan, found or not.
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator()) {
			v.vibrate(400);
		}
		if (student != null) {
			if (sound) {
				mApp.getSpp().playPositiveBeep();
			}
			// The student is marked Present in the current direction, and user data is posted
			// right away as well as mModified being set.
			_setAttendanceValueForStudent(Attendance.AttendanceValue.Present, student);
			getWeb().postUserData();
			message = String.format(getString(mApp.isCheckout()
					? R.string.student_is_checked_out : R.string.student_is_present), student.getName());
		} else {
			if (sound) {
				mApp.getSpp().playNegativeBeep();
			}
			message = String.format(getString(R.string.student_ssid_not_found), chipID);
		}
		// With the barcode dialog open the message goes into it; otherwise a photo alert opens and
		// closes itself after 2 s for a match or 5 s for a miss.
		if (mBarcodeDialog != null) {
			_updateBarcodeDialog(student, message);
		} else {
			AlertDialog dialog = showAlertWithStudentPhoto(message, student);
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				if (dialog != null) {
					dialog.dismiss();
				}
			}, student != null ? 2000 : 5000);
		}
	}

	private void _setAttendanceValueForStudent(Attendance.AttendanceValue value, Student student) {
		long date = mApp.getDateMillis();
		long time = System.currentTimeMillis();
		// A NotRecorded class value means nothing has been recorded yet for this date and
		// direction.
		boolean classNotRecorded = (mClass.getClassAttendanceValue(isCheckout()) == Attendance.AttendanceValue.NotRecorded);
		if (classNotRecorded) {
			mClass.setClassAttendance(date, time, isCheckout(), true);
		}
		student.setAttendanceValue(value, date, time, false, isCheckout(), false, false);
		// Other students with no attendance object get NotRecorded with time 0, so once any
		// student is set the whole class has records; students who already have a record keep it.
		// The loop runs between beginFastSave and endFastSave.
		if (classNotRecorded) {
			// set not recorded attendance for all students if class was not recorded
			mApp.beginFastSave();
			for (Student aStudent : mClass.getStudents()) {
				if (aStudent != student && aStudent.getAttendance(isCheckout()) == null) {
					aStudent.setAttendanceValue(Attendance.AttendanceValue.NotRecorded, date, 0, true, isCheckout(), false, false);
				}
			}
			mApp.endFastSave();
		}
		((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
		updateStatusText();
		updateToolbarButtons();
		mModified = true;
	}

	// Student self-attendance over notification (with Intent triggered from the server)
	private  StudentSelfAttendanceNotificationReceiver mNotificationReceiver;

	public class StudentSelfAttendanceNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra("eventtype");
			// Only broadcasts whose eventtype extra is "notification" start a sync; any other
			// broadcast is ignored.
			if (eventType != null && eventType.equals("notification")) {
				Log.d("NotificationReceiver","Student self attendance notification received");
				syncWithServer();
			}
		}
	}

	// Classes

	private class AttendanceListAdapter extends StudentListAdapter {

		public AttendanceListAdapter(SchoolClass schoolClass) {
			super(schoolClass);
		}

		@Override
		public int getCount() {
			// Attendance view has one row per attendance value; otherwise there is one row per
			// student.
			return mApp.isAttendanceView() ? Attendance.AttendanceValue.values().length: super.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (mApp.isAttendanceView()) {
				// Shifts the value order by one so value 0 comes last: with 5 values, rows 0 to 4
				// hold values 1, 2, 3, 4, 0.
				return Attendance.AttendanceValue.fromInteger((position + 1) % getCount());
			} else {
				return schoolClass.getStudents().get(position);
			}
		}

		// Disables rows having zero items
		@Override
		public boolean isEnabled(int position) {
			if (mApp.isAttendanceView()) {
				Attendance.AttendanceValue value = (Attendance.AttendanceValue)getItem(position);
				// A value row can be tapped only when at least one student holds that value in the
				// app's current direction.
				return (mClass.countOfAttendancesWithValue(value, mApp.isCheckout()) > 0);
			}
			return true;
		}

		@SuppressWarnings({"ConstantConditions"})
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row with the layout chosen by the current mode and does not
			// reuse convertView.
			final LayoutInflater inflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			TextView t;
			ImageView i;

			if (mApp.isAttendanceView()) {

				view = inflater.inflate(R.layout.row_attendance_statistics, parent, false);
				Attendance.AttendanceValue value = (Attendance.AttendanceValue)getItem(position);
				t = view.findViewById(R.id.rowview);
				t.setText(value.toString(schoolClass, isCheckout(), false, false));
				i = view.findViewById(R.id.rowimage);
				i.setImageResource(Attendance.imageIdForAttendanceValue(value));

				TextView totalView = view.findViewById(R.id.total);
				int total = mClass.countOfAttendancesWithValue(value, mApp.isCheckout());
				totalView.setText(String.format(Locale.getDefault(), "%d", total));
				i = view.findViewById(R.id.arrow);
				// The arrow shows only on rows that have students, as isEnabled does.
				i.setVisibility(total != 0 ? View.VISIBLE : View.INVISIBLE);

			} else {

				// Time-in-class rows use the statistics row layout for its total column.
				view = inflater.inflate(isTimeInClass() ?
						R.layout.row_attendance_statistics : R.layout.row_attendance, parent, false);

				final Student student = (Student) getItem(position);

				i = view.findViewById(isTimeInClass() ? R.id.rowimage : R.id.photo);
				student.setThumbnailInView(i);

				t = view.findViewById(R.id.rowview);
				t.setText(student.getName());

				if (isTimeInClass()) {

					TextView totalView = view.findViewById(R.id.total);
					Attendance checkin = student.getAttendance(false);
					Attendance checkout = student.getAttendance(true);
					int gray = R.color.light_gray;
					// Elapsed time shows only when both records carry a time-in-class value and
					// were created on the same day: check-in at 8:00 and check-out at 14:30 give a
					// 6.5-hour difference, while a check-out before the check-in gives a negative
					// time shown in red.
					if (checkin != null && checkout != null &&
							checkin.hasTimeInClassValue() && checkout.hasTimeInClassValue() &&
							Calendars.equalDays(checkin.getCreated(), checkout.getCreated())) {
						long timeInClass = checkout.getCreated() - checkin.getCreated();
						totalView.setText(Dates.toElapsedTimeString(timeInClass));
						totalView.setTextColor(getResources().getColor(timeInClass < 0 ? R.color.red : gray));
					} else {
						// Otherwise "missing data" shows if either side holds a value other than
						// NotRecorded; the total stays empty when both are missing or NotRecorded.
						totalView.setText((checkin != null
								&& checkin.getValue() != Attendance.AttendanceValue.NotRecorded)
								|| (checkout != null
								&& checkout.getValue() != Attendance.AttendanceValue.NotRecorded)
								? getString(R.string.missing_data) : null);
						totalView.setTextColor(getResources().getColor(R.color.light_gray));
					}

				} else {

					i = view.findViewById(R.id.rowimage);
					final Attendance.AttendanceValue value = student.getAttendanceValue(schoolClass, isCheckout());
					final boolean selfReported = student.isAttendanceSelfReported(isCheckout());
					final boolean parentReported = student.isAttendanceParentReported();

					i.setImageResource(Attendance.imageIdForAttendanceValue(value, selfReported));
					// Tapping the icon moves to the next value and wraps after the last: with 5
					// values, 4 goes to 0. A value that was self-reported when the row was built
					// is set again unchanged rather than advanced, and read-only accounts ignore
					// taps.
					i.setOnClickListener(v -> {
						if (!mAccount.isReadOnly()) {
							Attendance.AttendanceValue nextValue = student.getAttendanceValue(schoolClass, isCheckout());
							// if self reported, temporally don't do anything
							int nextValueInt = selfReported ? nextValue.toInteger() :
									(nextValue.toInteger() + 1) % Attendance.AttendanceValue.values().length;
							_setAttendanceValueForStudent(Attendance.AttendanceValue.fromInteger(nextValueInt), student);
						}
					});
					TextView legendView = view.findViewById(R.id.legendview);
					// The legend text appears only on wide screens, where the row has room for it.
					legendView.setVisibility(mIsWideScreen ? View.VISIBLE : View.GONE);
					if (mIsWideScreen) {
						legendView.setText(value.toString(schoolClass, isCheckout(), selfReported, parentReported));
					}
					ImageView arrow = view.findViewById(R.id.arrow);
					// In select mode the arrow becomes a checkmark shown only for selected
					// students.
					if (mSelectMode != 0) {
						arrow.setImageResource(R.drawable.checkmark);
						arrow.setVisibility(schoolClass.isSelected(student) ? View.VISIBLE : View.INVISIBLE);
					}
				}
			}
			return view;
		}
	}
}
