/*
 * Lets a user edit one class's attendance questions for either check-in or check-out, along with
 * that class's optional attendance message. Questions load from the local database into
 * mAttendanceQuestions and are shown one per row by the inner adapter. Every edit marks the
 * affected question dirty and sets mDirty. Removed questions move to mDeletedAttendanceQuestions.
 * Done saves the dirty questions and the class, then posts user data; for admins it also uploads
 * the questions and calls AttendanceQuestion.delete on the removed ones once the upload completes.
 * The checkout mode comes from the intent and is set app-wide, and onDestroy restores the previous
 * mode.
 */
package org.zaldatro.trackccforandroid.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetAttendanceQuestions;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class EditAttendanceQuestionsActivity extends BaseActivity implements WebRequest.WebRequestListener {

	private SchoolClass mClass;
	private Teacher mTeacher;
	/**
	 * Rows shown by the adapter. _getMaxIndex reads the last element as the highest index, so the
	 * list is expected to be in index order.
	 */
	private ArrayList<AttendanceQuestion> mAttendanceQuestions;
	/**
	 * Removed questions, already flagged deleted, kept so Done can save them and a finished upload
	 * can delete them.
	 */
	private ArrayList<AttendanceQuestion> mDeletedAttendanceQuestions;
	private SwitchCompat mMessageSwitch;
	private EditText mMessageEdit;
	private RecyclerView mRecycler;
	private boolean mShowMessage;
	private PostRequest mPostAttendanceQuestions;
	private GetRequest mGetAttendanceQuestions;
	/**
	 * Delete mode: each row shows a delete icon and its radio group is hidden.
	 */
	private boolean mDelete;
	/**
	 * Row whose red X is showing, or -1 when no row is selected.
	 */
	private int mDeletePosition;
	private boolean mIsEnabled;
	/**
	 * Checkout flag the app had before this screen, restored in onDestroy.
	 */
	private boolean mIsCheckoutSav;
	/**
	 * True when there are unsaved changes. An admin's Done clears it when the upload starts, and a
	 * failed upload sets it again.
	 */
	private boolean mDirty;
	/**
	 * Hide mode: tapping a row toggles whether it is hidden instead of editing its text.
	 */
	private boolean mHide;
	/**
	 * Classes offered by the copy dialog, in the same order as the dialog's names, so the picked
	 * index maps straight back.
	 */
	private ArrayList<SchoolClass> mOtherClasses;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!shouldCreate())
			return;

		setContentView(R.layout.activity_edit_attendance_questions);

		mIsEnabled = mAccount.allowCustomizeSelfAttendance();
		mTeacher = mUser.getTeacher();

		Intent intent = getIntent();

		long uid = intent.getLongExtra("ClassId", 0);
		mClass = mApp.isAdmin() ? mAdmin.findClass(uid) : mTeacher.findClass(uid);
		Utils.assertTrue(mClass != null);
		// Saved before setCheckout overwrites it, so onDestroy can put it back.
		mIsCheckoutSav = isCheckout();
		boolean checkOut = intent.getBooleanExtra("Checkout", false);
		mApp.setCheckout(checkOut);

		mDeletePosition = -1;
		mAttendanceQuestions = getDb().loadAttendanceQuestions(mClass, isCheckout());
		mDeletedAttendanceQuestions = new ArrayList<>();

		if (mIsEnabled) {
			mNavBar.createLeftCancelButton();
			mNavBar.createRightDoneButton();
			setRightButtonOnClickListener(v -> {

				// Done while deleting only leaves delete mode; nothing is saved.
				if (mDelete) {
					mHide = false;
					mDelete = false;
					_updateView();
				} else {
					// Clearing focus fires the focus-change listeners, which copy typed text into
					// the question or message before mDirty is checked.
					View focus = getCurrentFocus();
					if (focus != null)
						focus.clearFocus();
					if (mDirty) {
						// remove tossed questions
						ArrayList<AttendanceQuestion> list = new ArrayList<>();
						// A dirty question with empty text counts as removed. For example, a newly
						// added question left blank is flagged deleted and moved to the deleted
						// list instead of being saved.
						for (AttendanceQuestion aq : mAttendanceQuestions) {
							if (aq.isDirty()) {
								if (TextUtils.isEmpty(aq.getText())) {
									list.add(aq);
									aq.setDeleted(true);
								} else {
									aq.save();
								}
							}
						}
						// Removal happens after the loop so the list is not changed while it is
						// being iterated.
						mAttendanceQuestions.removeAll(list);
						mDeletedAttendanceQuestions.addAll(list);
						for (AttendanceQuestion aq : mDeletedAttendanceQuestions) {
							if (aq.isDirty()) {
								aq.save();
							}
						}
						// The class records whether any questions remain for this mode.
						mClass.setAttendanceQuestions(!mAttendanceQuestions.isEmpty(), checkOut);
						mClass.setDirty(true);
						mClass.save();
						getWeb().postUserData();
					}
					// Admins upload first, and the activity stops in webRequestCompleted. Clearing
					// mDirty means a second Done tap during the upload skips saving and just
					// stops.
					if (mDirty && mApp.isAdmin()) {
						_postAttendanceQuestions();
						mDirty = false;
					} else {
						stopActivity();
					}
				}
				return false;
			});
			setLeftButtonOnClickListener(v -> {
				// Cancel saves nothing. It reports through the "modified" extra whether any edits
				// were made.
				Intent data = new Intent(Intent.ACTION_PICK);
				data.putExtra("modified", mDirty);
				setResult(RESULT_CANCELED, data);
				stopActivity();
				return false;
			});
		} else {
			// Without permission the screen is read-only: there is no Done button and the editors
			// are disabled below.
			mNavBar.hideRightButton(true);
		}

		mRecycler = findViewById(R.id.items);
		mRecycler.setLayoutManager(new LinearLayoutManager(this));
		mRecycler.setAdapter(new RecyclerViewAdapter());
		mMessageSwitch = findViewById(R.id.message_switch);
		mMessageSwitch.setClickable(mIsEnabled);
		// Turning the switch off clears the stored message and marks the screen dirty. Turning it
		// on only shows the edit box.
		mMessageSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			mShowMessage = b;
			if (!b) {
				mClass.setAttendanceMsg(null, isCheckout());
				mDirty = true;
			}
			_updateView();
		});
		mMessageEdit = findViewById(R.id.message_edit);
		mMessageEdit.setEnabled(mIsEnabled);
		// The message is committed, trimmed, when the field loses focus, and only when it differs
		// from the stored one.
		mMessageEdit.setOnFocusChangeListener((view, b) -> {
			if (!b) {
				String stdt = mMessageEdit.getText().toString().trim();
				if (!stdt.equals(mClass.getAttendanceMsg(isCheckout()))) {
					mClass.setAttendanceMsg(stdt, isCheckout());
					mDirty = true;
				}
			}
		});
		// The switch starts on when a message already exists.
		mShowMessage = !TextUtils.isEmpty(mClass.getAttendanceMsg(isCheckout()));
		if (mApp.isAdmin())
			_getAttendanceQuestions();
		_updateView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApp.setCheckout(mIsCheckoutSav);
	}

	private void _getAttendanceQuestions() {
		// Questions are requested for the current term. A missing term uuid goes to Utils.wtf.
		// Progress stays shown until webRequestCompleted or webRequestFailed hides it.
		String uuid = mUser.uuidFromTermName(mUser.getCurrentTermName());
		if (uuid != null) {
			mGetAttendanceQuestions = new GetAttendanceQuestions();
			mGetAttendanceQuestions.setListener(this);
			mGetAttendanceQuestions.run("term=" + uuid);
			showProgress();
		} else {
			Utils.wtf();
		}
	}

	private void _postAttendanceQuestions() {
		mPostAttendanceQuestions = new PostRequest();
		mPostAttendanceQuestions.setListener(this);
		mPostAttendanceQuestions.postAttendanceQuestions(mClass, mPostAttendanceQuestions);
		showProgress();
	}

	/**
	 * Relies on the list being sorted. Returns -1 when it is empty, so the Add button stays
	 * available.
	 */
	private int _getMaxIndex() {
		if (!mAttendanceQuestions.isEmpty())
			return mAttendanceQuestions.get(mAttendanceQuestions.size() - 1).getIndex();
		return -1;
	}

	private void _updateView() {

		// The toolbar is rebuilt on every refresh so its buttons match the current mode and list.
		mToolBar.deleteAllButtons();
		if (mIsEnabled) {
			// Add disappears once the last question's index reaches MAX_INDEX.
			if (_getMaxIndex() < AttendanceQuestion.MAX_INDEX)
				mToolBar.addButton(ToolbarButton.Name.AddQuestion, v -> _createAttendanceQuestion());
			if (!mAttendanceQuestions.isEmpty()) {
				mToolBar.addButton(ToolbarButton.Name.HideQuestion, v -> {
					mHide = true;
					mDelete = false;
					_updateView();
				});
				mToolBar.addButton(ToolbarButton.Name.DeleteQuestion, v -> {
					mDelete = !mDelete;
					mDeletePosition = -1;
					_updateView();
				});
			}
			mToolBar.addButton(ToolbarButton.Name.CopyFromClass, v -> {
				mHide = false;
				mDelete = false;
				_selectClass();
				_updateView();
			});
		} else {
			addToolbarHelp();
		}
		mRecycler.getAdapter().notifyDataSetChanged();
		mMessageSwitch.setChecked(mShowMessage);
		// The text is not overwritten while the user is typing in the visible, focused field.
		if (!mShowMessage || !mMessageEdit.hasFocus())
			mMessageEdit.setText(mClass.getAttendanceMsg(isCheckout()));
		mMessageEdit.setVisibility(mShowMessage ? View.VISIBLE : View.INVISIBLE);
		if (mHide) {
			setStatusText("Tap question to hide, and then tap Done");
			setStatusBackgroundColor(getResources().getColor(R.color.yellow));
		} else {
			setStatusText("Tap the question to edit");
			setStatusBackgroundColor(getResources().getColor(R.color.statusbar));
		}
	}

	// lowest index not yet used; the questions are kept sorted by index
	private int _nextFreeIndex() {
		// Example with indexes 0, 1, 3: for i=0 and i=1, missed is set; for i=2 the scan passes 0
		// and 1, breaks at 3 because 3>2, and 2 is returned. That early break relies on the sort
		// order.
		for (int i = 0; i < AttendanceQuestion.MAX_INDEX; i++) {
			boolean missed = false;
			for (AttendanceQuestion aq : mAttendanceQuestions) {
				int index = aq.getIndex();
				if (index == i) {
					missed = true;
					break;
				}
				if (index > i)
					break;
			}
			if (!missed)
				return i;
		}
		// Reached only when every index below MAX_INDEX is taken.
		Utils.wtf();
		return 0;
	}

	private void _createAttendanceQuestion() {
		mHide = false;
		mDelete = false;
		int index = _nextFreeIndex();
		// New question with null text, so if it is left blank, Done discards it.
		AttendanceQuestion aq = new AttendanceQuestion(index, null, 2, mClass, isCheckout());
		aq.setDirty(true);
		mAttendanceQuestions.add(aq);
		// Re-sorting places the new index in order, which keeps _getMaxIndex and _nextFreeIndex
		// correct.
		Collections.sort(mAttendanceQuestions, new AttendanceQuestion.Comparator());
		mDirty = true;
		_updateView();
	}

	private void _deleteAttendanceQuestion(AttendanceQuestion aq) {
		// Nothing is written here; Done saves the deleted flag.
		mAttendanceQuestions.remove(aq);
		mDeletedAttendanceQuestions.add(aq);
		aq.setDeleted(true);
		mDirty = true;
	}

	private void _selectClass() {
		mOtherClasses = new ArrayList<>();
		ArrayList<String> otherClassNames = new ArrayList<>();
		ArrayList<SchoolClass> classes = mApp.isAdmin() ? mAdmin.getClasses() : mTeacher.getClasses();
		// Sorts the returned list in place, so the dialog lists classes in comparator order.
		Collections.sort(classes, new SchoolClass.Comparator());
		for (SchoolClass course : classes) {
			// Identity comparison leaves out only the class being edited.
			if (course != mClass) {
				mOtherClasses.add(course);
				otherClassNames.add(course.getName() + " (" + course.getTermName() + ")");
			}
		}
		showOptionDialog(getString(R.string.select_class), otherClassNames.toArray(new String[0]),
				(which) -> _copyAttendanceQuestions(mOtherClasses.get(which)));
	}

	private void _copyAttendanceQuestions(SchoolClass course) {
		// Copying replaces every current question. The old ones are flagged deleted, and the
		// copies are reassigned to this class and marked dirty so Done saves them under it.
		for (AttendanceQuestion question : mAttendanceQuestions)
			question.setDeleted(true);
		mDeletedAttendanceQuestions.addAll(mAttendanceQuestions);
		mAttendanceQuestions = new ArrayList<>();
		ArrayList<AttendanceQuestion> questions = getDb().loadAttendanceQuestions(course, isCheckout());
		for (AttendanceQuestion question : questions) {
			question.setSchoolClass(mClass);
			question.setDirty(true);
			mAttendanceQuestions.add(question);
		}
		mDirty = true;
		_updateView();
	}

	@Override
	public void webRequestCompleted(WebRequest request, Object result) {
		if (request == mGetAttendanceQuestions) {
			GetAttendanceQuestions.Response resp = (GetAttendanceQuestions.Response) result;
			// The list is reloaded from the database after process() and ensure(), which replaces
			// the rows loaded in onCreate. If ensure returns true, the screen is marked dirty so
			// Done saves the result.
			resp.process();
			if (AttendanceQuestion.ensure(mClass, isCheckout(), true))
				mDirty = true;
			mAttendanceQuestions = getDb().loadAttendanceQuestions(mClass, isCheckout());
			_updateView();
		} else if (request == mPostAttendanceQuestions) {
			// Removed questions are deleted only after the upload succeeds, and then the screen
			// closes.
			for (AttendanceQuestion question : mDeletedAttendanceQuestions)
				AttendanceQuestion.delete(question);
			stopActivity();
		} else {
			Utils.wtf();
		}
		// Progress is hidden on every path, including the unexpected-request branch.
		hideProgress();
	}

	@Override
	public void webRequestFailed(WebRequest request, String message) {
		if (request == mGetAttendanceQuestions) {
			showAlert("Attendance questions download failed");
		} else if (request == mPostAttendanceQuestions) {
			showAlert("Attendance questions upload failed");
			// Setting mDirty again lets the next Done tap save and upload once more.
			mDirty = true;
		} else {
			Utils.wtf();
		}
		hideProgress();
	}

	private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private class ViewHolder extends RecyclerView.ViewHolder {
			ImageView delImage;
			ImageView imageView;
			EditText editText;
			TextView indexText;
			RadioGroup radioGroup;
			TextView hiddenText;
			ImageView redX;

			public ViewHolder(View v) {
				super(v);
				delImage = v.findViewById(R.id.delimage);
				imageView = v.findViewById(R.id.rowimage);
				indexText = v.findViewById(R.id.index);
				editText = v.findViewById(R.id.rowview);
				radioGroup = v.findViewById(R.id.radio_group);
				hiddenText = v.findViewById(R.id.hidden);
				redX = v.findViewById(R.id.redx);
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			ViewHolder vh = (ViewHolder) holder;
			// Each row binds to the question at the same position in mAttendanceQuestions.
			AttendanceQuestion question = mAttendanceQuestions.get(position);

			vh.editText.setTag(question);
			vh.editText.setText(question.getText());
			vh.editText.setEnabled(mIsEnabled);
			// Hidden questions are dimmed, and further down their radio group is hidden and the
			// hidden label is shown.
			vh.editText.setAlpha(question.isHidden() ? 0.5f : 1);
			if (!mIsEnabled)
				Utils.linkify(vh.editText);
			if (mHide) {
				vh.editText.setClickable(false);
				vh.editText.setFocusable(false);
				// Returning false leaves the touch unconsumed. The refresh is posted with zero
				// delay, so it runs after this touch event has been handled.
				vh.editText.setOnTouchListener((v, event) -> {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						question.setHidden(!question.isHidden());
						question.setDirty(true);
						mDirty = true;
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(() -> _updateView(), 0);
					}
					return false;
				});
			} else {
				// Holders are recycled, so listeners set in hide mode are reset here.
				vh.editText.setOnTouchListener(null);
				vh.editText.setClickable(true);
				vh.editText.setFocusableInTouchMode(true);
			}

			// Question text is committed, trimmed, on focus loss, and only when it changed.
			vh.editText.setOnFocusChangeListener((view, b) -> {
				if (!b) {
					String stdt = vh.editText.getText().toString().trim();
					if (!stdt.equals(question.getText())) {
						question.setText(stdt);
						question.setDirty(true);
						mDirty = true;
					}
				}
			});
			// The index is shown 1-based, so index 0 appears as "1".
			vh.indexText.setText(String.format(Locale.getDefault(), "%d", question.getIndex() + 1));
			// The listener is removed before check() so that setting a recycled row's state does
			// not mark the question dirty.
			vh.radioGroup.setOnCheckedChangeListener(null);
			vh.radioGroup.check(question.getValue() == AttendanceQuestion.YES ? R.id.radio_yes : R.id.radio_no);
			vh.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
				question.setValue(checkedId == R.id.radio_yes ? AttendanceQuestion.YES : AttendanceQuestion.NO);
				question.setDirty(true);
				mDirty = true;
			});
			vh.radioGroup.setVisibility(mDelete || question.isHidden() ? View.INVISIBLE : View.VISIBLE);
			if (!mIsEnabled) {
				for (int i = 0; i < vh.radioGroup.getChildCount(); i++) {
					View radioButton = vh.radioGroup.getChildAt(i);
					if (radioButton instanceof RadioButton)
						radioButton.setEnabled(false);
				}
			}
			vh.hiddenText.setVisibility(question.isHidden() ? View.VISIBLE : View.GONE);
			if (mDelete) {
				vh.delImage.setVisibility(View.VISIBLE);
				// Tapping a row's delete icon selects that row, which shows its red X; tapping the
				// X then removes the question.
				vh.delImage.setTag(position);
				vh.delImage.setOnClickListener(v -> {
					int pos = (int) v.getTag();
					mDeletePosition = pos;
					_updateView();
				});
				if (position == mDeletePosition) {
					vh.redX.setVisibility(View.VISIBLE);
					vh.redX.setTag(question);
					vh.redX.setOnClickListener(v -> {
						AttendanceQuestion aq = (AttendanceQuestion) v.getTag();
						_deleteAttendanceQuestion(aq);
						// Delete mode ends once the last question is removed, because the Delete
						// button also disappears at that point.
						if (mAttendanceQuestions.isEmpty())
							mDelete = false;
						mDeletePosition = -1;
						_updateView();
					});
				} else {
					vh.redX.setVisibility(View.INVISIBLE);
				}
			} else {
				vh.delImage.setVisibility(View.GONE);
				vh.redX.setVisibility(View.GONE);
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.row_edit_attendance_questions, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public int getItemCount() {
			// One row per current question.
			return mAttendanceQuestions.size();
		}
	}
}
