package org.zaldatro.trackccforandroid.activities;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.RetainedFragment;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.GetClassTeachersRequest;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Screen for showing, editing or adding one class of a teacher. A ClassId extra of 0 means a new
 * class. Teachers may edit according to their account; other users only view the class of the
 * teacher given by TeacherId.
 */
public class EditClassActivity extends BaseActivity
     implements ComboBox.ComboBoxListener, WebRequest.WebRequestListener {

    private static final int SCHOOL_TERM = 1;
    private static final int DELETE_CLASS_REQUEST = 2;

    private SchoolClass mClass;
    private long mClassId;
    private Teacher mTeacher;

    private ComboBox mClassName;
    private ComboBox mTeacherName;
    private ComboBox mNotes;
    private ComboBox mSchoolName;
    private ComboBox mTermName;

    private boolean mIsAddingClass;
    private boolean mCreate;
    private boolean mIsReadOnly;
    private boolean mIsEditable;
    private boolean mIsPhotoEditable;
    private boolean mModified;
    private boolean mImageModified;

    private GetClassTeachersRequest mGetClassTeachersRequest = null;
    private RetainedFragment mRetainObject;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When shouldCreate refuses, no layout is set and nothing else runs.
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_edit_class);

        Intent intent = getIntent();
        mIsReadOnly = intent.getBooleanExtra("ReadOnly", false);
        if (mApp.isTeacher()) {
            mTeacher = mApp.getCurrentUser().getTeacher();
            mIsEditable = !mIsReadOnly && mAccount.isFullAccess();
            mIsPhotoEditable = !mIsReadOnly && (mAccount.isFullAccess() ||
                    mAccount.isScoringOnly());
        }
        else {
            long teacherId = getIntent().getLongExtra("TeacherId", 0L);
            mTeacher = Teacher.loadTeacher(teacherId);
            setStatusText("");
            mIsEditable = false;
            mIsPhotoEditable = false;
        }

        // Without a teacher or a class the screen cannot work, so it closes.
        if (mTeacher == null) {
            Utils.wtf();
            stopActivity();
            return;
        }

        initInstanceData();
        if (mClass == null) {
            Utils.wtf();
            stopActivity();
            return;
        }

        mCreate = getIntent().getBooleanExtra("Create", false);

        mNavBar.setTitle(getString(R.string.title_activity_class_info));
        if (!mAccount.isFullAccess())
            setStatusText(null);

        _setNavButtons();

        mClassName = findViewById(R.id.name);
        if (mIsEditable) {
            mClassName.setListener(this);
        } else
            mClassName.setReadOnly(true);

        mTeacherName = findViewById(R.id.teacher);
        mTeacherName.setVisibility(mAccount.isFullAccess() ? View.GONE : View.VISIBLE);
        mTeacherName.getEditBox().setHint(null);
        mTeacherName.setReadOnly(true);

        mTermName = findViewById(R.id.school_term);
        // The term can be changed only while the class has no students; otherwise the field is
        // read-only.
        if (mIsEditable && mClass.getStudents().isEmpty()) {
            mTermName.setListener(this);
            mTermName.setCustomInput(true);
        } else
            mTermName.setReadOnly(true);

        mSchoolName = findViewById(R.id.schoolname);
        if (mIsEditable)
            mSchoolName.setListener(this);
        else {
            mSchoolName.getEditBox().setHint(null);
            mSchoolName.setReadOnly(true);
        }

        mNotes = findViewById(R.id.notes);
        if (mIsEditable)
            mNotes.setListener(this);
        else {
            mNotes.getEditBox().setHint(null);
            mNotes.setReadOnly(true);
            Utils.linkify(mNotes.getEditBox());
        }

        if (mApp.isSchoolTeacher() && !mApp.isAdminAsTeacher() && mIsPhotoEditable) {
            TextView textView = findViewById(R.id.edit_help);
            textView.setText(R.string.admin_edit_only);
            textView.setVisibility(View.VISIBLE);
        }

        TextView statusBar = findViewById(R.id.statusbar);
        statusBar.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);

        _updateToolbar();

        // The teacher list is fetched only in view mode. A request fragment found by tag is reused
        // so that recreating the activity does not send the request a second time.
        if (!mIsEditable) {
            FragmentManager fragmentManager = getFragmentManager();
            mGetClassTeachersRequest = (GetClassTeachersRequest)fragmentManager.findFragmentByTag("GetClassTeachersRequest");
            if (mGetClassTeachersRequest == null) {
                mGetClassTeachersRequest = new GetClassTeachersRequest();
                addFragment(mGetClassTeachersRequest, "GetClassTeachersRequest");
                mGetClassTeachersRequest.run(String.format(Locale.US, "classid=%d", mClass.getWebId()));
            }
        }

    }

    private void _setNavButtons() {
        if (mIsEditable) {
            mNavBar.createLeftCancelButton();
            mNavBar.createRightDoneButton();
            setRightButtonOnClickListener(v -> {
                // Focus is cleared first so that a field still being edited loses focus before the
                // class is checked and saved.
                View focusedHolderView = getCurrentFocus();
                if (focusedHolderView != null) {
                    focusedHolderView.clearFocus();
                }

                if (!validateData())
                    return false;

                // The dirty flag is set only for field changes. A photo change also stamps the
                // image time in milliseconds.
                if (mModified)
                    mClass.setDirty(true);

                if (mImageModified) {
                    mClass.setImageUpdated(System.currentTimeMillis());
                }
                mClass.save();

                // Saving makes the class's term the teacher's current term. The teacher is written
                // only when the two differ.
                if (!TextUtils.equals(mTeacher.getCurrentTermName(), mClass.getTermName())) {
                    mTeacher.setCurrentTermName(mClass.getTermName());
                    mTeacher.setDirty(true);
                    mTeacher.save();
                }

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.putExtra("ClassId", mClass.getLocalId());
                intent.putExtra("TermName", mClass.getTermName());
                intent.putExtra("modified", mModified);
                setResult(RESULT_OK, intent);
                stopActivity();

                return false;
            });

            setLeftButtonOnClickListener(v -> {
                // Cancelling a new class deletes the object created for it. If the teacher then
                // has no classes and the current term is a default one, that term is deleted and
                // posted, and the first-term flag is set again.
                if (mClassId == 0L) {
                    SchoolClass.delete(mClass);
                    if (mTeacher.getClassCount() == 0) {
                        SchoolTerm currTerm = mTeacher.getCurrentTerm();
                        if (currTerm != null && currTerm.isDefaultTerm()) {
                            currTerm.setDeleted(true);
                            currTerm.save();
                            getWeb().postTeacherData();
                            mApp.setFirstSchoolTerm(true);
                        }
                    }
                }

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.putExtra("ClassId", 0L);
                setResult(RESULT_CANCELED, intent);

                if (mCreate) {
                    stopActivity();
                } else
                    stopActivity();
                return false;
            });
        } else {
            if (!mIsReadOnly && mAccount.isScoringOnly()) {
                mNavBar.createLeftCancelButton();
                mNavBar.createRightDoneButton();
                // Scoring-only accounts can change just the photo. It is stored with _save and
                // uploaded, but the result is still RESULT_CANCELED with ClassId 0.
                setRightButtonOnClickListener(v -> {
                    if (mModified) {
                        mClass._save();
                        getWeb().postImage(mClass, mCreate);
                    }

                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.putExtra("ClassId", 0L);
                    setResult(RESULT_CANCELED, intent);

                    stopActivity();
                    return false;
                });
                setLeftButtonOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.putExtra("ClassId", 0L);
                    setResult(RESULT_CANCELED, intent);

                    stopActivity();
                    return false;
                });
            } else {
                mNavBar.hideRightButton(true);
            }
        }
    }

    private void _updateToolbar() {
        mToolBar.deleteAllButtons();
        if (!mAccount.isTeacher()) {
            mToolBar.addButton(ToolbarButton.Name.ContactTeacher, v -> emailTeacher(mClass));
        } else if (mIsEditable) {
            mToolBar.addButton(ToolbarButton.Name.SchoolTerms, v -> startActivityForResult(SchoolTermsActivity.class, SCHOOL_TERM, null, false));
            addToolbarSettings();
        } else {
            addToolbarHelp();
        }

        if (!mCreate && mIsEditable && mAccount.allowDelete()) {
            mToolBar.addButton(ToolbarButton.Name.DeleteClass, v -> {
                String body = getString(R.string.delete_this_class);
                showConfirmDialog(body, DELETE_CLASS_REQUEST, null, getString(R.string.Delete), getString(R.string.Cancel));
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateControls();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // The latest class object is stored in the retained fragment so a recreated activity picks
        // up the edits.
        if (mRetainObject != null) {
            mRetainObject.setDataObject(mClass);
        }
    }

    /**
     * Empty fields are hidden in view mode and always shown while editing.
     */
    private void _setVisibility(ComboBox control) {
        control.setVisibility(mIsEditable || !TextUtils.isEmpty(control.getText()) ?
                View.VISIBLE : View.GONE);
    }

    private void updateControls() {

        mClassName.setText(mClass.getName());

        // Calendar-only classes always show the teacher's current term instead of their own.
        if (mClass.isCalendarOnly() && mTeacher != null)
            mTermName.setText(mTeacher.getCurrentTermName());
        else
            mTermName.setText(mClass.getTermName());

        mNotes.setText(mClass.getNotes());
        _setVisibility(mNotes);

        mClass.setPhotoInView(this, mIsPhotoEditable);

        if (mClass.getSchool() != null)
            mSchoolName.setText(mClass.getSchool().getName());
        else
            mSchoolName.setText("");
        _setVisibility(mSchoolName);
    }

    private void initInstanceData() {
        FragmentManager fm = getFragmentManager();
        mRetainObject = (RetainedFragment)fm.findFragmentByTag("schoolclass");
        // The retained fragment keeps the SchoolClass across activity recreation so unsaved edits
        // survive. The class is rebuilt from the intent only when no fragment exists or it holds
        // no object.
        if (mRetainObject == null || mRetainObject.getDataObject() == null) {
            mRetainObject = new RetainedFragment();
            fm.beginTransaction().add(mRetainObject, "schoolclass").commit();

            mClassId = getIntent().getLongExtra("ClassId", 0L);
            // For a new class the term is the teacher's current term, and the school is taken from
            // the first existing class that has one.
            if (mClassId == 0L) {
                mClass = new SchoolClass();
                mClass.setTeacher(mTeacher);

                String termName = mTeacher.getCurrentTermName();
                if (termName != null) {
                    mClass.setTermName(termName);
                    mClass.setTermUuid(mUser.uuidFromTermName(termName));
                }

                for (SchoolClass schoolClass : mClass.getTeacher().getClasses()) {
                    School school = schoolClass.getSchool();
                    if (school != null) {
                        mClass.setSchool(school);
                        break;
                    }
                }
            } else {
                mClass = mTeacher.findClass(mClassId);
                if (mClass == null) {
                    mClass = SchoolClass.load(mTeacher, mClassId);
                }
            }
            mRetainObject.setDataObject(mClass);
        } else {
            mClass = (SchoolClass) mRetainObject.getDataObject();
            mClassId = mClass.getLocalId();
        }
        // After recreation mClassId comes from the retained class's local id rather than the
        // intent, so the adding state follows the object being edited.
        mIsAddingClass = (mClassId == 0L);
    }

    @Override
    protected void onConfirmClicked(long requestType) {
        if (requestType == DELETE_CLASS_REQUEST) {
            mTeacher.removeClass(mClass.getLocalId());
            getWeb().sendDeleteSchoolClass(mApp.getCurrentUser(), mClass);

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.putExtra("ClassId", 0);
            intent.putExtra("modified", true);
            setResult(RESULT_OK, intent);
            stopActivity();
        }
    }

    @Override
    public void cbOnButtonClicked(ComboBox comboBox, ImageViewEx button) {
        // Text fields lose focus before the picker opens.
        if (mClassName.getEditBox().hasFocus())
            mClassName.getEditBox().clearFocus();
        else if (mNotes.getEditBox().hasFocus())
            mNotes.getEditBox().clearFocus();

        if (comboBox == mTermName) {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("TermName", mClass.getTermName());
            // The current user's teacher is set to this teacher before the term picker opens.
            mApp.getCurrentUser().setTeacher(mTeacher);
            startActivityForResult(SelectSchoolTermActivity.class, SCHOOL_TERM, extras, true);
        }
    }

    @Override
    public void cbOnEditDone(ComboBox comboBox, TextView editView, int resultCode) {
        if (comboBox == mClassName) {
            String newName = editView.getText().toString().trim();
            mClass.setName(newName);
            mClassName.setText(mClass.getName());
        } else if (comboBox == mSchoolName) {
            String newName = editView.getText().toString().trim();
            School school = mClass.getSchool();
            // A school is kept only if its name matches the new text ignoring case. Otherwise an
            // existing school with that name is reused or a new one is created. In every case the
            // school is saved under the exact typed text, so "lincoln high" renames a school
            // called "Lincoln High".
            if (school != null && !school.getName().equalsIgnoreCase(newName))
                school = null;
            if (school == null) {
                school = School.findSchool(newName);
                if (school == null)
                    school = new School();
            }

            school.setName(newName);
            school.setModified(true);
            school.save();
            mClass.setSchool(school);
        } else if (comboBox == mNotes) {
            String newName = editView.getText().toString().trim();
            mClass.setNotes(newName);
            mNotes.setText(mClass.getNotes());
        }
        // Any finished edit counts as a change, even when the text is the same as before.
        mModified = true;
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        updateControls();
    }

    @Override
    protected void onPhotoEdit() {
        super.onPhotoEdit();

        updateControls();
        mModified = true;
        mImageModified = true;
    }

    private void _showTeachers(ArrayList<GetClassTeachersRequest.Response.ClassTeacherData> teachers) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (GetClassTeachersRequest.Response.ClassTeacherData teacherData : teachers) {
            // Names are joined by a comma and a line break, for example "A,\nB". An empty list
            // shows an empty field.
            if (!first) builder.append(",\n");
            builder.append(teacherData.getName());
            first = false;
        }
        mTeacherName.setText(builder.toString());
    }

    @Override
    public void webRequestCompleted(WebRequest request, final Object o) {
        // Only the response to this screen's own request is used. The fragment is removed and the
        // field cleared so the request is not found again by tag.
        if (request == mGetClassTeachersRequest) {
            GetClassTeachersRequest.Response response = (GetClassTeachersRequest.Response)o;
            _showTeachers(response.Teachers);
            removeFragment(mGetClassTeachersRequest);
            mGetClassTeachersRequest = null;
        }
    }

    @Override
    public void webRequestFailed(WebRequest request, String errorMessage) {
        if (request == mGetClassTeachersRequest) {
            Log.e("GetClassTeachersRequest", errorMessage);
            removeFragment(mGetClassTeachersRequest);
            mGetClassTeachersRequest = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This handles results from both the term list and the term picker. A null intent means
        // nothing was chosen. A null term name clears the name but leaves the old uuid.
        if (requestCode == SCHOOL_TERM && data != null) {
            String value = data.getStringExtra("TermName");
            mTermName.setText(value);
            mClass.setTermName(value);
            if (value != null)
                mClass.setTermUuid(mUser.uuidFromTermName(value));

            if (!TextUtils.equals(value, mTeacher.getCurrentTermName())) {
                mTeacher.setCurrentTermName(value);
                mTeacher.setDirty(true);
                mTeacher.save();
            }

            updateControls();
            mModified = true;
        }
    }

    private boolean validateData() {
        if (TextUtils.isEmpty(mClass.getName())) {
            showAlert(getString(R.string.fill_class_name));
            return false;
        }

        if (TextUtils.isEmpty(mClass.getTermName())) {
            showAlert(getString(R.string.fill_school_term));
            return false;
        }

        School school = mClass.getSchool();
        if (school == null || TextUtils.isEmpty(school.getName())) {
            showAlert(getString(R.string.fill_school_name));
            return false;
        }

        // Names must be unique among the current classes and are compared exactly, so "Math" and
        // "math" both pass. The class object itself is skipped.
        for (SchoolClass schoolClass : mTeacher.getCurrentClasses()) {
            if (schoolClass != mClass) {
                if (TextUtils.equals(schoolClass.getName(), mClass.getName())) {
                    if (mIsAddingClass)
                        showAlert(getString(R.string.class_already_exists));
                    else
                        showAlert(getString(R.string.class_name_already_exists));
                    return false;
                }
            }
        }

        // The class limit applies only when adding a class to the teacher's current term, but it
        // counts all of the teacher's classes. For example, with a maximum of 5 and 5 existing
        // classes, a sixth class in the current term is refused, while one in another term passes.
        if (mIsAddingClass &&
                        mTeacher.getClasses().size() >= mAccount.getMaxClasses() &&
                        mClass.getTermName().equals(mTeacher.getCurrentTermName())) {
            String maxReachedMessage = String.format(getString(R.string.max_classes_reached),
                                                        mAccount.getTypeLabel(), mAccount.getMaxClasses());
            if (mAccount.isFree())
                showProRequired(maxReachedMessage);
            else
                showAlert(maxReachedMessage + " " + getString(R.string.max_classes_upgrade_to_school_pro));

            return false;
        }

        return true;
    }

    /**
     * Receives the PostTeacherData event and only logs it.
     */
    public static class PostTeacherDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("eventtype");
            if (eventType != null && eventType.equals(WebService.RequestType.PostTeacherData.toString())) {
                Log.d("PostTeacherDataReceiver", "Received");
            }
        }
    }
}
