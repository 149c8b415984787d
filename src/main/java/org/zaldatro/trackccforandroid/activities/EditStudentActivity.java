/*
 * Lets the user edit an existing student, or create a new one, in a swipeable pager of pages, each
 * of which is a StudentPageFragment holding one Student. The activity owns the nav buttons,
 * toolbar, confirm dialogs and web callbacks, and they always act on the pager's active student.
 * Edits in the fragment set mDirty. Before Done, Back, a swipe to another page or the launch of
 * another activity, the student is validated, saved locally, placed in the school class and pushed
 * with postUserData along with any pending invitation posts. Invitation changes go out through
 * getWeb().postInvitation with this activity as listener, and the completion callbacks update
 * local invitations and show dialogs. Two receivers on the WebService action close the activity
 * once a user-data post has finished (when waiting for one) and reload invitations as they arrive.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.NameObject;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.RetainedFragment;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Invitation.InvitationStatus;
import org.zaldatro.trackccforandroid.objects.Invitation.InvitationType;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.postrequests.PostInvitationResponse;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.DatePicker;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class EditStudentActivity extends PagerActivity implements
WebRequest.WebRequestListener {
	/**
	 * Tags for showConfirmDialog that come back to onConfirmClicked. INVITE_PARENT is a base
	 * value: a parent row index is added to it, so every tag of 100 or more stands for one parent
	 * row, for example 103 for row 3.
	 */
	private static final int CONFIRM_DELETE = 1;
	private static final int INVITE_STUDENT = 2;
	private static final int UNINVITE_STUDENT = 3;
	private static final int REMOVE_STUDENT_ACCESS = 4;
	private static final int DELETE_STUDENT_INVITATION = 5;
	private static final int DELETE_PARENT = 6;
	private static final int INVITATION_SUCCESS = 10;
	private static final int INVITATION_ERROR = 11;
	private static final int INVITE_PARENT = 100;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives post results for the
	 * whole life of the activity.
	 */
	private PostUserDataReceiver mPostUserDataReceiver;
	/**
	 * Exists only between onStart and onStop, so invitation broadcasts that arrive while the
	 * activity is stopped do not touch its views.
	 */
	private InvitationReceiver mInvitationReceiver;
	private User mUser;
	private long mStudentId;
	/**
	 * True while the student has never been saved. _ensureStudentOnWeb clears it after the first
	 * save, which switches the nav bar to edit mode.
	 */
	private boolean mCreate;
	private boolean mReadOnly;
	private int mInitialPosition; // position of the page shown first
	/**
	 * While true, Done and Back do not call stopActivity; PostUserDataReceiver does so once the
	 * user-data post broadcast arrives. A Done tap during the wait is ignored, so the data is not
	 * posted twice.
	 */
	private boolean mWaitForPostInvitation;
	/**
	 * Set by the fragment of the first page shown. onDestroy and onSlideIn store the active
	 * Student in it, and the fragment's onCreate looks it up under the tag "student" to reuse that
	 * Student instead of loading it from the DB.
	 */
	private RetainedFragment mRetainObject;

	/**
	 * Invitations the user cleared in the fragment, already marked deleted and should-post.
	 * _postUninvitedInvitations posts them before the student's current invitations and then
	 * empties this list.
	 */
	protected ArrayList<Invitation> mDeletedInvitations = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		// Create marks a new student, StudentId 0 means there is no record yet, and Position
		// chooses both the first page shown and the page that builds its student from StudentId.
		mCreate = intent.getBooleanExtra("Create", false);
		mStudentId = intent.getLongExtra("StudentId", 0);
		long classId = intent.getLongExtra("ClassId", 0);
		mInitialPosition = intent.getIntExtra("Position", 0);

		super.onCreate(savedInstanceState);

		// Setup stops when the base class's shouldCreate() returns false. No receiver is
		// registered in that case, and the null check in onDestroy allows for it.
		if (!shouldCreate()) {
			return;
		}

		setContentView(R.layout.activity_pager_layout);
		// Without a ReadOnly extra, the account's read-only flag applies.
		mReadOnly = intent.getBooleanExtra("ReadOnly", mAccount.isReadOnly());

		mUser = mApp.getCurrentUser();
		setSchoolClass(mUser.getSchoolClass());
		// An editing non-admin must come from the class stored on the current user. A missing
		// ClassId (0), no current class, or a different local id closes the activity. Read-only
		// and admin callers skip this check.
		if (!mReadOnly && !mApp.isAdmin()
				&& (classId == 0 ||
				getSchoolClass() == null || classId != getSchoolClass().getLocalId())) {
			stopActivity();
			return;
		}

		// The photo can be edited only when not read-only, and multi-select is on only while
		// creating.
		mEditablePhoto = !mReadOnly;
		mMultiSelect = mCreate;

		// setup buttons
		_setNavButtons();

		// receive web results
		mPostUserDataReceiver = new PostUserDataReceiver();
		IntentFilter filter = new IntentFilter(WebService.class.getName());
		registerReceiver(mPostUserDataReceiver, filter);
		mWaitForPostInvitation = false;
	}

	/**
	 * The cast holds because newFragmentInstance only ever creates StudentPageFragment pages.
	 */
	protected StudentPageFragment getPage() {
		return (StudentPageFragment) mPagerAdapter.getCurrentPage();
	}

	/**
	 * In create mode the bar shows Cancel and Done; in edit mode the left button is removed and
	 * the right one hidden. Both listeners are installed either way. _ensureStudentOnWeb calls
	 * this again after the first save so the bar switches to edit mode.
	 */
	private void _setNavButtons() {
		if (mCreate) {
			mNavBar.createLeftCancelButton();
			mNavBar.createRightDoneButton();
		} else {
			mNavBar.removeLeftCancelButton();
			mNavBar.hideRightButton(true);
		}

		// The Done handler commits the focused edit, validates the student, saves it, adds it to
		// the class and posts the changes. It returns false on every path.
		setRightButtonOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Student student = mPagerAdapter.getActiveStudent();
            SchoolClass schoolClass = getSchoolClass();

            if (student == null) {
                Utils.wtf();
                intent.putExtra("StudentId", (long)0);
                setResult(Activity.RESULT_CANCELED, intent);
                stopActivity();
                return false;
            }

            // clear focus so pending edits are committed
            View focus = getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
            // Each condition blocks the save: an unfinished wait, a failed name, duplicate or SSID
            // check, or an invalid invitation e-mail. Every condition except the wait shows its
            // own alert.
            if (mWaitForPostInvitation || !validateData() ||
                    !_validateUninvitedInvitations(student)) {
                return false;
            }
            // mSlideDirty records edits made to students the user has already swiped away from, so
            // user data is posted even when the current page is clean.
            if (mDirty) {
                student.setDirty(true);
            }
            student.save();
            schoolClass.addStudent(student);
            schoolClass.save();
            if (mDirty || mSlideDirty) {
                getWeb().postUserData();
                // The activity must stay open when non-email accounts are enabled for a non-sample
                // user, because PostUserDataReceiver then fetches the student's non-email account
                // before it closes.
                mWaitForPostInvitation = 
                        mUser.
                                getTeacher().
                                getSettings().
                                isStudentNonEmailAccounts() &&
                                !mUser.isSample();
                // A one-element array serves as an out parameter. _postUninvitedInvitations sets
                // posted[0] only when it posts a student-type invitation, and that also makes the
                // activity wait.
                boolean[] posted = new boolean[1];
                if (!_postUninvitedInvitations(student, posted)) {
                    return false;
                }
                mWaitForPostInvitation |= posted[0];
            }
            student.clearAllAttendances(schoolClass);
            intent.putExtra("StudentId", student.getLocalId());
            setResult(Activity.RESULT_OK, intent);
            // When waiting, the result is set now and PostUserDataReceiver calls stopActivity
            // later.
            if (!mWaitForPostInvitation) {
                stopActivity();
            }
            return false;
        });

		// In create mode the left button is Cancel and deletes the unsaved student. Otherwise it
		// saves the student like Done, with branches that depend on the account's access level.
		setLeftButtonOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Student student = mPagerAdapter.getActiveStudent();

            if (student == null) {
                Utils.wtf();
                intent.putExtra("StudentId", (long)0);
                setResult(Activity.RESULT_CANCELED, intent);
                stopActivity();
                return false;
            }

            if (mCreate) {
                // RESULT_CANCELED with StudentId 0 tells the caller that no student was added.
                Student.delete(student);
                intent.putExtra("StudentId", (long)0);
                setResult(Activity.RESULT_CANCELED, intent);
                stopActivity();
            } else {
                View focus = getCurrentFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                if (!validateData() || !_validateUninvitedInvitations(student)) {
                    return false;
                }
                // Full-access accounts save the student and post user data and invitations, and
                // admins also post the image. Accounts where isScoringOnly() is true only store
                // the student through _save and post the image, and only when something changed.
                // Any other account saves nothing but still returns RESULT_OK.
                if (mAccount.isFullAccess()) {
                    if (mDirty) {
                        student.setDirty(true);
                    }
                    student.save();
                    if (getSchoolClass() != null) {
                        getSchoolClass().replaceStudent(
                                student.getLocalId(), student);
                    }

                    if (mDirty || mSlideDirty) {
                        getWeb().postUserData();
                        if (mApp.isAdmin()) {
                            getWeb().postImage(student, mCreate);
                        }

                        mWaitForPostInvitation = 
                                mUser.
                                        getTeacher().
                                        getSettings().
                                        isStudentNonEmailAccounts() &&
                                        !mUser.isSample();
                        boolean[] posted = new boolean[1];
                        if (!_postUninvitedInvitations(student, posted)) {
                            return false;
                        }
                        mWaitForPostInvitation |= posted[0];
                    }
                } else if (mDirty && mAccount.isScoringOnly()) {
                    // Here the student is not marked dirty and postUserData is not called; only
                    // the local record and the photo are updated.
                    student._save();
                    if (getSchoolClass() != null) {
                        getSchoolClass().replaceStudent(
                                student.getLocalId(), student);
                    }
                    getWeb().postImage(student, mCreate);
                }
                intent.putExtra("StudentId", student.getLocalId());
                setResult(Activity.RESULT_OK, intent);
                if (!mWaitForPostInvitation) {
                    stopActivity();
                }
            }
            return false;
        });
	}

	/**
	 * Checks e-mails without posting anything. A non-empty, invalid self-invitation e-mail is
	 * reported and the self invitation is removed from the student. A parent invitation still
	 * NotInvited, not deleted and with a non-empty invalid e-mail is reported. Empty e-mails
	 * always pass.
	 */
	private boolean _validateUninvitedInvitations(Student student) {
		// pending student invitation
		if (student.getSelfInvitation() != null) {
			String email = student.getSelfInvitation().getEmail();
			if (!TextUtils.isEmpty(email) && !Utils.validateEmail(email)) {
				_showInvalidEmail(email);
				student.setSelfInvitation(null);
				return false;
			}
		}

		// parent invitations
		for (Invitation inv : student.getParentInvitations()) {
			if (inv.getStatus() == InvitationStatus.NotInvited) {
				String email = inv.getEmail();
				if (!inv.isDeleted()
						&& !TextUtils.isEmpty(email)
						&& !Utils.validateEmail(email)) {
					_showInvalidEmail(email);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Posts every NotInvited invitation flagged shouldPost, in this order: queued deletions, then
	 * the self invitation, then the parent invitations. It returns false at the first invalid
	 * e-mail without clearing mDeletedInvitations; by then, invitations earlier in the list may
	 * already have been posted.
	 */
	private boolean _postUninvitedInvitations(Student student, boolean[] posted) {
		// The list is copied so that clearing mDeletedInvitations at the end does not affect this
		// list.
		ArrayList<Invitation> invitations = new ArrayList<>(mDeletedInvitations);
		// pending student invitation
		if (student.getSelfInvitation() != null) {
			String email = student.getSelfInvitation().getEmail();
			if (!TextUtils.isEmpty(email) && !Utils.validateEmail(email)) {
				_showInvalidEmail(email);
				return false;
			}
			invitations.add(student.getSelfInvitation());
		}
		invitations.addAll(student.getParentInvitations());

		for (Invitation inv : invitations) {
			if (inv.getStatus() == InvitationStatus.NotInvited) {
				if (inv.shouldPost()) {
					String email = inv.getEmail();
					// validEmail is worked out once, before the check below, and is used to choose
					// the parent operation. The check below stops only for a non-empty invalid
					// e-mail on an invitation that is not deleted.
					boolean validEmail = !TextUtils.isEmpty(email) &&
							Utils.validateEmail(email);

					if (!inv.isDeleted()
							&& !TextUtils.isEmpty(email)
							&& !Utils.validateEmail(email)) {
						_showInvalidEmail(email);
						return false;
					}
					inv.setStudent(student);
					// A student invitation gets "D" when it is deleted or its e-mail is blank, and
					// "C" otherwise.
					if (inv.getType() == InvitationType.Student) {
						if (inv.isDeleted() || TextUtils.isEmpty(email)) {
							inv.setOperation("D");
						} else {
							inv.setOperation("C");
						}

						getWeb().postInvitation(inv, this);
						posted[0] = true;
					} else if (inv.getType() == InvitationType.Parent) {
						// parent is deleted if contact Id is present and either marked as deleted
						// or email becomes blank
						if (inv.getContactId() != 0) {
							if (inv.isDeleted() || TextUtils.isEmpty(email)) {
								inv.setOperation("D");
							} else if (validEmail) {
								inv.setOperation("M");
							}
						} else if (validEmail) {
							inv.setOperation("C");
						}

						if (inv.getOperation() != null) {
							getWeb().postInvitation(inv, this);
						} else {
							Utils.wtf();
						}
					} else {
						Utils.wtf();
					}
				}
			}
		}
		// Reached only when every e-mail passed, so queued deletions are kept for a retry after a
		// failure.
		mDeletedInvitations.clear();

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		mInvitationReceiver = new InvitationReceiver();
		IntentFilter filter = new IntentFilter(WebService.class.getName());
		registerReceiver(mInvitationReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mInvitationReceiver != null) {
			unregisterReceiver(mInvitationReceiver);
			mInvitationReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getPage() != null) {
			getPage().updateControls();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPostUserDataReceiver != null) {
			unregisterReceiver(mPostUserDataReceiver);
			mPostUserDataReceiver = null;
		}
		// Keeps the active, possibly unsaved Student so a recreated fragment reuses it instead of
		// reloading it from the DB.
		if (mRetainObject != null) {
			// save normal object so it can be retained
			Student student = mPagerAdapter.getActiveStudent();
			if (student != null) {
				mRetainObject.setDataObject(student);
			}
		}
	}

	@Override
	public PageFragment newFragmentInstance(int position, boolean popupIfNeeded) {
		PageFragment fragment = new StudentPageFragment();
		// Create Bundle
		Bundle bundle = new Bundle();
		bundle.putInt("Position", position);
		bundle.putLong("StudentId", mStudentId);
		// Set Bundle to fragment
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public String getGroupTitle() {
		return getString(R.string.title_activity_student_info);
	}

	@Override
	public String getTitle(int position) {
		return getString(R.string.title_activity_student_info);
	}

	@Override
	public boolean canSlideOut() {
		return _canExit();
	}

	@Override
	public void onSlideOut(Student student) {
		_onExit(student);
	}

	@Override
	public void onSlideIn(Student student, int position) {
		// Records which student and page are active now. When a retained fragment exists, the
		// intent extras are rewritten so a recreated activity reopens on this student and page.
		mStudentId = student.getLocalId();
		mInitialPosition = position;
		if (mRetainObject != null) {
			mRetainObject.setDataObject(student);
			getIntent().putExtra("StudentId", mStudentId);
			getIntent().putExtra("Position", mInitialPosition);
		}
		updateToolbar();
	}

	/**
	 * Returns true when nothing changed, or when the active student passes validateData and the
	 * e-mail checks. Because && binds tighter than ||, a clean page never validates. Focus is
	 * cleared first so a pending field edit reaches the student before the check.
	 */
	private boolean _canExit() {
		// make sure data is saved
		View focus = getCurrentFocus();
		if (focus != null) {
			focus.clearFocus();
		}

		Student student = null;
		if (getPage() != null) {
			student = mPagerAdapter.getActiveStudent();
		}

		Utils.debugAssert(student != null);
		return !mDirty
				|| validateData() && student != null
				&& _validateUninvitedInvitations(student);
	}

	/**
	 * Saves a page as the user leaves it. New students are skipped here because Done or Cancel
	 * handles them. Unlike Done, this does not call postUserData; mSlideDirty carries the edit
	 * forward so a later Done or Back posts it. The result of the invitation posts is ignored.
	 */
	private void _onExit(Student student) {
		if (mCreate) {
			return;
		}

		mSlideDirty |= mDirty;

		if (mDirty) {
			if (mAccount.isFullAccess()) {
				student.setDirty(true);
				student.save();
				if (getSchoolClass() != null) {
					getSchoolClass().replaceStudent(
							student.getLocalId(), student);
				}
				boolean[] posted = new boolean[1];
				_postUninvitedInvitations(student, posted);

				if (mApp.isAdmin()) {
					getWeb().postImage(student, mCreate);
				}
			} else if (mAccount.isScoringOnly()) {
				student._save();
				if (getSchoolClass() != null) {
					getSchoolClass().replaceStudent(
							student.getLocalId(), student);
				}
				getWeb().postImage(student, mCreate);
			}
			// Reset so the next page starts clean.
			mDirty = false;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		if (_canExit()) {			
			if (getPage() != null) {
				_onExit(mPagerAdapter.getActiveStudent());
			} else {
				Utils.debugWtf();
			}

			super.startActivity(intent);
		}
	}

	/**
	 * The operation is stored on the invitation itself, because webRequestCompleted and
	 * webRequestFailed read it back from the request's user context to decide what to do.
	 */
	private void _postInvitation(Invitation invitation, String operation) {
		invitation.setOperation(operation);
		getWeb().postInvitation(invitation, this);
	}

	private void _postStudentInvitation(String operation) {
		Invitation invitation = mPagerAdapter.getActiveStudent()
				.getSelfInvitation();
		if (invitation != null) {
			_postInvitation(invitation, operation);
		} else {
			Utils.wtf();
		}
	}

	@Override
	public void onConfirmClicked(long tag) {
		Student student = mPagerAdapter.getActiveStudent();

		switch ((int) tag) {
		case INVITE_STUDENT:
			_postStudentInvitation("I");

			break;
		case UNINVITE_STUDENT:
			_postStudentInvitation("U");

			break;
		case REMOVE_STUDENT_ACCESS:
			_postStudentInvitation("R");

			break;
		case DELETE_STUDENT_INVITATION:
			_postStudentInvitation("D");

			break;
		case CONFIRM_DELETE:
			// The student is removed from the class locally and a delete request is sent;
			// StudentId 0 with RESULT_OK tells the caller the student is gone.
			getSchoolClass().removeStudent(student.getLocalId());
			getWeb().sendDeleteStudent(mApp.getCurrentUser(), student);

			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.putExtra("StudentId", 0);
			setResult(Activity.RESULT_OK, intent);
			stopActivity();

			break;
		// These dialogs only report something, so confirming them needs no action.
		case 0:
		case DELETE_PARENT:
		case INVITATION_SUCCESS:
		case INVITATION_ERROR:
			// nothing
			break;
		default:
			if (tag >= INVITE_PARENT) {
				int index = (int) tag - INVITE_PARENT;
				Invitation invitation = student.getParentInvitation(index);
				// A parent row that has text but no invitation yet gets one now from the row's
				// text. The assertions rely on the row's invite button appearing only for a valid
				// e-mail.
				if (invitation == null) {
					invitation = new Invitation(mApp.getCurrentUser()
							.getTeacher(), student, InvitationType.Parent, 0);
					String email = getPage().mParents[index].getText();

					// should be valid
					Utils.assertTrue(!TextUtils.isEmpty(email));
					Utils.assertTrue(Utils.validateEmail(email));

					student.setParentInvitation(invitation, index, email);
				}

				// existing contact: post the modification before inviting
				if (invitation.getContactId() != 0) {
					// The clone carries "M" while the original goes out with "I", so each response
					// reads its own operation from its own object.
					try {
						_postInvitation((Invitation) invitation.clone(), "M");
					} catch (CloneNotSupportedException e) {
						Utils.wtf();
					}
				}
				_postInvitation(invitation, "I");
			} else {
				Utils.wtf();
			}

			break;
		}
	}

	@Override
	public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
		super.onNamePickerResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		Student student = mPagerAdapter.getActiveStudent();
		String nameString = data.getStringExtra("Selection");
		if (requestCode == R.id.grade) {
			if (!TextUtils.isEmpty(nameString)) {
				getPage().mGrade.setText(nameString);
				student.setGrade(nameString);
			}
		} else if (requestCode == R.id.gender) {
			if (!TextUtils.isEmpty(nameString)) {
				getPage().mGender.setText(nameString);
				student.setGender(Student.Gender.fromString(nameString,
						mUser.getTeacher()));
			}
		}

		mDirty = true;
	}

	/**
	 * Each launcher below first stores the active student on mUser, where the next activity can
	 * find it.
	 */
	private void startStudentParentActivity(long invitationId) {
		Student student = mPagerAdapter.getActiveStudent();
		HashMap<String, Object> editData = new HashMap<>();
		editData.put("StudentId", student.getLocalId());
		editData.put("InvitationId", invitationId);
		mUser.setStudent(student);

		startActivity(EditParentActivity.class, invitationId, editData, true);
	}

	private void startResetPasswordActivity() {
		Student student = mPagerAdapter.getActiveStudent();
		HashMap<String, Object> editData = new HashMap<>();
		editData.put("NonEmail", student.getNonEmail());
		mUser.setStudent(student);

		startActivity(ResetPasswordActivity.class, 0, editData, true);
	}

	private void startSchoolClassesActivity() {
		Student student = mPagerAdapter.getActiveStudent();
		mUser.setStudent(student);
		startActivity(SchoolClassesActivity.class, 0, null, true);
	}
	
	/**
	 * Deactivation also needs the class, so the activity's current class is stored on mUser as
	 * well.
	 */
	private void startDeactivateStudentActivity() {
		mUser.setStudent(mPagerAdapter.getActiveStudent());
		mUser.setSchoolClass(getSchoolClass());
		startActivity(DeactivateStudentActivity.class, 0, null, false);
	}

	/**
	 * Checks in order, stopping at the first failure with an alert: both names are present; no
	 * other student has the same first and last name ignoring case; and, when student ids are
	 * enabled, no other student shares the SSID. A student with the same UUID counts as the same
	 * student.
	 */
	private boolean validateData() {
		Student student = mPagerAdapter.getActiveStudent();
		Teacher teacher = mUser.getTeacher();

		if (TextUtils.isEmpty(student.getFirstName())
				|| TextUtils.isEmpty(student.getLastName())) {
			showAlert(getString(R.string.enter_first_last));
			return false;
		}

		// duplicate check
		ArrayList<Student> students = mAdmin != null ? mAdmin.getStudents() :
				getDb().loadAllStudents(mUser.getCurrentTermName());
		for (Student s : students) {
			if (s.getLastName().equalsIgnoreCase(student.getLastName())
					&& s.getFirstName().equalsIgnoreCase(student.getFirstName())) {
				// if UUID is same we are trying to save same student
				if (!s.getUuid().equalsIgnoreCase(student.getUuid())) {
					// The message depends on whether the clashing student is outside the current
					// class.
					showAlert(getString(getSchoolClass() != null &&
							!getDb().isStudentMemberOfClass(s, getSchoolClass()) ?
									R.string.student_already_exists_another_class :
										R.string.student_already_exists));
					return false;
				}
			}
		}

		// SSID check
		if (teacher.getSettings().isStudentId()) {
			Student studentSSID = null;
			// Without a class, mAllStudents is searched for a different object with the same SSID,
			// ignoring case, and both SSIDs must be non-empty. With a class, findStudent is used,
			// and a match with the same local id is the student itself.
			if (getSchoolClass() == null) {
				for (Student s : mAllStudents) {
					if (s != student &&
							!TextUtils.isEmpty(s.getSSID()) &&
							!TextUtils.isEmpty(student.getSSID()) &&
							s.getSSID().equalsIgnoreCase(student.getSSID())) {
						studentSSID = s;
						break;
					}
				}	
			} else {
				studentSSID = getSchoolClass().findStudent(student.getSSID());
			}
			if (studentSSID != null &&
					studentSSID.getLocalId() != student.getLocalId()) {
				showAlert(getString(R.string.duplicate_ssid));
				return false;
			}
		}

		return true;
	}

	private void _showInvalidEmail(String email) {
		showAlert(getString(R.string.error_invalid_email) + ": " + email);
	}

	/**
	 * index counts only existing parents, in the same order as the option list built by the
	 * DeleteParent button. For invitations [existing, new, existing], index 1 selects the third
	 * one. The student is the first entry of getCurrentStudents.
	 */
	private void _deleteParent(int index) {
		Student student = mPagerAdapter.getCurrentStudents().get(0);

		Invitation invitation = null;
		int pos = -1;
		for (Invitation inv : student.getParentInvitations()) {
			if (_isExistingParent(inv)) {
				pos++;
				if (pos == index) {
					invitation = inv;
					break;
				}
			}
		}

		if (invitation != null) {
			invitation.setOperation("D");
			getWeb().postInvitation(invitation, this);
		}
	}

	private boolean _hasParents(Student student) {
		for (Invitation inv : student.getParentInvitations()) {
			if (_isExistingParent(inv)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A parent counts as existing only with a non-zero contact id and a non-empty e-mail.
	 */
	private boolean _isExistingParent(Invitation invitation) {
		return invitation.getContactId() != 0 &&
				!TextUtils.isEmpty(invitation.getEmail());
	}

	/**
	 * Rebuilds the toolbar from the first current student and the teacher settings. Settings and
	 * Add Parent are always present. Email Student needs the setting and a non-empty field. Email
	 * Parents and Delete Parent need an existing parent. Deactivate or Reactivate, plus Delete for
	 * non-admins, need an editable, saved student.
	 */
	private void updateToolbar() {
		Teacher teacher = mUser.getTeacher();
		Student student = mPagerAdapter.getCurrentStudents().get(0);

		// The status text is cleared only when the pager holds at most one student.
		if (mPagerAdapter.getCurrentStudents().size() <= 1) {
			setStatusText(null);
		}

		// remove all buttons
		mToolBar.deleteAllButtons();

		// settings
		mToolBar.addButton(ToolbarButton.Name.Settings, v -> {
            // ensure student record is on web
            View focus = getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
            // Settings opens only once a dirty student has been validated, saved and posted.
            if (getPage()._ensureStudentOnWeb()) {
                startActivity((mApp.
                        isSchoolTeacher() ?
                        OtherTeacherSettingsActivity.class :
                        TeacherSettingsActivity.class), null, false);
                mRefresh = true;
            }
        });

		// email student
		if (teacher.getSettings().isStudentEmailAccounts()) {
			// The address is captured when the toolbar is built, so a later edit to the field is
			// used only after the next rebuild.
			final String text = getPage().mStudentEmail.getText();
			if (!TextUtils.isEmpty(text)) {
				mToolBar.addButton(ToolbarButton.Name.EmailStudent, v -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("vnd.android.cursor.dir/email");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { text });
                    // ACTION_SEND throws when no app can handle it, so the user gets a toast
                    // instead.
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {
                        Toast.makeText(EditStudentActivity.this,
                                getString(R.string.cannot_send_email),
                                Toast.LENGTH_LONG).show();
                    }
                });
			}
		}

		// add parent Guardian
		mToolBar.addButton(ToolbarButton.Name.AddParent, 
				v -> {
                    // Adds a blank parent invitation with contact id 0, then rebuilds the toolbar
                    // and parent rows so the new row becomes visible.
                    student.addInvitation(new Invitation(mApp.getCurrentUser().
                            getTeacher(),
                            student, InvitationType.Parent, 0));
                    updateToolbar();
                    getPage()._updateParentInvitationControls();
                });

		// email parents
		if (_hasParents(student)) {
			mToolBar.addButton(ToolbarButton.Name.EmailParents, v -> {
                ArrayList<String> addresses = new ArrayList<>();
                // Every parent invitation with an e-mail is addressed, including ones not yet
                // existing on a contact.
                for (Invitation inv : student.getParentInvitations()) {
                    if (!TextUtils.isEmpty(inv.getEmail())) {
                        addresses.add(inv.getEmail());
                    }
                }
                String[] emailAddresses = addresses.toArray(new String[addresses.size()]);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(EditStudentActivity.this, 
                            getString(R.string.cannot_send_email),
                            Toast.LENGTH_LONG).show();
                }
            });
		}

		// delete parent
		if (_hasParents(student)) {
			mToolBar.addButton(ToolbarButton.Name.DeleteParent, v -> {
                ArrayList<String> emails = new ArrayList<>();
                for (Invitation inv : student.getParentInvitations()) {
                    if (_isExistingParent(inv)) {
                        emails.add(inv.getEmail());
                    }
                }
                // The index of the chosen option is passed to _deleteParent, which walks the same
                // filtered order.
                showOptionDialog(getString(R.string.delete_guardian_title),
                        emails.toArray(new String[0]), EditStudentActivity.this::_deleteParent);
            });
		}

		// deactivate / delete student
		if (!mCreate && !mReadOnly &&
				(mAccount.allowDelete() || mAccount.allowAssignStudents())) {
			// Admins get Deactivate when the student is active in any of mAdmin's classes,
			// otherwise Reactivate. Teachers decide by the current class and also get Delete.
			if (mApp.isAdmin()) {
				boolean activeInOneClass = student.isActiveInAnyClass(
						mAdmin.getClasses(),
						mAdmin.getSelfTeacher().getDeactivations());
				mToolBar.addButton(activeInOneClass ?
						ToolbarButton.Name.DeactivateStudent :
							ToolbarButton.Name.ReactivateStudent,
							v -> startDeactivateStudentActivity());
			} else {
				mToolBar.addButton(
						student.isActive(getSchoolClass()) ? 
								ToolbarButton.Name.DeactivateStudent :
									ToolbarButton.Name.ReactivateStudent,
									v -> startDeactivateStudentActivity());
				mToolBar.addButton(ToolbarButton.Name.DeleteStudent, 
						v -> showConfirmDialog(getString(R.string.delete_student),
								CONFIRM_DELETE, true, false));
			}
		}
	}

	@Override
	public void webRequestCompleted(WebRequest request, Object result) {
		// Only invitation posts name this activity as listener, so the request is cast to a
		// PostRequest whose user context is an Invitation, and the result to a
		// PostInvitationResponse. Status 0 is treated as success.
		PostRequest postRequest = (PostRequest) request;

		PostInvitationResponse invitationResponse = (PostInvitationResponse) result;
		if (invitationResponse.Status == 0) {
			WebService.updateSyncState(invitationResponse.UpMs,
					invitationResponse.SyncRequired);

			Invitation inv = (Invitation) postRequest.getUserContext();
			// "C" and "M" only update the sync state. "I" marks the invitation Invited. "U" and
			// "R" mark it NotInvited. Each of those three saves the invitation, refetches the
			// matching invitation list and shows a message. "D" deletes it from the DB and, for a
			// parent, also removes it from the student.
			switch (inv.getOperation().toUpperCase()) {
			case "C":
			case "M":
				// nothing
				break;

			case "I":
				inv.setStatus(InvitationStatus.Invited);
				inv.save();

				String message;
				if (inv.getType() == InvitationType.Parent) {
					message = getString(R.string.invite_parent_success);
					getWeb().getParentInvitations(inv.getStudent());
				} else {
					message = getString(R.string.invite_student_success);
					getWeb().getStudentInvitations(inv.getStudent());
				}
				showConfirmDialog(String.format(message, inv.getEmail()),
						INVITATION_SUCCESS, false, false);

				break;
			case "U":
			case "R":
				inv.setStatus(InvitationStatus.NotInvited);
				inv.save();

				String messageUR;
				if (inv.getType() == InvitationType.Parent) {
					messageUR = getString(R.string.parent_access_removed);
					getWeb().getParentInvitations(inv.getStudent());
				} else {
					messageUR = getString(R.string.remove_access_succeeed);
					getWeb().getStudentInvitations(inv.getStudent());
				}
				showConfirmDialog(messageUR,
						INVITATION_SUCCESS, false, false);

				break;
			case "D":
				getDb().deleteInvitation(inv);
				if (inv.getType() == InvitationType.Student) {
					showConfirmDialog(getString(R.string.remove_access_succeeed),
							DELETE_STUDENT_INVITATION, false, false);
					getWeb().getStudentInvitations(inv.getStudent());
				} else if (inv.getType() == InvitationType.Parent) {
					inv.getStudent().removeParentInvitation(inv);
					String parentMessage = String.format(getString(R.string.parent_deleted),
							inv.getNameOrEmail());
					showConfirmDialog(parentMessage, DELETE_PARENT, false, false);
				}

				break;
			default:
				Utils.wtf();
				break;
			}

			// Only the controls for the kind of invitation just handled are refreshed.
			if (getPage() != null) {
				if (inv.getType() == InvitationType.Parent) {
					getPage()._updateParentInvitationControls();
				} else {
					getPage()._updateStudentInvitationControl();
				}
			}
		} else {
			// For a non-zero status, the server's description is shown as is.
			showConfirmDialog(invitationResponse.StatusDescription,
					INVITATION_ERROR, false, false);
		}
	}

	@Override
	public void onPhotoEdit() {
		super.onPhotoEdit();
		// A changed photo counts as an edit, so it is saved and posted like any other field.
		mDirty = true;
	}

	@Override
	protected void onPhotoDownload(Intent data) {
		if (getPage() != null) {
			getPage().updateStudentPhoto();
		}
	}

	@Override
	public void webRequestFailed(WebRequest request, String errorMessage) {
		String message;
		PostRequest postRequest = (PostRequest) request;
		Invitation invitation = (Invitation) postRequest.getUserContext();
		// The failure text depends on whether the failed operation was "D".
		if (!invitation.getOperation().equalsIgnoreCase("D")) {
			message = String.format(
					getString(R.string.invitation_error), errorMessage);
			showConfirmDialog(message, INVITATION_ERROR, false, false);
		} else {
			message = String.format(
					getString(R.string.remove_invitation_error), errorMessage);
			showConfirmDialog(message, INVITATION_ERROR, false, false);
		}
	}

	/**
	 * A single pager page showing one student, kept in mStudents. It wires the ComboBox fields,
	 * turns button taps and finished edits into changes on the Student or invitation actions, and
	 * sets mActivity.mDirty.
	 */
	public static class StudentPageFragment extends PageFragment implements
	ComboBox.ComboBoxListener {
		/**
		 * onCreateView finds the rows as R.id.parent0 + i, so it relies on the nine parent row ids
		 * being consecutive.
		 */
		private static final int PARENTS_MAX = 9;

		private EditStudentActivity mActivity;

		private ComboBox mClasses;
		private ComboBox mFirstName;
		private ComboBox mLastName;
		private ComboBox mNonEmail;
		private ComboBox mPhone;
		private ComboBox mGrade;
		private ComboBox mSsid;
		private ComboBox mBirthDay;
		private ComboBox mGender;
		private ComboBox mStudentEmail;
		private ComboBox[] mParents;
		private boolean mIsAddingStudent;
		private boolean mIsEditable;
		private TextView mDeactivationHelp;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (!shouldCreate()) {
				return; // default fragment
			}

			mActivity = (EditStudentActivity) mPagerActivity;
			// Governs the name, phone, grade, SSID, birthday, gender, e-mail and property fields;
			// the non-email and parent rows follow their own rules.
			mIsEditable = !mActivity.mReadOnly && mAccount.isFullAccess();
			mParents = new ComboBox[PARENTS_MAX];

			// start with an empty student list, except on admin
			if (!mApp.isAdmin()) {
				this.mStudents.clear();
			}

			// Only the first page shown uses the intent's StudentId and the retained fragment. A
			// Student restored from the retained fragment with local id 0 is still being added.
			if (mPosition == mActivity.mInitialPosition) {
				// check for a retain fragment
				FragmentManager fragmentManager = mActivity.getFragmentManager();
				RetainedFragment mRetainFragment = (RetainedFragment) fragmentManager
						.findFragmentByTag("student");
				Student student;
				if (mRetainFragment != null && mRetainFragment.getDataObject() != null) {
					student = (Student) mRetainFragment.getDataObject();
					mIsAddingStudent = student.getLocalId() == 0;
				} else {
					mRetainFragment = new RetainedFragment();
					fragmentManager.beginTransaction().add(mRetainFragment, "student").commit();
					// get student id
					long studentId = getArguments().getLong("StudentId", 0);

					// see if new student
					mIsAddingStudent = (studentId == 0);
					if (mIsAddingStudent) {
						// A new student takes its teacher id, class and term from the current
						// class, and has local id 0 until it is first saved.
						student = new Student();

						student.setTeacherId(mActivity.getSchoolClass().getTeacherId());

						student.setCurrentClass(mActivity.getSchoolClass());
						student.setTermName(mActivity.getSchoolClass().getTermName());
					} else {
						// load student from DB
						student = Student.load(mActivity.getSchoolClass(), studentId);
					}
					mRetainFragment.setDataObject(student);
				}
				mStudents.add(student);
				mActivity.mRetainObject = mRetainFragment;
			} else {
				// other pages
				SchoolClass schoolClass = mActivity.getSchoolClass();
				// Without a class, the position indexes mAllStudents. With a class, it indexes the
				// class list and the student is reloaded by local id. An out-of-range position
				// leaves the page without a student.
				if (schoolClass == null) {
					Student student = mActivity.mAllStudents.get(mPosition);
					mStudents.add(student);
				} else {
					// get student ID from the class list
					ArrayList<Student> students = schoolClass.getStudents();
					if (mPosition < students.size()) {
						Student student = Student.load(schoolClass,
								students.get(mPosition).getLocalId());
						mStudents.add(student);
					} else {
						Utils.wtf();
					}
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Student student = getStudent();
			// A page without a student gets an empty placeholder view.
			if (student == null) {
				Utils.wtf();
				mView = new View(mActivity);
				return mView;
			}

			mView = inflater.inflate(R.layout.activity_edit_student, container, false);

			// get UI controls
			// first/last name
			mFirstName = (ComboBox) mView.findViewById(R.id.fname);
			if (mIsEditable) {
				mFirstName.setListener(this);
			} else {
				mFirstName.setReadOnly(true);
			}
			mLastName = (ComboBox) mView.findViewById(R.id.lname);
			if (mIsEditable) {
				mLastName.setListener(this);
			} else {
				mLastName.setReadOnly(true);
			}

			// classes
			mClasses = (ComboBox) mView.findViewById(R.id.classes);
			if (mApp.isAdmin()) {
				mClasses.setVisibility(View.VISIBLE);
				mClasses.setListener(this);
				mClasses.setCustomInput(true);
				// 0xff000000 is fully opaque black in ARGB.
				mClasses.getEditBox().setTextColor(0xff000000);
				mClasses.showImage(true);
			}

			// non-email
			mNonEmail = (ComboBox) mView.findViewById(R.id.non_email);
			// The listener is set even when read-only so the button can still open the
			// reset-password screen.
			mNonEmail.setListener(this);
			if (mActivity.mReadOnly) {
				mNonEmail.getEditBox().setEnabled(false);
			} else {
				mNonEmail.setCustomInput(true);
			}
			mNonEmail.getEditBox().setTextColor(0xff000000);
			mNonEmail.showImage(!mActivity.mReadOnly);

			// phone
			mPhone = (ComboBox) mView.findViewById(R.id.phone);
			if (mIsEditable) {
				scrollOnFocus(mPhone, mView);

				// hack - hide phone button if telephone number is empty
				if (TextUtils.isEmpty(student.getPhone())) {
					mPhone.getButton().setVisibility(View.INVISIBLE);
				}
				mPhone.setListener(this);

				// add text listener to phone box
				mPhone.getEditBox().addTextChangedListener(
						new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {}
							@Override
							public void onTextChanged(CharSequence s, int start,
									int before, int count) {}
							@Override
							public void afterTextChanged(Editable s) {
								// The call button is shown only while the number is non-empty.
								mPhone.getButton().setVisibility(TextUtils.isEmpty(s) ?
										View.INVISIBLE : View.VISIBLE);
							}
						});
			} else {
				mPhone.setTapOnly(true);
				mPhone.getButton().setVisibility(TextUtils.isEmpty(student.getPhone()) ?
						View.INVISIBLE : View.VISIBLE);
			}

			// grade
			mGrade = (ComboBox) mView.findViewById(R.id.grade);
			if (mIsEditable) {
				mGrade.setListener(this);
				// grades can be custom
				mGrade.setCustomInput(true);				
			} else {
				mGrade.setReadOnly(true);
				mGrade.getEditBox().setHint(null);
			}

			// SSID
			mSsid = (ComboBox) mView.findViewById(R.id.studentid);
			if (mIsEditable) {
				scrollOnFocus(mSsid, mView);
				mSsid.setListener(this);
			} else {
				mSsid.setReadOnly(true);
			}

			// Birthday
			mBirthDay = (ComboBox) mView.findViewById(R.id.dob);
			if (mIsEditable) {
				mBirthDay.setListener(this);
				// Birthdays can be custom
				mBirthDay.setCustomInput(true);
			} else {
				mBirthDay.setReadOnly(true);
			}

			// Gender
			mGender = (ComboBox) mView.findViewById(R.id.gender);
			if (mIsEditable) {
				mGender.setListener(this);
				// genders can be custom
				mGender.setCustomInput(true);
			} else {
				mGender.setReadOnly(true);
			}

			// student email
			mStudentEmail = (ComboBox) mView.findViewById(R.id.email);
			if (mIsEditable) {
				scrollOnFocus(mStudentEmail, mView);
				mStudentEmail.setListener(this);
				mStudentEmail.getEditBox().addTextChangedListener(
						new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {}
							@Override
							public void onTextChanged(CharSequence s, int start,
									int before, int count) {}
							@Override
							public void afterTextChanged(Editable s) {
								// For teachers, the invite image is set and its button is shown
								// only while the text is a valid e-mail; admins get no invite
								// button.
								if (!mApp.isAdmin()) {
									mStudentEmail.setImageDrawable(_inviteButton());
									mStudentEmail.getButton().
									setVisibility(Utils.validateEmail(s.toString()) ? View.VISIBLE :
										View.INVISIBLE);
								}
							}
						});
			} else {
				mStudentEmail.setReadOnly(true);
				Utils.linkify(mStudentEmail.getEditBox());
			}

			// properties
			RecyclerView list = (RecyclerView) mView.findViewById(R.id.properties);
			list.setNestedScrollingEnabled(false);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
			list.setLayoutManager(linearLayoutManager);
			PropertyAdapter adapter = new PropertyAdapter();
			list.setAdapter(adapter);

			// parents
			for (int i = 0; i < PARENTS_MAX; ++i) {
				final ComboBox parent = (ComboBox) mView.findViewById(R.id.parent0 + i);
				mParents[i] = parent;
				scrollOnFocus(parent, mView);
				parent.setListener(this);
				parent.getEditBox().addTextChangedListener(
						new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {}
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {}
							@Override
							public void afterTextChanged(Editable s) {
								if (!mApp.isAdmin()) {
									parent.setImageDrawable(_inviteButton());
									parent.getButton().
									setVisibility(Utils.validateEmail(s.toString()) ?
											View.VISIBLE : View.INVISIBLE);
								}
							}
						});
			}

			// School teachers see an edit note. Unless acting as admin-as-teacher, it starts with
			// the admin-only text. For a student inactive in this class, the deactivation date is
			// appended, after ". " when that text is present.
			if (mApp.isSchoolTeacher() && mClass != null) {
				TextView editHelp = (TextView) mView.findViewById(R.id.edit_help);
				String help = mApp.isAdminAsTeacher() ? "" :
						mActivity.getString(R.string.admin_edit_only);
				if (!student.isActive(mClass)) {
					Deactivation deactivation = getDb().loadDeactivation(
							student, mClass);
					if (!mApp.isAdminAsTeacher()) {
						help = help + ". ";
					}
					help = help + String.format(mActivity.getString(R.string.inactive_student_help),
							deactivation.getDateString());
				}
				editHelp.setText(help);
				editHelp.setVisibility(View.VISIBLE);
			}
			
			mDeactivationHelp = (TextView) mView.findViewById(R.id.deactivation_help);

			return mView;
		}

		@Override
		public void onStart() {
			super.onStart();
			Student student = getStudent();
			// Each start refetches invitations for saved students, and the results come back
			// through InvitationReceiver. updateControls runs at once with what is stored locally.
			if (!mIsAddingStudent && student != null) {
				getWeb().getParentInvitations(student);

				// teachers check for student invitations
				if (!mApp.isAdmin()) {
					getWeb().getStudentInvitations(student);
				}
			}
			updateControls();
		}

		@Override
		public void cbOnButtonClicked(ComboBox comboBox, ImageViewEx button) {
			Student student = getStudent();
			clearComboBoxFocus();

			if (comboBox == mClasses) {
				mActivity.startSchoolClassesActivity();
			} else if (comboBox == mGrade) {
				mActivity.showNamePicker(NameObject.NameType.Grade, R.id.grade, 1,
						student.getGrade());
			} else if (comboBox == mGender) {
				mActivity.showNamePicker(NameObject.NameType.Gender, R.id.gender, 1,
						student.getGender().toString(mUser.getTeacher()));
			} else if (comboBox == mBirthDay) {
				// 1 selection
				Intent intent = new Intent();

				// calculate min/max
				GregorianCalendar cal = new GregorianCalendar();
				Date todayDate = new Date();
				cal.setTimeInMillis(todayDate.getTime());

				// The picker allows the last hundred years: if the current year is Y, years Y -
				// 100 through Y. With no birthday stored, it starts at Calendars.distantPast().
				int currYear = cal.get(Calendar.YEAR);
				int firstYear = currYear - 100;
				intent.putExtra("FirstYear", firstYear);
				intent.putExtra("LastYear", currYear);
				intent.putExtra("InitialDate",
						student.getDateOfBirth() != 0 ? student
								.getDateOfBirth() : Calendars.distantPast());
				// onDateChanged writes to the student as the date changes, so the old value is
				// kept to restore it on cancel.
				final long previousDateOfBirth = student.getDateOfBirth();
				DatePicker datePicker = DatePicker.newInstance(intent, 1);
				datePicker.setListener(new DatePicker.DatePickerListener() {
					@Override
					public void onDatePicked(DatePicker datePicker, int requestCode, int resultCode,
							Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							long date = data.getLongExtra("Date", 0);
							// An OK result with no date (0) is ignored.
							if (date > 0) {
								student.setDateOfBirth(date);
								mBirthDay.setText(student.formatDateOfBirth());
								mActivity.mDirty = true;
							}
						} else {
							student.setDateOfBirth(previousDateOfBirth);
							updateControls();
						}
					}

					@Override
					public void onDateChanged(DatePicker datePicker, GregorianCalendar newDate) {
						student.setDateOfBirth(newDate.getTimeInMillis());
						mBirthDay.setText(student.formatDateOfBirth());
						mActivity.mDirty = true;
					}
				});
				datePicker.show(mActivity.getFragmentManager(), "date_picker");
			} else if (comboBox == mNonEmail) {
				if (!mIsAddingStudent) {
					mActivity.startResetPasswordActivity();
				}
			} else if (comboBox == mPhone) {
				// take over an edited number before calling
				if (!comboBox.getText().trim().equals(student.getPhone())) {
					student.setPhone(comboBox.getText().trim());
					mActivity.mDirty = true;
				}
				Utils.callPhone(student.getPhone(), mActivity);
			} else {
				_performInvitations(comboBox);
			}
		}

		private void _performInvitations(ComboBox comboBox) {
			// For the student e-mail, an invitation is created if missing. NotInvited saves the
			// student if needed and asks to invite; Invited and HasAccess ask to remove access
			// under different tags. For a parent row, a sent invitation, or an account without
			// full access, opens the parent editor; otherwise it saves, posts pending invitations
			// and asks to invite with tag INVITE_PARENT + index.
			Student student = getStudent();
			comboBox.getEditBox().clearFocus();
			if (comboBox == mStudentEmail) {
				Invitation invitation = student.getSelfInvitation();
				if (invitation == null) {
					invitation = _createInvitation(comboBox);

					// no email entered
					if (invitation == null) {
						// A blank field yields no invitation, so nothing is marked dirty.
						return;
					}
				}
				switch (invitation.getStatus()) {
				case NotInvited:
					if (_ensureStudentOnWeb()) {
						invitation.setEmail(comboBox.getText());
						String msg =
								getString(R.string.confirm_invite_student);
						mActivity.showConfirmDialog(String.format(msg, invitation.getEmail()),
								INVITE_STUDENT, true, true);
					}
					break;
				case Invited:
					mActivity.showConfirmDialog(
							getString(R.string.remove_student_access),
							UNINVITE_STUDENT, true, true);
					break;
				case HasAccess:
					mActivity.showConfirmDialog(
							getString(R.string.remove_student_access),
							REMOVE_STUDENT_ACCESS, true, true);
					break;
				}
			} else if (Arrays.asList(mParents).contains(comboBox)) {
				// The row index doubles as the student's parent invitation index.
				int index = Arrays.asList(mParents).indexOf(comboBox);
				Invitation invitation = student.getParentInvitation(index);
				if (invitation == null) {
					invitation = _createInvitation(comboBox);

					// no email entered
					if (invitation == null) {
						return;
					}
				}

				if (invitation.getStatus() != InvitationStatus.NotInvited ||
						!mAccount.isFullAccess()) {
					mActivity.startStudentParentActivity(invitation.getLocalId());
				} else {
					// invite to create or resend
					if (_ensureStudentOnWeb() &&
							mActivity._postUninvitedInvitations(student, new boolean[1])) {
						if (Utils.validateEmail(comboBox.getText())) {
							invitation.setEmail(comboBox.getText());
						}
						String msg = String.format(
								getString(R.string.confirm_invite_parent),
								invitation.getEmail());
						mActivity.showConfirmDialog(msg, INVITE_PARENT + index,
								true, true);
					}
				}
			}
			mActivity.mDirty = true;
		}

		/**
		 * Returns true at once when nothing changed. Otherwise it validates, saves and posts the
		 * student. For a new student this first save adds the student to the class and switches to
		 * edit mode, so Cancel can no longer delete it.
		 */
		private boolean _ensureStudentOnWeb() {
			if (mActivity.mDirty) {
				if (!mActivity.validateData()) {
					return false;
				}
				Student student = getStudent();
				student.setDirty(true);
				student.save();
				if (mActivity.mCreate) {
					// assign student to class
					SchoolClass sc = mActivity.getSchoolClass();
					sc.addStudent(student);
					sc.save();

					BaseActivity.getWeb().postUserData();
					student.clearAllAttendances(sc);

					// Must come before _setNavButtons, which reads mCreate to choose the edit-mode
					// buttons.
					mActivity.mCreate = false;
					mActivity._setNavButtons();
					mIsAddingStudent = false;
				} else {
					SchoolClass sc = mActivity.getSchoolClass();
					if (sc != null) {
						sc.replaceStudent(student.getLocalId(), student);
					}

					BaseActivity.getWeb().postUserData();
				}
			}

			return true;
		}

		@Override
		public void cbOnEditDone(ComboBox comboBox, TextView textBox, int operation) {
			Student student = getStudent();
			if (student == null) {
				Utils.wtf();
				return;
			}

			if (comboBox == mFirstName) {
				student.setFirstName(textBox.getText().toString().trim());
				mFirstName.setText(student.getFirstName());

				// nonemail changes when names change
				_updateNonEmail();
			} else if (comboBox == mLastName) {
				student.setLastName(textBox.getText().toString().trim());
				mLastName.setText(student.getLastName());

				// nonemail changes when names change
				_updateNonEmail();
			} else if (comboBox == mPhone) {
				student.setPhone(textBox.getText().toString().trim());
				mPhone.setText(student.getPhone());
			} else if (comboBox == mSsid) {
				student.setSSID(textBox.getText().toString().trim());
				mSsid.setText(student.getSSID());
			} else {
				if (comboBox == mGrade ||
						comboBox == mBirthDay ||
						comboBox == mGender) {
					// do nothing
				} else {
					// properties
					if (comboBox.getTag() instanceof Integer) {
						// The tag is the legend number set by PropertyAdapter, for example 3 for
						// the third row, and a missing property is created with that index.
						int index = (int)comboBox.getTag();
						StudentProperty studentProperty = student.getStudentProperty(index);
						if (studentProperty == null) {
							studentProperty = new StudentProperty(student, comboBox.getText(), index);
							student.getStudentProperties().add(studentProperty);
						} else {
							studentProperty.setText(comboBox.getText());
						}
						studentProperty.setDirty(true);
					} else {
						// student or parent email
						String email = comboBox.getText();
						Utils.assertTrue(comboBox == mStudentEmail ||
								Arrays.asList(mParents).contains(comboBox));

						// A non-empty invalid e-mail shows an alert and returns without setting
						// mDirty.
						if (!TextUtils.isEmpty(email)
								&& !Utils.validateEmail(email)) {
							mActivity._showInvalidEmail(email);
							return;
						}
						if (operation == 0) {
							_createInvitation(comboBox);
						} else if (!mApp.isAdmin()) {
							_performInvitations(comboBox);
						}
					}
				}
			}

			mActivity.mDirty = true;
		}

		/**
		 * Only the first and last name boxes are checked.
		 */
		public void clearComboBoxFocus() {
			if (mFirstName.getEditBox().hasFocus()) {
				mFirstName.getEditBox().clearFocus();
			} else if (mLastName.getEditBox().hasFocus()) {
				mLastName.getEditBox().clearFocus();
			}
		}

		private void updateStudentPhoto() {
			Student student = getStudent();
			if (student != null) {
				student.setPhotoInView(mActivity, mView, mActivity.mEditablePhoto);
			}
		}

		/**
		 * A field is shown when its setting allows it and the page is editable or the field has
		 * text. A read-only page whose phone setting is on but whose phone is empty hides the
		 * phone row.
		 */
		private void _setVisibility(ComboBox comboBox, boolean visible) {
			comboBox.setVisibility(visible && (mIsEditable ||
					!TextUtils.isEmpty(comboBox.getText())) ?
							View.VISIBLE :	View.GONE);
		}

		/**
		 * Copies the student into every control, applies the visibility settings and invitation
		 * rows, sets focus, rebuilds the toolbar for the active page, and shows the deactivation
		 * note.
		 */
		private void updateControls() {
			Teacher teacher = mActivity.mApp.getCurrentUser().getTeacher();
			Student student = getStudent();

			if (student == null || teacher == null || teacher.getSettings() == null) {
				Utils.wtf();
				return;
			}

			updateStudentPhoto();
			mFirstName.setText(student.getFirstName());
			mLastName.setText(student.getLastName());
			if (mApp.isAdmin()) {
				// One class uses the singular string; any other count, 0 included, is formatted
				// into the plural one.
				int classCount = getDb().loadStudentClasses(student, null, false).size();
				String classString =
						classCount==1 ?
								getString(R.string.class_count_1) :
									String.format(getString(R.string.class_count), classCount);
				mClasses.setText(classString);
			}
			mNonEmail.setText(student.getNonEmail());
			mPhone.setText(student.getPhone());
			if (student.getGrade() != null) {
				mGrade.setText(student.getGrade());
			}
			mSsid.setText(student.getSSID());
			mGender.setText(student.getGender().toString(mUser.getTeacher()).trim());
			mBirthDay.setText(student.formatDateOfBirth());

			TeacherSettings settings = teacher.getSettings();
			_setVisibility(mGrade, settings.isShowGradeLevel());
			// The non-email row also needs the student to have a non-email value.
			_setVisibility(mNonEmail, settings.isStudentNonEmailAccounts() &&
					!TextUtils.isEmpty(student.getNonEmail()));
			_setVisibility(mPhone, settings.isStudentPhone());
			_setVisibility(mSsid, settings.isStudentId());
			_setVisibility(mBirthDay, settings.isShowDateOfBirth());
			_setVisibility(mGender, settings.isShowGender());
			_setVisibility(mStudentEmail, settings.isStudentEmailAccounts());
			
			_updateInvitationControls();

			// set focus on first name if new
			if (TextUtils.isEmpty(mFirstName.getText())) {
				mFirstName.getEditBox().requestFocus();
			} else {
				// no scroll on focus
				View focus = mActivity.getCurrentFocus();
				if (focus != null) {
					// mDirty is saved and restored around clearFocus so that refreshing the
					// controls does not by itself leave the student marked as edited.
					boolean dirty = mActivity.mDirty;
					focus.clearFocus();
					mActivity.mDirty = dirty;
				}
			}

			// update action bar if this is active page
			if (this == mActivity.getPage()) {
				mActivity.updateToolbar();
			}
			
			// The hidden-student note appears only for a student inactive in this class when the
			// account may assign students.
			if (mClass != null && !student.isActive(mClass) &&
					mAccount.allowAssignStudents()) {
				Deactivation deactivation = getDb().loadDeactivation(student, mClass);
				if (deactivation != null) {
					mDeactivationHelp.setText(String.format(
							mActivity.getString(R.string.hidden_student),
							deactivation.getDateString()));
					mDeactivationHelp.setVisibility(View.VISIBLE);
				} else {
					Utils.wtf();
				}
			} else {
				mDeactivationHelp.setVisibility(View.GONE);
			}
		}

		/**
		 * Queues the self invitation, marked deleted and should-post, so the next
		 * _postUninvitedInvitations sends "D" for it, then deletes it locally and detaches it from
		 * the student.
		 */
		private void _deleteSelfInvitation() {
			final Student student = getStudent();
			Invitation invitation = student.getSelfInvitation();
			if (invitation != null) {
				invitation.setDeleted(true);
				invitation.setShouldPost(true);
				mActivity.mDeletedInvitations.add(invitation);
				Invitation.deleteInvitation(student.getSelfInvitation());
				student.setSelfInvitation(null);
			}
		}

		/**
		 * Creates or updates the invitation for an e-mail row from its trimmed text. It returns
		 * null when the text is empty, in which case the row's invitation is queued for deletion,
		 * or when the row is not an e-mail row.
		 */
		private Invitation _createInvitation(ComboBox comboBox) {
			final Student student = getStudent();
			String email = comboBox.getEditBox().getText().toString().trim();
			Invitation invitation = null;

			// save student if not already saved
			if (student.getLocalId() == 0) {
				// An unsaved student (local id 0) is stored first so it has a local id before an
				// invitation is built for it.
				student._save();
			}

			if (comboBox == mStudentEmail) {
				if (!email.isEmpty()) {
					invitation = new Invitation(
							mActivity.mApp.getCurrentUser().getTeacher(),
							student,
							InvitationType.Student, 0);
					invitation.setEmail(email);
					invitation.setShouldPost(true);
					invitation.save();
					student.setSelfInvitation(invitation);

					// save the e-mail field
					student.setEmail(email);
					student._save();
				} else {
					_deleteSelfInvitation();
				}

				mActivity.mDirty = true;
				updateControls();
			} else if (Arrays.asList(mParents).contains(comboBox)) {
				int index = Arrays.asList(mParents).indexOf(comboBox);
				if (!email.isEmpty()) {
					invitation = student.getParentInvitation(index);
					if (invitation == null) {
						invitation = new Invitation(mActivity.mApp
								.getCurrentUser().getTeacher(), student,
								InvitationType.Parent, 0);
					}
					student.setParentInvitation(invitation, index, email);
				} else {
					// Clearing a parent row removes the invitation at that index and queues it for
					// a deletion post.
					Invitation removed = student.removeParentInvitation(index);
					if (removed != null) {
						removed.setDeleted(true);
						removed.setShouldPost(true);
						mActivity.mDeletedInvitations.add(removed);
						Invitation.deleteInvitation(removed);
					}
				}
				mActivity.mDirty = true;
				updateControls();
			}

			return invitation;
		}

		/**
		 * Full-access teachers see the invite image until the student is invited, then a fixed
		 * image, tap-only mode and a linkified e-mail; the image appears only for a valid e-mail.
		 * Without full access the box is linkified and cannot take focus by touch.
		 */
		private void _updateStudentInvitationControl() {
			Student student = getStudent();
			if (student == null) {
				return;
			}

			// student invitations - student email
			mStudentEmail.setText(student.getEmail());
			if (mAccount.isFullAccess()) {
				if (!mApp.isAdmin()) {
					// intially the button shows invite
					if (!student.isInvited()) {
						mStudentEmail.setImageDrawable(_inviteButton());
						mStudentEmail.setTapOnly(false);
					}
					// otherwise the arrow
					else {
						mStudentEmail.setImageResource(R.drawable.button_30x);
						mStudentEmail.setTapOnly(true);
						Utils.linkify(mStudentEmail.getEditBox());
					}
					mStudentEmail.showImage(Utils.validateEmail(
							mStudentEmail.getText()));
				}
			} else {
				EditText et = mStudentEmail.getEditBox();
				mStudentEmail.showImage(false);
				et.setEnabled(true);
				et.setFocusableInTouchMode(false);
				Utils.linkify(mStudentEmail.getEditBox());
			}
		}

		/**
		 * Each of the nine rows is shown only when the student has an invitation at that index.
		 * School teachers see name or e-mail with an arrow. Others see the e-mail, custom input
		 * once invited, and the invite image only for NotInvited rows of full-access non-admins;
		 * the image appears only for a valid e-mail.
		 */
		private void _updateParentInvitationControls() {
			Student student = getStudent();
			if (student == null) {
				return;
			}

			for (int i = 0; i < PARENTS_MAX; ++i) {
				ComboBox parentEmail = mParents[i];
				Invitation invitation = student.getParentInvitation(i);
				if (invitation != null) {
					if (mApp.isSchoolTeacher()) {
						parentEmail.setText(invitation.getNameOrEmail());
						parentEmail.showImage(true);
						parentEmail
						.setImageResource(R.drawable.button_30arrow);
					} else {
						String email = invitation.getEmail();
						boolean arrow = !TextUtils.isEmpty(email) &&
								Utils.validateEmail(email);
						parentEmail.setText(email);
						parentEmail.setCustomInput(
								invitation.getStatus() != InvitationStatus.NotInvited);

						if (invitation.getStatus() == InvitationStatus.NotInvited &&
								mAccount.isFullAccess() && !mApp.isAdmin()) {
							parentEmail.setImageDrawable(_inviteButton());
						} else {
							parentEmail.setImageResource(R.drawable.button_30arrow);
						}
						parentEmail.showImage(arrow);
					}
					parentEmail.setVisibility(View.VISIBLE);
				} else {
					parentEmail.setVisibility(View.GONE);
				}
			}
		}

		private void _updateInvitationControls() {
			_updateStudentInvitationControl();
			_updateParentInvitationControls();
		}

		private void _updateNonEmail() {
		}

		/**
		 * Builds a new invite-button image on each call by copying button_invite into a mutable
		 * ARGB_8888 bitmap and drawing the localized Invite label centred across its width in bold
		 * white 16 dp text. It returns null when decoding or allocation fails.
		 */
		private BitmapDrawable _inviteButton() {
			Context ctx = App.getContext();
			Resources rsrc = ctx.getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(rsrc,
					R.drawable.button_invite);
			if (bitmap == null) {
				Utils.wtf();
				return null;
			}
			Bitmap mutable = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			if (mutable == null) {
				Utils.wtf();
				return null;
			}

			Canvas canvas = new Canvas(mutable);
			canvas.drawBitmap(bitmap, new Matrix(), null);

			TextPaint textPaint = new TextPaint();
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(0xffffffff);
			textPaint.setTextSize(Utils.dpToPx(16));
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setAntiAlias(true);

			StaticLayout textLayout = new StaticLayout(
					mActivity.
					getString(R.string.Invite),
					textPaint,
					canvas.getWidth(),
					Layout.Alignment.ALIGN_CENTER,
					1.0f, 0.0f, false);
			canvas.save();
			// The label's top is placed 23 dp above the bottom edge; for a 60 px-high bitmap at a
			// density where 23 dp is 23 px, text starts at y = 37.
			canvas.translate(0,
					mutable.getHeight() - Utils.dpToPx(23));
			textLayout.draw(canvas);
			canvas.restore();

			return new BitmapDrawable(rsrc, mutable);
		}
		
		/**
		 * One row per teacher property legend. Legends and properties are numbered from 1, so row
		 * position p shows legend and property p + 1.
		 */
		private class PropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			private class ViewHolder extends RecyclerView.ViewHolder {
				ComboBox comboBox;

				public ViewHolder(View view) {
					super(view);
					comboBox = (ComboBox)view.findViewById(R.id.property);
					if (mIsEditable) {
						comboBox.setListener(StudentPageFragment.this);
					} else {
						comboBox.setReadOnly(true);
					}
				}
			}
			
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater layoutInflater = (LayoutInflater)mActivity.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = layoutInflater.inflate(R.layout.row_student_property, parent, false);
				return new ViewHolder(view);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				Student student = getStudent();
				ViewHolder vh = (ViewHolder)holder;
				Teacher teacher = mUser.getTeacher();

				StudentPropertyLegend legend = teacher.getStudentPropertyLegend(position + 1);
				StudentProperty property = student != null ? 
						student.getStudentProperty(position + 1) : null;

				ComboBox comboBox = vh.comboBox;
				if (legend != null) {
					comboBox.setTitleText(legend.getLabel());
					comboBox.setText(property != null ? property.getText() : null);
				}
				// A row without a legend is hidden, and so is an empty one on a read-only page.
				_setVisibility(comboBox, legend == null ? false : true);

				if (mIsEditable) {
					scrollOnFocus(comboBox, mView);
				} else {
					Utils.linkify(comboBox.getEditBox());
				}
				// The tag lets cbOnEditDone map the row back to its property index.
				comboBox.setTag(position + 1);
			}

			@Override
			public int getItemCount() {
				return mUser.getTeacher().getStudentPropertyLegends().size();
			}
		}
	}

	/**
	 * Reacts only to the teacher-data and school-data post broadcasts. While waiting, it closes
	 * the activity; in every case it reloads invitations for the current page's student.
	 */
	public class PostUserDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra("eventtype");
			if (eventType != null &&
					(eventType.equals(WebService.RequestType.PostTeacherData.toString()) ||
							eventType.equals(WebService.RequestType.PostSchoolData.toString()))) {
				Log.d("PostUserDataReceiver", "Received");

				if (mWaitForPostInvitation) {
					if (!intent.getBooleanExtra("error", false) &&
							mApp.getCurrentUser().getTeacher().
							getSettings().isStudentNonEmailAccounts() &&
							mPagerAdapter != null) {
						// After a successful post with non-email accounts on, it fetches the
						// student's non-email account; it closes even when the post reported an
						// error.
						getWeb().getNonEmailAccount(mPagerAdapter.getActiveStudent());
					}
					stopActivity();
				}

				// refresh DB
				getDb().loadStudentInvitations(getPage().getStudent(), false);
			}
		}
	}

	/**
	 * When parent or student invitations arrive, it finds the page holding that student id and
	 * reloads its invitations from the DB. It then refreshes the matching controls on the current
	 * page and rebuilds the toolbar.
	 */
	public class InvitationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra("eventtype");
			if (eventType == null) {
				return;
			}

			if (eventType.equals(WebService.RequestType.GetParentInvitation
					.toString())
					|| eventType.equals(WebService.RequestType.GetStudentInvitation
							.toString())) {
				Log.d("InvitationReceiver", String.format("%s invitations received",
						intent.getStringExtra("invitationtype")));

				long studentId = intent.getLongExtra("studentid", 0);
				PageFragment pageFragment = mPagerAdapter.findFragmentByStudentId(studentId);
				if (pageFragment != null) {
					// refresh DB
					getDb().loadStudentInvitations(pageFragment.getStudent(),
							false);

					// update the controls of the received invitation type, and the toolbar,
					// whose e-mail and delete buttons follow the loaded contacts
					if (getPage() != null) {
						if (eventType.equals(WebService.RequestType.GetParentInvitation
								.toString())) {
							getPage()._updateParentInvitationControls();
						} else {
							getPage()._updateStudentInvitationControl();
						}
						updateToolbar();
					}
				}
			}
		}
	}
}
