/*
 * A StudentContact that always denies modification and reports class id 0; it loads a student's
 * classes for the current term name from the database and sorts them with SchoolClass.Comparator.
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.ArrayList;
import java.util.Collections;

public class Self extends StudentContact {


    public Self() {
        this(null, null);
    }

    public Self(String firstName, String lastName) {
        super(firstName, lastName);
    }

    public static Self loadSelf(long studentContactId) {
        return getDb().loadSelfById(studentContactId);
    }


    public static void delete(Self self) {
        // Only empties the in-memory student list; no database call is made here.
        self.getStudents().clear();
    }

    @Override
    public ArrayList<SchoolClass> getClassesForCurrentTerm(Student student, boolean cached) {

        ArrayList<SchoolClass> classes = getDb().loadStudentClasses(student, getCurrentTermName(), cached);
        Collections.sort(classes, new SchoolClass.Comparator());

    return classes;
    }

    @Override
    public boolean allowModify() {
        return false;
    }

    @Override
    public long getClassId() {
        return 0;
    }


}
