/*
 * Parent contact that loads itself by id with a guaranteed ContactSettings object and lists a
 * student's classes for the current term in SchoolClass order. Parents are never modifiable here.
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.ContactSettings;

public class Parent extends StudentContact {

	public Parent() {
		this(null, null);
	}

	public Parent(String firstName, String lastName) {
		super(firstName, lastName);
	}

	public static Parent loadParent(long id) {
		Parent parent = getDb().loadParentById(id);
		// A parent loaded without settings gets a fresh ContactSettings bound to it, so callers
		// can use getSettings() without a null check; an unknown id still yields null.
		if (parent != null && parent.getSettings() == null)
			parent.setSettings(new ContactSettings(parent));
		return parent;
	}

	public static void delete(Parent parent) {
		parent.getStudents().clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<SchoolClass> getClassesForCurrentTerm(Student st, boolean isStaff) {
		// Copied into a new list before sorting so the collection returned by the database is not
		// reordered.
		ArrayList<SchoolClass> list = new ArrayList<SchoolClass>(getDb().loadStudentClasses(st, getCurrentTermName(), isStaff));
		Collections.sort(list, new SchoolClass.Comparator());
		return list;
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
