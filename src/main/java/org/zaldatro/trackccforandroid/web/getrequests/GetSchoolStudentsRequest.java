/*
 * Collects the school's students who are not already in the current user's class and attaches them
 * to that class as other students. process does nothing when the response, the user, its teacher
 * or its school class is missing. Otherwise it resets the class's other-students list and adds a
 * new Student, filled by WebTeacherData.processStudent, for each returned student whose web id is
 * not already in the class.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.ArrayList;
import java.util.HashSet;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetSchoolStudentsRequest extends GetRequest {
    public GetSchoolStudentsRequest(){
        super();
        setRequestType(WebService.RequestType.GetSchoolStudents);
    }

    public static class Response {
        public int id;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData[] Students;

        public void process(){
            App app=App.getInstance();
            User currentUser = app.getCurrentUser();

            if(Students==null) return;
            if(currentUser==null) return;
            if(currentUser.getTeacher()==null) return;
            if(currentUser.getSchoolClass()==null) return;

            long teacherLocalId =currentUser.getTeacher().getLocalId();
            SchoolClass schoolClass=currentUser.getSchoolClass();

            // add all student web ids to set - we exclude them from loop
            schoolClass.setOtherStudents(new ArrayList<>());
            HashSet<Long> studentWebIds=new HashSet<>();
            for(Student student1:schoolClass.getStudents()){
                studentWebIds.add(student1.getWebId());
            }

            // fill student name and uuid
            for(WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData studentData:Students) {
                // The cast to long matters: an int would box to Integer, which never equals the
                // Long entries, so contains would always be false.
                if(!studentWebIds.contains((long)studentData.StudentId)) {
                    Student student=new Student(null,studentData.FirstName,studentData.LastName,studentData.UUID);
                    // New students are tied to the current user's teacher by local id.
                    student.setTeacherId(teacherLocalId);
                    WebTeacherData.processStudent(student,studentData);
                    schoolClass.addOtherStudent(student);
                }
            }
        }
    }
}
