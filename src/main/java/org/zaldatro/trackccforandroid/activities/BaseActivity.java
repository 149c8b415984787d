/*
 * Shared base for the app's screens. onCreate caches the app's account, user and admin. Unless the
 * home screen was never created, it registers a receiver that sends each WebService event type to
 * an overridable hook, and onDestroy undoes that registration and closes any progress dialog.
 * setContentView binds the nav bar, toolbar and status bar by id and wires the nav buttons, so
 * subclasses call it before using those fields. The start helpers turn a typed extras map into an
 * Intent, and the dialog helpers go through _show, which shows nothing while the activity
 * finishes. Photo edits leave through PhotoClickListener and return through onActivityResult to
 * onPhotoEdit or onPhotoCancel, and the share helpers render views to a PNG in the cache dir.
 */
package org.zaldatro.trackccforandroid.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.NameObject;
import org.zaldatro.trackccforandroid.OptionDialog;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Account;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetProTrialRequest;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NamePicker;
import org.zaldatro.trackccforandroid.widgets.NavigationBar;
import org.zaldatro.trackccforandroid.widgets.ToolBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Base of every screen but the home screen: binds the nav bar, toolbar and status bar of the
 * layout, turns WebService broadcasts into the on...Download hooks, and offers the dialogs, start
 * helpers and sync calls the screens share.
 */
public abstract class BaseActivity extends AppCompatActivity implements NamePicker.NamePickerListener {
    /**
     * Request code that onActivityResult checks; a subclass that reuses this value for its own
     * startActivityForResult would have its result routed to onPhotoEdit or onPhotoCancel, because
     * super.onActivityResult runs first.
     */
    private static final int EDIT_PHOTO = 47620;
    /**
     * Request code passed with the notification permission request in
     * requestPostNotificationsPermission.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 47621;

    /**
     * For the right button the returned value is not read; only _onLeftClick uses it to decide
     * whether to call stopActivity.
     */
    public interface OnNavBarClickListener {
        // true lets the default run: the left button leaves the screen
        boolean onClick(View sender);
    }

    /**
     * which is the index of the picked entry in the values array that the dialog showed.
     */
    public interface OptionListener {
        void onOptionSelected(int which);
    }

    /**
     * One object can serve both roles; _showOptionDialog tests for this type with instanceof
     * before it reports a cancel.
     */
    public interface OptionCancelListener extends OptionListener {
        void onOptionCanceled();
    }

    /**
     * In showNoYesDialog and showOkCancelDialog, onCancel runs for the No or Cancel button and
     * also for a cancel by back or an outside touch.
     */
    public interface OkCancelListener {
        void onOk();
        void onCancel();
    }

    /**
     * Cached from App.getInstance() in onCreate; null until then.
     */
    protected App mApp;
    /**
     * mUser, mAccount and mAdmin are read once in onCreate; forceSync and checkUserDataUpdates
     * instead ask mApp for the current user each time.
     */
    protected User mUser;
    protected Account mAccount;
    /**
     * Null when there is no current user.
     */
    protected Admin mAdmin;
    /**
     * Bound by setContentView and null until it runs or when the layout lacks the view, which is
     * why the nav, toolbar and status helpers test for null.
     */
    protected NavigationBar mNavBar;
    protected ToolBar mToolBar;
    protected TextView mStatusBar;
    protected CalendarControl mCalendarControl;
    /**
     * Set to true when the settings screen is opened from the toolbar; this class does not set it
     * back to false.
     */
    protected boolean mRefresh;
    /**
     * When true, system back sends the whole task to the background instead of taking the
     * left-button path.
     */
    protected boolean mSystemBackButtonShouldExitApp;

    /**
     * Starts true; onCreate sets it to false before finishing early, so a subclass can call
     * shouldCreate() after super.onCreate and skip its own setup.
     */
    private boolean mShouldCreate = true;
    /**
     * Changed only through setCurrentActivity; this class never sets it itself.
     */
    private boolean mIsCurrentActivity;
    /**
     * A null left listener means the left button closes the screen; a null right listener means
     * the right button does nothing.
     */
    private OnNavBarClickListener mOnLeftClick;
    private OnNavBarClickListener mOnRightClick;
    /**
     * Non-null only while a progress dialog is showing, which keeps it to one dialog at a time.
     */
    private Dialog mProgress;
    /**
     * Absolute path of the last file made by createImageFile; null until that is called.
     */
    private String mCurrentPhotoPath;

