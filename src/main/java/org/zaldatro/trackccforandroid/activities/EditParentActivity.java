/*
 * Shows one parent invitation for the current user's student and lets the user call or email the
 * parent, edit the phone number, resend the invitation, or withdraw access. onCreate loads the
 * invitation from the id in the intent extras and wires the controls. updateControls redraws them
 * from mInvitation on resume, on photo download, and when the receiver sees this invitation's
 * image arrive. Server actions set a one-letter operation on the invitation and send it through a
 * PostRequest fragment. Its callbacks show a dialog whose id returns through onConfirmClicked, and
 * the fragment is then removed.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.postrequests.PostInvitationResponse;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class EditParentActivity extends BaseActivity implements WebRequest.WebRequestListener {

	/**
	 * Dialog ids passed to showConfirmDialog and handed back to onConfirmClicked: 1 and 2 ask
	 * before sending a request, 3 and 4 close the screen once confirmed, and 5 only informs.
	 */
	final private static int CONFIRM_UNINVITE_PARENT = 1;
	final private static int CONFIRM_REMOVE_PARENT_ACCESS = 2;
	final private static int CONFIRM_PARENT_UNINVITED = 3;
	final private static int CONFIRM_PARENT_ACCESS_REMOVED = 4;
	final private static int CONFIRM_PARENT_REINVITED = 5;
	/**
	 * Request fragment tagged "PostRequest". onCreate looks it up again by that tag, so a
	 * recreated activity picks up a request that is still running; the callbacks clear it once the
	 * request finishes.
	 */
	private PostRequest mPostRequest;

	private ComboBox mParentName, mEmail, mPhone, mLastViewed;

	private TextView mHelpText;
	private Button mResendButton;

	private long mIid;
	private Student mStudent;
	private Invitation mInvitation;

	/**
	 * Set by a phone edit. It decides whether leaving the screen posts an "M" update, and whether
	 * an image refresh may reload the invitation from the database over the edited copy.
	 */
	boolean mIsDirty = false;

	/**
	 * Created in onStart and unregistered in onStop, so it handles WebService broadcasts only
	 * between those two calls.
	 */
	public class UpdatedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra("eventtype");
			if (eventType == null) {
				return;
			}

			if (eventType.equals(WebService.RequestType.GetImage.toString())) {
				long imageId = intent.getLongExtra("imageid", 0);

				Log.d("GetParentInvitation", String.format("Image %d downloaded, parent userid %d", imageId, mInvitation.getImageId()));
				// Refreshes only when the downloaded image belongs to this invitation, so other
				// downloads leave the screen untouched. Unsaved edits keep the in-memory invitation.
				if (imageId == mInvitation.getImageId()) {
					if (!mIsDirty) {
						mInvitation = getDb().loadInvitationById(mIid);
						// The reloaded invitation gets the student attached again, as onCreate
						// does for the first load.
						mInvitation.setStudent(mStudent);
					}
					updateControls();
				}
			}
		}
	}

	private UpdatedReceiver mUpdatedReceiver;

	@Override
	protected void onPhotoDownload(Intent intent) {
		updateControls();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!shouldCreate())
			return;

		setContentView(R.layout.activity_edit_parent);

		mIsDirty = false;

		// A missing extra yields 0, which skips the load, so the null check below closes the
		// screen.
		mIid = getIntent().getLongExtra("InvitationId", 0);
		if (mIid != 0) {
			mInvitation = getDb().loadInvitationById(mIid);
		}

		if (mInvitation == null) {
			stopActivity();
			return;
		}

		mStudent = mApp.getCurrentUser().getStudent();
		mInvitation.setStudent(mStudent);

		mNavBar.hideRightButton(true);

		mNavBar.setTitle(getString(R.string.title_activity_student_parent));
		setLeftButtonOnClickListener(v -> {

			View view = getCurrentFocus();
			if (view != null) {
				view.clearFocus();
			}

			// Only a dirty invitation is saved locally and then posted with operation "M"; the
			// screen closes right after in either case.
			if (mIsDirty) {
				mInvitation.save();
				mInvitation.setOperation("M");
				getWeb().postInvitation(mInvitation, null);
			}

			stopActivity();
			return false;
		});

		mParentName = (ComboBox) findViewById(R.id.name);
		mParentName.setReadOnly(true);

		mEmail = (ComboBox) findViewById(R.id.email);
		mEmail.setReadOnly(true);
		if (TextUtils.isEmpty(mInvitation.getEmail()))
			mEmail.setVisibility(View.GONE);

		mPhone = (ComboBox) findViewById(R.id.phone);
		// Full-access accounts always get the phone row. Other accounts get it only when a number
		// exists, and for them it is tap-only.
		if (mAccount.isFullAccess() || !TextUtils.isEmpty(mInvitation.getPhone1())) {

			// INVISIBLE keeps the call button's space in the layout while there is no number to
			// call.
			if (TextUtils.isEmpty(mInvitation.getPhone1()))
				mPhone.getButton().setVisibility(View.INVISIBLE);

			mPhone.setListener(new ComboBox.ComboBoxListener() {

				@Override
				public void cbOnButtonClicked(ComboBox cb, ImageViewEx button) {

					View view = getCurrentFocus();
					if (view != null) {
						view.clearFocus();
					}

					Utils.callPhone(mInvitation.getPhone1(), EditParentActivity.this);
				}

				@Override
				public void cbOnEditDone(ComboBox cb, TextView view, int actionId) {

					// After an edit, the call button's visibility follows whether the new text is
					// empty. The invitation and the screen are both marked dirty, so the back
					// button posts the change.
					mPhone.getButton().setVisibility(TextUtils.isEmpty(view.getText()) ? View.INVISIBLE : View.VISIBLE);

					mInvitation.setPhone1(view.getText().toString());

					mInvitation.setDirty(true);
					mIsDirty = true;
				}
			});
			mPhone.setTapOnly(!mAccount.isFullAccess());
		} else {
			mPhone.setVisibility(View.GONE);
		}

		mLastViewed = (ComboBox) findViewById(R.id.last_viewed);
		mLastViewed.setReadOnly(true);

		mHelpText = (TextView) findViewById(R.id.help);
		mResendButton = (Button) findViewById(R.id.resend);

		mResendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each resend adds a new fragment under the same tag, and webRequestCompleted or
				// webRequestFailed later removes it. Operation "I" maps to the reinvited message
				// on success.
				addFragment(mPostRequest = new PostRequest(), "PostRequest");

				mInvitation.setOperation("I");
				mPostRequest.sendInvitation(mStudent, mInvitation);

			}
		});

		if (!TextUtils.isEmpty(mInvitation.getEmail())) {
			// Shown only when the invitation has an email. If no app can take the send intent,
			// startActivity throws and a toast reports it instead.
			mToolBar.addButton(ToolbarButton.Name.EmailParents, arg0 -> {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("vnd.android.cursor.dir/email");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mInvitation.getEmail() });

				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(EditParentActivity.this, getString(R.string.cannot_send_email), Toast.LENGTH_LONG).show();
				}

			});
		}
		// Only full-access accounts get a removal button. Both variants show the same prompt text
		// but different dialog ids, so onConfirmClicked can tell whether to send "R" (parent has
		// access) or "U" (invitation still pending).
		if (mAccount.isFullAccess()) {
			if (mInvitation.getStatus() == Invitation.InvitationStatus.HasAccess) {
				mToolBar.addButton(ToolbarButton.Name.RemoveAccess,
						v -> showConfirmDialog(getString(R.string.remove_parent_access), CONFIRM_REMOVE_PARENT_ACCESS, true, true));

			} else {
				mToolBar.addButton(ToolbarButton.Name.UninviteParent,
						v -> showConfirmDialog(getString(R.string.remove_parent_access), CONFIRM_UNINVITE_PARENT, true, true));
			}

		}
		mPostRequest = (PostRequest) this.getFragmentManager().findFragmentByTag("PostRequest");

	}

	@Override
	public void onStart() {
		super.onStart();

		mUpdatedReceiver = new UpdatedReceiver();
		IntentFilter filter = new IntentFilter(WebService.class.getName());
		registerReceiver(mUpdatedReceiver, filter);

	}

	@Override
	public void onStop() {
		super.onStop();
		if (mUpdatedReceiver != null) {
			unregisterReceiver(mUpdatedReceiver);
			mUpdatedReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateControls();
	}

	/**
	 * Redraws every control from mInvitation. The name is hidden when empty. Last viewed is shown
	 * only for a positive timestamp. While the parent lacks access, the help text shows, and so
	 * does the resend button for full-access accounts.
	 */
	private void updateControls() {
		mInvitation.setPhotoInView(EditParentActivity.this, false);

		mParentName.setText(mInvitation.getName());
		mParentName.setVisibility(TextUtils.isEmpty(mInvitation.getName()) ? View.GONE : View.VISIBLE);

		mEmail.setText(mInvitation.getEmail());
		Utils.linkify(mEmail.getEditBox());

		mPhone.setText(mInvitation.getPhone1());
		mPhone.setHint(getString(R.string.guardian_phone_hint));
		// Reads the text back from the box just filled, so a non-full-access account with no
		// number hides the row.
		mPhone.setVisibility(!mAccount.isFullAccess() && TextUtils.isEmpty(mPhone.getText()) ? View.GONE : View.VISIBLE);

		if (mInvitation.getLastViewed() > 0) {
			mLastViewed.setText(Dates.toDateTimeString(mInvitation.getLastViewed()));
			mLastViewed.setVisibility(View.VISIBLE);
		} else {
			mLastViewed.setText(null);
			mLastViewed.setVisibility(View.GONE);
		}

		boolean hasAccess = mInvitation.getStatus() == Invitation.InvitationStatus.HasAccess;
		mHelpText.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
		mResendButton.setVisibility(!hasAccess && mAccount.isFullAccess() ? View.VISIBLE : View.GONE);

	}

	@Override
	public void onConfirmClicked(long id) {
		// Confirming prompt 1 sends "U" and prompt 2 sends "R". Confirming result 3 or 4 closes
		// the screen, while ids 5 and 0 leave it open.
		if (id == CONFIRM_UNINVITE_PARENT || id == CONFIRM_REMOVE_PARENT_ACCESS) {
			addFragment(mPostRequest = new PostRequest(), "PostRequest");

			mInvitation.setOperation(id == CONFIRM_UNINVITE_PARENT ? "U" : "R");
			mPostRequest.sendInvitation(mStudent, mInvitation);

		} else if (id == CONFIRM_PARENT_UNINVITED || id == CONFIRM_PARENT_ACCESS_REMOVED) {
			stopActivity();
		}
	}

	@Override
	public void webRequestCompleted(WebRequest request, Object responseObject) {
		PostRequest postRequest = (PostRequest) request;
		PostInvitationResponse response = (PostInvitationResponse) responseObject;

		// The operation is read from the invitation carried as the request's user context.
		Invitation inv = (Invitation) postRequest.getUserContext();
		// Status 0 is success. The switch maps the operation to a message and a dialog id, e.g.
		// "U" gives parent_access_removed with id 3, whose confirmation then closes the screen.
		// "M" leaves msg at 0, so no dialog appears.
		if (response.Status == 0) { // Status OK
			int msg = 0;
			long result = 0;
			switch (inv.getOperation()) {
				case "I" :
					msg = R.string.parent_reinvited;
					result = CONFIRM_PARENT_REINVITED;
					break;
				case "M" :
					break;
				case "R" :
					msg = R.string.parent_access_removed;
					result = CONFIRM_PARENT_ACCESS_REMOVED;
					break;
				case "U" :
					msg = R.string.parent_access_removed;
					result = CONFIRM_PARENT_UNINVITED;
					break;
				default :
					Utils.wtf();
					break;
			}
			if (msg > 0)
				showConfirmDialog(getString(msg), result, false, false);

			postRequest.setListener(null);

			WebService.updateSyncState(response.UpMs, response.SyncRequired);
		} else {
			// A nonzero status goes through the failure path with the server's description as the
			// message.
			webRequestFailed(request, response.StatusDescription);
		}

		removeFragment(mPostRequest);
		mPostRequest = null;
	}

	@Override
	public void webRequestFailed(WebRequest request, String message) {
		int msg = 0;
		// Picks the error text from mInvitation's operation and formats the server message into
		// it. Dialog id 0 matches no branch in onConfirmClicked, so confirming does nothing.
		switch (mInvitation.getOperation()) {
			case "I" :
				msg = R.string.resend_invitation_error;
				break;
			case "R" :
				msg = R.string.remove_access_error;
				break;
			case "U" :
				msg = R.string.remove_invitation_error;
				break;
			default :
				Utils.wtf();
				break;
		}

		if (msg > 0)
			showConfirmDialog(String.format(getString(msg), message), 0, false, false);

		removeFragment(mPostRequest);
		mPostRequest = null;
	}

}
