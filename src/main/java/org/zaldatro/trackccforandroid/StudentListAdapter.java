package org.zaldatro.trackccforandroid;

import org.zaldatro.trackccforandroid.objects.SchoolClass;

/**
 * List adapter over a class's students: row n is the class's student n. Subclasses supply the
 * rows' views and may show other items instead (types, values) in their own views.
 */
public abstract class StudentListAdapter extends ListViewAdapter {

    protected final SchoolClass schoolClass;

    public StudentListAdapter(SchoolClass schoolClass) {
        this.schoolClass = schoolClass;
    }

    @Override
    public int getCount() {
        return schoolClass.getStudents().size();
    }

    @Override
    public Object getItem(int position) {
        return schoolClass.getStudents().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
