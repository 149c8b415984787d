/*
 * Application singleton that holds the process-wide state of the app: the signed-in account and
 * role, the per-role database helper, the background WebService thread, and many settings backed
 * by preferences. onCreate must run first, because it sets the static singleton, opens the private
 * preferences file and its one shared editor, starts the web service thread, and registers
 * callbacks that track which BaseActivity is in front. Most getters and setters read or write the
 * preferences directly, so those values persist across launches. The current user, the database
 * helper and the sync popup live only in memory. Login state is written by commitAccount and
 * cleared by logout, and the sync popup methods pair a repeating toast with a touch block on the
 * current activity while user data updates are fetched.
 */
package org.zaldatro.trackccforandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.ChangePasswordActivity;
import org.zaldatro.trackccforandroid.activities.MyAccountActivity;
import org.zaldatro.trackccforandroid.objects.Account;
import org.zaldatro.trackccforandroid.objects.Grading.Unit;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.objects.User.Role;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.CalendarControl.CalendarAdapter;

public class App extends Application {
	public final static int WEB_IMAGE_MAX_SIZE = 1024;
	public final static int MAX_PRINT_ROWS = 100;
	/**
	 * The combined flags start the activity in a new task and clear the existing one, so a
	 * relaunched activity becomes the only entry on the back stack.
	 */
	public final static int RELAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;

	/**
	 * These are defaults until onCreate reads the installed package info. appVersion can then be
	 * replaced by a stored override (see setAppVersion), while buildVersion stays the installed
	 * versionName. If the package lookup fails, all of them keep these defaults.
	 */
	public static String appVersion = "1.0.0";
	public static String packageName = "org.zaldatro.trackccforandroid";
	public static String buildVersion = "1.0.0";
	public static int appVersionCode = 0;

	public static String assertionFailure = "Assertion Failure";
	/**
	 * Reset to 0 by AppLifecycleListener.onStart each time the whole process comes back to the
	 * foreground.
	 */
	private static int assertCount = 0;

	/**
	 * Returns the instance stored in onCreate, and null if onCreate has not run yet.
	 */
	public static App getInstance() {
		return singleton;
	}

	/**
	 * Returns the same object as getInstance, typed as a Context for callers that only need
	 * resources or system services.
	 */
	public static Context getContext() {
		return singleton;
	}

	public static int getAssertCount() {
		return assertCount;
	}

	public static void setAssertCount(int value) {
		assertCount = value;
	}

	/**
	 * Prefers the user-visible device name from global settings, which can only be read on API 25
	 * (N_MR1) and above. When that is missing or empty, it falls back to getDeviceType: for
	 * example, maker "Maker" and model "M1" with no name give "Maker M1".
	 */
	public static String getDeviceName() {
		String name = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			name = Settings.Global.getString(getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
		if (TextUtils.isEmpty(name))
			name = getDeviceType();
		return name;
	}

	public static String getDeviceType() {
		// Adds the " (FakeID)" suffix whenever a generated id is stored, which signals that
		// deviceId() is not reporting the system ANDROID_ID.
		return Build.MANUFACTURER + " " + Build.MODEL + (App.getInstance().hasFakeId() ? " (FakeID)" : "");
	}

	/**
	 * A missing installer package name is treated as a private build. TextUtils.isEmpty covers
	 * both a null and an empty result.
	 */
	public static boolean isPrivateBuild() {
		return TextUtils.isEmpty(
				getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName()));
	}

