/*
 * Runs the teacher's home screen: it finds or creates the signed-in user's Teacher, then builds a
 * flat list of menu rows from that teacher's current classes and settings. The list has
 * account-wide entries, a header plus feature rows for each class, and a resources section. mItems
 * is rebuilt by _refreshItems, and the adapter and click handlers index into it by position, so a
 * position is only valid until the next rebuild. After setup, a GetAllTeachersDataRequest decides
 * whether to show a school picker, switch straight to the only entry, or release suspended data
 * updates and sync. Broadcasts from WebService about posted teacher data start that fetch again.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllTeachersDataRequest;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class TeacherActivity extends BaseActivity implements WebRequest.WebRequestListener
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tests only ADD_CLASS and
	 * EDIT_CLASS, while a term change is found by its TermName extra whatever the code.
	 */
	private static final int ADD_CLASS = 1;
	private static final int EDIT_CLASS = 2;
	private static final int CHANGE_SCHOOL_TERM = 3;
	/**
	 * True once the user has downloaded data before, is an admin acting as a teacher, or has
	 * picked an entry in the school picker. Until then the title is empty and the toolbar shows no
	 * teacher actions.
	 */
	private boolean mDidSelectTeacher = false;
	/**
	 * Holds the teachers fetch in flight; webRequestCompleted and webRequestFailed match results
	 * to it by identity and reset it to null afterwards.
	 */
	private GetAllTeachersDataRequest mGetAllTeachersDataRequest = null;
	/**
	 * Last teachers response, kept so the SelectSchool button can reopen the picker, later
	 * downloads can process it again, and the resources section can appear.
	 */
	private GetAllTeachersDataRequest.Response mGetAllTeachersDataResponse = null;
	private Teacher mTeacher;
	/**
	 * Used as a set of class names whose headers are expanded; each key maps to itself.
	 */
	private HashMap<String, String> mExpandedClasses;
	private ArrayList<ClassListItem> mItems;
	private ListView mTermList;
	private ListView mClassList;
	/**
	 * Preferences key unique to the local user, built in onCreate before the expanded set is
	 * loaded.
	 */
	private String mExpandedClassesKey;
	/**
	 * Zero means the full menu; any other value limits the list to the one class with this web id
	 * and hides account-wide rows.
	 */
	private long mAdminClassWebId;
	/**
	 * Set when onActivityResult has just posted teacher data, so the next onStart does not post
	 * again; onStart clears it.
	 */
	private boolean mIsUploadingClass;
	private PostTeacherDataReceiver mPostTeacherDataReceiver;
	/**
	 * Set before opening screens that can change the list (settings, students) so onStart rebuilds
	 * the rows on return.
	 */
	private boolean mRefreshItems;

	private boolean _isActivated() {
		// Regular teacher accounts and admins acting as teachers may use this screen; anyone else
		// gets the activation dialog in onStart.
		return mAccount.isTeacherAccount() || mApp.isAdminAsTeacher();
	}

	private boolean _showSchoolTerm() {
		// The term row is hidden for admins acting as teachers and for teachers with a single
		// term.
		return !mApp.isAdminAsTeacher() && mTeacher.hasMultipleSchoolTerms();
	}

	private boolean _showMessages() {
		// Null checks come first because this is called from click and refresh handlers, where the
		// teacher or its settings may not be set; messages also stay off for a single admin class
		// and for an admin acting as a teacher with no user web id.
		return mTeacher != null && mTeacher.getSettings() != null && mTeacher.getSettings().isMessages() && mTeacher.getCurrentTermName() != null && !_isAdminClass() && !_isAdminAsInactiveTeacher();
	}

	private boolean _hasStudents() {
		// Without a current term there is nothing to query, so the answer is false.
		if (mTeacher.getCurrentTermName() != null) {
			return getDb().hasStudents(mTeacher.getCurrentTermName());
		}
		return false;
	}

	private boolean _isAdminClass() {
		return mAdminClassWebId != 0L;
	}

	private boolean _isAdminAsInactiveTeacher() {
		// An admin acting as a teacher whose admin-as-teacher user web id is zero.
		return mApp.isAdminAsTeacher() && mApp.getAdminAsTeacherUserWebId() == 0L;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of the saved bundle, so no saved instance state is restored.
		super.onCreate(null);
		if (shouldCreate()) {
			setContentView(R.layout.activity_teacher);
			// The caller sets AdminClassWebId to open the screen for one class; without the extra
			// it stays 0, which means the full menu.
			mAdminClassWebId = getIntent().getLongExtra("AdminClassWebId", 0L);
			if (mApp.getCurrentUser() != null) {
				boolean newTeacher = false;
				if (mApp.isAdminAsTeacher()) {
					// An admin acting as a teacher reuses the Teacher already attached to the
					// user; without one there is nothing to show, so the screen closes.
					mTeacher = mUser.getTeacher();
					if (mTeacher == null) {
						stopActivity();
						return;
					}
				} else {
					// A teacher id of zero means no local Teacher exists yet. One is built from
					// the user's names and web id, initialised, saved, and linked back to the
					// user, and that user is saved too.
					if (mUser.getTeacherId() == 0L) {
						newTeacher = true;
						mTeacher = new Teacher(mUser.getFirstName(), mUser.getLastName(), null);
						mTeacher.setWebId(mUser.getWebId());
						mTeacher.setUser(mUser);
						mTeacher.init();
						mTeacher._save();
						mUser.setTeacher(mTeacher);
						mUser.save();
					} else {
						mTeacher = Teacher.loadTeacher(mUser.getTeacherId());
						if (mTeacher != null) {
							mUser.setTeacher(mTeacher);
						} else {
							Log.d("TeacherActivity", String.format("Teacher %d not found", new Object[] { Long.valueOf(mUser.getTeacherId()) }));
							mUser.setTeacher(null);
							mUser.save();
							mApp.logout();
							stopActivity();
							return;
						}
					}
				}
				// Attaches the teacher once more here because the admin path skipped the calls
				// above.
				mUser.setTeacher(mTeacher);

				// With a local id of 5 the key becomes "ExpandedClasses_5"; Locale.US keeps the
				// digits ASCII whatever the device locale is.
				mExpandedClassesKey = String.format(Locale.US, "ExpandedClasses_%d", Long.valueOf(mUser.getLocalId()));
				mExpandedClasses = initExpandedList();
				// An admin acting as a teacher starts with no rows; they appear only when a later
				// download or message event calls _refreshItems.
				if (mApp.isAdminAsTeacher()) {
					mItems = new ArrayList<ClassListItem>();
				} else {
					mItems = initItemList();
				}

				if (mApp.isAdminAsTeacher()) {
					// An admin goes back to the previous screen and suspends user data updates on
					// the way out.
					setLeftButtonOnClickListener(v -> {
						mApp.setSuspendUserDataUpdates(true);
						stopActivity();
						return false;
					});
				} else if (mUser.isSample()) {
					// A sample user's data is not kept: the rows are cleared, the session is
					// logged out, and the app returns to the main activity.
					setLeftButtonOnClickListener(v -> {
						mItems = new ArrayList<ClassListItem>();
						mApp.logout();
						returnToMainActivity();
						return false;
					});
				} else {
					mNavBar.hideLeftButton(true);
				}
				mNavBar.hideRightButton(true);

				// The system back button exits the app only for a normal account; sample users and
				// admins go back through the left button instead.
				mSystemBackButtonShouldExitApp = !mUser.isSample() && !mApp.isAdminAsTeacher();

				mTermList = (ListView)findViewById(R.id.school_term);
				mTermList.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				// A single-row adapter that always shows the teacher's current term name; tapping
				// it opens the term picker.
				mTermList.setAdapter(new ListViewAdapter() {

							public int getCount() {
								return 1;
							}

							public Object getItem(int i) {
								return mTeacher.getCurrentTermName();
							}

							public long getItemId(int i) {
								return i;
							}

							public View getView(int i, View view, ViewGroup viewgroup) {
								LayoutInflater layoutinflater = (LayoutInflater)getSystemService("layout_inflater");
								View view1 = layoutinflater.inflate(R.layout.row_school_term, viewgroup, false);
								((TextView)view1.findViewById(R.id.rowview)).setText((String)getItem(i));
								return view1;
							}
						});

				mTermList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
							if (mApp.getCurrentUser() != null) {
								HashMap<String, Object> datamap = new HashMap<String, Object>();
								datamap.put("TeacherId", mTeacher.getLocalId());
								mApp.getCurrentUser().setTeacher(mTeacher);
								// The chosen term comes back as the TermName extra and is applied
								// in onActivityResult.
								startActivityForResult(SelectSchoolTermActivity.class, CHANGE_SCHOOL_TERM, datamap, true);
							} else {
								Utils.wtf();
								stopActivity();
							}
						}
					});

				mClassList = (ListView)findViewById(R.id.classes);

				// Draws mItems; the row's type, state and subText pick the layout, icon, weight
				// and opacity.
				mClassList.setAdapter(new ListViewAdapter() {
					public int getCount() {
						return mItems.size();
					}

					public Object getItem(int i) {
						return mItems.get(i);
					}

					public long getItemId(int i) {
						return i;
					}

					public View getView(final int position, View view, ViewGroup viewgroup) {
						LayoutInflater layoutinflater = (LayoutInflater)getSystemService("layout_inflater");
						ClassListItem listitem = (ClassListItem)getItem(position);
						View view1 = null;

						// A static header (one class only) uses a plain left-aligned row, the
						// resources header a section row, rows with subText a two-line row, and
						// all others a row with a count badge.
						if (listitem.type == ClassListItem.ItemType.ClassHeader && listitem.state == ClassListItem.State.Static) {
							view1 = layoutinflater.inflate(R.layout.row_single_left, viewgroup, false);
						} else if (listitem.type == ClassListItem.ItemType.ResourcesHeader) {
							view1 = layoutinflater.inflate(R.layout.row_section, viewgroup, false);
						} else if (listitem.subText != null) {
							view1 = layoutinflater.inflate(R.layout.row_sublist_large, viewgroup, false);
						} else {
							view1 = layoutinflater.inflate(R.layout.row_list_count, viewgroup, false);
						}

						TextView textview = (TextView)view1.findViewById(R.id.rowview);
						textview.setText(listitem.name);

						// Class headers and the combined calendar and report rows are bold when
						// there are several classes. Per-class rows of the same types are also
						// indented in that case, and the indent step below resets them to normal
						// weight, so only the combined ones stay bold.
						if (listitem.type == ClassListItem.ItemType.Messages) {
							textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
						} else if (
								listitem.type == ClassListItem.ItemType.ClassHeader ||
										(
												(listitem.type == ClassListItem.ItemType.Calendar ||
												listitem.type == ClassListItem.ItemType.StudentCalendar ||
												listitem.type == ClassListItem.ItemType.StudentReports) && !_isAdminClass() && mTeacher.getCurrentClasses().size() > 1
										)
								)
						{
							textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
						} else if (listitem.type != ClassListItem.ItemType.ResourcesHeader) {
							// The section header keeps its layout's text colour; other plain rows
							// are drawn in black.
							textview.setTextColor(Color.BLACK);
						}

						TextView textview1 = (TextView)view1.findViewById(R.id.count);
						// Only the count layout has this view; the badge shows only a positive
						// count, such as the number of unread messages.
						if (textview1 != null) {
							if (listitem.count > 0L) {
								textview1.setText(String.valueOf(listitem.count));
								textview1.setVisibility(View.VISIBLE);
							} else {
								textview1.setVisibility(View.GONE);
							}
						}

						ImageView imageview = (ImageView)view1.findViewById(R.id.rowimage);
						// Indented rows are the feature rows under a class when several classes
						// are listed; the indent is 20 and the text is set back to normal weight.
						if (listitem.indent) {
							Utils.setIndent(imageview, 20);
							textview.setTypeface(null, Typeface.NORMAL);
						}
						if (listitem.subText != null) {
							TextView subTextView = (TextView)view1.findViewById(R.id.subrowview);
							if (subTextView != null) {
								subTextView.setText(listitem.subText);
							}
						}

						switch (listitem.type) {
							case AddClass:
								imageview.setImageResource(R.drawable.icon_home_teachers);
								break;

							case Upload:
								imageview.setImageResource(R.drawable.icon_home_students);
								break;

							case ClassHeader:
								// A static header has no expand or collapse icon; the icon
								// otherwise shows what a tap will do next.
								if (listitem.state != ClassListItem.State.Static) {
									imageview.setImageResource(listitem.state == ClassListItem.State.Collapsed ?
											R.drawable.icon_46x46_expand :
											R.drawable.icon_46x46_collapse);
								}

								// The arrow opens the class editor for this header's position,
								// while a tap anywhere else on the row toggles it.
								ImageView arrow = (ImageView)view1.findViewById(R.id.arrow);
								if (arrow != null) {
									arrow.setOnClickListener(new View.OnClickListener() {
										public void onClick(View view) {
											startNextActivity(position);
										}
									});
								}
								break;

							case Students:
								imageview.setImageResource(R.drawable.icon_36x36_student);
								break;

							case Attendance:
								imageview.setImageResource(R.drawable.icon_36x36_attendance);
								break;

							case Aika:
								imageview.setImageResource(R.drawable.icon_46x46_activity);
								// Shows a timer icon when a recording exists for the class on the
								// app's current date.
								if (listitem.isRecording) {
									ImageView timerView = (ImageView)view1.findViewById(R.id.timer);
									timerView.setImageResource(R.drawable.icon_36x36_timer_active);
									timerView.setVisibility(View.VISIBLE);
								}
								break;

							case Behavior:
								imageview.setImageResource(R.drawable.icon_36x36_behavior);
								break;

							case Grading:
								imageview.setImageResource(R.drawable.icon_36x36_grading);
								break;

							case ClassNotes:
								imageview.setImageResource(R.drawable.icon_36x36_notesclass);
								break;

							case StudentNotes:
								imageview.setImageResource(R.drawable.icon_36x36_notesstudent);
								break;

							case PrivateNotes:
								imageview.setImageResource(R.drawable.icon_46x46_notesstudent_private);
								break;

							case Messages:
								imageview.setImageResource(R.drawable.icon_46x46_messages);
								break;

							case Calendar:
								imageview.setImageResource(R.drawable.icon_36x36_calendar);
								break;

							case StudentCalendar:
								imageview.setImageResource(R.drawable.icon_46x46_student_calendars);
								break;

							case StudentReports:
								imageview.setImageResource(R.drawable.icon_36x36_studentreports);
								break;

							case Resources:
							case TeacherPro:
							case SchoolPro:
							case Subscription:
								imageview.setImageResource(R.drawable.icon_36x36_resources);
								break;
						}

						// Disabled rows stay visible at 40 percent opacity, and the click handler
						// ignores them.
						view1.setAlpha(listitem.isDisabled ? 0.4F : 1.0F);

						return view1;
					}
				});

				mClassList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
						ClassListItem listitem = mItems.get(i);
						// A class header that can collapse toggles in place; the resources header
						// and disabled rows do nothing; every other row opens its screen.
						if (listitem.type == ClassListItem.ItemType.ClassHeader && listitem.state != ClassListItem.State.Static) {
							new ExpandCollapseOnClickListener(i).onClick(view);
						} else if (listitem.type != ClassListItem.ItemType.ResourcesHeader && !listitem.isDisabled) {
							startNextActivity(i);
						}
					}
				});

				final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
				// Pull-to-refresh starts a full sync, including messages when they are shown, and
				// drops the spinner at once without waiting for the sync to finish.
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						forceSync(_showMessages());
						swipeRefreshLayout.setRefreshing(false);
					}
				});

				// Runs once per user because the StartUpdates flag is then set: existing teacher
				// data changed since the last upload is posted, unless the account is read-only. A
				// teacher just created here is skipped.
				if (!mApp.isAdminAsTeacher() && !mUser.isStartUpdates()) {
					if (!newTeacher && mTeacher.isModifiedSince(mUser.getLastUploadTime())) {
						if (!mAccount.isReadOnly()) {
							getWeb().postTeacherData();
						}
					}
					mUser.setStartUpdates(true);
				}

				// A user who has never downloaded data has updates suspended until a teacher entry
				// is chosen in webRequestCompleted or showTeachers, or until the fetch fails.
				mDidSelectTeacher = mUser.getLastDownloadTime() > Calendars.distantPast() || mApp.isAdminAsTeacher();
				if (!mDidSelectTeacher) {
					mApp.setSuspendUserDataUpdates(true);
				}

				_getAllTeachersData();

				// Registered for broadcasts whose action is the WebService class name; onDestroy
				// unregisters it.
				mPostTeacherDataReceiver = new PostTeacherDataReceiver();
				IntentFilter intentFilter = new IntentFilter(WebService.class.getName());
				registerReceiver(mPostTeacherDataReceiver, intentFilter);
			} else {
				stopActivity();
			}
		}
	}

	// An admin acting as a teacher only fetches messages
	private void _getAllTeachersData() {
		if (!mApp.isAdminAsTeacher()) {
			// A new request replaces the old reference each call, so a reply to an older fetch no
			// longer matches by identity and is handled by the other branch of
			// webRequestCompleted.
			mGetAllTeachersDataRequest = new GetAllTeachersDataRequest();
			mGetAllTeachersDataRequest.setListener(this);
			mGetAllTeachersDataRequest.run();
		} else if (_showMessages()) {
			getWeb().getMessages();
		}
	}

	private void _initToolbar() {
		// The toolbar is rebuilt from nothing each call, so its buttons follow the current
		// selection, response and unread count.
		mToolBar.deleteAllButtons();
		// The school switcher appears only after a selection and when the response lists more than
		// one teacher entry.
		if (mDidSelectTeacher && mGetAllTeachersDataResponse != null && mGetAllTeachersDataResponse.Teachers != null && mGetAllTeachersDataResponse.Teachers.size() > 1) {
			mToolBar.addButton(ToolbarButton.Name.SelectSchool, new View.OnClickListener() {
				public void onClick(View view) {
					// Switching while the user has unsaved changes is refused with an alert,
					// because the switch reprocesses and syncs teacher data.
					if (mUser.isModified()) {
						showAlert(getString(R.string.data_lost_alert2));
					} else {
						showTeachers(mGetAllTeachersDataResponse);
					}
				}
			});
		}
		if (mDidSelectTeacher) {
			mToolBar.addButton(ToolbarButton.Name.Settings, new View.OnClickListener() {
				public void onClick(View view) {
					// Settings can turn menu features on or off, so the list is rebuilt when this
					// screen starts again.
					mRefreshItems = true;
					startActivity(mApp.isSchoolTeacher() ? OtherTeacherSettingsActivity.class : TeacherSettingsActivity.class, null, false);
				}
			});
		}

		// A single admin class shows only Settings and help; account, class and message actions
		// need the full menu.
		if (!_isAdminClass()) {
			if (!mApp.isAdminAsTeacher()) {
				mToolBar.addButton(ToolbarButton.Name.MyAccount, new View.OnClickListener() {
					public void onClick(View view) {
						startActivity(MyAccountActivity.class, null, false);
					}
				});
			}

			if (mDidSelectTeacher && mAccount.allowAddClass()) {
				mToolBar.addButton(ToolbarButton.Name.AddClass, new View.OnClickListener() {
					public void onClick(View view) {
						_addClass();
					}
				});
			}

			if (mDidSelectTeacher && mApp.isOtherTeacher()) {
				mToolBar.addButton(ToolbarButton.Name.DeleteSchool, new View.OnClickListener() {
					public void onClick(View view) {
						// Passes this activity as the listener, so on success webRequestCompleted
						// clears the selection and fetches the teacher list again.
						showConfirmDialog(String.format(getString(R.string.remove_access), mApp.getOtherTeacherName()),
								() -> getWeb().removeTeacherFromSchool(mApp.getOtherTeacherWebId(), TeacherActivity.this));
					}
				});
			}

			if (_showMessages() && getDb().countAllUnreadMessages() > 0L) {
				// Reloads the unread messages at click time because the count behind the button
				// may be out of date; nothing is posted if the list comes back empty.
				mToolBar.addButton(ToolbarButton.Name.MarkAllRead, new View.OnClickListener() {
					public void onClick(View view) {
						ArrayList<Message> messages = getDb().loadAllUnreadMessages();
						if (!messages.isEmpty()) {
							getWeb().postReadMessages(messages);
						}
					}
				});
			}
		}

		addToolbarHelp();
	}

	private void _refreshItems() {
		// Builds a new list instead of editing mItems, so any position taken from the old list
		// must not be reused after this call.
		mItems = initItemList();
		((ListViewAdapter)mTermList.getAdapter()).dataSetChanged();
		((ListViewAdapter)mClassList.getAdapter()).dataSetChanged();
	}

	private void _addClass() {
		// Create true with ClassId 0 asks EditClassActivity for a new class; the new id returns in
		// the ClassId extra under ADD_CLASS.
		HashMap<String, Object> datamap = new HashMap<String, Object>();
		datamap.put("Create", true);
		datamap.put("ClassId", 0L);
		datamap.put("TeacherId", mTeacher.getLocalId());
		if (mApp.getCurrentUser() != null) {
			mApp.getCurrentUser().setTeacher(mTeacher);
			startActivityForResult(EditClassActivity.class, ADD_CLASS, datamap, false);
		} else {
			Utils.wtf();
			stopActivity();
		}
	}

	public void onStart() {
		super.onStart();
		if (mUser != null && mApp.getCurrentUser() != null) {
			// An account that is not activated gets a dialog whose OK logs out; the term row is
			// hidden, and no toolbar or sync is set up.
			if (!_isActivated()) {
				showOkDialog(getString(R.string.activate_alert), () -> {
					mApp.logout();
					returnToMainActivity();
				});
				mTermList.setVisibility(View.GONE);
			} else {
				// Resets the shared date to the start of today and clears the checkout and
				// private-notes flags left by child screens, since rows such as Aika read the
				// date.
				mApp.setDate(Calendars.toBeginningOfToday());
				mApp.setCheckout(false);
				mApp.setPrivateNotes(false);
				_setTitle();
				_setStatus();
				_initToolbar();
				mTermList.setVisibility(_showSchoolTerm() ? View.VISIBLE : View.GONE);

				// Consumes the flag set before opening settings or students, so the list is
				// rebuilt once per return.
				if (mRefreshItems) {
					mRefreshItems = false;
					_refreshItems();
				}
				getWeb().getAccountInfo();

				// Posts pending teacher data only after a first download, when onActivityResult
				// has not just posted, and when the pending mark is over 4000 ms old. A mark made
				// 3000 ms ago is skipped; one made 5000 ms ago is posted.
				if (!mIsUploadingClass && mUser.getLastDownloadTime() > Calendars.distantPast() &&
						(System.currentTimeMillis() - mUser.getPendingUploadTime()) > 4000L) {
					getWeb().postTeacherData();
				}
				mIsUploadingClass = false;

				_getAllTeachersData();

				// A user who has never downloaded sees the sync popup; otherwise regular
				// non-sample users may get the Play in-app review prompt.
				if (mUser.getLastDownloadTime() == Calendars.distantPast()) {
					showSyncPopupDelayed();
				} else if (!mApp.isOtherTeacher() && !mUser.isSample()) {
					// A zero date means no review date is set yet, so the first visit only sets it
					// with 7; a later visit past that date starts the review flow.
					if (mApp.getNextRequestReviewDate() == 0L) {
						mApp.setNextRequestReviewDate(7);
					} else if (Calendars.today() > mApp.getNextRequestReviewDate()) {
						ReviewManager manager = ReviewManagerFactory.create(this);
						Task<ReviewInfo> request = manager.requestReviewFlow();
						request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
							@Override
							public void onComplete(@NonNull Task<ReviewInfo> task) {
								if (task.isSuccessful()) {
									ReviewInfo reviewInfo = task.getResult();
									// The next review date is set with 7 only once the launched
									// flow completes; if fetching the review info fails, the error
									// is logged and the date stays the same, so the next start
									// tries again.
									Task<Void> flow = manager.launchReviewFlow(TeacherActivity.this, reviewInfo);
									flow.addOnCompleteListener(new OnCompleteListener<Void>() {
										@Override
										public void onComplete(@NonNull Task<Void> task) {
											mApp.setNextRequestReviewDate(7);
										}
									});
								} else {
									Log.e("Cannot get ReviewFlow", "TeacherActivity");
								}
							}
						});
					}
				}

				requestPostNotificationsPermission();
			}
		}
	}

	public void onStop() {
		super.onStop();
		// Saved on every stop so expand and collapse choices survive process death.
		saveExpandedList();
	}

	public void onDestroy() {
		super.onDestroy();
		if (mPostTeacherDataReceiver != null) {
			unregisterReceiver(mPostTeacherDataReceiver);
			mPostTeacherDataReceiver = null;
		}
	}

	private boolean _willDownloadData() {
		// True while the first download is still due, i.e. updates are not suspended and the user
		// has never downloaded; account-wide rows and message refreshes wait until then.
		return !mApp.isSuspendUserDataUpdates() && mUser.getLastDownloadTime() == Calendars.distantPast();
	}

	private void startNextActivity(int i) {
		if (mApp != null && mApp.getCurrentUser() != null) {
			// The child screens read the teacher and class from the current user, so both are set
			// before launching; rows without a class, such as the combined rows, set the class to
			// null.
			mApp.getCurrentUser().setTeacher(mTeacher);
			ClassListItem listitem = mItems.get(i);
			HashMap<String, Object> datamap = new HashMap<String, Object>();
			if (listitem.schoolClass != null) {
				// ClassId is added only for rows tied to a class; combined and resource rows send
				// just TeacherId.
				datamap.put("ClassId", listitem.schoolClass.getLocalId());
			}
			datamap.put("TeacherId", mTeacher.getLocalId());
			mApp.getCurrentUser().setSchoolClass(listitem.schoolClass);
			switch (listitem.type) {
				case AddClass:
					_addClass();
					break;
				case Upload:
					datamap.put("URL", WebUtils.getWsDomain() + "teachers/uploadclassesstudents");
					datamap.put("Browser", true);
					startActivity(WebViewActivity.class, datamap, true);
					break;
				case ClassHeader:
					// Editing a class returns under EDIT_CLASS, and onActivityResult then reloads
					// and replaces that class.
					startActivityForResult(EditClassActivity.class, EDIT_CLASS, i, datamap, true);
					break;
				case Students:
					// Adding or removing students changes which rows are disabled, so the list is
					// rebuilt on return.
					mRefreshItems = true;
					startActivity(ClassStudentsActivity.class, i, datamap, true);
					break;
				case Attendance:
					startActivity(ClassAttendanceActivity.class, i, datamap, true);
					break;
				case Aika:
					startActivity(ClassAikaActivity.class, i, datamap, true);
					break;
				case Behavior:
					startActivity(ClassBehaviorActivity.class, i, datamap, true);
					break;
				case Grading:
					startActivity(ClassGradingActivity.class, i, datamap, true);
					break;
				case ClassNotes:
					startActivity(ClassNoteActivity.class, i, datamap, true);
					break;
				case StudentNotes:
					// Both note rows open the same screen; the app-wide private-notes flag chooses
					// the mode.
					mApp.setPrivateNotes(false);
					startActivity(ClassStudentNoteActivity.class, i, datamap, true);
					break;
				case PrivateNotes:
					mApp.setPrivateNotes(true);
					startActivity(ClassStudentNoteActivity.class, i, datamap, true);
					break;
				case Messages:
					datamap.put("ReceiverRole", User.Role.Student.toInteger());
					startActivity(MessageRecipientsActivity.class, i, datamap, true);
					break;
				case Calendar:
					// A row tied to a class uses class scope, unless the school-wide calendar
					// setting is on and there is only one class. The combined row has no class and
					// always uses All.
					datamap.put("Scope", (listitem.schoolClass != null && !(mTeacher.getSettings().isAllSchoolCalendar() && mTeacher.getCurrentClasses().size() == 1)) ? Events.Scope.SchoolClass.toInteger() : Events.Scope.All.toInteger());
					startActivity(CalendarActivity.class, i, datamap, true);
					break;
				case StudentCalendar:
					// The single-class student calendar row has no class attached, so only
					// TeacherId and a student scope are sent.
					datamap.put("Scope", Events.Scope.Student.toInteger());
					startActivity(StudentCalendarsActivity.class, i, datamap, true);
					break;
				case StudentReports:
					startActivity(StudentReportListActivity.class, i, datamap, true);
					break;
				case TeacherPro:
					datamap.put("URL", WebUtils.getWsDomain() + "resources/faq.htm");
					startActivity(WebViewActivity.class, datamap, true);
					break;
				case Subscription:
					datamap.put("URL", mApp.getProPurchasePath());
					startActivity(WebViewActivity.class, datamap, true);
					break;
				case SchoolPro:
					datamap.put("URL", WebUtils.getWsDomain() + "resources/steps-setup-school");
					datamap.put("Browser", true);
					startActivity(WebViewActivity.class, datamap, true);
					break;
				case Resources:
					startActivity(ResourcesActivity.class, i, datamap, true);
					break;
			}
		} else {
			Utils.wtf();
			stopActivity();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; cancelled results and results without an intent change
		// nothing.
		if (resultCode == -1) {
			if (data != null) {
				if (requestCode == ADD_CLASS) {
					long classId = data.getLongExtra("ClassId", 0L);
					if (classId != 0L) {
						// Loads the newly created class and adds it to the teacher; if the editor
						// reports changes, they are posted at once and onStart is told not to post
						// again.
						SchoolClass schoolClass = SchoolClass.load(mTeacher, classId);
						mTeacher.addClass(schoolClass);
						if (data.getBooleanExtra("modified", false)) {
							getWeb().postTeacherData();
							mIsUploadingClass = true;
						}
					}
				} else if (requestCode == EDIT_CLASS) {
					long classId = data.getLongExtra("ClassId", 0L);
					if (classId != 0L) {
						// Replaces the edited class with a fresh load by the same local id; a
						// modified class is posted as in the add case.
						SchoolClass schoolClass = SchoolClass.load(mTeacher, classId);
						mTeacher.replaceClass(classId, schoolClass);
						if (data.getBooleanExtra("modified", false)) {
							getWeb().postTeacherData();
							mIsUploadingClass = true;
						}
					}
				}
				// Checked for every OK result, not only CHANGE_SCHOOL_TERM; an empty name, or the
				// term already current, is ignored.
				String termName = data.getStringExtra("TermName");
				if (!TextUtils.isEmpty(termName) && mTermList != null && !termName.equals(mTeacher.getCurrentTermName())) {
					// Changing the term sets both the selected and the current name, posts the
					// student-account type, and schedules a sync, including messages when they are
					// shown.
					mTeacher.setSelectedTermName(termName);
					mTeacher.setCurrentTermName(termName);
					_postStudentAccount();
					delayForceSync(_showMessages());
				}
				// Runs after every OK result with data, so new classes, edits and term changes all
				// show.
				_refreshItems();
			}
		}
	}

	private void _postStudentAccount() {
		if (!mUser.isSample() && !mApp.isSchoolTeacher()) {
			// Sample users and school teachers skip this; others send "B" when non-email student
			// accounts are on and "E" otherwise.
			String nameType = mTeacher.getSettings().isStudentNonEmailAccounts() ? "B" : "E";
			getWeb().postStudentAccount(nameType);
		}
	}

	private HashMap<String, String> initExpandedList() {
		HashMap<String, String> expandedList = new HashMap<String, String>();

		SharedPreferences preferences = mApp.getPreferences();
		// No stored set gives an empty map, so every class header starts collapsed.
		Set<String> classList = preferences.getStringSet(mExpandedClassesKey, null);
		if (classList != null) {
			for (String className : classList) {
				expandedList.put(className, className);
			}
		}

		return expandedList;
	}

	private void saveExpandedList() {
		// Names of classes that no longer exist are dropped before saving so the stored set does
		// not keep growing.
		Iterator<String> i = mExpandedClasses.keySet().iterator();
		while (i.hasNext()) {
			if (mTeacher.findClass(i.next()) == null) {
				i.remove();
			}
		}

		SharedPreferences.Editor editor = mApp.getPreferences().edit();
		// The key is removed rather than saved as an empty set; apply writes in the background.
		if (!mExpandedClasses.keySet().isEmpty()) {
			editor.putStringSet(mExpandedClassesKey, mExpandedClasses.keySet());
		} else {
			editor.remove(mExpandedClassesKey);
		}
		editor.apply();
	}

	private ArrayList<ClassListItem> initItemList() {
		ArrayList<ClassListItem> items = new ArrayList<ClassListItem>();
		// While user data updates are processing, or the account is not activated, the list stays
		// empty instead of reading half-updated data.
		if (mApp.isProcessingUserDataUpdates() || !_isActivated()) {
			return items;
		}

		TeacherSettings settings = mTeacher.getSettings();
		ArrayList<SchoolClass> classes = mTeacher.getCurrentClasses();
		// Per-class rows are indented only under headers, i.e. when several classes are listed and
		// this is not an admin class view.
		boolean indent = !_isAdminClass() && classes.size() > 1;
		// Account-wide rows are skipped in admin class view and while the first download is still
		// due.
		if (!_isAdminClass() && !_willDownloadData()) {
			// With no classes and full access, the menu offers adding a class and a bulk upload;
			// the student limit is shown to non-Pro accounts outside review mode.
			if (classes.isEmpty() && mAccount.isFullAccess()) {
				ClassListItem item = new ClassListItem();
				item.type = ClassListItem.ItemType.AddClass;
				item.name = getString(R.string.add_class);
				if (!mAccount.isPro() && classes.isEmpty() && !mApp.isReviewMode()) {
					item.subText = String.format(Locale.getDefault(), getString(R.string.max_students), mAccount.getMaxStudents());
				}
				items.add(item);
				item = new ClassListItem();
				item.type = ClassListItem.ItemType.Upload;
				item.name = getString(R.string.upload_classes_students);
				items.add(item);
			}

			// Messages appear for school teachers or when the current term has students; the
			// unread count becomes the badge.
			if (_showMessages() && (mApp.isSchoolTeacher() || _hasStudents())) {
				ClassListItem item = new ClassListItem();
				item.type = ClassListItem.ItemType.Messages;
				item.name = getString(R.string.messages_menu);
				item.count = getDb().countAllUnreadMessages();
				items.add(item);
			}

			// The combined calendar, student calendar and report rows need more than one class and
			// at least one student in the term.
			if (settings.isCalendar() && classes.size() > 1 && _hasStudents()) {
				ClassListItem item = new ClassListItem();
				item.type = ClassListItem.ItemType.Calendar;
				item.name = getString(R.string.combined_calendar_menu);
				items.add(item);
			}

			if (settings.isCalendar() && classes.size() > 1 && _hasStudents()) {
				ClassListItem item = new ClassListItem();
				item.type = ClassListItem.ItemType.StudentCalendar;
				item.name = getString(R.string.student_calendar_menu);
				items.add(item);
			}

			if (settings.isStudentReport() && classes.size() > 1 && _hasStudents()) {
				ClassListItem item = new ClassListItem();
				item.type = ClassListItem.ItemType.StudentReports;
				item.name = getString(R.string.combined_student_reports_menu);
				items.add(item);
			}
		}

		for (SchoolClass schoolClass : classes) {
			// An admin class view skips every class but the one with the matching web id and adds
			// no header, so its feature rows follow directly.
			if (_isAdminClass()) {
				if (schoolClass.getWebId() != mAdminClassWebId) {
					continue;
				}
			} else {
				ClassListItem item = new ClassListItem();
				item.type = ClassListItem.ItemType.ClassHeader;
				item.name = schoolClass.getName();
				item.schoolClass = schoolClass;
				items.add(item);
				// A single class gets a static header that cannot collapse. Otherwise a header is
				// expanded only if its name is in the saved set, and a collapsed header skips its
				// feature rows.
				if (classes.size() == 1) {
					item.state = ClassListItem.State.Static;
				} else {
					if (mExpandedClasses.get(item.name) == null) {
						item.state = ClassListItem.State.Collapsed;
						continue;
					} else {
						item.state = ClassListItem.State.Expanded;
					}
				}
			}

			// The Students row is never disabled so students can always be added; with no students
			// and full access it reads as an add action.
			ClassListItem item = new ClassListItem(indent, false);
			item.type = ClassListItem.ItemType.Students;
			if (schoolClass.studentCount() == 0L && mAccount.isFullAccess()) {
				item.name = getString(R.string.add_students);
				// The student limit is shown under Add students only when this is the teacher's
				// only class and the app is not in review mode.
				if (classes.size() == 1 && !mApp.isReviewMode()) {
					item.subText = String.format(Locale.getDefault(), getString(R.string.max_students), mAccount.getMaxStudents());
				}
			} else {
				item.name = getString(R.string.Students);
			}
			item.schoolClass = schoolClass;
			items.add(item);

			// Every other feature row of a class with zero students is drawn faded and ignores
			// taps.
			boolean isDisabled = schoolClass.studentCount() == 0L;
			if (settings.isTrackAttendance()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.Attendance;
				item.name = getString(R.string.attendance);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			if (settings.isTrackAika()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.Aika;
				item.name = getString(R.string.timed_aika);
				item.schoolClass = schoolClass;
				// Uses the app date, which onStart resets to the start of today.
				item.isRecording = getDb().hasRecordingAika(schoolClass, mApp.getDate());
				items.add(item);
			}
			if (settings.isTrackBehavior()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.Behavior;
				item.name = getString(R.string.behavior_points);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			if (settings.isTrackGrading()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.Grading;
				item.name = getString(R.string.grading);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			if (settings.isStudentNotes()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.StudentNotes;
				item.name = getString(R.string.student_notes_menu);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			if (settings.isPrivateNotes()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.PrivateNotes;
				item.name = getString(R.string.private_notes_menu);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			if (settings.isClassNotes()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.ClassNotes;
				item.name = getString(R.string.class_notes_menu);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			if (settings.isCalendar()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.Calendar;
				item.name = getString(R.string.calendar_menu);
				item.schoolClass = schoolClass;
				items.add(item);
			}
			// The per-class student calendar row appears only with a single class, and only for
			// school teachers or when event registrations are on.
			if (settings.isCalendar() && classes.size() == 1 && (mApp.isSchoolTeacher() || settings.isEventRegistrations())) {
				item = new ClassListItem(false, isDisabled);
				item.type = ClassListItem.ItemType.StudentCalendar;
				item.name = getString(R.string.student_calendar_menu);
				items.add(item);
			}
			if (settings.isStudentReport()) {
				item = new ClassListItem(indent, isDisabled);
				item.type = ClassListItem.ItemType.StudentReports;
				item.name = getString(R.string.student_reports_menu);
				item.schoolClass = schoolClass;
				items.add(item);
			}
		}

		// The resources section waits for the teachers response and is left out for an admin class
		// view and for school teachers.
		if (!_isAdminClass() && mGetAllTeachersDataResponse != null && !mApp.isSchoolTeacher()) {
			ClassListItem item = new ClassListItem();
			item.type = ClassListItem.ItemType.ResourcesHeader;
			item.name = getString(R.string.resources);
			item.state = ClassListItem.State.Static;
			items.add(item);

			if (!mApp.isReviewMode()) {
				// Purchase-related rows are hidden in review mode; the free-versus-Pro comparison
				// is shown only to free accounts.
				if (mAccount.isFree()) {
					item = new ClassListItem();
					item.type = ClassListItem.ItemType.TeacherPro;
					item.name = getString(R.string.free_vs_pro);
					items.add(item);
				}
				item = new ClassListItem();
				item.type = ClassListItem.ItemType.Subscription;
				item.name = mAccount.getProPurchaseText();
				items.add(item);
				item = new ClassListItem();
				item.type = ClassListItem.ItemType.SchoolPro;
				item.name = getString(R.string.learn_school_pro);
				items.add(item);
			}

			item = new ClassListItem();
			item.type = ClassListItem.ItemType.Resources;
			item.name = getString(R.string.zaldatro_info);
			items.add(item);
		}

		return items;
	}

	private void _setTitle() {
		// The title is empty until a teacher entry is chosen; after that it is the admin title,
		// the other teacher's school name, or the own-classes title.
		String title = !mDidSelectTeacher ? null : (mApp.isAdminAsTeacher() ? mApp.getAdminAsTeacherTitle() :
				(mApp.isOtherTeacher() ? mApp.getOtherTeacherName() : getString(R.string.my_classes_title)));
		mNavBar.setTitle(title);
	}

	private void _setStatus() {
		String status;
		int color;
		// Checked in priority order: a sample user, no selection yet, a read-only term, a
		// read-only account, then the normal version text.
		if (mUser.isSample()) {
			status = getString(R.string.sample_not_saved);
			color = R.color.yellow;
		} else if (!mDidSelectTeacher) {
			status = null;
			color = R.color.statusbar;
		} else if (mTeacher.isCurrentTermReadOnly()) {
			status = getString(R.string.read_only_term);
			color = R.color.yellow;
		} else if (mAccount.isReadOnly()) {
			status = Utils.versionText(false) + getString(R.string.expired_view_only);
			color = R.color.yellow;
		} else {
			status = Utils.versionText(false, !mApp.isSchoolTeacher());
			color = R.color.statusbar;
		}
		setStatusText(status);
		mStatusBar.setBackgroundColor(getResources().getColor(color));
	}

	private void _switchToOtherTeacher(GetAllTeachersDataRequest.Response.OtherTeacher otherTeacher) {
		// Choosing a school stores its teacher id and name and clears both term names so the
		// school's terms are chosen fresh.
		if (otherTeacher.isSchool()) {
			mApp.setOtherTeacherWebId(otherTeacher.TeacherId);
			mApp.setOtherTeacherName(otherTeacher.SchoolName);
			mTeacher.setSelectedTermName(null);
			mTeacher.setCurrentTermName(null);
		} else if (mApp.isOtherTeacher()) {
			mTeacher.setWebId(mUser.getWebId());
			mApp.setOtherTeacherWebId(0);
			mApp.setOtherTeacherName(null);
			mTeacher.setSelectedTermName(mApp.getSavedTermName());
			mTeacher._save();
			((ListViewAdapter)mTermList.getAdapter()).dataSetChanged();
		}
		if (mGetAllTeachersDataResponse != null) {
			// The stored response is processed again for the new selection without requesting a
			// download (false); the sync that follows then loads that selection's data.
			mGetAllTeachersDataResponse.process(mTeacher, false);
		}
		mApp.setSuspendUserDataUpdates(false);
		forceSync(_showMessages());
		_setTitle();
		_setStatus();
		_initToolbar();
	}

	public void showTeachers(final GetAllTeachersDataRequest.Response getAllSchoolTeachersDataResponse) {
		// The picker needs at least two entries; with one, webRequestCompleted switches directly
		// instead.
		Utils.assertTrue(getAllSchoolTeachersDataResponse.Teachers != null && getAllSchoolTeachersDataResponse.Teachers.size() > 1);

		final ArrayList<GetAllTeachersDataRequest.Response.OtherTeacher> otherTeachers = new ArrayList<GetAllTeachersDataRequest.Response.OtherTeacher>(getAllSchoolTeachersDataResponse.Teachers);
		// Sorts a copy so the response's own list keeps its order.
		Collections.sort(otherTeachers, new GetAllTeachersDataRequest.Response.OtherTeacher.SchoolComparator());

		String[] options = new String[otherTeachers.size()];
		int i = 0;
		for (GetAllTeachersDataRequest.Response.OtherTeacher otherTeacher : otherTeachers) {
			// Entries without a school stand for the user's own classes and get the own-classes
			// label.
			options[i++] = otherTeacher.isSchool() ? otherTeacher.SchoolName : getString(R.string.my_own_classes);
		}

		showOptionDialog(getString(R.string.select_school), options, new OptionCancelListener() {
			public void onOptionSelected(int optionId) {
				mDidSelectTeacher = true;
				// The current term is saved only when leaving the user's own classes, so
				// _switchToOtherTeacher can restore it on the way back.
				if (!mApp.isOtherTeacher()) {
					mApp.setSavedTermName(mTeacher.getCurrentTermName());
				}
				if (optionId < otherTeachers.size()) {
					_switchToOtherTeacher(otherTeachers.get(optionId));
				} else {
					Utils.wtf();
				}
			}

			public void onOptionCanceled() {
				// Cancelling before any selection logs out, because the screen has no teacher data
				// to show.
				if (!mDidSelectTeacher) {
					mApp.logout();
					returnToMainActivity();
				}
			}
		});
	}

	public void onDataDownload(Intent intent) {
		// An error extra leaves the screen as it was.
		if (!intent.getBooleanExtra("error", false)) {
			if (mGetAllTeachersDataResponse != null) {
				// After new data arrives, the response is applied again, the term is set to the
				// downloaded one, and periods and grading symbols are reloaded, first teacher-wide
				// (null class) and then for each class.
				mGetAllTeachersDataResponse.process(mTeacher, false);
			}
			mTeacher.setCurrentTermName(mUser.getTermNameForDownload());
			mTeacher.reloadPeriods();
			GradingSymbol.reloadGradingSymbols(mTeacher, null);
			for (SchoolClass schoolClass : mTeacher.getClasses()) {
				GradingSymbol.reloadGradingSymbols(mTeacher, schoolClass);
			}
			mTermList.setVisibility(_showSchoolTerm() ? View.VISIBLE : View.GONE);
			_refreshItems();
			_setTitle();
			_setStatus();
			_initToolbar();

			// A required password change opens that screen with the stored password; otherwise a
			// pending shared file is dropped with an alert when messaging is not available.
			if (mApp.getCurrentUser().isNeedChangePassword()) {
				HashMap<String, Object> datamap = new HashMap<String, Object>();
				datamap.put("OldPassword", mApp.getAccountPassword());
				startActivity(ChangePasswordActivity.class, datamap, false);
			} else if (mApp.getMessageFileName() != null && !_showMessages()) {
				showAlert(getString(R.string.document_sharing_requires_messaging));
				mApp.setMessageFileName(null);
				mApp.setMessageData(null);
			}
		}
	}

	@Override
	protected void onPhotoDownload(Intent intent) {
	}

	public void onMessagesDownload(Intent intent) {
		// Rows are rebuilt only when no first download is pending and no update is processing; the
		// toolbar is always rebuilt because the unread count decides the mark-all button.
		if (!_willDownloadData() && !mApp.isProcessingUserDataUpdates()) {
			_refreshItems();
		}
		_initToolbar();

		// Pending message data opens the recipient picker for students.
		if (mApp.getMessageData() != null && mApp.isTeacher()) {
			Intent teacherIntent = new Intent(this, MessageRecipientsActivity.class);
			teacherIntent.putExtra("ReceiverRole", User.Role.Student.toInteger());
			startActivity(teacherIntent);
		}
	}

	public void onMessagesMarkedRead(Intent intent) {
		// Read state changes the Messages badge and the mark-all button.
		_refreshItems();
		_initToolbar();
	}

	public void webRequestCompleted(WebRequest webRequest, Object data) {
		if (webRequest == mGetAllTeachersDataRequest) {
			mGetAllTeachersDataResponse = (GetAllTeachersDataRequest.Response)data;
			// process with true reports whether the response will start a download; the reference
			// is cleared at once so later replies are told apart.
			boolean willDownload = mGetAllTeachersDataResponse.process(mTeacher, true);
			mGetAllTeachersDataRequest = null;
			// Proceeds without a picker when a selection exists and a download is coming, or when
			// the response has no teacher list. Suspended updates are released with a full sync;
			// otherwise the list, toolbar and messages are refreshed.
			if ((mDidSelectTeacher && willDownload) || mGetAllTeachersDataResponse.Teachers == null) {
				if (mApp.isSuspendUserDataUpdates()) {
					mApp.setSuspendUserDataUpdates(false);
					forceSync(_showMessages());
				} else {
					_refreshItems();
					_initToolbar();
					if (_showMessages()) {
						getWeb().getMessages();
					}
				}
			} else {
				// With exactly one entry it is chosen without asking; with more the picker opens;
				// an empty list goes to Utils.wtf.
				int count = mGetAllTeachersDataResponse.Teachers.size();
				if (count == 1) {
					mDidSelectTeacher = true;
					_switchToOtherTeacher(mGetAllTeachersDataResponse.Teachers.get(0));
				} else if (count > 1) {
					showTeachers(mGetAllTeachersDataResponse);
				} else {
					Utils.wtf();
				}
			}
			_setStatus();
			// Updates are released on every completed fetch unless the picker is waiting for a
			// selection, which releases them itself.
			if (mDidSelectTeacher || mGetAllTeachersDataResponse.Teachers == null || mGetAllTeachersDataResponse.Teachers.size() < 2) {
				mApp.setSuspendUserDataUpdates(false);
			}
		} else if (webRequest instanceof PostRequest && ((PostRequest)webRequest).getRequestType() == WebService.RequestType.RemoveTeacherFromSchool) {
			// After leaving a school the selection is reset and the teacher list is fetched again,
			// which may open the picker or switch directly.
			mDidSelectTeacher = false;
			_getAllTeachersData();
		}
	}

	public void webRequestFailed(WebRequest webRequest, String errorMessage) {
		if (webRequest == mGetAllTeachersDataRequest) {
			Log.e("GetAllTeachersData", errorMessage);
			mGetAllTeachersDataRequest = null;
			// If the fetch failed while updates were suspended, the screen treats the current data
			// as selected and syncs, so it does not stay blocked waiting for a picker that will
			// not open.
			if (mApp.isSuspendUserDataUpdates()) {
				mDidSelectTeacher = true;
				mApp.setSuspendUserDataUpdates(false);
				forceSync(_showMessages());
			}
		} else {
			// Other failures, such as removing school access, only show an alert.
			showAlert(getString(R.string.request_failed));
		}
	}

	/**
	 * One row of the menu; the adapter and the click handler read its fields directly.
	 */
	public static class ClassListItem {

		public enum ItemType {
			AddClass, Upload, ClassHeader, Students, Attendance, Aika, Behavior, Grading, StudentNotes, PrivateNotes, ClassNotes, Messages, Calendar, StudentCalendar, StudentReports, ResourcesHeader, TeacherPro, Subscription, SchoolPro, Resources
		}
		public enum State {
			Collapsed, Expanded, Static
		}
		public ItemType type;
		public String name;
		public String subText;
		public SchoolClass schoolClass;
		/**
		 * Rows default to Collapsed; initItemList sets headers to Static or Expanded where needed.
		 */
		public State state = State.Collapsed;
		public boolean indent = false;
		public boolean isRecording;
		public long count;
		public boolean isDisabled;

		public ClassListItem() {
		}

		/**
		 * Used for per-class feature rows: indent marks rows shown under a header, and isDisabled
		 * fades a row and ignores its taps.
		 */
		public ClassListItem(boolean indent, boolean isDisabled) {
			this.indent = indent;
			this.isDisabled = isDisabled;
		}
	}

	public class ExpandCollapseOnClickListener implements View.OnClickListener {
		private final int position;

		public ExpandCollapseOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(View view) {
			// Reads the row at click time, so the position must come from the current mItems.
			ClassListItem listItem = mItems.get(position);
			if (listItem.state == ClassListItem.State.Expanded) {
				listItem.state = ClassListItem.State.Collapsed;
				// State is kept by class name in mExpandedClasses, which the rebuild below reads,
				// so the list shows the new state and onStop saves it.
				mExpandedClasses.remove(listItem.name);
			} else {
				listItem.state = ClassListItem.State.Expanded;
				mExpandedClasses.put(listItem.name, listItem.name);
			}
			_refreshItems();
		}
	}

	public class PostTeacherDataReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String eventType = intent.getStringExtra("eventtype");
			// Only a PostTeacherData event refetches the teachers, and only while this activity is
			// in front.
			if (eventType != null && eventType.equals(WebService.RequestType.PostTeacherData.toString()) && isCurrentActivity()) {
				_getAllTeachersData();
			}
		}
	}
}
