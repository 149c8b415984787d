/*
 * Base for contact objects that hold names, a student list, known school terms, settings, and
 * explicit current and selected term names. The selected student is tracked by qualified name
 * through mApp, and getSelectedStudent resolves that name against mStudents. Term names fall back
 * in layers: getCurrentTermName tries the explicit name, then the selected student's latest term,
 * then the latest of mSchoolTerms, and termNameForDownload puts the selected term name ahead of
 * that chain. Photos are keyed by the names and the current term name, and save inserts or updates
 * the contact row through the parent-table helpers.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ContactSettings;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.getrequests.SchoolTermHolder;

public abstract class StudentContact extends PhotoObject implements SchoolTermHolder {

    protected String mFirstName;

    protected String mLastName;

    protected ArrayList<Student> mStudents;

    private ArrayList<SchoolTerm> mSchoolTerms;   // the list of terms (SchoolTerm) objects

    protected String mCurrentTermName;

    protected String mSelectedTermName;


    private ContactSettings mSettings;



    /**
     * Settings are created bound to this contact and to the app's current user, and both lists
     * start empty.
     */
    public StudentContact(String firstName, String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
        mSettings = new ContactSettings(this);
        mSettings.setUser(App.getInstance().getCurrentUser());
        mStudents = new ArrayList<>();
        mSchoolTerms = new ArrayList<>();
    }


    public ContactSettings getSettings() {
        return mSettings;
    }

    public void setSettings(ContactSettings settings) {
        mSettings = settings;
    }

    // construct a Teacher list from a class list
    //
    public static ArrayList<Teacher> teachersFromClassList(ArrayList<SchoolClass> classes) {

        // Keyed by local id so a teacher shared by several classes appears once; the first
        // occurrence wins, and classes without a teacher are skipped. The result follows HashMap
        // iteration order, not class order.
        HashMap<Long, Teacher> teachersHashMap = new HashMap<>();
        for (SchoolClass schoolClass : classes) {
            Teacher teacher = schoolClass.getTeacher();
            if (teacher != null) {
                if (!teachersHashMap.containsKey(teacher.getLocalId())) {
                    teachersHashMap.put(teacher.getLocalId(), teacher);
                }
            }
        }
        ArrayList<Teacher> teachers = new ArrayList<>(Arrays.asList(teachersHashMap.values().toArray(new Teacher[] {})));
        return teachers;
    }


    @Override
    public void setDefaultImage(ImageView imageView) {
        imageView.setImageResource(R.drawable.circle448_student);
    }


    @Override
    public StudentContact save() {
        // Marks the contact clean and modified, then inserts when the local id is 0 and updates
        // otherwise.
        clearDirtySetModified();
        if (getLocalId() == 0) {
            getDb().insertParent(this);
        }
        else {
            getDb().updateParent(this);
        }
        return this;
    }


    public String getSelectedStudentName() {
        // Delegates to mApp, so the selection is stored there rather than on this contact.
        return mApp.getSelectedStudentName();
    }

    public void setSelectedStudentName(String selectedStudentName) {
        mApp.setSelectedStudentName(selectedStudentName);
    }

    public Student getSelectedStudent() {

        String selectedStudentName = getSelectedStudentName();
        // A null or empty name, or no student whose qualified name matches, yields null; the first
        // match wins.
        if (!TextUtils.isEmpty(selectedStudentName)) {
            for (Student student : mStudents) {
                if (student.getQualifiedName().equals(selectedStudentName)) {
                    return student;
                }
            }
        }
        return null;
    }

    public void setSelectedStudent(Student student) {
        setSelectedStudentName(student.getQualifiedName());
    }

    public ArrayList<SchoolTerm> getSchoolTerms() {
        return mSchoolTerms;
    }

    public void setSchoolTerms(ArrayList<SchoolTerm> schoolYears) {
        mSchoolTerms = schoolYears;
    }

    public String getSelectedTermName() {
        return mSelectedTermName;
    }

    public void setSelectedTermName(String selectedTermName) {
        mSelectedTermName = selectedTermName;
    }

    // selected term name, else current term name, else the selected student's latest term name
    //
    public String termNameForDownload() {
        String currentTermName = getSelectedTermName();
        if (currentTermName == null) {
            currentTermName = getCurrentTermName();
        }
        if (currentTermName == null && getSelectedStudent() != null) {
            currentTermName = getSelectedStudent().getLatestTermName();
        }
        return currentTermName;
    }

    public String getName() {
        return mFirstName + " " + mLastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    // explicit current term name, else the selected student's latest term name, else the latest of this contact's terms
    //
    public String getCurrentTermName() {
        String currentTermName = mCurrentTermName;
        if (currentTermName == null && getSelectedStudent() != null) {
            currentTermName = getSelectedStudent().getLatestTermName();
        }
        if (currentTermName == null) {
            // E.g. with no explicit name and no selected student, terms with recentMs 5 and 9 give
            // the name of the term with 9.
            currentTermName = SchoolTerm.getLatestTermName(mSchoolTerms);
        }
        return currentTermName;
    }

    public void setCurrentTermName(String name) {
        mCurrentTermName = name;
    }

    public SchoolTerm getCurrentTerm() {
        String currentTermName = getCurrentTermName();
        // Matches the resolved name against mSchoolTerms, returning null when no term carries it.
        for (SchoolTerm schoolTerm : mSchoolTerms) {
            if (Utils.equals(schoolTerm.getName(), currentTermName)) {
                return schoolTerm;
            }
        }
        return null;
    }

    public ArrayList<Student> getStudents() {
        return mStudents;
    }

    public void setStudents(ArrayList<Student> students) {
        mStudents = students;
    }


    @Override
    public Photo newPhoto() {
        // The key has no class name and a zero date, so it varies only by image type, the names
        // and the current term name.
        return new Photo(getImageType(), mFirstName, mLastName, null, getCurrentTermName(), 0);
    }


    @Override
    public Photo loadPhoto() {
        return getDb().loadPhoto(getImageType(), mFirstName, mLastName, null, getCurrentTermName(), 0);
    }


    /**
     * Subclasses decide how a student's classes for the current term are fetched, and cached is
     * handed through to them.
     */
    public abstract ArrayList<SchoolClass> getClassesForCurrentTerm(Student student, boolean cached);



}
