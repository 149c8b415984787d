/*
 * Contract for objects holding a list of school terms plus a current term name and a selected term
 * name, each with its own getter and setter.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.objects.SchoolTerm;

public interface SchoolTermHolder {
    void setCurrentTermName(String currentTermName);
    String getCurrentTermName();

    void setSchoolTerms(ArrayList<SchoolTerm> terms);
    ArrayList<SchoolTerm> getSchoolTerms();

    void setSelectedTermName(String name);
    String getSelectedTermName();
}
