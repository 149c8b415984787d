/*
 * Lets the user switch account access on or off for each student, or for each guardian, for one of
 * three invitation kinds read from the intent's "Type" extra, then posts the changes to the
 * server. The student-email and non-email kinds list the admin's students, while the parent kind
 * lists guardians rebuilt from parent invitations fetched from the server first. Each switch flips
 * an isSelected flag and rebuilds the toolbar's select-all and unselect-all buttons. Done compares
 * every selection with the current access state, posts one request per difference, and counts the
 * replies in mPostCount until all succeed or one fails.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Guardian;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllInvitationsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetInvitationsRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostInvitationResponse;
import org.zaldatro.trackccforandroid.web.postrequests.PostNonEmailAccount;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SchoolInvitationsActivity extends BaseActivity implements WebRequest.WebRequestListener {
	/**
	 * Chooses which list backs the adapter and which selection rules and operations apply.
	 */
	private Invitation.InvitationType mInvitationType;
	private ArrayList<Student> mStudents;
	/**
	 * Stays empty for the parent kind until the fetch reply arrives, so the list shows no rows
	 * before then.
	 */
	private ArrayList<Guardian> mGuardians;
	private ListView mStudentList;
	/**
	 * Number of posts still awaiting a reply; the success dialog appears only when a reply brings
	 * it down to zero.
	 */
	private int mPostCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null so no saved state is restored.
		super.onCreate(null); // don't need save state!
		if (!shouldCreate()) return;

		setContentView(R.layout.activity_school_invitations);

		Intent intent = getIntent();
		mInvitationType = Invitation.InvitationType.fromInteger(intent.getIntExtra("Type", 0));
		mStudents = mAdmin.getStudents();
		mGuardians = new ArrayList<>();

		int titleStringId = 0;
		switch (mInvitationType) {
			case Student:
				titleStringId = R.string.email_accounts_title;
				break;
			case Parent:
				titleStringId = R.string.guardian_accounts_title;
				break;
			case NonEmail:
				titleStringId = R.string.non_email_accounts_title;
				break;
		}

		mNavBar.setTitle(getString(titleStringId));
		mNavBar.createLeftCancelButton();
		mNavBar.createRightDoneButton();

		// Done may post only once, because its listener removes itself; webRequestFailed puts it
		// back.
		_setDoneListener();

		// Cancel leaves without posting anything.
		setLeftButtonOnClickListener(view -> {
			stopActivity();
			return false;
		});

		mStudentList = findViewById(R.id.students);
		mStudentList.setAdapter(new ListViewAdapter() {
			@Override
			public int getCount() {
				// The parent kind counts guardians and the other kinds count students; getItem and
				// getView branch the same way, so positions stay aligned.
				return mInvitationType == Invitation.InvitationType.Parent ? mGuardians.size() : mStudents.size();
			}

			@Override
			public Object getItem(int position) {
				return mInvitationType == Invitation.InvitationType.Parent ? mGuardians.get(position) : mStudents.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Inflates a new row on every call instead of reusing convertView, so each switch
				// carries only the listener set below.
				View view = inflater.inflate(R.layout.row_account_switch, parent, false);

				ImageView imageView = view.findViewById(R.id.photo);
				TextView nameText = view.findViewById(R.id.name);
				TextView accountText = view.findViewById(R.id.account);
				SwitchCompat switchButton = view.findViewById(R.id.switch_view);

				if (mInvitationType == Invitation.InvitationType.Parent) {
					Guardian guardian = mGuardians.get(position);
					imageView.setImageResource(R.drawable.icon_home_parents);
					nameText.setText(guardian.getStudent().getName());
					accountText.setText(guardian.getAccountText());
					accountText.setVisibility(View.VISIBLE);
					switchButton.setChecked(guardian.isSelected());
					// Turning a guardian on is refused unless its invitation has an email.
					// Resetting the switch to false fires this listener again with isChecked
					// false, which records the row as unselected and rebuilds the toolbar.
					switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
						if (isChecked && ! _canSelect(position)) {
							showAlert(getString(R.string.add_guardian_first));
							switchButton.setChecked(false);
						} else {
							guardian.setSelected(isChecked);
							_initToolbar();
						}
					});
				} else {
					Student student = mStudents.get(position);
					// Thumbnails are loaded only while the database is available.
					if (BaseActivity.getDb() != null) {
						student.setThumbnailInView(imageView, 48);
					}
					nameText.setText(student.getName());
					// Shows the email for the student kind and the non-email account for the
					// non-email kind.
					String account = (mInvitationType == Invitation.InvitationType.Student) ? student.getEmail() : student.getNonEmail();
					// With an empty account the text keeps the visibility from the row layout.
					if (!TextUtils.isEmpty(account)) {
						accountText.setVisibility(View.VISIBLE);
						accountText.setText(account);
					}
					switchButton.setChecked(student.isSelected());
					switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
						if (isChecked && ! _canSelect(position)) {
							showAlert(getString(R.string.you_must_first_add_an_email));
							switchButton.setChecked(false);
						} else {
							student.setSelected(isChecked);
							_initToolbar();
						}
					});
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		});
		// Guardians must be built from server data before their selection can be set, so the
		// parent kind initializes selection in _processAllParentInvitations.
		if (mInvitationType == Invitation.InvitationType.Parent)
			_fetchAllParentInvitations();
		else
			_initSelected();
	}

	private void _setDoneListener() {
		// Clearing the listener stops a second tap from posting the same changes again while
		// replies are pending.
		setRightButtonOnClickListener(view -> {
			_performInvitations();
			setRightButtonOnClickListener(null);
			return false;
		});
	}

	/**
	 * Baseline compared with each selection in _performInvitations. Example: for the student kind,
	 * a student who is invited but has no access counts as having an account.
	 */
	private boolean _hasAccount(Student student) {
		switch (mInvitationType) {
			case Student:
				return student.isInvited() || student.hasAccess();

			case Parent:
				return !student.getParentInvitations().isEmpty();

			case NonEmail:
				return student.hasNonEmail();

			default:
				Utils.wtf();
				return false;
		}
	}

	/**
	 * Selection starts equal to the current state, so pressing Done without changes posts nothing
	 * and closes.
	 */
	private void _initSelected() {
		if (mInvitationType == Invitation.InvitationType.Parent) {
			for (Guardian guardian : mGuardians)
				guardian.setSelected(guardian.hasAccess());
		} else {
			for (Student student : mStudents)
				student.setSelected(_hasAccount(student));
		}
		_initToolbar();
	}

	/**
	 * The student and parent kinds need an email before a row can be turned on; the non-email kind
	 * always allows it.
	 */
	private boolean _canSelect(int position) {
		switch (mInvitationType) {
			case Student:
				return !TextUtils.isEmpty(mStudents.get(position).getEmail());

			case Parent:
				Invitation invitation = mGuardians.get(position).getInvitation();
				return (invitation != null) && !TextUtils.isEmpty(invitation.getEmail());

			default:
				return true;
		}
	}

	/**
	 * With doSelect false this is a probe that returns true at the first unselected row that could
	 * be selected. With doSelect true it selects every such row, then refreshes the list and
	 * toolbar. Example: three students, one already on and one without an email, so only the third
	 * is turned on and the method returns true.
	 */
	private boolean _canSelectAll(boolean doSelect) {
		boolean showToolbar = false;
		int position = 0;
		if (mInvitationType == Invitation.InvitationType.Parent) {
			for (Guardian guardian : mGuardians) {
				if (!guardian.isSelected() && _canSelect(position)) {
					if (doSelect) {
						guardian.setSelected(true);
						showToolbar = true;
					} else
						return true;
				}
				++position;
			}
		} else {
			for (Student student : mStudents) {
				if (!student.isSelected() && _canSelect(position)) {
					if (doSelect) {
						student.setSelected(true);
						showToolbar = true;
					} else
						return true;
				}
				++position;
			}
		}
		if (doSelect) {
			_updateView();
			_initToolbar();
		}
		return showToolbar;
	}

	/**
	 * Same probe-or-act pattern as _canSelectAll, with no email check because turning a row off is
	 * always allowed.
	 */
	private boolean _canUnselectAll(boolean doUnselect) {
		boolean showToolbar = false;
		if (mInvitationType == Invitation.InvitationType.Parent) {
			for (Guardian guardian : mGuardians) {
				if (guardian.isSelected()) {
					if (doUnselect) {
						guardian.setSelected(false);
						showToolbar = true;
					} else
						return true;
				}
			}
		} else {
			for (Student student : mStudents) {
				if (student.isSelected()) {
					if (doUnselect) {
						student.setSelected(false);
						showToolbar = true;
					} else
						return true;
				}
			}
		}
		if (doUnselect) {
			_updateView();
			_initToolbar();
		}
		return showToolbar;
	}

	/**
	 * Adds one guardian per parent invitation, or one guardian with a null invitation for a
	 * student without any, so every student appears at least once.
	 */
	private void _createGuardians() {
		mGuardians = new ArrayList<>();
		for (Student student : mStudents) {
			if (student.getParentInvitations().isEmpty()) {
				mGuardians.add(new Guardian(student, null));
			} else {
				for (Invitation invitation : student.getParentInvitations())
					mGuardians.add(new Guardian(student, invitation));
			}
		}
	}

	/**
	 * Rebuilt from scratch after every change; both checks here only probe and select nothing.
	 */
	private void  _initToolbar() {
		mToolBar.deleteAllButtons();
		if (_canSelectAll(false))
			mToolBar.addButton(ToolbarButton.Name.ActivateAll, view -> _canSelectAll(true));
		if (_canUnselectAll(false))
			mToolBar.addButton(ToolbarButton.Name.DeactivateAll, view -> _canUnselectAll(true));
	}

	private void _updateView() {
		// The cast relies on the adapter set in onCreate.
		ListViewAdapter adapter = (ListViewAdapter) mStudentList.getAdapter();
		adapter.dataSetChanged();
	}

	private void _fetchAllParentInvitations() {
		GetAllInvitationsRequest r = new GetAllInvitationsRequest();
		r.setType(Invitation.InvitationType.Parent);
		r.setUserContext(mUser.getTeacher());
		r.setListener(this);

		// The fetch runs only when a current term name is set; otherwise Utils.wtf is called, no
		// request is sent and the list stays empty.
		if (mUser.getCurrentTermName() != null) {
			ArrayList<String> params = WebService.RequestHandler.getCommonParams(mUser, true);
			r.run(params.toArray(new String[params.size()]));
		} else
			Utils.wtf();
	}

	private void _processAllParentInvitations(Object object) {
		GetAllInvitationsRequest.Response response = (GetAllInvitationsRequest.Response) object;

		Student student;
		// Updates run in one database transaction. setTransactionSuccessful is reached only if the
		// loop finishes, and the finally block always ends the transaction.
		getDb().beginTransaction();
		try {
			// the response holds every guardian: those loaded before are replaced, not repeated
			for (Student aStudent : mStudents)
				aStudent.removeInvitations(Invitation.InvitationType.Parent);
			// Contacts are matched to students by web id; contacts for students not in the list
			// are skipped.
			for (GetInvitationsRequest.InvitationsResponse.ContactData contact : response.Contacts) {
				student = null;
				for (Student aStudent : mStudents) {
					if (aStudent.getWebId() == contact.StudentId) {
						student = aStudent;
						break;
					}
				}
				if (student != null) {
					GetInvitationsRequest.updateContactData(mApp.getCurrentUser().getTeacher(), student, Invitation.InvitationType.Parent, null, contact, false);
					student._save();
				}
			}
			getDb().setTransactionSuccessful();
		}
		finally {
			getDb().endTransaction();
		}
		// Rebuilds the guardians from the updated invitations, resets their selection to their
		// access state and redraws the list.
		_createGuardians();
		_initSelected();
		_updateView();
	}

	private void _performInvitations() {
		mPostCount = 0;

		if (mInvitationType == Invitation.InvitationType.Parent) {
			for (Guardian guardian : mGuardians) {
				Invitation invitation = guardian.getInvitation();
				// Posts only where the selection differs from current access and the invitation
				// has an email. "R" is sent when the guardian had access, so is being turned off,
				// and "I" otherwise.
				if (guardian.isSelected() != guardian.hasAccess() && !TextUtils.isEmpty(invitation.getEmail())) {
					invitation.setOperation(guardian.hasAccess() ? "R" : "I");
					getWeb().postInvitation(invitation, this);
					showProgress();
					mPostCount++;
				}
			}
		} else {
			for (Student student : mStudents) {
				switch (mInvitationType) {
					// Unreachable in this branch, since the parent kind is handled above.
					case Parent:
						Utils.wtf();
						break;
					case Student:
						if (student.isSelected() != _hasAccount(student) && !TextUtils.isEmpty(student.getEmail())) {
							String operation;
							// The operation follows the current state: "I" with neither invitation
							// nor access, "R" with access, and "U" when only invited.
							if (!student.isInvited() && !student.hasAccess())
								operation = "I";
							else if (student.hasAccess())
								operation = "R";
							else {
								Utils.assertTrue(student.isInvited());
								operation = "U";
							}
							Invitation invitation = new Invitation(null, student, Invitation.InvitationType.Student, 0);
							invitation.setEmail(student.getEmail());
							invitation.setOperation(operation);
							getWeb().postInvitation(invitation, this);
							showProgress();
							mPostCount++;
						}
						break;
					case NonEmail:
						// Sends "C" when the row is now on and "D" when it is now off.
						if (student.isSelected() != _hasAccount(student)) {
							Invitation invitation = new Invitation(null, student, Invitation.InvitationType.NonEmail, 0);
							invitation.setOperation(student.isSelected() ? "C" : "D");
							invitation.setListener(this);
							getWeb().postNonEmailAccount(invitation);
							showProgress();
							mPostCount++;
						}
						break;
				}
			}
		}
		// With no differences the activity closes at once, with no dialog.
		if (mPostCount == 0)
			stopActivity();
	}

	@Override
	public void webRequestCompleted(WebRequest completedRequest, Object object) {
		// Only the parent-invitations fetch is handled among GET replies; other GET replies are
		// ignored.
		if (completedRequest instanceof GetRequest) {
			if (((GetRequest) completedRequest).getRequestType() == WebService.RequestType.GetAllParentInvitations)
				_processAllParentInvitations(object);
		} else {
			PostRequest webRequest = (PostRequest) completedRequest;

			int status;
			if (object instanceof PostInvitationResponse) {
				PostInvitationResponse response = (PostInvitationResponse) object;
				status = response.Status;
				// Both reply kinds carry a status and sync details, which are passed on to
				// WebService.
				WebService.updateSyncState(response.UpMs, response.SyncRequired);
			} else {
				if (object instanceof PostNonEmailAccount.Response) {
					PostNonEmailAccount.Response response = (PostNonEmailAccount.Response) object;
					status = response.Status;
					WebService.updateSyncState(response.UpMs, response.SyncRequired);
				} else {
					Utils.wtf();
					status = 0;
				}
			}
			// A non-zero status goes to the failure path.
			if (status == 0) {
				// Only the last outstanding reply shows the success dialog; closing it stops the
				// activity.
				if (--mPostCount == 0) {
					hideProgress();
					showOkDialog(getString(R.string.accounts_updated), this::stopActivity);
				}
			} else
				webRequestFailed(completedRequest, null);
		}
	}

	@Override
	public void webRequestFailed(WebRequest webRequest, String details) {
		if (webRequest instanceof PostRequest) {
			Invitation user = (Invitation) ((PostRequest) webRequest).getUserContext();
			// Zeroing the counter means any later successful reply decrements from 0 to -1 and
			// never shows the success dialog.
			mPostCount = 0;
			hideProgress();
			// Re-enables Done so the user can retry; the retry recomputes the differences.
			_setDoneListener();
			showAlert(getString(R.string.account_updates_failed));
		} else
			showAlert(getString(R.string.failed_to_fetch_guardians));
	}

	@Override
	protected void onPhotoDownload(Intent intent) {
		// Redraws the rows so that newly downloaded photos appear as thumbnails.
		_updateView();
	}

	@Override
	public void onDataDownload(Intent intent) {
	}
}
