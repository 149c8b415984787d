/*
 * Matches the server's class list to a teacher's local classes by class name and school year, and
 * copies the server's class id onto each match, all within one transaction.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.List;

import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetTeacherClassesRequest extends GetRequest {

    public GetTeacherClassesRequest() {
        setRequestType(WebService.RequestType.GetTeacherClasses);
    }

    public static class TeacherClassesResponse {
        public int TeacherId;
        public List<ClassNameData> Classes;

        /**
         * For each server entry, the first local class whose name and term name equal ClassName
         * and SchoolYear exactly (case-sensitive) gets that ClassId and is saved. Server entries
         * with no match are ignored. If a local class matches several entries, the last one sets
         * its id. For example, a local "Art" in term "Fall" receives ClassId 12 from an entry with
         * ClassName "Art" and SchoolYear "Fall". A null Classes list throws, and the exception
         * propagates after endTransaction.
         */
        public void processClassIds(Teacher teacher) {

            WebRequest.getDb().beginTransaction();
            try {

                for (ClassNameData classNameData: Classes) {
                    for (SchoolClass schoolClass: teacher.getClasses()) {
                        if (schoolClass.getName().equals(classNameData.ClassName)
                            && schoolClass.getTermName().equals(classNameData.SchoolYear)) {
                                schoolClass.setWebId(classNameData.ClassId);
                                schoolClass.save();
                                break;
                            }
                        }
                    }
                WebRequest.getDb().setTransactionSuccessful();
            } finally {
                WebRequest.getDb().endTransaction();
            }
        }

        public static class ClassNameData {
            public int ClassId;
            public String ClassName;
            public String SchoolYear;
            public String Grade;
            public int Students;
            public String Updated;
        }
    }
}
