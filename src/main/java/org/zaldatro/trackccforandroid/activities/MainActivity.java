/*
 * Builds the home screen: a logo, a toolbar Help button and a sectioned list whose row positions
 * index parallel arrays of icons and target activities. Choosing a role row opens sign-in or, once
 * signed in, that role's screen. A sample row first signs in a sample account through a
 * GetAccountRequest held in App, and the callbacks then open the role's screen. onStart skips the
 * list and goes straight to the saved role's screen when a signed-in account exists. mNextIntent
 * lets only one launch through until the next onStart clears it.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAccountRequest;
import org.zaldatro.trackccforandroid.widgets.ToolBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class MainActivity extends AppCompatActivity implements WebRequest.WebRequestListener
{
	/**
	 * Key under which the pending sample sign-in request is stored in App, so a later instance of
	 * this activity can find it again.
	 */
	private static final String requestKey = "MainActivityGetAccountRequest";
	/**
	 * Indexed by list row, in step with sActivities, _isHeader and _isSample; header rows 0, 5 and
	 * 10 hold 0 and are never drawn with an icon.
	 */
	private static final int[] sIcons = new int[]{
					0,
					R.drawable.icon_home_students,
					R.drawable.icon_home_parents,
					R.drawable.icon_home_teachers,
					R.drawable.icon_home_principals,
					0,
					R.drawable.icon_home_students_sample,
					R.drawable.icon_home_parents_sample,
					R.drawable.icon_home_teachers_sample,
					R.drawable.icon_home_principals_sample,
					0,
					R.drawable.icon_home_resources
	};
	/**
	 * Target activity per list row; header rows are null because clicks on them return early.
	 */
	private static final Class[] sActivities = new Class[]{
					null,
					StudentActivity.class,
					ParentActivity.class,
					TeacherActivity.class,
					AdminActivity.class,
					null,
					StudentActivity.class,
					ParentActivity.class,
					TeacherActivity.class,
					WebViewActivity.class,
					null,
					ResourcesActivity.class
	};
	private static final String[] sSampleAccounts = new String[]{
					"sample.student@demo.example",
					"sample.parent@demo.example",
					"sample.teacher@demo.example",
					"sample.admin@demo.example"
	};
	private static final String sSamplePassword = "password";
	private String[] mOptions;
	private App mApp;
	private ToolBar mToolBar;
	private GetAccountRequest mGetAccountRequest;
	private Intent mNextIntent;
	private boolean mSignedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When this activity is not the root of its task, the instance closes itself without
		// building any UI.
		if (!isTaskRoot())
		{
			finish();
			return;
		}

		setContentView(R.layout.activity_main);

		mApp = App.getInstance();

		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		final Point size = new Point();

		defaultDisplay.getSize(size);
		try
		{
			ImageView imageView = findViewById(R.id.imageView);
			// Only a display exactly 2560 pixels wide gets the centered logo; every other width
			// gets the standard one.
			if (size.x == 2560)
				imageView.setImageResource(R.drawable.largelogo_centered);
			else
				imageView.setImageResource(R.drawable.largelogo);

			// offset the logo up a bit
			Matrix matrix = new Matrix();
			matrix.reset();
			matrix.postTranslate(0, getResources().getDimensionPixelSize(R.dimen.home_image_deltay) * -1);
			imageView.setImageMatrix(matrix);
		}
		catch (Exception e)
		{
			// A logo failure is only logged, so the rest of the screen still builds.
			Log.e("Logo", e.getLocalizedMessage());
			Utils.debugWtf(e.getLocalizedMessage());
		}

		mToolBar = findViewById(R.id.toolbar);

		_initToolbar();

		// The string array's order must match the row indexes used by sIcons, sActivities,
		// _isHeader, _isSample and the Resources check in _startNextActivity.
		mOptions = getResources().getStringArray(R.array.home_screen_options);
		ListView listView;

		listView = findViewById(R.id.options);

		listView.setAdapter(new ListViewAdapter()
		{
			@Override
			public int getCount()
			{
				return mOptions.length;
			}

			@Override
			public Object getItem(int position)
			{
				return mOptions[position];
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int iRow, View convertView, android.view.ViewGroup parent)
			{
				// Header rows get the section header layout with text only; other rows also get
				// their icon from sIcons at the same position.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v;

				if (_isHeader(iRow))
				{
					v = inflater.inflate(R.layout.row_section_header, parent, false);
					((TextView) v.findViewById(R.id.section)).setText((String) getItem(iRow));
				}
				else
				{
					v = inflater.inflate(R.layout.row_home_list, parent, false);
					((TextView) v.findViewById(R.id.rowview)).setText((String) getItem(iRow));
					((ImageView) v.findViewById(R.id.rowimage)).setImageResource(sIcons[iRow]);
				}

				return (v);
			}
		});

		listView.setOnItemClickListener((parent, adapterView, iRow, id) ->
		{
			if (_isHeader(iRow))
				return;

			// A tap always counts as not signed in, so role rows 1 to 4 go through SignInActivity.
			mSignedIn = false;

			_startNextActivity(iRow);
		});

		// Reattaches a request left in App by an earlier instance, so its result reaches this
		// instance.
		mGetAccountRequest = (GetAccountRequest) mApp.findObject(requestKey);
		if (mGetAccountRequest != null)
			mGetAccountRequest.setListener(this);
	}

	@Override
	public void onStart()
	{
		// Updates stay off until a role screen is actually launched, where they are switched back
		// on.
		mApp.getWebService().setEnableUserDataUpdates(false);

		super.onStart();

		mApp.setMainActivityCreated(true);
		// Clears the launch guard so that, after returning here, a new screen can be opened.
		mNextIntent = null;
		mSignedIn = false;

		// The order matters: an invalid login logs out and alerts, an unregistered device alerts,
		// and only otherwise is a saved account restored.
		if (mApp.isInvalidLogin())
		{
			mApp.logout();
			_alertInvalidLogin();
		}
		else if (mApp.isUnregisteredDevice())
		{
			_alertUnregisteredDevice();
		}
		else if (mApp.getAccountName() != null)
		{
			boolean reloadUserData = false;

			// An admin acting as a teacher is returned to the Admin role with both web ids zeroed,
			// and the user's data is marked for a fresh download.
			if (mApp.isAdminAsTeacher())
			{
				mApp.setCurrentRole(User.Role.Admin);
				mApp.setAdminAsTeacherWebId(0L);
				mApp.setAdminAsTeacherUserWebId(0L);
				reloadUserData = true;
			}

			mApp.setDatabaseForRole(mApp.getCurrentRole());
			// The user is looked up by email in the database for the current role; if none is
			// found, a new User with just the email is used.
			mApp.setCurrentUser(mApp.getDb().loadUserByEmail(mApp.getAccountName()));

			if (mApp.getCurrentUser() == null)
				mApp.setCurrentUser(new User(mApp.getAccountName()));

			User u = mApp.getCurrentUser();

			u.setCurrentRole(mApp.getCurrentRole());

			// a signed-in user with a role other than Guest goes straight to the role's screen
			if (u.getCurrentRole() != User.Role.Guest)
			{
				mSignedIn = true;
				if (reloadUserData)
					u.resetLastDownloadTime();
				// The role's integer doubles as the list row index, so it selects the same entry
				// in sActivities as tapping that role's row.
				_startNextActivity(u.getCurrentRole().toInteger());
			}
		}
		TextView versionNumber = findViewById(R.id.version);

		versionNumber.setText(Utils.versionText(false, false));
	}

	private void _initToolbar()
	{
		mToolBar.addButton(ToolbarButton.Name.Help, ((v) ->
		{
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("URL", WebUtils.getResourceDomain() + Utils.faqFileName());
			_startActivity(intent);
		}));
	}

	/**
	 * Only the first launch goes through: mNextIntent is set before startActivity, and later calls
	 * just log until onStart clears it.
	 */
	private void _startActivity(Intent intent)
	{
		if (mNextIntent == null)
		{
			mNextIntent = intent;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		else
		{
			Log.e("_startActivity", "Attempt to restart " + mNextIntent.getComponent().getClassName());
		}
	}

	/**
	 * Start Activity for User Role
	 *
	 * @param iOption Option corresponding to selected User Role
	 */
	private void _startNextActivity(int iOption)
	{
		if (mNextIntent != null)
		{
			Log.e("_startNextActivity", "Attempt to restart " + mNextIntent.getComponent().getClassName());
			return;
		}

		if (_isSample(iOption))
		{
			if (WebUtils.networkAvailable())
			{
				// While a sample request is pending, further sample taps do nothing.
				if (mGetAccountRequest == null)
				{
					// sign in with the sample account for the selected role
					User.Role role = User.Role.fromInteger(iOption - 5);

					// Row 7, for example, gives role fromInteger(2) and sSampleAccounts[1]; rows 6
					// to 9 map to roles 1 to 4 and accounts 0 to 3.
					mApp.setDatabaseForRole(role);
					mApp.setAccountName(sSampleAccounts[iOption - 6]);
					mApp.setAccountPassword(sSamplePassword);

					User u = new User(mApp.getAccountName());

					u.setSample(true);
					mApp.setCurrentUser(u);
					mApp.setCurrentRole(role);
					// The account is committed before the request runs, so webRequestFailed must
					// log out to undo it.
					mApp.commitAccount();
					mGetAccountRequest = new GetAccountRequest();
					mGetAccountRequest.setListener(this);
					// Stored in App under requestKey so the request can be found again by a later
					// instance of this activity.
					mApp.retainObject(requestKey, mGetAccountRequest);
					mGetAccountRequest.run("EmailAddress=" + WebUtils.URLEncode(mApp.getAccountName()),
									"password=" + WebUtils.URLEncode(mApp.getAccountPassword()));
				}
			}
			else
				Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
		}
		else if (iOption == 11)  // Resources
		{
			_startActivity(new Intent(this, ResourcesActivity.class));
		}
		else
		{
			// A row with no matching role, such as an out-of-range index, is ignored.
			User.Role role = User.Role.fromInteger(iOption);

			if (role == null)
				return;

			mApp.setDatabaseForRole(role);
			// Rows at or below Admin's integer need sign-in unless onStart has already restored a
			// signed-in user.
			if (!mSignedIn && iOption <= User.Role.Admin.toInteger())
			{
				Intent intent = new Intent(this, SignInActivity.class);
				intent.putExtra("Role", role.toInteger());
				_startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, sActivities[iOption]);

				mApp.getWebService().setEnableUserDataUpdates(true);
				_startActivity(intent);
			}
		}
	}

	@Override
	public void webRequestCompleted(WebRequest sender, Object returnData)
	{
		// ignore the response if another activity is already being started
		if (mNextIntent == null)
		{
			// The sample account's details from the response are copied onto the current user,
			// saved, and then the role's screen is opened.
			GetAccountRequest.GetAccountResponse response = (GetAccountRequest.GetAccountResponse) returnData;
			User u = mApp.getCurrentUser();

			u.setWebId(response.UserId);
			u.setFirstName(response.FirstName);
			u.setLastName(response.LastName);
			u.setCurrentRole(mApp.getCurrentRole());
			u.setVerified(response.Verified);
			u.setSelfAssessOnly(response.SelfAssessOnly);
			u.setSample(true);
			u.resetLastDownloadTime();
			u.save();

			Intent intent = new Intent(this, sActivities[u.getCurrentRole().toInteger()]);

			mApp.getWebService().setEnableUserDataUpdates(true);
			_startActivity(intent);
		}
		else
			Log.e("webRequestCompleted", "Attempt to restart " + mNextIntent.getComponent().getClassName());

		// The request is released whether or not a screen was started, so a new sample sign-in can
		// run.
		mApp.releaseObject(requestKey);
		mGetAccountRequest = null;
	}

	@Override
	public void webRequestFailed(WebRequest sender, String error)
	{
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		mApp.releaseObject(requestKey);
		mGetAccountRequest = null;
		// Logging out discards the sample account that was committed before the request.
		mApp.logout();
	}

	private void _alertInvalidLogin()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.invalid_login);
		builder.setPositiveButton(R.string.OK, (dialog1, p2) -> BaseActivity.dismissDialog(dialog1));
		builder.create().show();
		// The flag is cleared so the alert appears only once.
		mApp.setInvalidLogin(false);
	}

	private void _alertUnregisteredDevice()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.device_removed);
		builder.setPositiveButton(R.string.OK, (dialog1, p2) -> BaseActivity.dismissDialog(dialog1));
		builder.create().show();
		// The flag is cleared so the alert appears only once per report.
		mApp.setUnregisteredDevice(false);
	}

	/**
	 * Determine whether the specified iOption is a header
	 *
	 * @param iOption list row position
	 * @return true if the specified iOption is a header
	 */
	private boolean _isHeader(int iOption)
	{
		// Rows 0, 5 and 10 are section titles, matching the zero and null entries in sIcons and
		// sActivities.
		return iOption == 0 || iOption == 5 || iOption == 10;
	}

	/**
	 * Determine whether the specified iOption is a sample user role
	 *
	 * @param iOption list row position
	 * @return true if the specified iOption is a sample user role
	 */
	private boolean _isSample(int iOption)
	{
		// Rows 6 to 9 are the four sample roles, directly after the header at row 5.
		return iOption >= 6 && iOption <= 9;
	}
}