	/**
	 * Keeps only the screen size bits. LARGE and XLARGE count as a tablet; SMALL, NORMAL and
	 * undefined do not.
	 */
	public static boolean isTablet() {
		int size = getContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True when the recorded installer matches the fixed store package name, or when the
	 * manufacturer string, compared in lower case, starts with the fixed prefix. Either test alone
	 * is enough.
	 */
	public static boolean isAmazon() {
		return ("com.amazon.venezia".equals(
				getContext().getPackageManager().getInstallerPackageName("org.zaldatro.trackccforandroid"))) ||
				(Build.MANUFACTURER.toLowerCase().startsWith("amazon"));
	}

	/**
	 * Chooses a page under the web service domain by role. Admins get the licenses page, accounts
	 * that allow teacher pro get the subscription history, and everyone else gets the admin
	 * subscription history. mAccount must be non-null, which onCreate ensures.
	 */
	public String getProPurchasePath() {
		String purchasePath;
		if (isAdmin())
			 purchasePath = WebUtils.getWsDomain() + "schooladmins/licenses?apphost=1";
		else if (mAccount.allowTeacherPro())
			purchasePath = WebUtils.getWsDomain() + "members/secure/subscribehistory";
		else
			purchasePath = WebUtils.getWsDomain() + "members/secure/adminsubhistory";
		return purchasePath;
	}

	/**
	 * While true, starting a BaseActivity no longer calls checkUserDataUpdates in
	 * onActivityStarted.
	 */
	private boolean mSuspendUserDataUpdates = false;
	public boolean isSuspendUserDataUpdates() {
		return mSuspendUserDataUpdates;
	}

	public void setSuspendUserDataUpdates(boolean value) {
		mSuspendUserDataUpdates = value;
	}

	/**
	 * True while user data is being downloaded. showSyncPopup only starts while it is set, each
	 * toast tick ends the popup once it clears, and both logout and the sync timeout reset it.
	 */
	private boolean mGettingUserDataUpdates = false;
	public boolean isGettingUserDataUpdates() {
		return mGettingUserDataUpdates;
	}

	public void setGettingUserDataUpdates(boolean value) {
		mGettingUserDataUpdates = value;
	}

	private boolean mProcessingUserDataUpdates = false;
	public boolean isProcessingUserDataUpdates() {
		return mProcessingUserDataUpdates;
	}

	public void setProcessingUserDataUpdates(boolean value) {
		mProcessingUserDataUpdates = value;
	}

	/**
	 * The toast currently on screen for the sync popup. It is replaced on every tick and cancelled
	 * on dismissal.
	 */
	private Toast mSyncPopup;
	public Toast getSyncPopup() {
		return mSyncPopup;
	}
	public void setSyncPopup(Toast value) {
		mSyncPopup = value;
	}
	/**
	 * Wall-clock time in ms at which the current popup sequence began; _getSyncPopupExtraTime
	 * measures from it.
	 */
	private long mSyncPopupTime;
	public long getSyncPopupTime() {
		return mSyncPopupTime;
	}
	public void setSyncPopupTime(long value) {
		mSyncPopupTime = value;
	}
	/**
	 * Non-null while a popup sequence runs. This also stops showSyncPopup from starting a second
	 * sequence on top of it.
	 */
	private CountDownTimer mSyncPopupRefreshTimer;
	public CountDownTimer getSyncPopupRefreshTimer() {
		return mSyncPopupRefreshTimer;
	}
	public void setSyncPopupRefreshTimer(CountDownTimer value) {
		mSyncPopupRefreshTimer = value;
	}

	/**
	 * Created in onCreate and released in onTerminate.
	 */
	private SoundPoolPlayer spp;

	/**
	 * The order matters. The singleton is set before anything that may call getInstance or
	 * getContext, and the preferences are opened before the account, role and version are read
	 * from them. The web service thread is started before the version request at the end, which
	 * runs on the main thread half a second after onCreate returns.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();

		singleton = this;

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCrashlyticsCollectionEnabled(true);
		if (getAccountName() != null)
			crashlytics.setUserId(getAccountName());

		sharedPreferences = getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
		// One editor serves the whole process and every setter. Most setters use apply() for
		// asynchronous writes, while the account, logout and version paths use commit() to write
		// synchronously.
		sharedPreferencesEditor = sharedPreferences.edit();

		spp = new SoundPoolPlayer(this);

		// Observes the whole process rather than single activities, so
		// AppLifecycleListener.onStart runs only when the app as a whole returns to the
		// foreground.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
		lifecycleCallbacks = new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				if (activity instanceof BaseActivity) {
					BaseActivity baseActivity = (BaseActivity)activity;
					baseActivity.setCurrentActivity(true);
					mCurrentActivity = baseActivity;
					mLastActivity = baseActivity;
					if (!mSuspendUserDataUpdates && !(activity instanceof MyAccountActivity) &&
						!(activity instanceof ChangePasswordActivity))
						baseActivity.checkUserDataUpdates();
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (activity instanceof BaseActivity) {
					BaseActivity baseActivity = (BaseActivity)activity;
					baseActivity.setCurrentActivity(false);
					if (baseActivity == mCurrentActivity)
						mCurrentActivity = null;
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		};
		registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// Installs a process-wide in-memory cookie store, so java.net URL connections keep and
		// resend cookies across requests.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);

		PackageManager pm = getPackageManager();
		packageName = getPackageName();

		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			buildVersion = pi.versionName;
			appVersionCode = pi.versionCode;
			// A version saved under versionKey overrides the installed versionName; with nothing
			// saved, the installed name is used.
			appVersion = sharedPreferences.getString(versionKey, buildVersion);
		} catch (PackageManager.NameNotFoundException e) {
		}

		mAccount = new Account();
		accountName = sharedPreferences.getString("AccountName", null);
		accountPassword = sharedPreferences.getString("AccountPassword", null);
		// Falls back to Guest when no role has been saved.
		currentRole = User.Role.fromInteger(sharedPreferences.getInt("AccountRole", Role.Guest.toInteger()));
		// Stored as a hex string under the BTNFC key on every launch, replacing any value saved
		// there before.
		byte[] defaultCards = { (byte)0xff, (byte)0x82, 0x00, 0x00, 0x06, (byte)0xd3, (byte)0xf7, (byte)0xd3, (byte)0xf7, (byte)0xd3, (byte)0xf7 };
		sharedPreferencesEditor.putString("BTNFC", Utils.bytesToHexString(defaultCards));
		sharedPreferencesEditor.apply();

		objectStore = new HashMap<>();

		// The service runs on its own named thread, started here and quit in onTerminate.
		mWebService = new WebService("WebServiceThread");
		mWebService.start();

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> mWebService.getAppVersion(), 500);
	}

	@Override
	public final void onTerminate(){
		super.onTerminate();
		mWebService.quit();
		if (mDb != null)
			closeDatabase();
		spp.release();
		unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	/**
	 * Each role maps to its own database file, so data for different roles never shares a
	 * database. mDbRole records the requested role even when it falls to the default branch.
	 */
	public void setDatabaseForRole(Role aRole) {
		mDbRole = aRole;
		String zaldaTroDatabaseName;
		switch (mDbRole) {
			case Admin:
				zaldaTroDatabaseName = DbHelper.ADMIN_DBNAME;
				break;
			case Teacher:
				zaldaTroDatabaseName = DbHelper.TEACHER_DBNAME;
				break;
			case Parent:
				zaldaTroDatabaseName = DbHelper.PARENT_DBNAME;
				break;
			case Student:
				zaldaTroDatabaseName = DbHelper.STUDENT_DBNAME;
				break;
			// Any other role, such as Guest, is reported through Utils.wtf and then uses the
			// student database.
			default:
				Utils.wtf();
				zaldaTroDatabaseName = DbHelper.STUDENT_DBNAME;
				break;
		}
		// The helper is reopened only when none exists or the wanted file name differs from the
		// current one, compared ignoring case. For example, switching from Teacher to Parent
		// closes the teacher helper and opens the parent one, while a second call for Teacher
		// reuses the open helper.
		if ((mDb == null) || !zaldaTroDatabaseName.equalsIgnoreCase(DbHelper.getZaldaTroDatabaseName())) {
			if (mDb != null)
				closeDatabase();
			DbHelper.setZaldaTroDatabaseName(zaldaTroDatabaseName);
			mDb = new DbHelper(getApplicationContext());
		}
		// The table layout is verified on every call, even when the helper was reused. If
		// verification fails, all tables are dropped.
		final DbContract dbContract = new DbContract();
		if (!dbContract.verifyTables(mDb.getDb()))
			mDb.dropAll(mDb.getDb());
	}

	public Role getDbRole() { return mDbRole; }

	/**
	 * The selected date is stored only as epoch milliseconds. The int and calendar accessors
	 * convert through Utils and Calendars, so all the views stay consistent. Before any date is
	 * set, the value is 0, the epoch.
	 */
	public long getDateMillis() { return mDateMillis; }
	public int getDateInt() { return Utils.dateIntFromDate(getDate()); }
	public void setDateInt(int dateInt) { setDate(Utils.dateFromDateInt(dateInt)); }
	public void setDateMillis(long value) { mDateMillis = value; }
	public GregorianCalendar getDate() { return Calendars.of(mDateMillis); }
	public void setDate(GregorianCalendar date) { mDateMillis = date.getTimeInMillis(); }

	public WebService getWebService() { return mWebService; }
	public SharedPreferences getPreferences() { return sharedPreferences; }
	public SharedPreferences.Editor getPreferencesEditor() { return sharedPreferencesEditor; }

	/**
	 * Stores a random UUID that from then on replaces the ANDROID_ID in deviceId and adds the
	 * suffix in getDeviceType. Nothing in this class removes it, and each call replaces the
	 * previous id.
	 */
	public void generateFakeId() {
		sharedPreferencesEditor.putString("FakeId", UUID.randomUUID().toString());
		sharedPreferencesEditor.apply();
	}

	public boolean hasFakeId() {
		return (sharedPreferences.getString("FakeId", null) != null);
	}

	/**
	 * Returns the generated id when one exists, and otherwise the system ANDROID_ID.
	 */
	public String deviceId() {
		String fakeId = sharedPreferences.getString("FakeId", null);
		if (fakeId != null)
			return fakeId;
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getLatestAppVersion() { return sharedPreferences.getString("LatestAppVersion", null); }
	public void setLatestAppVersion(String value) {
		sharedPreferencesEditor.putString("LatestAppVersion", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * True when the running version compares greater than the latest version stored from the
	 * server. For example, running 2.1.0 against a latest of 2.0.5 gives true. Returns false when
	 * no latest version has been stored, or when building or comparing either Version throws.
	 */
	public boolean isReviewMode() {
		if (getLatestAppVersion() == null)
			return false;
		try {
			return (new Version(getAppVersion()).compareTo(new Version(getLatestAppVersion())) > 0);
		} catch (Exception e) {
			Log.e("isReviewMode", e.getLocalizedMessage(), e);
			return false;
		}
	}

	/**
	 * Expects setDatabaseForRole to have run first. If no helper is open, it reports through
	 * Utils.wtf and opens one on whatever database name DbHelper currently holds, so it never
	 * returns null.
	 */
	public DbHelper getDb() {
		if (mDb == null) {
			Utils.wtf();
			mDb = new DbHelper(getApplicationContext());
		}
		return mDb;
	}

	/**
	 * Unlike getDb, returns null instead of opening a helper when none is open.
	 */
	public DbHelper _getDb() { return mDb; }

	/**
	 * mDb must be non-null when this is called, because it is dereferenced without a check.
	 * Callers in this class test for that first.
	 */
	public void closeDatabase() {
		mDb.close();
		mDb = null;
	}

	public boolean isMainActivityCreated() {
		return mainActivityCreated;
	}

	public void setMainActivityCreated(boolean value) { mainActivityCreated = value; }

	public Account getAccount() {
		return mAccount;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * Both a null and an empty name count as no account.
	 */
	public boolean hasAccount() { return !TextUtils.isEmpty(accountName); }

	public void setAccountName(String value) {
		accountName = value;
	}

	public String getAccountPassword() {
		return accountPassword;
	}

	public void setAccountPassword(String value) {
		accountPassword = value;
	}

	public Role getCurrentRole() {
		return currentRole;
	}

	public void setCurrentRole(Role value) { currentRole = value; }

	public boolean isAdmin() {
		return getCurrentRole() == Role.Admin;
	}

	public boolean isTeacher() {
		return getCurrentRole() == Role.Teacher;
	}

	public boolean isTeacherOrAdmin() {
		return isTeacher() || isAdmin();
	}

	public boolean isParent() {
		return getCurrentRole() == Role.Parent;
	}

	public boolean isStudent() {
		return getCurrentRole() == Role.Student;
	}

	public boolean isStudentOrParent() {
		return isStudent() || isParent();
	}

	public boolean isFirstSchoolTerm() {
		return mIsFirstSchoolTerm;
	}

	public void setFirstSchoolTerm(boolean value) {
		mIsFirstSchoolTerm = value;
	}

	public boolean isListAllTerm() {
		return mListAllTerm;
	}

	public void setListAllTerm(boolean value) {
		this.mListAllTerm = value;
	}

	public boolean isPostDefaults() {
		return mPostDefaults;
	}

	public void setPostDefaults(boolean value) {
		this.mPostDefaults = value;
	}

	public boolean isFetchIds() {
		return mFetchIds;
	}

	public void setFetchIds(boolean value) {
		this.mFetchIds = value;
	}

	/**
	 * Uses commit so the credentials and role are on disk before this returns; a null role is
	 * saved as Guest. When a name is set, Crashlytics is tagged with it and a push token is
	 * requested, except for sample users. A null current user still requests a token.
	 */
	public void commitAccount() {
		sharedPreferencesEditor.putString("AccountName", accountName);
		sharedPreferencesEditor.putString("AccountPassword", accountPassword);
		sharedPreferencesEditor.putInt("AccountRole", (currentRole == null) ? Role.Guest.toInteger() : currentRole.toInteger());
		sharedPreferencesEditor.commit();

		if (accountName != null) {
			FirebaseCrashlytics.getInstance().setUserId(accountName);

			if ((currentUser == null) || !currentUser.isSample())
				requestDeviceToken();
		}
	}

	public void logout() {
		logout(true);
	}

	public void logout(boolean closeDb) {
		// The last real credentials are kept (committed, as the token delete reads them from the
		// preferences), and the server token deleted, before the fields below are cleared. Both
		// steps are skipped for sample users.
		if ((currentUser != null) && !currentUser.isSample()) {
			sharedPreferencesEditor.putString("LastAccountName", accountName);
			sharedPreferencesEditor.putString("LastAccountPassword", accountPassword);
			sharedPreferencesEditor.commit();
		}

		if ((currentUser != null) && !currentUser.isSample())
			mWebService.deleteDeviceToken();

		// Because commitAccount then writes a null name and password with the Guest role, the next
		// launch starts signed out. No token is requested, since the name is null.
		accountName = null;
		accountPassword = null;
		currentRole = Role.Guest;
		currentUser = null;
		setOtherTeacherWebId(0);
		setAdminAsTeacherWebId(0);
		setAdminAsTeacherUserWebId(0);
		commitAccount();

		// The account data and the web service's posts, gets and user data updates are cleared, so
		// nothing from the old session is sent or applied later.
		mAccount.clear();
		mWebService.clearPosts();
		mWebService.clearGets();
		mWebService.clearUserDataUpdates();
		setGettingUserDataUpdates(false);
		setOtherTeacherWebId(0);

		// Tables are emptied even when the helper stays open (closeDb false), so a database kept
		// open holds none of the previous user's rows.
		if (mDb != null) {
			mDb.clearAll();
			if (closeDb)
				closeDatabase();
		}

		setStudentSortIndex(0);
		sharedPreferencesEditor.remove("SelectedStudentName");
		sharedPreferencesEditor.commit();

		// Resets the school term flag so the next session starts at the first term.
		getInstance().setFirstSchoolTerm(true);
	}

	@SuppressLint("CommitPrefEdits")
	public void clearPreviousUserPreferences() {
		String previousUserPreferences[] = new String[] {
				"StudentSortIndex",
				"Checkout",
				"AttendanceView",
				"BehaviorView",
				"GradingView",
				"Percent",
				"GradingUnit",
				"RemindSMSExpired",
				"LastSMSAlertDate",
				"RemindExpired",
				"LastExpiredAlertDate",
				"OtherTeacherID",
				"OtherTeacherName",
				"SavedTermName",
				"NextRequestReviewDate",
				"MyCalendar",
				"RegistrationsView",
				"StudentIds",
				"TeacherInfoView",
				"ClassView"
		};

		for (String constant : previousUserPreferences)
			sharedPreferencesEditor.remove(constant);
		sharedPreferencesEditor.commit();
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User value) {
		currentUser = value;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * A non-empty value becomes an override that persists under versionKey and is read back by
	 * onCreate. A null or empty value removes the override and falls back to the installed build
	 * version.
	 */
	public void setAppVersion(String value) {
		if (!TextUtils.isEmpty(value)) {
			appVersion = value;
			sharedPreferencesEditor.putString(versionKey, value);
		} else {
			appVersion = buildVersion;
			sharedPreferencesEditor.remove(versionKey);
		}
		sharedPreferencesEditor.commit();
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	private boolean mSuppressUserSave = false;

	public boolean isSuppressUserSave() { return mSuppressUserSave; }

	/**
	 * Asserts that each call actually changes the flag, so begin and end calls must alternate and
	 * cannot be nested. Turning suppression off saves the current user once, if there is one.
	 */
	private void _setSuppressUserSave(boolean value) {
		Utils.assertTrue(value != mSuppressUserSave);
		mSuppressUserSave = value;
		if (!value) {
			final User user = getCurrentUser();
			if (user != null)
				user.save();
		}
	}

	/**
	 * Opens a database transaction and suppresses user saves. It must be paired with endFastSave.
	 */
	public void beginFastSave() {
		if (getDb() != null) {
			getDb().beginTransaction();
			_setSuppressUserSave(true);
		}
	}

	/**
	 * The user is saved before the transaction is marked successful and ended, so that save runs
	 * while the transaction is still open. The transaction is always marked successful here.
	 */
	public void endFastSave() {
		if (getDb() != null) {
			_setSuppressUserSave(false);
			getDb().setTransactionSuccessful();
			getDb().endTransaction();
		}
	}

	public SoundPoolPlayer getSpp() {
		return spp;
	}

	/**
	 * The object is stored under itself as the key, so findObject(value) and releaseObject(value)
	 * rely on its equals and hashCode. Retaining an equal object replaces the earlier entry.
	 */
	public void retainObject(Object value) {
		objectStore.put(value, value);
	}

	/**
	 * Keyed variant: release it with releaseObject(key), since here the value itself is not a key.
	 */
	public void retainObject(String key, Object value) {
		objectStore.put(key, value);
	}

	public void releaseObject(Object value) {
		objectStore.remove(value);
	}

	public Object findObject(Object value) {
		return objectStore.get(value);
	}

	/**
	 * Returns a live view of the map's values, not a copy, so it changes as objects are retained
	 * or released.
	 */
	public Collection<Object> getObjects() {
		return objectStore.values();
	}

	/**
	 * The offset from UTC in ms at the current instant, including daylight saving. For example,
	 * UTC+2 gives 7200000. Comparing it with getLastTimeZone shows whether the zone has changed.
	 */
	public int getCurrentTimeZone() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public int getLastTimeZone() {
		return sharedPreferences.getInt("LastTimeZone", 0);
	}

	public void setLastTimeZone(int value) {
		sharedPreferencesEditor.putInt("LastTimeZone", value);
		sharedPreferencesEditor.apply();
	}

	public int getStudentSortIndex() {
		return sharedPreferences.getInt("StudentSortIndex", 0);
	}

	public void setStudentSortIndex(int value) {
		sharedPreferencesEditor.putInt("StudentSortIndex", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * The stored flag counts only while the check-in/out button is shown; isCheckoutRaw skips that
	 * check.
	 */
	public boolean isCheckout() {
		return showCheckInOutButton() && sharedPreferences.getBoolean("Checkout", false);
	}
	public boolean isCheckoutRaw() {
		return sharedPreferences.getBoolean("Checkout", false);
	}
	public void setCheckout(boolean value) {
		sharedPreferencesEditor.putBoolean("Checkout", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * Both buttons must be enabled and the attendance view must be off before the stored flag
	 * counts. For example, a stored true with the attendance view on still returns false.
	 */
	public boolean isTimeInClass() {
		return showTimeInClassButton() && showCheckInOutButton() && !isAttendanceView() && sharedPreferences.getBoolean("TimeInClass", false);
	}

	public void setTimeInClass(boolean value) {
		sharedPreferencesEditor.putBoolean("TimeInClass", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isShowSeconds() {
		return true;
	}

	/**
	 * When the current user has a teacher, that teacher's settings decide. Otherwise the button
	 * shows only if the database has checkouts, and getDb opens a helper through Utils.wtf if none
	 * is open.
	 */
	public boolean showTimeInClassButton() {
		if (getCurrentUser() != null && getCurrentUser().getTeacher() != null)
			return getCurrentUser().getTeacher().getSettings().isShowTimeInClassButton();
		return getDb() != null && getDb().hasCheckouts();
	}

	public boolean showCheckInOutButton() {
		if (getCurrentUser() != null && getCurrentUser().getTeacher() != null)
			return getCurrentUser().getTeacher().getSettings().isShowCheckoutView();
		return getDb() != null && getDb().hasCheckouts();
	}

	public boolean isTeacherInfoView() { return sharedPreferences.getBoolean("TeacherInfoView", false); }
	public void setTeacherInfoView(boolean value) {
		sharedPreferencesEditor.putBoolean("TeacherInfoView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isClassInfoView() { return sharedPreferences.getBoolean("ClassInfoView", false); }
	public void setClassInfoView(boolean value) {
		sharedPreferencesEditor.putBoolean("ClassInfoView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isAttendanceView() {
		return sharedPreferences.getBoolean("AttendanceView", false);
	}

	public void setAttendanceView(boolean value) {
		sharedPreferencesEditor.putBoolean("AttendanceView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isAikaView() {
		return sharedPreferences.getBoolean("AikaView", false);
	}

	public void setAikaView(boolean value) {
		sharedPreferencesEditor.putBoolean("AikaView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isBehaviorView() {
		return sharedPreferences.getBoolean("BehaviorView", false);
	}

	public void setBehaviorView(boolean value) {
		sharedPreferencesEditor.putBoolean("BehaviorView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isGradingView() {
		return sharedPreferences.getBoolean("GradingView", false);
	}

	public void setGradingView(boolean value) {
		sharedPreferencesEditor.putBoolean("GradingView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isStatisticsView() { return sharedPreferences.getBoolean("StatisticsView", false); }

	public void setStatisticsView(boolean value) {
		sharedPreferencesEditor.putBoolean("StatisticsView", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * Unlike the other view flags, the event view defaults to on.
	 */
	public boolean isEventView() { return sharedPreferences.getBoolean("EventView", true); }

	public void setEventView(boolean value) {
		sharedPreferencesEditor.putBoolean("EventView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isShowPercent() {
		return sharedPreferences.getBoolean("Percent", false);
	}

	public void setShowPercent(boolean value) {
		sharedPreferencesEditor.putBoolean("Percent", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isPrivateNotes() { return sharedPreferences.getBoolean("PrivateNotes", false); }

	public void setPrivateNotes(boolean value) {
		sharedPreferencesEditor.putBoolean("PrivateNotes", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isStudentPrivateCalendar() {
		return sharedPreferences.getBoolean("StudentPrivateCalendar", false);
	}

	public void setStudentPrivateCalendar(boolean value) {
		sharedPreferencesEditor.putBoolean("StudentPrivateCalendar", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isAllSchoolCalendar() {
		return sharedPreferences.getBoolean("AllSchoolCalendar", false);
	}

	public void setAllSchoolCalendar(boolean value) {
		sharedPreferencesEditor.putBoolean("AllSchoolCalendar", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isRegistrationsView() { return sharedPreferences.getBoolean("RegistrationsView", false); }

	public void setRegistrationsView(boolean value) {
		sharedPreferencesEditor.putBoolean("RegistrationsView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isClassView() { return sharedPreferences.getBoolean("ClassView", false); }

	public void setClassView(boolean value) {
		sharedPreferencesEditor.putBoolean("ClassView", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isUploadPopup() {
		return sharedPreferences.getBoolean("UploadPopup", false);
	}

	/**
	 * Asserts that the user is acting as a school teacher, which means an other-teacher id or an
	 * admin-as-teacher id is stored.
	 */
	public void setUploadPopup(boolean value) {
		Utils.assertTrue(isSchoolTeacher());
		sharedPreferencesEditor.putBoolean("UploadPopup", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isAudibleBehaviorFeedback() {
		Utils.assertTrue(isSchoolTeacher());
		return sharedPreferences.getBoolean("AudibleBehaviorFeedback", true);
	}

	public void setAudibleBehaviorFeedback(boolean value) {
		Utils.assertTrue(isSchoolTeacher());
		sharedPreferencesEditor.putBoolean("AudibleBehaviorFeedback", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * Stored as the unit's int value and mapped back through Unit.fromInt. An unset key reads as
	 * 0.
	 */
	public Unit getGradingUnit() {
		return Unit.fromInt(sharedPreferences.getInt("GradingUnit", 0));
	}

	public void setGradingUnit(Unit value) {
		sharedPreferencesEditor.putInt("GradingUnit", value.intValue());
		sharedPreferencesEditor.apply();
	}

	public PhotoObject getCurrentImageObject() { return mCurrentImageObject; }

	public void setCurrentImageObject(PhotoObject value) { mCurrentImageObject = value; }

	public String getMessageFileName() { return mMessageFileName; }
	public void setMessageFileName(String value) { mMessageFileName = value; }

	public byte[] getMessageData() { return mMessageData; }
	public void setMessageData(byte[] value) { mMessageData = value; }

	public CalendarAdapter getCurrentCalendarAdapter() { return mCurrentCalendarAdapter; }
	public void setCurrentCalendarAdapter(CalendarAdapter value) { mCurrentCalendarAdapter = value; }

	public long getAdminAsTeacherWebId() {
		return sharedPreferences.getLong("AdminAsTeacherID", 0);
	}

	/**
	 * An other-teacher id takes precedence, and an admin-as-teacher id is asserted to be unset
	 * alongside it. Otherwise the admin-as-teacher id is returned. For example, other-teacher id 0
	 * with admin id 42 returns 42, and 0 is returned when neither is set.
	 */
	public long getSchoolTeacherWebId() {
		if (getOtherTeacherWebId() != 0) {
			Utils.assertTrue(getAdminAsTeacherWebId() == 0);
			return getOtherTeacherWebId();
		}
		return getAdminAsTeacherWebId();
	}

	public void setAdminAsTeacherWebId(long value) {
		sharedPreferencesEditor.putLong("AdminAsTeacherID", value);
		sharedPreferencesEditor.apply();
	}

	public long getAdminAsTeacherUserWebId() {
		return sharedPreferences.getLong("AdminAsTeacherUserID", 0);
	}

	public void setAdminAsTeacherUserWebId(long value) {
		sharedPreferencesEditor.putLong("AdminAsTeacherUserID", value);
		sharedPreferencesEditor.apply();
	}

	public String getAdminAsTeacherTitle() {
		return sharedPreferences.getString("AdminAsTeacherTitle", "");
	}

	public void setAdminAsTeacherTitle(String value) {
		sharedPreferencesEditor.putString("AdminAsTeacherTitle", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * Stored as an int and widened to long on return.
	 */
	public long getOtherTeacherWebId() {
		return sharedPreferences.getInt("OtherTeacherID", 0);
	}

	public void setOtherTeacherWebId(int value) {
		sharedPreferencesEditor.putInt("OtherTeacherID", value);
		sharedPreferencesEditor.apply();
	}

	public String getOtherTeacherName() {
		return sharedPreferences.getString("OtherTeacherName", "");
	}

	public void setOtherTeacherName(String value) {
		sharedPreferencesEditor.putString("OtherTeacherName", value);
		sharedPreferencesEditor.apply();
	}

	public String getSelectedStudentName() {
		return sharedPreferences.getString("SelectedStudentName", "");
	}

	public void setSelectedStudentName(String value) {
		sharedPreferencesEditor.putString("SelectedStudentName", value);
		sharedPreferencesEditor.apply();
	}

	public String getSavedTermName() {
		return sharedPreferences.getString("SavedTermName", null);
	}

	public void setSavedTermName(String value) {
		sharedPreferencesEditor.putString("SavedTermName", value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * The mode is marked only by a stored nonzero id; 0 means off.
	 */
	public boolean isAdminAsTeacher() {
		return getAdminAsTeacherWebId() != 0;
	}

	public boolean isOtherTeacher() {
		return getOtherTeacherWebId() != 0;
	}

	public boolean isSchoolTeacher() {
		return (isOtherTeacher() || isAdminAsTeacher());
	}

	public boolean isTeacherAsStudent() { return mIsTeacherAsStudent; }

	public void setTeacherAsStudent(boolean value) {
		mIsTeacherAsStudent = value;
	}

	public boolean remindSMSExpired() {
		return sharedPreferences.getBoolean("RemindSMSExpired", true);
	}

	public void setRemindSMSExpired(boolean value) {
		sharedPreferencesEditor.putBoolean("RemindSMSExpired", value);
		sharedPreferencesEditor.apply();
	}

	public long getLastSMSAlertDate() { return sharedPreferences.getLong("LastSMSAlertDate", 0); }
	public void setLastSMSAlertDate(long value) {
		sharedPreferencesEditor.putLong("LastSMSAlertDate", value);
		sharedPreferencesEditor.apply();
	}

	public boolean remindExpired() {
		return sharedPreferences.getBoolean("RemindExpired", true);
	}

	public void setRemindExpired(boolean value) {
		sharedPreferencesEditor.putBoolean("RemindExpired", value);
		sharedPreferencesEditor.apply();
	}

	public long getLastExpiredAlertDate() { return sharedPreferences.getLong("LastExpiredAlertDate", 0); }
	public void setLastExpiredAlertDate(long value) {
		sharedPreferencesEditor.putLong("LastExpiredAlertDate", value);
		sharedPreferencesEditor.apply();
	}

	public long getLastVersionAlertDate() { return sharedPreferences.getLong("LastVersionAlertDate", 0); }
	public void setLastVersionAlertDate(long value) {
		sharedPreferencesEditor.putLong("LastVersionAlertDate", value);
		sharedPreferencesEditor.apply();
	}

	public String remindVersion() {
		return sharedPreferences.getString("RemindVersion", "0");
	}

	public void setRemindVersion(String value) {
		sharedPreferencesEditor.putString("RemindVersion", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isUnregisteredDevice() {
		return mIsUnregisteredDevice;
	}
	public void setUnregisteredDevice(boolean value) {
		mIsUnregisteredDevice = value;
	}

	public boolean isInvalidLogin() {
		return mIsInvalidLogin;
	}
	public void setInvalidLogin(boolean value) {
		mIsInvalidLogin = value;
	}

	public boolean isBarcodeScanner() {
		return sharedPreferences.getBoolean("BarcodeScanner", false);
	}

	public void setBarcodeScanner(boolean value) {
		sharedPreferencesEditor.putBoolean("BarcodeScanner", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isBluetoothScanner() {
		return sharedPreferences.getBoolean("BluetoothScanner", false);
	}

	public void setBluetoothScanner(boolean value) {
		sharedPreferencesEditor.putBoolean("BluetoothScanner", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isNfcReader() {
		return sharedPreferences.getBoolean("NfcReader", false);
	}

	public void setNfcReader(boolean value) {
		sharedPreferencesEditor.putBoolean("NfcReader", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isBluetoothNFC() {
		return sharedPreferences.getBoolean("BluetoothNFC", false);
	}

	public void setBluetoothNFC(boolean value) {
		sharedPreferencesEditor.putBoolean("BluetoothNFC", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isChipIdIsSsid() {
		return sharedPreferences.getBoolean("ChipIdIsSsid", false);
	}

	public void setChipIdIsSsid(boolean value) {
		sharedPreferencesEditor.putBoolean("ChipIdIsSsid", value);
		sharedPreferencesEditor.apply();
	}

	public boolean isPrinting() {
		return mIsPrinting;
	}

	public void setPrinting(boolean value) {
		mIsPrinting = value;
	}

	public String getDeviceToken() { return sharedPreferences.getString("DeviceToken", null); }
	public void setDeviceToken(String value) { sharedPreferencesEditor.putString("DeviceToken", value); sharedPreferencesEditor.apply(); }

	public long getNextRequestReviewDate() {
		return sharedPreferences.getLong("NextRequestReviewDate", 0);
	}

	/**
	 * Stores the start of today plus the given number of days, in epoch ms. For example, 7 stores
	 * the start of the day one week from today, and a negative value moves the date back.
	 */
	public void setNextRequestReviewDate(int days) {
		GregorianCalendar date = Calendars.toBeginningOfToday();
		date.add(GregorianCalendar.DATE, days);
		sharedPreferencesEditor.putLong("NextRequestReviewDate", date.getTimeInMillis());
		sharedPreferencesEditor.apply();
	}

	public int perClassCustom() {
		return sharedPreferences.getInt("PerClassCustom", 0);
	}

	public void setPerClassCustom(int value) {
		sharedPreferencesEditor.putInt("PerClassCustom", value);
		sharedPreferencesEditor.apply();
	}

	// bit flags stored in perClassCustom()
	public boolean isPerClassBehavior() { return (perClassCustom() & 1) != 0; }
	/**
	 * Each flag tests one bit. For example, a stored 5 (binary 101) turns behavior and aika on and
	 * leaves grading and grading symbols off.
	 */
	public boolean isPerClassGrading() { return (perClassCustom() & 2) != 0; }
	public boolean isPerClassAika() { return (perClassCustom() & 4) != 0; }
	public boolean isPerClassGradingSymbols() { return (perClassCustom() & 8) != 0; }

	public String getPrevExceptionStackTrace() { return mPrevExceptionStackTrace; }
	public void setPrevExceptionStackTrace(String value) { mPrevExceptionStackTrace = value; }

	/**
	 * This is asynchronous: the token is saved and sent from the completion listener, so
	 * getDeviceToken can still return the previous value right after the call. A failure is only
	 * logged and leaves the stored token unchanged.
	 */
	public void requestDeviceToken() {
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(task -> {
				if (!task.isSuccessful()) {
					Log.e("RequestDeviceToken", "failed", task.getException());
					return;
				}
				String deviceToken = task.getResult();
				setDeviceToken(deviceToken);
				getWebService().sendDeviceToken();
			});
	}

	/**
	 * Returns null if either part is null. It uses "first last" unless the current teacher's
	 * settings turn that format off; for example, given "A" and family "B" give "A B" or "B, A".
	 * With no user or no teacher, the first-last order is used.
	 */
	public String getDisplayName(String firstName, String lastName) {
		if ((firstName == null) || (lastName == null))
			return null;
		boolean firstLastNameFormat = true;
		if (getCurrentUser() != null) {
			final Teacher teacher = getCurrentUser().getTeacher();
			if (teacher != null)
				firstLastNameFormat = teacher.getSettings().isFirstLastNameFormat();
		}
		return firstLastNameFormat ? String.format("%s %s", firstName, lastName) : String.format("%s, %s", lastName, firstName);
	}


	/**
	 * Posted to the main thread, so it can be called from other threads. It starts only when an
	 * activity is in front, updates are being fetched and no sequence is running. It then blocks
	 * touches on that activity and ticks every 3.5 s for up to 60 s, and the first tick comes
	 * right away, so the toast appears at once.
	 */
	public void showSyncPopup() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			if ((mCurrentActivity != null) && isGettingUserDataUpdates() && (getSyncPopupRefreshTimer() == null)) {
				mCurrentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				setSyncPopupTime(System.currentTimeMillis());
				setSyncPopupRefreshTimer(new CountDownTimer(60000, 3500) {
					@Override
					public void onTick(long l) {
						_showSyncToast();
					}
					@Override
					public void onFinish() {
						setSyncPopupRefreshTimer(null);
						dismissSyncPopup();
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {
							final App app = App.getInstance();
							// The null checks cover a logout or teardown between the timer start
							// and its end, because logout sets the current user to null.
							if ((app == null) || (app.getCurrentUser() == null) || (app.getWebService() == null))
								return;
							app.getCurrentUser().resetLastDownloadTime();
							app.setGettingUserDataUpdates(false);
							app.getWebService().getUserDataUpdates();
							Toast.makeText(App.getContext(), R.string.sync_failed_error, Toast.LENGTH_LONG).show();
						} );
					}
				});
				getSyncPopupRefreshTimer().start();
			}
		});
	}

	/**
	 * Touch blocking is lifted at once, but the timer and the toast are torn down only after
	 * _getSyncPopupExtraTime. For example, a popup started 500 ms ago is cancelled 1500 ms later.
	 * When no sequence is running, only the touch flag is cleared.
	 */
	public void dismissSyncPopup() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			if (getSyncPopupRefreshTimer() != null) {
				// Created inside a runnable that runs on the main thread, so this handler also
				// uses the main looper.
				Handler handler2 = new Handler();
				handler2.postDelayed(() -> {
					CountDownTimer syncPopupRefreshTimer = getSyncPopupRefreshTimer();
					if (syncPopupRefreshTimer != null) {
						syncPopupRefreshTimer.cancel();
						setSyncPopupRefreshTimer(null);
					}
					Toast syncPopup = getSyncPopup();
					if (syncPopup != null) {
						syncPopup.cancel();
						setSyncPopup(null);
					}
				}, _getSyncPopupExtraTime());
			}
			BaseActivity currentActivity = mCurrentActivity;
			if (currentActivity != null)
				currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		});
	}

	// remaining time until the popup has been shown for at least 2 seconds
	public long _getSyncPopupExtraTime() {
		// For example, a popup shown 2600 ms ago gives max(0, -600) = 0, so it is dismissed at
		// once.
		return Math.max(0, 2000 - (System.currentTimeMillis() - getSyncPopupTime()));
	}

	/**
	 * Cancels the previous toast before making a new one, so the ticks do not queue toasts. Once
	 * the fetching flag has cleared, it dismisses the whole sequence instead of showing another
	 * toast.
	 */
	private void _showSyncToast() {
		Toast syncPopup = getSyncPopup();
		if (syncPopup != null)
			syncPopup.cancel();
		if (!isGettingUserDataUpdates()) {
			dismissSyncPopup();
			return;
		}
		syncPopup = Toast.makeText(getApplicationContext(), R.string.synching_data, Toast.LENGTH_LONG);
		setSyncPopup(syncPopup);
		syncPopup.show();
	}

	/**
	 * Pairs an activity id with a selected item id. It is a plain holder with no logic of its own.
	 */
	public static class ActivityState {
		private String activityId;
		public String getActivityId() {
			return activityId;
		}
		public void setActivityId(String activityId) {
			this.activityId = activityId;
		}
		private long selection;
		public long getSelection() {
			return selection;
		}
		public void setSelection(long selection) {
			this.selection = selection;
		}

		public ActivityState(String activityId, long selection) {
			this.activityId = activityId;
			this.selection = selection;
		}
	}

	public BaseActivity getCurrentActivity() {
		return mCurrentActivity;
	}

	/**
	 * Unlike getCurrentActivity, this keeps the most recently started BaseActivity after it stops,
	 * so it can be non-null while the app is in the background.
	 */
	public BaseActivity getLastActivity() {
		return mLastActivity;
	}

	/**
	 * Each time the process returns to the foreground, it resets the assert count, dismisses any
	 * sync popup left from before, and enables Crashlytics again, tagging it with the account name
	 * when one is set.
	 */
	static class AppLifecycleListener implements DefaultLifecycleObserver {

		@Override
		public void onStart(@NonNull LifecycleOwner owner) {
			final App app = App.getInstance();
			DefaultLifecycleObserver.super.onStart(owner);
			App.setAssertCount(0);
			app.dismissSyncPopup();
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCrashlyticsCollectionEnabled(true);
			if (app.getAccountName() != null)
				crashlytics.setUserId(app.getAccountName());
		}

		@Override
		public void onStop(@NonNull LifecycleOwner owner) {
			DefaultLifecycleObserver.super.onStop(owner);
		}
	}

//region private

	private static App singleton;
	private String accountName;
	private String accountPassword;
	/**
	 * Loaded from the preferences in onCreate and set to Guest by logout.
	 */
	private Role currentRole;
	private Account mAccount;
	private User currentUser;
	/**
	 * Holds strong references, so retained objects stay reachable until they are released.
	 */
	private HashMap<Object, Object> objectStore;
	/**
	 * Null until setDatabaseForRole or getDb opens a helper, and null again after closeDatabase.
	 */
	private DbHelper mDb = null;
	/**
	 * The last role passed to setDatabaseForRole, and null before the first call.
	 */
	private Role mDbRole;
	private WebService mWebService;
	private boolean mainActivityCreated = false;
	private long mDateMillis = 0;
	private boolean mIsTeacherAsStudent = false;
	private PhotoObject mCurrentImageObject = null;
	private String mMessageFileName;
	private byte mMessageData[];
	private CalendarAdapter mCurrentCalendarAdapter;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPreferencesEditor;
	private boolean mIsFirstSchoolTerm = true;
	private boolean mListAllTerm;
	private boolean mPostDefaults;
	private boolean mFetchIds;
	private boolean mIsUnregisteredDevice = false;
	private boolean mIsInvalidLogin = false;
	private boolean mIsPrinting = false;
	private String mPrevExceptionStackTrace;
	/**
	 * Non-null only while a tracked activity is between its start and stop callbacks.
	 */
	private BaseActivity mCurrentActivity;
	private BaseActivity mLastActivity;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

	/**
	 * The private preferences file that every preference getter and setter in this class uses.
	 */
	private static final String preferencesFile = "ZaldaTro_preferences";
	/**
	 * Key for the stored app version override read in onCreate and written by setAppVersion.
	 */
	private static final String versionKey = "GetAppVersion";
	//endregion
}