    /**
     * Registered from onCreate to onDestroy, so screens further down the stack also see the
     * downloads; they can ask isCurrentActivity(). A download that changed nothing reaches no
     * screen, so none reloads over the edits it (or an editor above it) has not saved.
     */
    private final BroadcastReceiver mWebServiceReceiver = new BroadcastReceiver() {
        // Runs on the main thread, as a receiver registered without a handler does, so the hooks
        // may touch views directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("eventtype");
            // A broadcast that carries no event type is ignored.
            if (eventType == null)
                return;
            if (eventType.equals("userdataupdates_processed")) {
                // The flag defaults to true, so an event that lacks "hadupdates" still reaches
                // onDataDownload; only an explicit false suppresses it.
                if (intent.getBooleanExtra("hadupdates", true))
                    onDataDownload(intent);
            }
            else if (eventType.equals(WebService.RequestType.GetImage.toString()))
                onPhotoDownload(intent);
            else if (eventType.equals(WebService.RequestType.GetMessages.toString()))
                onMessagesDownload(intent);
            else if (eventType.equals(WebService.RequestType.PostMessages.toString()))
                onMessagesUpload(intent);
            else if (eventType.equals(WebService.RequestType.PostReadMessages.toString()))
                onMessagesMarkedRead(intent);
            else if (eventType.equals(WebService.RequestType.GetAccountInfo.toString()))
                onGetAccountInfo();
        }
    };
    /**
     * Stays false when onCreate returned early, so onDestroy does not unregister a receiver that
     * was never registered, which would throw IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    /**
     * Static so code without an activity instance can reach the app's shared objects; each call
     * goes through App.getInstance().
     */
    public static DbHelper getDb() {
        return App.getInstance().getDb();
    }

    public static WebService getWeb() {
        return App.getInstance().getWebService();
    }

    public static boolean isTimeInClass() {
        return App.getInstance().isTimeInClass();
    }

    /**
     * A null dialog is skipped, and String.valueOf keeps the log call from failing when the
     * exception has no message.
     */
    public static void dismissDialog(DialogInterface dialog) {
        // The window may already be gone when the activity finished meanwhile
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            Log.e("dismissDialog", String.valueOf(e.getLocalizedMessage()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first, as the platform requires, even on the early-finish path.
        super.onCreate(savedInstanceState);
        mApp = App.getInstance();
        mAccount = mApp.getAccount();
        mUser = mApp.getCurrentUser();
        mAdmin = (mUser != null) ? mUser.getAdmin() : null;
        // A screen restored without the home screen has no user state, so it closes.
        if (!mApp.isMainActivityCreated()) {
            Log.e(toString(), "Main Activity not created: finishing!");
            // Cleared before finish() so that subclasses checking shouldCreate() skip their setup.
            mShouldCreate = false;
            finish();
            // Returning here skips registering the receiver, which leaves mReceiverRegistered
            // false.
            return;
        }
        // Matches broadcasts whose action is WebService's fully qualified class name.
        IntentFilter filter = new IntentFilter(WebService.class.getName());
        // From API 33 the three-argument call marks the receiver not exported; below that, the
        // else branch goes through the two-argument override below, which calls super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mWebServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mWebServiceReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        // The flag guard lets onDestroy run after an early finish, and resetting it keeps a second
        // call from unregistering twice.
        if (mReceiverRegistered) {
            unregisterReceiver(mWebServiceReceiver);
            mReceiverRegistered = false;
        }
        // The progress dialog is closed before super.onDestroy so its window is not left attached
        // to a destroyed activity.
        hideProgress();
        super.onDestroy();
    }

    /**
     * The screens' receivers hear the app's own broadcasts only, as mWebServiceReceiver does: from Android 13
     * on, a receiver registered without a flag would be exported to other apps.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Applies to two-argument registrations made by any subclass, not only to
        // mWebServiceReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The views are looked up after inflation; findViewById returns null for any id the layout
        // lacks.
        super.setContentView(layoutResID);
        mNavBar = findViewById(R.id.navbar);
        mToolBar = findViewById(R.id.tcc_toolbar);
        mStatusBar = findViewById(R.id.statusbar);
        // Called after the lookups because it needs mNavBar.
        setNavButtonListeners();
    }

    @Override
    public void onBackPressed() {
        // Otherwise back takes the same path as the left nav button, so mOnLeftClick can keep the
        // screen open; the sender passed is mNavBar, which may be null.
        if (mSystemBackButtonShouldExitApp)
            moveTaskToBack(true);
        else
            _onLeftClick(mNavBar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so fragments and the framework see the result too; only EDIT_PHOTO is
        // handled here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_PHOTO) {
            // RESULT_OK alone is not enough: without data or with "modified" false, the result
            // counts as a cancel.
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("modified", false))
                onPhotoEdit();
            else
                onPhotoCancel();
        }
    }

    //region start and end of a screen

    public boolean shouldCreate() {
        // False only after onCreate finished early or after setShouldCreate(false).
        return mShouldCreate;
    }

    public void setShouldCreate(boolean value) {
        mShouldCreate = value;
    }

    public boolean isCurrentActivity() {
        return mIsCurrentActivity;
    }

    public void setCurrentActivity(boolean value) {
        mIsCurrentActivity = value;
    }

    /**
     * Both the left nav button and onBackPressed (when it does not exit) end here, so an override
     * changes both.
     */
    public void stopActivity() {
        finish();
    }

    public void returnToMainActivity() {
        // App.RELAUNCH_FLAGS decide how the home screen is brought back; this screen then finishes
        // itself.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(App.RELAUNCH_FLAGS);
        startActivity(intent);
        finish();
    }

    /**
     * Goes back to the home screen of the signed-in role, closing every screen above it.
     */
    public void returnToUserActivity() {
        Class<?> home;
        // Each role maps to its own home screen class.
        switch (mApp.getCurrentRole()) {
            case Student: home = StudentActivity.class; break;
            case Parent: home = ParentActivity.class; break;
            case Teacher: home = TeacherActivity.class; break;
            case Admin: home = AdminActivity.class; break;
            // Any role without its own home screen falls back to the home screen via
            // returnToMainActivity.
            default: returnToMainActivity(); return;
        }
        Intent intent = new Intent(this, home);
        // CLEAR_TOP closes the screens above an existing instance, and SINGLE_TOP reuses that
        // instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public boolean isCheckout() {
        return mApp.isCheckout();
    }

    /**
     * Overloads that take no id pass 0, and all but the last pass singleTop false.
     */
    public void startActivity(Class<?> cls, Map<String, Object> extras, boolean slide) {
        startActivity(cls, 0, extras, slide, false);
    }

    public void startActivity(Class<?> cls, long id, Map<String, Object> extras, boolean slide) {
        startActivity(cls, id, extras, slide, false);
    }

    public void startActivity(Class<?> cls, long id, Map<String, Object> extras, boolean slide, boolean singleTop) {
        // SINGLE_TOP reuses the target when it is already on top of the stack.
        Intent intent = _intent(cls, id, extras);
        if (singleTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // overridePendingTransition must follow startActivity to apply to that transition.
        if (slide)
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void startActivityForResult(Class<?> cls, int requestCode, Map<String, Object> extras, boolean slide) {
        startActivityForResult(cls, requestCode, 0, extras, slide);
    }

    public void startActivityForResult(Class<?> cls, int requestCode, long id, Map<String, Object> extras, boolean slide) {
        // The same transition rule holds for the result variant.
        startActivityForResult(_intent(cls, id, extras), requestCode);
        if (slide)
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Each value keeps its own type, since the receivers read them typed (getIntExtra,
     * getLongExtra, getIntegerArrayListExtra...). The id goes along as the long extra "Id".
     */
    private Intent _intent(Class<?> cls, long id, Map<String, Object> extras) {
        Intent intent = new Intent(this, cls);
        // The id is put even when it is 0, so getLongExtra("Id", ...) on the receiving side yields
        // 0 rather than its default when no id was given.
        intent.putExtra("Id", id);
        if (extras != null) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Integer, Long, Boolean and String are all Serializable, so these checks must
                // come before the Serializable branch; otherwise a number would be stored as
                // Serializable and getIntExtra would return its default. Null values and
                // non-Serializable objects are dropped without notice. For example, {"edit" to
                // true, "title" to "Ann"} becomes a boolean extra and a String extra.
                if (value instanceof Integer)
                    intent.putExtra(key, (int) (Integer) value);
                else if (value instanceof Long)
                    intent.putExtra(key, (long) (Long) value);
                else if (value instanceof Boolean)
                    intent.putExtra(key, (boolean) (Boolean) value);
                else if (value instanceof String)
                    intent.putExtra(key, (String) value);
                else if (value instanceof Serializable)     // the lists, read back as ArrayList
                    intent.putExtra(key, (Serializable) value);
            }
        }
        // The intent carries the "Id" extra plus every typed entry that was kept.
        return intent;
    }

    //endregion

    //region nav bar, toolbar and status bar

    public void setLeftButtonOnClickListener(OnNavBarClickListener listener) {
        // Read at click time, so it may be set before or after setContentView.
        mOnLeftClick = listener;
    }

    public void setRightButtonOnClickListener(OnNavBarClickListener listener) {
        mOnRightClick = listener;
    }

    /**
     * Hooks the nav bar buttons to the listeners set above; hideLeftButton/hideRightButton clear
     * the nav bar's own listeners, so this is called again after showing a button.
     */
    public void setNavButtonListeners() {
        // Without a nav bar there is nothing to wire.
        if (mNavBar == null)
            return;
        // The left button goes through _onLeftClick, the same path that onBackPressed takes.
        mNavBar.setLeftButtonOnClickListener(this::_onLeftClick);
        // With no right listener the tap does nothing, and its returned value is ignored.
        mNavBar.setRightButtonOnClickListener(view -> {
            if (mOnRightClick != null)
                mOnRightClick.onClick(view);
        });
    }

    private void _onLeftClick(View view) {
        // A null listener, or one that returns true, closes the screen; returning false keeps it
        // open.
        if (mOnLeftClick == null || mOnLeftClick.onClick(view))
            stopActivity();
    }

    public void addToolbarHelp() {
        if (mToolBar == null)
            return;
        // Opens WebViewActivity on the FAQ file under the resource domain, with no slide
        // transition.
        mToolBar.addButton(ToolbarButton.Name.Help, view -> {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("URL", WebUtils.getResourceDomain() + Utils.faqFileName());
            startActivity(WebViewActivity.class, extras, false);
        });
    }

    /**
     * The settings screen of the signed-in role. mRefresh lets the screen reload on return.
     */
    public void addToolbarSettings() {
        if (mToolBar == null)
            return;
        mToolBar.addButton(ToolbarButton.Name.Settings, view -> {
            // Set before the start so the flag is already true when this screen resumes.
            mRefresh = true;
            // Students and parents are checked first, then school teachers; every other role gets
            // TeacherSettingsActivity.
            startActivity(mApp.isStudentOrParent() ? ContactSettingsActivity.class :
                    mApp.isSchoolTeacher() ? OtherTeacherSettingsActivity.class : TeacherSettingsActivity.class, null, false);
        });
    }

    /**
     * Default of no badge for any toolbar button.
     */
    public int getBadgeNumber(ToolbarButton.Name name) {
        return 0;
    }

    /**
     * Sorts the given list in place by the chosen key (Student.SORT_*), refreshes the list view
     * if one is given, then calls onStudentsSorted.
     */
    protected void addStudentSortButton(ArrayList<Student> students, ListView listView) {
        if (mToolBar == null)
            return;
        // The saved index marks the checked option when the dialog opens.
        mToolBar.addButton(ToolbarButton.Name.Sort, view ->
            showOptionDialog(getString(R.string.sort_by), getResources().getStringArray(R.array.student_sort_options),
                    mApp.getStudentSortIndex(), which -> {
                // The choice is stored in the app before the sort runs, so it outlives this
                // screen.
                mApp.setStudentSortIndex(which);
                Collections.sort(students, new Student.Comparator());
                // A null list view, or an adapter that is not a ListViewAdapter, is left as it is;
                // the list itself is still sorted.
                if (listView != null && listView.getAdapter() instanceof ListViewAdapter)
                    ((ListViewAdapter) listView.getAdapter()).dataSetChanged();
                onStudentsSorted();
            }));
    }

    /**
     * Empty default, called after each sort chosen from the sort button.
     */
    protected void onStudentsSorted() {
    }

    public void setStatusText(String text) {
        // A screen without a status bar ignores the call.
        if (mStatusBar != null)
            mStatusBar.setText(text);
    }

    public void setStatusBackgroundColor(int color) {
        if (mStatusBar != null)
            mStatusBar.setBackgroundColor(color);
    }

    public void showProgress() {
        // A second call while a dialog shows does nothing, and nothing shows while the activity
        // finishes.
        if (mProgress == null && !isFinishing()) {
            mProgress = new Dialog(this);
            mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgress.setContentView(new ProgressBar(this));
            // An outside touch does not close it; hideProgress is the way it goes away.
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
        }
    }

    public void hideProgress() {
        // Clearing the field lets the next showProgress create a new dialog.
        if (mProgress != null) {
            dismissDialog(mProgress);
            mProgress = null;
        }
    }

    //endregion

    //region dialogs

    private AlertDialog.Builder _builder(String message) {
        return new AlertDialog.Builder(this).setMessage(message);
    }

    private AlertDialog _show(AlertDialog.Builder builder) {
        // Showing a dialog on a finishing activity can fail, so nothing is shown and null is
        // returned; callers that keep the dialog must check for null.
        if (isFinishing())
            return null;
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public void showAlert(String message) {
        // The OK button only dismisses the dialog.
        _show(_builder(message).setPositiveButton(R.string.OK, (dialog, which) -> dismissDialog(dialog)));
    }

    public void showAlertStripCode(String message) {
        // Utils.stripCodes runs on the message before it is shown.
        showAlert(Utils.stripCodes(message));
    }

    public AlertDialog showAlertWithStudentPhoto(String message, Student student) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The image view gets the id R.id.photo and a placeholder; with a null student the
        // placeholder stays.
        ImageView photoView = new ImageView(this);
        photoView.setId(R.id.photo);
        photoView.setImageResource(R.drawable.circle448_student);
        layout.addView(photoView);
        // The photo is set without touch handling (false).
        if (student != null)
            student.setPhotoInView(this, layout, false);
        // May return null when the activity is finishing.
        return _show(_builder(message).setView(layout).setPositiveButton(R.string.OK, (dialog, which) -> dismissDialog(dialog)));
    }

    public void showOkDialog(String message, Runnable onOk) {
        // A time of 0 means the dialog stays until OK is pressed.
        showOkDialog(message, 0, onOk);
    }

    /**
     * onOk runs once when the dialog goes away, by OK or, when seconds > 0, after that time.
     */
    public void showOkDialog(String message, long seconds, Runnable onOk) {
        // The OK button has no listener of its own; its dismiss fires the dismiss listener, which
        // runs onOk. When the activity is finishing no dialog is made and onOk does not run.
        AlertDialog dialog = _show(_builder(message).setPositiveButton(R.string.OK, null)
                .setOnDismissListener(d -> onOk.run()));
        // seconds becomes milliseconds: 5 gives a 5000 ms timer on the main looper, which
        // dismisses the dialog and so runs onOk.
        if (dialog != null && seconds > 0)
            new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDialog(dialog), seconds * 1000);
    }

    public void showConfirmDialog(String message, Runnable onOk) {
        // Cancel only dismisses; onOk runs for OK alone.
        _show(_builder(message).setPositiveButton(R.string.OK, (dialog, which) -> onOk.run())
                .setNegativeButton(R.string.Cancel, null));
    }

    /**
     * OK answers through onConfirmClicked(id). A modal dialog cannot be dismissed by back or an
     * outside touch, so it is always answered by a button.
     */
    public void showConfirmDialog(String message, long id, boolean hasCancel, boolean modal) {
        // setCancelable(!modal) is what stops back and outside touches for a modal dialog.
        AlertDialog.Builder builder = _builder(message).setCancelable(!modal)
                .setPositiveButton(R.string.OK, (dialog, which) -> onConfirmClicked(id));
        // Without Cancel, a non-modal dialog can still be closed by back, and then
        // onConfirmClicked is not called.
        if (hasCancel)
            builder.setNegativeButton(R.string.Cancel, null);
        _show(builder);
    }

    /**
     * Same answer path as above, with a title and custom button texts; the cancel button does
     * nothing more than close the dialog.
     */
    public void showConfirmDialog(String message, long id, String title, String okText, String cancelText) {
        _show(_builder(message).setTitle(title)
                .setPositiveButton(okText, (dialog, which) -> onConfirmClicked(id))
                .setNegativeButton(cancelText, null));
    }

    /**
     * Empty default; receives the id passed to showConfirmDialog.
     */
    protected void onConfirmClicked(long id) {
    }

    public void showNoYesDialog(String message, OkCancelListener listener) {
        // A button click dismisses the dialog without cancelling it, so onCancel runs once, either
        // from No or from the cancel listener.
        _show(_builder(message).setPositiveButton(R.string.Yes, (dialog, which) -> listener.onOk())
                .setNegativeButton(R.string.No, (dialog, which) -> listener.onCancel())
                .setOnCancelListener(dialog -> listener.onCancel()));
    }

    public void showOkCancelDialog(String message, OkCancelListener listener) {
        _show(_builder(message).setPositiveButton(R.string.OK, (dialog, which) -> listener.onOk())
                .setNegativeButton(R.string.Cancel, (dialog, which) -> listener.onCancel())
                .setOnCancelListener(dialog -> listener.onCancel()));
    }

    public void showOptionDialog(String title, String[] values, OptionListener listener) {
        // -1 means no entry starts checked.
        _showOptionDialog(title, null, values, null, -1, listener);
    }

    public void showOptionDialog(String title, String[] values, int currentIndex, OptionListener listener) {
        _showOptionDialog(title, null, values, null, currentIndex, listener);
    }

    public void showOptionDialog(String title, int valuesArrayId, OptionListener listener) {
        // The values come from a string-array resource.
        _showOptionDialog(title, null, getResources().getStringArray(valuesArrayId), null, -1, listener);
    }

    public void showOptionDialog(String title, int[] iconIds, int valuesArrayId, OptionListener listener) {
        _showOptionDialog(title, iconIds, getResources().getStringArray(valuesArrayId), null, -1, listener);
    }

    public void showColoredOptionDialog(String title, String[] values, int[] colorIds, OptionListener listener) {
        _showOptionDialog(title, null, values, colorIds, -1, listener);
    }

    /**
     * OptionDialog itself never reports a cancel, so an OptionCancelListener hears of it here:
     * the dialog went away (Cancel, back, outside touch) without a pick.
     */
    private void _showOptionDialog(String title, int[] iconIds, String[] values, int[] colorIds, int currentIndex,
                                   OptionListener listener) {
        // Returns while finishing; an OptionCancelListener then hears nothing at all.
        if (isFinishing())
            return;
        // A one-element array, since lambdas need an effectively final variable; it is set before
        // the listener runs, so the dismiss that follows a pick does not report a cancel.
        final boolean[] picked = {false};
        OptionDialog builder = new OptionDialog(title, iconIds, values, colorIds, currentIndex, this, false, which -> {
            picked[0] = true;
            listener.onOptionSelected(which);
        });
        builder.setOnDismissListener(dialog -> {
            if (!picked[0] && listener instanceof OptionCancelListener)
                ((OptionCancelListener) listener).onOptionCanceled();
        });
        AlertDialog dialog = builder.create();
        // An outside touch cancels and so dismisses, which reaches onOptionCanceled when nothing
        // was picked.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * choiceMode is a ListView.CHOICE_MODE_* value; a single choice answers at the first tap.
     * checked is the name shown checked, or null.
     */
    public void showNamePicker(NameObject.NameType type, int requestCode, int choiceMode, String checked) {
        Intent intent = new Intent(this, NamePicker.class);
        // The name type travels as its integer form.
        intent.putExtra("ListType", type.toInteger());
        intent.putExtra("ChoiceMode", choiceMode);
        // Auto-complete is turned on only for single choice.
        intent.putExtra("AutoComplete", choiceMode == ListView.CHOICE_MODE_SINGLE);
        // The list holds no name or one name, depending on whether checked is null.
        ArrayList<CharSequence> checkedNames = new ArrayList<>();
        if (checked != null)
            checkedNames.add(checked);
        intent.putCharSequenceArrayListExtra("Checked", checkedNames);
        // The picker is a framework fragment shown through getFragmentManager(); its answers come
        // back through the NamePickerListener methods below, which are empty here.
        NamePicker picker = NamePicker.newInstance(intent, requestCode);
        picker.setListener(this);
        picker.show(getFragmentManager(), "NamePicker");
    }

    /**
     * Empty defaults for the NamePicker callbacks.
     */
    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onNamePickerNext(NamePicker picker, int requestCode, Intent intent) {
    }

    @Override
    public void onNameAdded(NamePicker picker, String name, int requestCode) {
    }

    /**
     * Tells that the account's plan does not allow the step; the caller has already refused it.
     * Accounts that can buy may open the purchase page.
     */
    public void showProRequired(String message) {
        AlertDialog.Builder builder = _builder(message);
        // The purchase button is offered only to a teacher or admin who is not an other teacher,
        // and not in review mode; every other case gets a plain OK.
        if (mApp.isTeacherOrAdmin() && !mApp.isOtherTeacher() && !mApp.isReviewMode()) {
            // The button label and the web page title use the same purchase text from the account.
            builder.setPositiveButton(mAccount.getProPurchaseText(), (dialog, which) -> {
                HashMap<String, Object> extras = new HashMap<>();
                extras.put("Title", mAccount.getProPurchaseText());
                extras.put("URL", mApp.getProPurchasePath());
                startActivity(WebViewActivity.class, extras, false);
            });
            builder.setNegativeButton(R.string.Cancel, null);
        } else {
            builder.setPositiveButton(R.string.OK, null);
        }
        _show(builder);
    }

    //endregion

    //region web

    public void addFragment(Fragment fragment, String tag) {
        // commitAllowingStateLoss does not throw when the activity state is already saved; the
        // change may then be lost if the activity is restored.
        getFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    public void removeFragment(Fragment fragment) {
        // A null fragment is ignored.
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    public void checkUserDataUpdates() {
        // Skipped when no user is signed in or while updates are suspended.
        if (mApp.getCurrentUser() != null && !mApp.isSuspendUserDataUpdates())
            getWeb().getUserDataUpdates();
    }

    /**
     * Starts a full download, as after a failed sync (App.showSyncPopup): the download time is
     * reset, a running fetch no longer blocks it, and the sync popup shows while it runs.
     */
    public void forceSync(boolean getMessages) {
        User user = mApp.getCurrentUser();
        if (user == null)
            return;
        // Resetting the download time is what makes the next update request a full one.
        user.resetLastDownloadTime();
        mApp.setGettingUserDataUpdates(false);
        getWeb().getUserDataUpdates();
        mApp.showSyncPopup();
        // Messages are requested after the data request, only when asked for.
        if (getMessages)
            getWeb().getMessages();
    }

    // Leaves time for the posts queued just before (for example a new term) to go out first.
    public void delayForceSync(boolean getMessages) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> forceSync(getMessages), 2000);
    }

    public void syncWithServer() {
        // Local changes are posted first, then the server is asked for updates;
        // checkUserDataUpdates applies its own user and suspension checks.
        getWeb().postUserData();
        checkUserDataUpdates();
    }

    // The popup shows only if the sync is still running by then, so a quick one does not flash it.
    public void showSyncPopupDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> mApp.showSyncPopup(), 1000);
    }

    public void checkDeviceRegistration() {
        // The max-devices check comes first, so at most one of the two alerts shows.
        if (mAccount.hasMaxDevices())
            alertDevicesExceeded();
        else if (mAccount.hasFreeDeviceInUse())
            alertFreeDeviceInUse();
    }

    public void alertDevicesExceeded() {
        showAlert(getString(R.string.devices_exceeded));
    }

    public void alertFreeDeviceInUse() {
        showAlert(getString(R.string.free_device_in_use));
    }

    /**
     * Asks the server for a trial; only its answer can grant one. A grant shows in the account
     * info that is fetched again.
     */
    public void requestProTrial() {
        GetProTrialRequest request = new GetProTrialRequest();
        // The listener reports a refusal or a failure to the user with an alert.
        request.setListener(new WebRequest.WebRequestListener() {
            @Override
            public void webRequestCompleted(WebRequest webRequest, Object result) {
                // Status 0 means the trial was granted; any other status shows the generic failure
                // alert.
                if (((GetProTrialRequest.Response) result).Status == 0)
                    getWeb().getAccountInfo();
                else
                    showAlert(getString(R.string.request_failed));
            }

            @Override
            public void webRequestFailed(WebRequest webRequest, String errorMessage) {
                showAlert(errorMessage);
            }
        });
        // The request starts only here, after its listener is set.
        request.run();
    }

    public void requestPostNotificationsPermission() {
        // Asks only from API 33, only when the permission is not granted, and only when no
        // rationale is due; when the platform says a rationale should show, no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
    }

    // Asks for the camera when needed; the caller then goes on in onRequestPermissionsResult.
    public boolean hasCameraPermission(int requestCode) {
        // Returns true at once when already granted; otherwise the request starts and false tells
        // the caller to wait.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
        return false;
    }

    /**
     * Empty defaults that mWebServiceReceiver calls for the matching event types.
     */
    public void onDataDownload(Intent intent) {
    }

    protected void onPhotoDownload(Intent intent) {
    }

    public void onMessagesDownload(Intent intent) {
    }

    public void onMessagesUpload(Intent intent) {
    }

    public void onMessagesMarkedRead(Intent intent) {
    }

    public void onGetAccountInfo() {
    }

    //endregion

    //region photos, sharing and contact

    /**
     * Opens PhotoActivity on the object's photo: to view it, or to edit it when touchable (a
     * missing or hidden photo goes straight to the source choice). The answer comes back as
     * onPhotoEdit or onPhotoCancel.
     */
    public class PhotoClickListener implements View.OnClickListener {
        /**
         * The photo source, with an optional title for PhotoActivity and two flags that shape the
         * request.
         */
        private final PhotoObject mPhotoObject;
        private final String mParentName;
        private final boolean mTouchable;
        private final boolean mNoPhoto;

        public PhotoClickListener(PhotoObject photoObject, boolean touchable) {
            // No title and noPhoto false.
            this(photoObject, null, touchable, false);
        }

        public PhotoClickListener(PhotoObject photoObject, String parentName, boolean touchable, boolean noPhoto) {
            mPhotoObject = photoObject;
            mParentName = parentName;
            mTouchable = touchable;
            mNoPhoto = noPhoto;
        }

        @Override
        public void onClick(View view) {
            // There is no photo if noPhoto is set, the object reports no image, or getPhoto()
            // returns null.
            boolean hasPhoto = !mNoPhoto && mPhotoObject.hasImage() && mPhotoObject.getPhoto() != null;
            // A view-only listener does nothing when there is nothing to view.
            if (!mTouchable && !hasPhoto)
                return;
            // The object reaches PhotoActivity through the app, not through the intent.
            mApp.setCurrentImageObject(mPhotoObject);
            HashMap<String, Object> extras = new HashMap<>();
            if (mParentName != null)
                extras.put("title", mParentName);
            extras.put("edit", mTouchable);
            // For example, touchable with no photo gives edit true and forceEdit true, while a
            // view-only click on a photo gives edit false and forceEdit false.
            extras.put("forceEdit", mTouchable && !hasPhoto);
            // EDIT_PHOTO routes the answer back through onActivityResult.
            startActivityForResult(PhotoActivity.class, EDIT_PHOTO, extras, false);
        }
    }

    /**
     * Empty defaults for the two photo results.
     */
    protected void onPhotoEdit() {
    }

    protected void onPhotoCancel() {
    }

    public void updateStudentPhoto(Student student, boolean touchable) {
        // Passes no view.
        updateStudentPhoto(student, null, touchable);
    }

    public void updateStudentPhoto(Student student, View view, boolean touchable) {
        // A null student leaves the view as it is.
        if (student != null)
            student.setPhotoInView(this, view, touchable);
    }

    // The camera writes here (PhotoHelper), under the FileProvider's external files path.
    public File createImageFile() throws IOException {
        // Locale.US keeps the stamp in ASCII digits whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds a unique part between prefix and suffix and creates the empty file
        // in the app's external pictures directory.
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        // Kept so getCurrentPhotoPath can return it once the camera has written the file.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void shareScreen() {
        View view = getWindow().getDecorView().getRootView();
        // Bitmap.createBitmap rejects a width or height of 0, which a view not yet laid out
        // reports, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        shareBitmap(bitmap);
    }

    /**
     * Draws every row of the list (at most App.MAX_PRINT_ROWS), not only the visible ones, one
     * below the other, and shares the picture.
     */
    @SuppressWarnings("unchecked")
    public void shareView(RecyclerView view) {
        // The cast is unchecked so fresh holders can be created and bound for any adapter.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        if (adapter == null)
            return;
        // The view's own width is used when it has been laid out, otherwise the screen width.
        int width = view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
        ArrayList<Bitmap> rows = new ArrayList<>();
        int height = 0;
        // Rows past App.MAX_PRINT_ROWS are left out.
        for (int i = 0; i < Math.min(adapter.getItemCount(), App.MAX_PRINT_ROWS); i++) {
            // Fresh holders are created and bound, so the rows shown on screen are not disturbed.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // An exact width and an unspecified height let each row take its natural height.
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, width, row.getMeasuredHeight());
            // A row with zero height still gets a 1-pixel bitmap.
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, row.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(bitmap));
            rows.add(bitmap);
            height += bitmap.getHeight();
        }
        // Rows of 100, 120 and 100 pixels give a 320-pixel image, drawn at tops 0, 100 and 220 on
        // white.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (Bitmap row : rows) {
            canvas.drawBitmap(row, 0, top, null);
            top += row.getHeight();
        }
        shareBitmap(bitmap);
    }

    public void shareBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        try {
            // One fixed file name, so each share overwrites the previous picture.
            File file = new File(getCacheDir(), "share.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The authority is the package name plus ".provider"; FileProvider builds the content
            // URI only for a provider declared with that authority.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants read access to the content URI so the receiving app can open it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.Share)));
        } catch (Exception e) {
            // Any failure, from writing the file to starting the chooser, is shown as a toast.
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty default.
     */
    public void exportCsvForPeriod(Period period) {
    }

    public void emailTeacher(SchoolClass schoolClass) {
        ArrayList<String> emails = new ArrayList<>();
        // Teachers without an e-mail are skipped.
        for (Teacher teacher : getDb().loadClassTeachers(schoolClass)) {
            if (!TextUtils.isEmpty(teacher.getEmail()))
                emails.add(teacher.getEmail());
        }
        // With no e-mail found, a student or guardian who has a class teacher is sent to
        // contactTeacher instead.
        if (emails.isEmpty() && !mApp.isTeacherOrAdmin() && schoolClass.getTeacher() != null)
            // a student's or guardian's data keeps no teacher e-mail: the app writes to the teacher
            contactTeacher(new ArrayList<>(Collections.singletonList(schoolClass.getTeacher())));
        else if (emails.isEmpty())
            showAlert(getString(R.string.no_class_teacher));
        else
            _email(emails.toArray(new String[0]));
    }

    public void emailTeacher(Teacher teacher) {
        // Sends to this one teacher's address.
        _email(new String[]{teacher.getEmail()});
    }

    private void _email(String[] addresses) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type asks for an e-mail app.
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        try {
            // Starting the intent fails when no app can handle it, which shows a toast instead.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.cannot_send_email), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes to one of the teachers through ContactTeacherActivity (by web id); with several the
     * user picks one first.
     */
    public void contactTeacher(ArrayList<Teacher> teachers) {
        // A null or empty list gets the no-teacher alert.
        if (teachers == null || teachers.isEmpty()) {
            showAlert(getString(R.string.no_class_teacher));
        } else if (teachers.size() == 1) {
            _contactTeacher(teachers.get(0));
        } else {
            String[] names = new String[teachers.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = teachers.get(i).getName();
            // which indexes both names and teachers, since names were built in the same order.
            showOptionDialog(getString(R.string.select_teacher), names, which -> _contactTeacher(teachers.get(which)));
        }
    }

    private void _contactTeacher(Teacher teacher) {
        HashMap<String, Object> extras = new HashMap<>();
        // The teacher is passed by web id together with the name, and the screen opens with the
        // slide transition.
        extras.put("TeacherId", teacher.getWebId());
        extras.put("TeacherName", teacher.getName());
        startActivity(ContactTeacherActivity.class, extras, true);
    }

    //endregion
}
