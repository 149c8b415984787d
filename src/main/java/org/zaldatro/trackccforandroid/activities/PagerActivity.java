/*
 * Provides the base for swipeable student screens with one student per page. In onCreate the
 * activity picks where its students come from: the user's class, the user's own student, the
 * admin's students, or the term's students loaded from the database. It also decides single-page
 * and multi-select mode there. setContentView then builds a PagerAdapter sized to that source and
 * attaches it to the Pager. The adapter creates pages through the subclass's newFragmentInstance
 * and keeps each fragment in a slot by position. On each page change it calls onSlideOut for the
 * old student, onSlideIn for the new one, and updates the nav bar title.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;

import java.util.ArrayList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.Pager;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Account;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ComboBox;

public abstract class PagerActivity extends BaseActivity {

    /**
     * One pager page: it holds one student in single mode, or the class's selected students in
     * multi-select mode, and getStudent returns the first of them.
     */
    public static class PageFragment extends Fragment {
        protected App mApp;
        protected User mUser;
        protected Account mAccount;
        protected View mView;
        protected SchoolClass mClass;
        protected ArrayList<Student> mStudents;
        /**
         * Index into the class's students or into the activity's mAllStudents; it is -1 when the
         * fragment has no arguments.
         */
        protected int mPosition;
        /**
         * True only in multi-select mode when every student in the class is selected; the student
         * list then shows one "all students" row instead of one row per student.
         */
        protected boolean mAllSelected;
        protected boolean mMultiSelect;
        protected PagerActivity mPagerActivity;
        protected CalendarControl mCalendarControl;

        public void setPagerActivity(PagerActivity activity) {
            mPagerActivity = activity;
        }

        /**
         * Compares by identity with the adapter's primary page, so it is false before the adapter
         * exists or while another position is primary.
         */
        public boolean isCurrentPage() {
            return mPagerActivity.mPagerAdapter != null &&
                    mPagerActivity.mPagerAdapter.getCurrentPage() == this;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            // Replaces any activity set earlier through setPagerActivity; the cast requires the
            // host to be a PagerActivity.
            mPagerActivity = (PagerActivity) context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When the main activity isn't up, every field stays unset, because shouldCreate has
            // already finished the host.
            if(!shouldCreate()) return;
            mApp = App.getInstance();
            mAccount = mApp.getAccount();
            mUser = mApp.getCurrentUser();
            mStudents = new ArrayList<>();
            mPosition = (getArguments() != null ? getArguments().getInt("Position") : -1);
            mMultiSelect = (getArguments() != null && getArguments().getBoolean("MultiSelect", false));
            mClass = mPagerActivity.getSchoolClass();
            if (mClass != null && !mClass.getStudents().isEmpty()) {
                // A negative position, or multi-select with a non-empty selection, takes all
                // selected students; otherwise it takes the one student at mPosition. For example,
                // position 2 in a 5-student class gives the third student.
                if (mPosition < 0 || (mMultiSelect && !mClass.getSelectedStudents().isEmpty())) {
                    mStudents.addAll(mClass.getSelectedStudents());
                } else {
                    if(mPosition >= mClass.getStudents().size()) Utils.wtf();
                    else mStudents.add(mClass.getStudents().get(mPosition));
                }
            }
            else if(mClass == null && mPagerActivity.mAllStudents != null) {
                // Without a class, the page shows one entry of the activity's all-students list,
                // so the position must fall inside that list.
                Utils.assertTrue(!mMultiSelect);
                if(mPosition < 0 || mPosition >= mPagerActivity.mAllStudents.size()) Utils.wtf();
                else mStudents.add(mPagerActivity.mAllStudents.get(mPosition));
            }
            // Example: with 4 of 4 students selected in multi-select the result is true; with 3 of
            // 4 it is false.
            mAllSelected = (mMultiSelect &&
                    mClass.getSelectedStudents().size() == mClass.getStudents().size());
        }

        @Override
        public void onStart() {
            super.onStart();
            if(mCalendarControl != null) mCalendarControl.refresh();
        }

        /**
         * Runs first in onCreate; if the app's main activity hasn't been created, it finishes the
         * host and returns false so callers skip their setup.
         */
        protected final boolean shouldCreate() {
            if (!App.getInstance().isMainActivityCreated()) {
                Log.e(toString(), "Main Activity not created: finishing!");
                getActivity().finish();
                return false;
            }
            return true;
        }

        protected void setCommonWidgets(View view) {
            ImageView photo = view.findViewById(R.id.photo);
            // Multi-select hides the photo and its prompt except on student-note pages; otherwise
            // tapping the photo goes to the activity's photo handler for the first student, with
            // editing allowed per mEditablePhoto.
            if(mMultiSelect && !(this instanceof StudentNoteActivity.StudentNotePageFragment)) {
                photo.setVisibility(View.GONE);
                TextView prompt = view.findViewById(R.id.photo_prompt);
                prompt.setVisibility(View.GONE);
            } else {
                photo.setOnClickListener(mPagerActivity.new PhotoClickListener(getStudent(), mPagerActivity.mEditablePhoto));
            }

            // The layout must contain the date control; it starts on the app's current date and is
            // refreshed again in onStart.
            mCalendarControl = view.findViewById(R.id.date);
            mCalendarControl.setSelectedDate(mApp.getDate());
            // The title is looked up in mView rather than in the view passed in, so mView must be
            // set before this call.
            TextView title = mView.findViewById(R.id.title);
            if(title != null) {
                title.setText(getTitle());
            }
            ListView lv = view.findViewById(R.id.students);
            lv.setVisibility(mMultiSelect ? View.VISIBLE : View.GONE);
            lv.setAdapter(new ListViewAdapter() {
                public int getCount() {
                    // Zero rows in single mode, one summary row when all students are selected,
                    // otherwise one row per selected student.
                    return mMultiSelect ? (mAllSelected ? 1 : mStudents.size()) : 0;
                }

                public Object getItem(int position) {
                    return mStudents.get(position);
                }

                public long getItemId(int position) {
                    return position;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
                    if (convertView == null) {
                        // The layout is chosen only when inflating, so a recycled row keeps the
                        // layout it was first created with.
                        convertView = inflater.inflate((mAllSelected ? R.layout.row_list_centered : R.layout.row_list), parent, false);
                    }
                    ImageView photo = convertView.findViewById(R.id.rowimage);
                    TextView text = convertView.findViewById(R.id.rowview);
                    if (mAllSelected) {
                        photo.setImageResource(R.drawable.icon_36x36_students);
                        text.setText(R.string.all_students);
                    } else {
                        Student student = (Student) getItem(position);
                        student.setThumbnailInView(photo);
                        text.setText(student.getName());
                        ImageView chevron = convertView.findViewById(R.id.arrow);
                        chevron.setVisibility(View.INVISIBLE);
                    }
                    return convertView;
                }
            });
            // Sizes the list from its rows, so it has to follow setAdapter.
            ListViewAdapter.setListViewHeightBasedOnChildren(lv, false);
        }

        public Student getStudent() {
            // Null when no student was resolved, for example when the class has no students.
            return (mStudents != null && !mStudents.isEmpty() ? mStudents.get(0) : null);
        }

        // Scrolls the control into view a moment after its edit box gets focus
        protected void scrollOnFocus(View view, View parentView) {
            // For a ComboBox the focus listener goes on its inner edit box, while the scroll still
            // targets the whole control.
            boolean isCombo = view instanceof ComboBox;
            View editBox = view;
            if(isCombo)
                editBox = ((ComboBox)view).getEditBox();
            Utils.assertTrue(editBox instanceof EditText);
            editBox.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
                    final View scrollView = parentView.findViewById(R.id.scroll_view);
                    final View textBox = view;
                    // After a 2000 ms delay it scrolls scroll_view so the control's top sits at
                    // the top. The scroll is skipped when that top is 0, and the cursor is shown
                    // either way.
                    scrollView.postDelayed(() -> {
                        if(textBox.getTop() != 0) {
                            scrollView.scrollTo(0, textBox.getTop());
                        }
                        ((EditText) v).setCursorVisible(true);
                    }, 2000);
                }
                else if(isCombo) {
                    // When a combo loses focus, its cursor is hidden and the edit is reported to
                    // the combo's listener as done, with 0 as the last argument.
                    ComboBox box = (ComboBox) view;
                    ComboBox.ComboBoxListener listener = box.getListener();
                    ((EditText) v).setCursorVisible(false);
                    if (listener != null) {
                        listener.cbOnEditDone(box, (EditText) v, 0);
                    }
                }
            });
        }

        /**
         * Null by default, so setCommonWidgets leaves the title view as it is unless a subclass
         * overrides this.
         */
        public String getTitle() { return null; }
    }

    /**
     * Keeps one PageFragment slot per page, filled as the base adapter creates or restores
     * fragments, and tracks which position is primary; mCurrentItem starts at 0.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {
        private PagerActivity mPagerActivity;
        private PageFragment[] mFragments;
        private int mCurrentItem;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setPagerActivity(PagerActivity activity) {
            mPagerActivity = activity;
            // The page count is 1 for a single page, otherwise the class size, otherwise the size
            // of the all-students list, otherwise 0. For example, a 12-student class without
            // SinglePage gives 12 pages.
            int size = activity.mSinglePage ? 1 :
                activity.getSchoolClass() != null
                    ? activity.getSchoolClass().getStudents().size()
                    : activity.mAllStudents != null
                        ? activity.mAllStudents.size()
                        : 0;
            if(!activity.mSinglePage && activity.getSchoolClass() == null && activity.mAllStudents == null) Utils.wtf();
            // At least one slot, so an empty source still yields one page.
            mFragments = new PageFragment[Math.max(size, 1)];
            // Announces the new count, because the slots are replaced after the adapter was
            // constructed.
            notifyDataSetChanged();
        }

        public int getCurrentItem() {
            return mCurrentItem;
        }

        public PageFragment getCurrentPage() {
            // The slot can still be null when the current page hasn't been created yet.
            if(mFragments.length > mCurrentItem) {
                return mFragments[mCurrentItem];
            }
            Utils.wtf();
            return null;
        }

        public ArrayList<Student> getCurrentStudents() {
            // Falls back to an empty list so callers can iterate without a null check.
            if(getCurrentPage() != null && getCurrentPage().mStudents != null) {
                return getCurrentPage().mStudents;
            }
            Utils.wtf();
            return new ArrayList<>();
        }

        public Student getActiveStudent() {
            if(getCurrentPage() != null) {
                return getCurrentPage().getStudent();
            }
            Utils.wtf();
            return null;
        }

        public PageFragment findFragmentByStudentId(long id) {
            // Skips unfilled slots; the first page whose first student has the given local id is
            // returned.
            for (PageFragment frag : mFragments) {
                if (frag != null && frag.getStudent() != null
                        && frag.getStudent().getLocalId() == id) {
                    return frag;
                }
            }
            return null;
        }

        public PageFragment[] getFragments() { return mFragments; }

        @Override
        public Fragment getItem(int position) {
            // Pages come from the subclass with the activity's multi-select flag, and each is
            // stored in its slot.
            PageFragment frag = mPagerActivity.newFragmentInstance(position, mPagerActivity.mMultiSelect);
            frag.setPagerActivity(mPagerActivity);
            return mFragments[position] = frag;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // Relies on instantiateItem having filled this slot before the pager reports the
            // primary item.
            Student student = mFragments[position].getStudent();
            // This is called repeatedly for the same page. Only a change of position with a
            // student present fires onSlideOut for the old student, then onSlideIn for the new
            // one, and loads the photo when enabled. Because mCurrentItem starts at 0, a first
            // primary page at position 0 never fires onSlideIn.
            boolean pageChanged = (mCurrentItem != position);
            if(pageChanged && student != null) {
                if(mFragments[mCurrentItem] != null) {
                    Student prevStudent = mFragments[mCurrentItem].getStudent();
                    mPagerActivity.onSlideOut(prevStudent);
                }
                mCurrentItem = position;
                if(mFragments[mCurrentItem] != null) {
                    mPagerActivity.onSlideIn(student, position);
                    if (mPagerActivity.mShowStudentPhoto) {
                        student.setPhotoInView(mPagerActivity, getCurrentPage().mView, mPagerActivity.mEditablePhoto);
                    }
                }
            }
            // The title is refreshed on every call: the group title in multi-select mode,
            // otherwise the page's student name.
            if(mPagerActivity.mMultiSelect) {
                mPagerActivity.mNavBar.setTitle(mPagerActivity.getGroupTitle());
            }
            else if(student != null) {
                mPagerActivity.mNavBar.setTitle(mPagerActivity.getTitle(position));
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Also records fragments that the base adapter restores from saved state; those never
            // pass through getItem, so this keeps the slots in step.
            mFragments[position] = (PageFragment) super.instantiateItem(container, position);
            // Tells the subclass the added position and the current one; the base implementation
            // does nothing.
            mPagerActivity.onFragmentAdded(position, mCurrentItem);
            return mFragments[position];
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position >= 0 && position < mFragments.length) {
                String title;
                SchoolClass schoolClass = mPagerActivity.getSchoolClass();
                PageFragment page = mFragments[position];
                // Uses the created page's student when there is one; otherwise it looks up the
                // student by position in the class or in the all-students list, so pages not yet
                // created still get names.
                Student student = (page != null
                        ? page.getStudent()
                        : (schoolClass != null && schoolClass.getStudents().size() > position
                            ? schoolClass.getStudents().get(position)
                            : (schoolClass == null && mPagerActivity.mAllStudents.size() > position
                                ? mPagerActivity.mAllStudents.get(position)
                                : null)));
                if (student != null) {
                    title = student.getName();
                    return title;
                }
            }
            // Empty title for positions out of range or pages without a student.
            return "";
        }
    }

    protected PagerAdapter mPagerAdapter;
    protected Pager mPager;
    private SchoolClass mClass;
    protected PagerTitleStrip mTitleStrip;
    protected ArrayList<Student> mAllStudents;
    protected boolean mSlideDirty;
    protected boolean mEditablePhoto;
    protected boolean mShowStudentPhoto;
    protected int mPosition;
    protected boolean mDirty;
    protected boolean mSinglePage;
    protected boolean mMultiSelect;

    /**
     * Goes through the adapter's page title, so the result is the student's name or an empty
     * string.
     */
    public String getTitle(int position) {
        return mPagerAdapter.getPageTitle(position).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The student source is resolved before super.onCreate; with no current user,
        // setShouldCreate(false) makes the shouldCreate check below stop the activity.
        mApp = App.getInstance();
        mAccount = mApp.getAccount();
        mUser = mApp.getCurrentUser();
        if(mUser != null)
            mAdmin = mUser.getAdmin();
        Intent intent = getIntent();
        mPosition = intent.getIntExtra("Position", -1);
        // A missing Position extra (-1) means multi-select mode over the selected students.
        mMultiSelect = (mPosition == -1);
        mSinglePage = intent.getBooleanExtra("SinglePage", false);
        mShowStudentPhoto = true;
        if(mUser != null) {
            if(mUser.getSchoolClass() != null) {
                setSchoolClass(mUser.getSchoolClass());
                // Multi-select mode, and classes with 0 or 1 students, both collapse to one page.
                // For example, Position -1 with a 20-student class gives a single page.
                mSinglePage |= (mMultiSelect || getSchoolClass().getStudents().size() <= 1);
            }
            else {
                // Without a class, a single page shows only the user's own student; otherwise the
                // source is the admin's students or all students of the current term.
                mAllStudents = (mSinglePage) ? new ArrayList<>(List.of(mUser.getStudent()))
                        : ((mAdmin != null) ? mAdmin.getStudents()
                            : getDb().loadAllStudents(mUser.getCurrentTermName()));
                mSinglePage |= (mAllStudents.size() <= 1);
            }
        }
        else
            setShouldCreate(false);
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            stopActivity();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The adapter is built here because it needs both the resolved student source and the
        // layout's pager, so subclasses call this after onCreate has set up the source.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPagerAdapter.setPagerActivity(this);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPagerActivity(this);
        // Jumps to the requested student's page only when not in multi-select mode.
        if(!mMultiSelect && mPosition >= 0) {
            mPager.setCurrentItem(mPosition);
        }
        mTitleStrip = findViewById(R.id.pager_title_strip);
        mTitleStrip.setVisibility(mSinglePage ? View.GONE : View.VISIBLE);
    }

    protected SchoolClass getSchoolClass() {
        return mClass;
    }

    protected void setSchoolClass(SchoolClass clazz) {
        mClass = clazz;
    }

    /**
     * Subclass hooks: building pages, the slide-in and slide-out notices from setPrimaryItem, and
     * the nav bar title used in multi-select mode.
     */
    public abstract PageFragment newFragmentInstance(int position, boolean multiselect);
    public abstract void onSlideIn(Student student, int position);
    public abstract void onSlideOut(Student student);
    public abstract String getGroupTitle();
    public abstract boolean canSlideOut();
    public void onFragmentAdded(int newPosition, int currentPosition) {}

    public void prefetchStudentPhoto(Student student) {
        // Fetches the medium-size image only when the student has a new web image.
        if (student.hasNewWebImage())
            getWeb().getImage(student, Photo.ImageSize.Medium);
    }

}
