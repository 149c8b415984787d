/*
 * Rebuilds the local report tables for one student from a school report download. process first
 * empties the attendance, activity, behavior, grading, note and period tables. Then, for each
 * class in the response, it loads the matching local SchoolClass, makes it the student's current
 * class, and passes each data section to the WebTeacherData processors. The tables are cleared
 * even when the student, teacher or class list is missing, so such calls leave them empty.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.HashMap;
import java.util.List;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetSchoolStudentReportDataRequest extends GetRequest {
    public GetSchoolStudentReportDataRequest(){
        super();
        setRequestType(WebService.RequestType.GetSchoolStudentReportData);
    }


    public static class Response {
        public List<WebParentData.SharedStudentClassData> StudentClasses;

        /**
         * Empties every table the processors below refill, so data from a previously viewed
         * student cannot remain.
         */
        private void _clearTables(){
            DbHelper db=WebRequest.getDb();
            // remove all previous data so processing starts with empty tables
            db.clearTable("attendance");
            db.clearTable("attendancelegend");
            db.clearTable("aika");
            db.clearTable("aikalegend");
            db.clearTable("behavior");
            db.clearTable("behaviorlegend");
            db.clearTable("grading");
            db.clearTable("gradinglegend");
            db.clearTable("classnote");
            db.clearTable("studentnote");
            db.clearTable("periods");
        }

        public void process(Student student, Teacher teacher){
            _clearTables();

            // The return comes after the clear, so a null student or teacher still leaves the
            // tables empty.
            if((teacher==null)||(student==null)) return;
            if(StudentClasses==null) return;

            for(WebParentData.SharedStudentClassData studentClassData:StudentClasses){
                // Classes without info are skipped silently. A class id with no local SchoolClass
                // is reported through Utils.wtf and skipped too.
                if(studentClassData.ClassInfo==null) continue;
                SchoolClass schoolClass= WebRequest.getDb().loadSchoolClassByWebId(studentClassData.ClassInfo.ClassId);
                if(schoolClass==null){
                    Utils.wtf();
                    continue;
                }

                // The current class is switched before that class's WebTeacherData calls run for
                // this student.
                student.setCurrentClass(schoolClass);

                // Keyed by the parsed grading date; if the same date comes twice, the later values
                // replace the earlier ones. The map feeds processGradings.
                final HashMap<Long,HashMap<String,Double>> studentGradingValuesMap=new HashMap<>(); //<grading_date_time,<symbol,value>>

                if(studentClassData.GradingDates!=null){
                    for(WebTeacherData.ClassStudentsData.GradingDateData gradingDateData:studentClassData.GradingDates){
                        studentGradingValuesMap.put(Dates.parseDate(gradingDateData.GradingDate),gradingDateData.Values);
                    }
                }

                // Attendances and checkouts go through the same processor; the final flag selects
                // checkouts.
                WebTeacherData.processAttendances(student, teacher, studentClassData.Attendances, false);
                WebTeacherData.processAttendances(student, teacher, studentClassData.Checkouts, true);
                WebTeacherData.processAikas(student, teacher, studentClassData.Activities);
                WebTeacherData.processBehaviors(student, teacher, studentClassData.Behaviors);
                WebTeacherData.processGradings(student, teacher, studentClassData.Gradings, studentGradingValuesMap);
                WebTeacherData.processStudentNotes(student, schoolClass, teacher, false, studentClassData.StudentNotes);
                WebTeacherData.processAttendanceDates(schoolClass, teacher, studentClassData.AttendanceDates, false);
                WebTeacherData.processAttendanceDates(schoolClass, teacher, studentClassData.CheckoutDates, true);
                WebTeacherData.processGradingDates(schoolClass,teacher, studentClassData.GradingDates);
                WebTeacherData.processClassNotes(schoolClass, teacher, studentClassData.ClassNotes);
                // Legends are processed twice: once for the class here, and once for the teacher
                // below with its trailing flag false.
                WebTeacherData.processLegends(schoolClass, studentClassData.ActivityLegends,studentClassData.BehaviorLegends,studentClassData.GradingLegends);
                // Grading symbols are stored for the class here and again with no class at the end
                // of the loop.
                WebTeacherData.processGradingSymbols(teacher, schoolClass, studentClassData.GradingSymbols);

                WebTeacherData.processLegends(teacher, studentClassData.GradeLevels, studentClassData.StudentPropLegends,
                        studentClassData.AttendanceLegends,studentClassData.CheckoutLegends, studentClassData.ActivityLegends,studentClassData.BehaviorLegends,studentClassData.GradingLegends, false);
                WebTeacherData.processPeriods(teacher, studentClassData.Periods, false);

                // Runs after the periods, storing the same symbols with no class attached.
                WebTeacherData.processGradingSymbols(teacher, null, studentClassData.GradingSymbols);
            }
        }
    }
}
