/*
 * Keeps a teacher's feature switches in an EnumSet and converts them to and from one 64-bit flag
 * value and four inverted 32-bit JSON words. The is/set pairs read and toggle single features,
 * while a few getters combine features or defer to app-level settings for school teachers and
 * admins. getFlags builds the long from the inherited flags, the set and three device settings.
 * setFlags and setFlags1 to setFlags4 apply a long back, each touching only bits below a filter,
 * so a JSON word with a smaller bit count leaves later features unchanged. inflate and deflate
 * move the long through the inherited featureFlags. The fourth JSON word's bit count is kept in
 * mFutureBitCount, which also changes how getFlags writes one feature.
 */
package org.zaldatro.trackccforandroid;

import android.util.Log;

import java.util.EnumSet;

import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

/**
 * Passes the Teacher role to UserSettings; getFlags merges the inherited flags with the bits built
 * here into one long.
 */
public class TeacherSettings extends UserSettings {
    /**
     * Bit positions are the stored format and must not change. The JSON words split them into
     * 15-bit groups: 0-14, 15-29, 30-44 and 45-59. Some constants declared here have no feature;
     * the card reader bits are set from the app's own settings, the others are never set or read.
     */
    private static final long F_TRACK_ATTENDANCE            = 1l << 0;
    private static final long F_TRACK_BEHAVIOR              = 1l << 1;
    private static final long F_TRACK_GRADING               = 1l << 2;
    /**
     * Bits 45 and up belong to the fourth JSON word; the minimum bit count of 9 that getJsonFlags4
     * writes reaches bit 53, the highest bit any feature here uses.
     */
    private static final long F_TRACK_AIKA                  = 1l << 45;
    private static final long F_REPORT_AIKA                 = 1l << 46;
    private static final long F_CUSTOMIZE_AIKA              = 1l << 47;
    private static final long F_PARENT_ATTENDANCE           = 1l << 51;
    private static final long F_SELF_ABSENCE                = 1l << 53;
    private static final long F_AUDIBLE_BEHAVIOR            = 1l << 3;
    private static final long F_STUDENT_INFO                = 1l << 4;
    private static final long F_STUDENT_CLASSIFICATION      = 1l << 5;
    private static final long F_STUDENT_SSID                = 1l << 6;
    private static final long F_CLASS_NOTES                 = 1l << 7;
    private static final long F_STUDENT_NOTES               = 1l << 8;
    private static final long F_COMMON_CORE                 = 1l << 9;
    private static final long F_STUDENT_EMAIL_ACCOUNTS      = 1l << 10;
    private static final long F_STUDENT_NON_EMAIL_ACCOUNTS  = 1l << 11;
    private static final long F_STUDENT_PHONE               = 1l << 12;
    private static final long F_FIRST_LAST_NAME_FORMAT      = 1l << 13;
    private static final long F_CUMULATIVE_GRADING          = 1l << 14;
    private static final long F_NOTIFY_ZALDATRO              = 1l << 15;
    private static final long F_NOTIFY_SMS                  = 1l << 16;
    private static final long F_NOTIFY_EMAIL                = 1l << 17;
    private static final long F_GRADE_LEVEL                 = 1l << 18;
    private static final long F_CHECKOUT_VIEW               = 1l << 19;
    private static final long F_ADDITIONAL_STUDENT_INFO     = 1l << 20;
    private static final long F_DATE_OF_BIRTH               = 1l << 21;
    private static final long F_GENDER                      = 1l << 22;
    private static final long F_SCHOOL_STUDENT_EMAIL        = 1l << 23;
    private static final long F_SCHOOL_STUDENT_NON_EMAIL    = 1l << 24;
    private static final long F_SCHOOL_PARENT_CONTACT       = 1l << 25;
    private static final long F_UPLOAD_POPUP                = 1l << 26;
    private static final long F_NOTIFY_STUDENTS_SMS         = 1l << 30;
    private static final long F_NOTIFY_STUDENTS_EMAIL       = 1l << 31;
    /**
     * Bits 27-29 fall inside the second JSON word, but setFlags2 has no entry for them, so
     * received values never change the device settings they come from.
     */
    private static final long F_BARCODE_SCANNER             = 1l << 27;
    private static final long F_NFC_READER                  = 1l << 28;
    private static final long F_CHIPID_IS_SSID              = 1l << 29;
    private static final long F_TIME_IN_CLASS               = 1l << 32;
    private static final long F_SHOW_SECONDS                = 1l << 33;
    private static final long F_CALENDAR                    = 1l << 34;
    private static final long F_THIRD_GENDER                = 1l << 35;
    private static final long F_CUSTOMIZE_BEHAVIOR          = 1l << 37;
    private static final long F_CUSTOMIZE_GRADING           = 1l << 36;
    private static final long F_CUSTOMIZE_ATTENDANCE        = 1l << 38;
    private static final long F_CUSTOMIZE_STUDENTS          = 1l << 39;
    private static final long F_PRIVATE_NOTES               = 1l << 40;
    private static final long F_STUDENT_CALENDAR            = 1l << 41;
    private static final long F_ALL_SCHOOL_CALENDAR         = 1l << 42;
    private static final long F_UNUSED1                     = 1l << 48;
    private static final long F_MESSAGES                    = 1l << 43;
    private static final long F_AUTO_CAPITALIZE             = 1l << 44;
    private static final long F_UNUSED2                     = 1l << 49;
    private static final long F_UNUSED3                     = 1l << 50;
    private static final long F_UNUSED4                     = 1l << 52;

    /**
     * Inside this class a value is stored only through its F_ bit: getFlags maps each value to a
     * bit by name and a setFlagsN method reads it back, so a new value needs an entry in both
     * places or it is lost on every save and restore.
     */
    public enum TeacherFeature{
        TRACK_ATTENDANCE,
        TRACK_BEHAVIOR,
        TRACK_GRADING,
        AUDIBLE_BEHAVIOR,
        STUDENT_INFO,
        STUDENT_CLASSIFICATION,
        STUDENT_SSID,
        CLASS_NOTES,
        STUDENT_NOTES,
        COMMON_CORE,
        STUDENT_EMAIL_ACCOUNTS,
        STUDENT_NON_EMAIL_ACCOUNTS,
        STUDENT_PHONE,
        FIRST_LAST_NAME_FORMAT,
        CUMULATIVE_GRADING,
        NOTIFY_ZALDATRO,
        NOTIFY_SMS,
        NOTIFY_EMAIL,
        GRADE_LEVEL,
        CHECKOUT_VIEW,
        ADDITIONAL_STUDENT_INFO,
        DATE_OF_BIRTH,
        GENDER,
        SCHOOL_STUDENT_EMAIL,
        SCHOOL_STUDENT_NON_EMAIL,
        SCHOOL_PARENT_CONTACT,
        UPLOAD_POPUP,
        TIME_IN_CLASS,
        SHOW_SECONDS,
        CALENDAR,
        THIRD_GENDER,
        CUSTOMIZE_BEHAVIOR,
        CUSTOMIZE_GRADING,
        CUSTOMIZE_ATTENDANCE,
        CUSTOMIZE_STUDENTS,
        PRIVATE_NOTES,
        EVENT_REGISTRATIONS,
        ALL_SCHOOL_CALENDAR,
        MESSAGES,
        TRACK_AIKA,
        REPORT_AIKA,
        CUSTOMIZE_AIKA,
        PARENT_ATTENDANCE,
        SELF_ABSENCE
    }

    /**
     * Current feature state; a value present means on. Replaced by setDefaults, emptied by clear,
     * and updated value by value by the setFlags methods.
     */
    private EnumSet<TeacherFeature> features;
    /**
     * Taken once at construction; the school-teacher and admin checks and the card reader settings
     * are asked on every call, so results can change between calls.
     */
    private final App mApp = App.getInstance();
    /**
     * Owner of these settings; may be null, in which case save skips marking it.
     */
    private Teacher mTeacher;

    /**
     * features is created by setDefaults here, so every accessor can rely on it being non-null.
     */
    public TeacherSettings(Teacher teacher){
        super(User.Role.Teacher);
        mTeacher = teacher;
        setDefaults();
    }

    /**
     * Marks the teacher modified before the inherited save runs; with no teacher only the
     * inherited save runs.
     */
    @Override
    public void save(){
        final Teacher teacher = mTeacher;
        if(teacher != null)
            teacher.setModified(true);
        super.save();
    }

    /**
     * Needs a teacher set, since it reads the local id directly.
     */
    @Override
    public long getOwnerId(){
        return mTeacher.getLocalId();
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    /**
     * Changes whose id getOwnerId returns and which teacher save marks; the features stay as they
     * are.
     */
    public void setTeacher(Teacher teacher) {this.mTeacher = teacher;}

    public boolean isTrackAttendance() {
        return features.contains(TeacherFeature.TRACK_ATTENDANCE);
    }
    public void setTrackAttendance(boolean value) {
        if(value)
            features.add(TeacherFeature.TRACK_ATTENDANCE);
        else
            features.remove(TeacherFeature.TRACK_ATTENDANCE);
    }
    public boolean isSelfAbsence() {
        return features.contains(TeacherFeature.SELF_ABSENCE);
    }
    public void setSelfAbsence(boolean value) {
        if(value)
            features.add(TeacherFeature.SELF_ABSENCE);
        else
            features.remove(TeacherFeature.SELF_ABSENCE);
    }
    public boolean isParentAttendance() {
        return features.contains(TeacherFeature.PARENT_ATTENDANCE);
    }
    public void setParentAttendance(boolean value) {
        if(value)
            features.add(TeacherFeature.PARENT_ATTENDANCE);
        else
            features.remove(TeacherFeature.PARENT_ATTENDANCE);
    }

    public boolean isTrackAika() {
        return features.contains(TeacherFeature.TRACK_AIKA);
    }

    public void setTrackAika(boolean value) {
        if(value)
            features.add(TeacherFeature.TRACK_AIKA);
        else
            features.remove(TeacherFeature.TRACK_AIKA);
    }
    /**
     * Reporting counts only while tracking is on: with REPORT_AIKA set and TRACK_AIKA clear this
     * returns false, yet getFlags still writes the REPORT_AIKA bit.
     */
    public boolean isReportAika() {
        return features.contains(TeacherFeature.TRACK_AIKA) && features.contains(TeacherFeature.REPORT_AIKA);
    }
    public void setReportAika(boolean value) {
        if(value)
            features.add(TeacherFeature.REPORT_AIKA);
        else
            features.remove(TeacherFeature.REPORT_AIKA);
    }
    public boolean allowCustomizeAika() {
        return features.contains(TeacherFeature.CUSTOMIZE_AIKA);
    }

    public void setCustomizeAika(boolean b) {
        if(b)
            features.add(TeacherFeature.CUSTOMIZE_AIKA);
        else
            features.remove(TeacherFeature.CUSTOMIZE_AIKA);
    }

    public boolean isTrackBehavior() {
        return features.contains(TeacherFeature.TRACK_BEHAVIOR);
    }
    public void setTrackBehavior(boolean value) {
        if( value )
            features.add(TeacherFeature.TRACK_BEHAVIOR);
        else
            features.remove(TeacherFeature.TRACK_BEHAVIOR);
    }
    public boolean isTrackGrading() {
        return features.contains(TeacherFeature.TRACK_GRADING);
    }
    public void setTrackGrading(boolean value) {
        if(value)
            features.add(TeacherFeature.TRACK_GRADING);
        else
            features.remove(TeacherFeature.TRACK_GRADING);
    }

    /**
     * True when at least one of six recording features is on: with only CLASS_NOTES set it is
     * true, and after clear() it is false.
     */
    public boolean isStudentReport(){
        return  (isTrackAttendance()
            || isTrackAika()
            || isTrackBehavior()
            || isTrackGrading()
            || isClassNotes()
            || isStudentNotes()
        );
    }

    /**
     * School teachers get the app-level value and the stored feature is not consulted; the setter
     * below still changes the stored feature, which this getter reports only outside
     * school-teacher mode.
     */
    public boolean isAudibleBehaviorFeedback() {
        if (mApp.isSchoolTeacher()) {
            return mApp.isAudibleBehaviorFeedback();
        }
        else {
            return features.contains(TeacherFeature.AUDIBLE_BEHAVIOR);
        }
    }
    public void setAudibleBehaviorFeedback(boolean value) {
        if(value)
            features.add(TeacherFeature.AUDIBLE_BEHAVIOR);
        else
            features.remove(TeacherFeature.AUDIBLE_BEHAVIOR);
    }
    public boolean isStudentId() {
        return features.contains(TeacherFeature.STUDENT_SSID);
    }
    public void setStudentId(boolean showStudentID){
        if(showStudentID)
            features.add(TeacherFeature.STUDENT_SSID);
        else
            features.remove(TeacherFeature.STUDENT_SSID);
    }
    public boolean isClassNotes(){
        return features.contains(TeacherFeature.CLASS_NOTES);
    }
    public void setClassNotes(boolean value){
        if(value)
            features.add(TeacherFeature.CLASS_NOTES);
        else
            features.remove(TeacherFeature.CLASS_NOTES);
    }

    public boolean isStudentNotes(){
        return features.contains(TeacherFeature.STUDENT_NOTES);
    }
    public void setStudentNotes(boolean value){
        if(value)
            features.add(TeacherFeature.STUDENT_NOTES);
        else
            features.remove(TeacherFeature.STUDENT_NOTES);
    }
    public boolean isPrivateNotes(){
        return features.contains(TeacherFeature.PRIVATE_NOTES);
    }
    public void setPrivateNotes(boolean value){
        if(value)
            features.add(TeacherFeature.PRIVATE_NOTES);
        else
            features.remove(TeacherFeature.PRIVATE_NOTES);
    }
    /**
     * Needs the calendar as well: EVENT_REGISTRATIONS alone, with CALENDAR clear, returns false.
     */
    public boolean isEventRegistrations() {
        return isCalendar() && features.contains(TeacherFeature.EVENT_REGISTRATIONS);
    }
    public void setEventRegistrations(boolean showEventRegistrations){
        if(showEventRegistrations)
            features.add(TeacherFeature.EVENT_REGISTRATIONS);
        else
            features.remove(TeacherFeature.EVENT_REGISTRATIONS);
    }
    public boolean isAllSchoolCalendar() {
        return features.contains(TeacherFeature.ALL_SCHOOL_CALENDAR);
    }
    public void setAllSchoolCalendar(boolean showAllSchoolCalendar){
        if(showAllSchoolCalendar)
            features.add(TeacherFeature.ALL_SCHOOL_CALENDAR);
        else
            features.remove(TeacherFeature.ALL_SCHOOL_CALENDAR);
    }
    public void setUploadPopup(boolean show){
        if(show)
            features.add(TeacherFeature.UPLOAD_POPUP);
        else
            features.remove(TeacherFeature.UPLOAD_POPUP);
    }
    public boolean isUploadPopup(){
        // as isAudibleBehaviorFeedback: school teachers take the app-level setting
        return mApp.isSchoolTeacher() ? mApp.isUploadPopup() : features.contains(TeacherFeature.UPLOAD_POPUP);
    }

    /**
     * Admins read the school-wide feature, everyone else the personal one; the setter makes the
     * same choice, so a value set in one mode is not seen in the other.
     */
    public boolean isStudentEmailAccounts() {
        final TeacherFeature feature = (mApp.isAdmin() ? TeacherFeature.SCHOOL_STUDENT_EMAIL : TeacherFeature.STUDENT_EMAIL_ACCOUNTS);
        return features.contains(feature);
    }

    public void setStudentEmailAccounts(boolean value){
        final TeacherFeature feature = (mApp.isAdmin() ? TeacherFeature.SCHOOL_STUDENT_EMAIL : TeacherFeature.STUDENT_EMAIL_ACCOUNTS);
        if(value)
            features.add(feature);
        else
            features.remove(feature);
    }
    /**
     * School teachers and admins read the school-wide feature alone; anyone else also needs the
     * account to have non-email accounts, so with none this is false whatever the feature says.
     */
    public boolean isStudentNonEmailAccounts() {
        if (mApp.isSchoolTeacher() || mApp.isAdmin()) {
            return features.contains(TeacherFeature.SCHOOL_STUDENT_NON_EMAIL);
        }
        else {
            return mApp.getAccount().hasNonEmailAccounts() && features.contains(TeacherFeature.STUDENT_NON_EMAIL_ACCOUNTS);
        }
    }
    /**
     * Chooses by the admin check alone: admins write SCHOOL_STUDENT_NON_EMAIL, everyone else
     * STUDENT_NON_EMAIL_ACCOUNTS.
     */
    public void setStudentNonEmailAccounts(boolean value){
        final TeacherFeature feature = (mApp.isAdmin() ? TeacherFeature.SCHOOL_STUDENT_NON_EMAIL : TeacherFeature.STUDENT_NON_EMAIL_ACCOUNTS);
        if(value)
            features.add(feature);
        else
            features.remove(feature);
    }
    public boolean isStudentPhone(){
        return features.contains(TeacherFeature.STUDENT_PHONE);
    }
    public void setStudentPhone(boolean value){
        if(value)
            features.add(TeacherFeature.STUDENT_PHONE);
        else
            features.remove(TeacherFeature.STUDENT_PHONE);
    }
    public boolean isFirstLastNameFormat(){
        return features.contains(TeacherFeature.FIRST_LAST_NAME_FORMAT);
    }
    public void setFirstLastNameFormat(boolean value){
        if(value)
            features.add(TeacherFeature.FIRST_LAST_NAME_FORMAT);
        else
            features.remove(TeacherFeature.FIRST_LAST_NAME_FORMAT);
        // Keeps the app's student sort in step: first-last format gives index 0, otherwise 1;
        // setFlags1 applies the same mapping when flags are loaded.
        App.getInstance().setStudentSortIndex(!value ? 1 : 0);
    }
    public boolean isCumulativeGrading(){
        return features.contains(TeacherFeature.CUMULATIVE_GRADING);
    }
    public void setCumulativeGrading(boolean value){
        if(value)
            features.add(TeacherFeature.CUMULATIVE_GRADING);
        else
            features.remove(TeacherFeature.CUMULATIVE_GRADING);
    }
    public boolean isNotifyZaldaTro(){
        return features.contains(TeacherFeature.NOTIFY_ZALDATRO);
    }
    public void setNotifyZaldaTro(boolean value){
        if(value)
            features.add(TeacherFeature.NOTIFY_ZALDATRO);
        else
            features.remove(TeacherFeature.NOTIFY_ZALDATRO);
    }
    public boolean isNotifySms(){
        return features.contains(TeacherFeature.NOTIFY_SMS);
    }
    public void setNotifySms(boolean value){
        if(value)
            features.add(TeacherFeature.NOTIFY_SMS);
        else
            features.remove(TeacherFeature.NOTIFY_SMS);
    }
    public boolean isNotifyEmail(){
        return features.contains(TeacherFeature.NOTIFY_EMAIL);
    }
    public void setNotifyEmail(boolean value){
        if(value)
            features.add(TeacherFeature.NOTIFY_EMAIL);
        else
            features.remove(TeacherFeature.NOTIFY_EMAIL);
    }
    public boolean isShowGradeLevel(){
        return features.contains(TeacherFeature.GRADE_LEVEL);
    }
    public void setShowGradeLevel(boolean value){
        if(value)
            features.add(TeacherFeature.GRADE_LEVEL);
        else
            features.remove(TeacherFeature.GRADE_LEVEL);
    }
    public boolean isShowCheckoutView(){
        return features.contains(TeacherFeature.CHECKOUT_VIEW);
    }
    public void setShowCheckoutView(boolean value){
        if(value)
            features.add(TeacherFeature.CHECKOUT_VIEW);
        else
            features.remove(TeacherFeature.CHECKOUT_VIEW);
    }
    public boolean isShowDateOfBirth(){
        return features.contains(TeacherFeature.DATE_OF_BIRTH);
    }
    public void setShowDateOfBirth(boolean value){
        if(value)
            features.add(TeacherFeature.DATE_OF_BIRTH);
        else
            features.remove(TeacherFeature.DATE_OF_BIRTH);
    }
    public boolean isShowGender(){
        return features.contains(TeacherFeature.GENDER);
    }
    public void setShowGender(boolean value){
        if(value)
            features.add(TeacherFeature.GENDER);
        else
            features.remove(TeacherFeature.GENDER);
    }
    public boolean isShowTimeInClassButton(){
        return features.contains(TeacherFeature.TIME_IN_CLASS);
    }
    public void setShowTimeInClassButton(boolean value){
        if(value)
            features.add(TeacherFeature.TIME_IN_CLASS);
        else
            features.remove(TeacherFeature.TIME_IN_CLASS);
    }
    public boolean isShowSeconds(){
        return features.contains(TeacherFeature.SHOW_SECONDS);
    }
    public void setShowSeconds(boolean value){
        if(value)
            features.add(TeacherFeature.SHOW_SECONDS);
        else
            features.remove(TeacherFeature.SHOW_SECONDS);
    }
    public boolean isCalendar() {
        return features.contains(TeacherFeature.CALENDAR);
    }
    public void setCalendar(boolean showCalendar) {
        if(showCalendar)
            features.add(TeacherFeature.CALENDAR);
        else
            features.remove(TeacherFeature.CALENDAR);
    }
    public boolean isMessages() {
        return features.contains(TeacherFeature.MESSAGES);
    }
    public void setMessages(boolean b) {
        if(b)
            features.add(TeacherFeature.MESSAGES);
        else
            features.remove(TeacherFeature.MESSAGES);
    }
    public boolean isThirdGender() {
        return features.contains(TeacherFeature.THIRD_GENDER);
    }
    public void setThirdGender(boolean b) {
        if(b)
            features.add(TeacherFeature.THIRD_GENDER);
        else
            features.remove(TeacherFeature.THIRD_GENDER);
    }
    public boolean allowCustomizeBehavior(){
        return features.contains(TeacherFeature.CUSTOMIZE_BEHAVIOR);
    }
    public void setCustomizeBehavior(boolean value){
        if(value)
            features.add(TeacherFeature.CUSTOMIZE_BEHAVIOR);
        else
            features.remove(TeacherFeature.CUSTOMIZE_BEHAVIOR);
    }
    public boolean allowCustomizeGrading(){
        return features.contains(TeacherFeature.CUSTOMIZE_GRADING);
    }
    public void setCustomizeGrading(boolean value){
        if(value)
            features.add(TeacherFeature.CUSTOMIZE_GRADING);
        else
            features.remove(TeacherFeature.CUSTOMIZE_GRADING);
    }
    public boolean allowCustomizeSelfAttendance(){
        return features.contains(TeacherFeature.CUSTOMIZE_ATTENDANCE);
    }
    public void setCustomizeSelfAttendance(boolean value){
        if(value)
            features.add(TeacherFeature.CUSTOMIZE_ATTENDANCE);
        else
            features.remove(TeacherFeature.CUSTOMIZE_ATTENDANCE);
    }
    public boolean allowAssignStudents(){
        return features.contains(TeacherFeature.CUSTOMIZE_STUDENTS);
    }
    public void setCustomizeStudents(boolean value){
        if(value)
            features.add(TeacherFeature.CUSTOMIZE_STUDENTS);
        else
            features.remove(TeacherFeature.CUSTOMIZE_STUDENTS);
    }
    /**
     * Empties the set only; the teacher and mFutureBitCount are untouched, and getters that defer
     * to the app keep answering from it.
     */
    public void clear(){
        features.clear();
    }

    /**
     * Replaces the set with a new one holding 14 features; all others start off. The personal
     * STUDENT_EMAIL_ACCOUNTS is on, not SCHOOL_STUDENT_EMAIL, so an admin reads student email
     * accounts as off by default.
     */
    public void setDefaults(){
        features = EnumSet.of(
                TeacherFeature.TRACK_ATTENDANCE,
                TeacherFeature.TRACK_AIKA,
                TeacherFeature.TRACK_BEHAVIOR,
                TeacherFeature.TRACK_GRADING,
                TeacherFeature.AUDIBLE_BEHAVIOR,
                TeacherFeature.CLASS_NOTES,
                TeacherFeature.STUDENT_NOTES,
                TeacherFeature.PRIVATE_NOTES,
                TeacherFeature.CALENDAR,
                TeacherFeature.MESSAGES,
                TeacherFeature.NOTIFY_ZALDATRO,
                TeacherFeature.FIRST_LAST_NAME_FORMAT,
                TeacherFeature.UPLOAD_POPUP,
                TeacherFeature.STUDENT_EMAIL_ACCOUNTS
        );
    }

    /**
     * Clears first so a feature that setFlags skips, AUDIBLE_BEHAVIOR for a school teacher, ends
     * absent instead of keeping its earlier state; every other feature is then set or removed from
     * its bit in featureFlags.
     */
    @Override
    public void inflate(){
        clear();
        setFlags(featureFlags);
    }

    /**
     * Stores the full long from getFlags, including inherited bits, the card reader bits and the
     * extra bits ADDITIONAL_STUDENT_INFO may add.
     */
    @Override
    public void deflate(){
        featureFlags = getFlags();
    }

    /**
     * Starts from the inherited flags and only ORs bits in, so a feature that is off clears
     * nothing the inherited value already holds. With the defaults the feature bits are 0, 1, 2,
     * 3, 7, 8, 10, 13, 15, 26, 34, 40, 43 and 45.
     */
    @Override
    public long getFlags(){
        long flags = super.getFlags();
        for(TeacherFeature feature : features) {
            // Every current value has a case below; a value without one would add no bit and so
            // not be saved.
            switch (feature) {
                default:
                    continue;
                case TRACK_ATTENDANCE:
                    flags |= F_TRACK_ATTENDANCE;
                    break;
                case TRACK_BEHAVIOR:
                    flags |= F_TRACK_BEHAVIOR;
                    break;
                case TRACK_GRADING:
                    flags |= F_TRACK_GRADING;
                    break;
                case TRACK_AIKA:
                    flags |= F_TRACK_AIKA;
                    break;
                case REPORT_AIKA:
                    flags |= F_REPORT_AIKA;
                    break;
                case CUSTOMIZE_AIKA:
                    flags |= F_CUSTOMIZE_AIKA;
                    break;
                case PARENT_ATTENDANCE:
                    flags |= F_PARENT_ATTENDANCE;
                    break;
                case SELF_ABSENCE:
                    flags |= F_SELF_ABSENCE;
                    break;
                case AUDIBLE_BEHAVIOR:
                    flags |= F_AUDIBLE_BEHAVIOR;
                    break;
                case STUDENT_INFO:
                    flags |= F_STUDENT_INFO;
                    break;
                case STUDENT_CLASSIFICATION:
                    flags |= F_STUDENT_CLASSIFICATION;
                    break;
                case STUDENT_SSID:
                    flags |= F_STUDENT_SSID;
                    break;
                case CLASS_NOTES:
                    flags |= F_CLASS_NOTES;
                    break;
                case STUDENT_NOTES:
                    flags |= F_STUDENT_NOTES;
                    break;
                case COMMON_CORE:
                    flags |= F_COMMON_CORE;
                    break;
                case STUDENT_EMAIL_ACCOUNTS:
                    flags |= F_STUDENT_EMAIL_ACCOUNTS;
                    break;
                case STUDENT_NON_EMAIL_ACCOUNTS:
                    flags |= F_STUDENT_NON_EMAIL_ACCOUNTS;
                    break;
                case STUDENT_PHONE:
                    flags |= F_STUDENT_PHONE;
                    break;
                case FIRST_LAST_NAME_FORMAT:
                    flags |= F_FIRST_LAST_NAME_FORMAT;
                    break;
                case CUMULATIVE_GRADING:
                    flags |= F_CUMULATIVE_GRADING;
                    break;
                case NOTIFY_ZALDATRO:
                    flags |= F_NOTIFY_ZALDATRO;
                    break;
                case NOTIFY_SMS:
                    flags |= F_NOTIFY_SMS;
                    break;
                case NOTIFY_EMAIL:
                    flags |= F_NOTIFY_EMAIL;
                    break;
                case GRADE_LEVEL:
                    flags |= F_GRADE_LEVEL;
                    break;
                case CHECKOUT_VIEW:
                    flags |= F_CHECKOUT_VIEW;
                    break;
                case ADDITIONAL_STUDENT_INFO:
                    // mFutureBitCount is 0 until a fourth JSON word is read, so before then the
                    // two extra bits are always added; a count of 8 or more stops them.
                    flags |= F_ADDITIONAL_STUDENT_INFO;
                    // below a bit count of 8, date of birth and gender come with it
                    if(mFutureBitCount < 8)
                        flags |= F_DATE_OF_BIRTH | F_GENDER;
                    break;
                case DATE_OF_BIRTH:
                    flags |= F_DATE_OF_BIRTH;
                    break;
                case GENDER:
                    flags |= F_GENDER;
                    break;
                case SCHOOL_STUDENT_EMAIL:
                    flags |= F_SCHOOL_STUDENT_EMAIL;
                    break;
                case SCHOOL_STUDENT_NON_EMAIL:
                    flags |= F_SCHOOL_STUDENT_NON_EMAIL;
                    break;
                case SCHOOL_PARENT_CONTACT:
                    flags |= F_SCHOOL_PARENT_CONTACT;
                    break;
                case UPLOAD_POPUP:
                    flags |= F_UPLOAD_POPUP;
                    break;
                case TIME_IN_CLASS:
                    flags |= F_TIME_IN_CLASS;
                    break;
                case SHOW_SECONDS:
                    flags |= F_SHOW_SECONDS;
                    break;
                case CALENDAR:
                    flags |= F_CALENDAR;
                    break;
                case THIRD_GENDER:
                    flags |= F_THIRD_GENDER;
                    break;
                case CUSTOMIZE_BEHAVIOR:
                    flags |= F_CUSTOMIZE_BEHAVIOR;
                    break;
                case CUSTOMIZE_GRADING:
                    flags |= F_CUSTOMIZE_GRADING;
                    break;
                case CUSTOMIZE_ATTENDANCE:
                    flags |= F_CUSTOMIZE_ATTENDANCE;
                    break;
                case CUSTOMIZE_STUDENTS:
                    flags |= F_CUSTOMIZE_STUDENTS;
                    break;
                case PRIVATE_NOTES:
                    flags |= F_PRIVATE_NOTES;
                    break;
                // EVENT_REGISTRATIONS is stored at bit 41 under F_STUDENT_CALENDAR; setFlags3
                // reads it from the same bit.
                case EVENT_REGISTRATIONS:
                    flags |= F_STUDENT_CALENDAR;
                    break;
                case ALL_SCHOOL_CALENDAR:
                    flags |= F_ALL_SCHOOL_CALENDAR;
                    break;
                case MESSAGES:
                    flags |= F_MESSAGES;
                    break;
            }
        }
        // The card reader options are the device's own settings, uploaded with the features.
        if (mApp.isBarcodeScanner())
            flags |= F_BARCODE_SCANNER;
        if (mApp.isNfcReader())
            flags |= F_NFC_READER;
        if (mApp.isChipIdIsSsid())
            flags |= F_CHIPID_IS_SSID;
        // The card reader bits follow the current app settings on every call, so they never
        // reflect a loaded value.
        return flags;
    }

    /**
     * Applies one bit only when its flag lies below the filter; otherwise the feature keeps its
     * state. With filter 1<<15, bit 14 is applied and bit 26 skipped. Flags here are at most 1<<53
     * and so positive, which lets Long.MAX_VALUE pass every one.
     */
    private void _setFeature(TeacherFeature feature, final long flag, final long flags, final long flagsFilter){
        if (flag < flagsFilter)
            if( (flag & flags) != 0)
                features.add(feature);
            else
                features.remove(feature);
    }

    /**
     * Bits 0-14, plus UPLOAD_POPUP at bit 26, which passes only when the filter exceeds 1<<26 as
     * in setFlags; setFlags2 applies the same bit from word 2.
     */
    public void setFlags1(final long flags, final long flagsFilter){
        _setFeature(TeacherFeature.TRACK_ATTENDANCE, F_TRACK_ATTENDANCE, flags, flagsFilter);
        _setFeature(TeacherFeature.TRACK_BEHAVIOR, F_TRACK_BEHAVIOR, flags, flagsFilter);
        _setFeature(TeacherFeature.TRACK_GRADING, F_TRACK_GRADING, flags, flagsFilter);
        // Skipped only on a whole-long setFlags for a school teacher, whose value comes from the
        // app; from a JSON word the filter is below Long.MAX_VALUE, so the bit is applied.
        if(!App.getInstance().isSchoolTeacher() || flagsFilter!=Long.MAX_VALUE)
            _setFeature(TeacherFeature.AUDIBLE_BEHAVIOR, F_AUDIBLE_BEHAVIOR, flags, flagsFilter);
        _setFeature(TeacherFeature.STUDENT_INFO, F_STUDENT_INFO, flags, flagsFilter);

        _setFeature(TeacherFeature.STUDENT_CLASSIFICATION, F_STUDENT_CLASSIFICATION, flags, flagsFilter);
        _setFeature(TeacherFeature.STUDENT_SSID, F_STUDENT_SSID, flags, flagsFilter);
        _setFeature(TeacherFeature.CLASS_NOTES, F_CLASS_NOTES, flags, flagsFilter);
        _setFeature(TeacherFeature.STUDENT_NOTES, F_STUDENT_NOTES, flags, flagsFilter);
        _setFeature(TeacherFeature.UPLOAD_POPUP, F_UPLOAD_POPUP, flags, flagsFilter);
        _setFeature(TeacherFeature.COMMON_CORE, F_COMMON_CORE, flags, flagsFilter);
        _setFeature(TeacherFeature.STUDENT_EMAIL_ACCOUNTS, F_STUDENT_EMAIL_ACCOUNTS, flags, flagsFilter);
        _setFeature(TeacherFeature.STUDENT_NON_EMAIL_ACCOUNTS, F_STUDENT_NON_EMAIL_ACCOUNTS, flags, flagsFilter);
        _setFeature(TeacherFeature.STUDENT_PHONE, F_STUDENT_PHONE, flags, flagsFilter);
        _setFeature(TeacherFeature.FIRST_LAST_NAME_FORMAT, F_FIRST_LAST_NAME_FORMAT, flags, flagsFilter);
        _setFeature(TeacherFeature.CUMULATIVE_GRADING, F_CUMULATIVE_GRADING, flags, flagsFilter);

        // Runs after FIRST_LAST_NAME_FORMAT has been applied, so the sort index follows the loaded
        // value, or the kept one when the filter skipped bit 13.
        App.getInstance().setStudentSortIndex(isFirstLastNameFormat() ? 0 : 1);
    }

    /**
     * Bits 15-26 from the second word's range 15-29; bits 27-29 hold card reader settings and are
     * not read here.
     */
    public void setFlags2(final long flags, final long flagsFilter){
        _setFeature(TeacherFeature.NOTIFY_ZALDATRO, F_NOTIFY_ZALDATRO, flags, flagsFilter);
        _setFeature(TeacherFeature.NOTIFY_SMS, F_NOTIFY_SMS, flags, flagsFilter);
        _setFeature(TeacherFeature.NOTIFY_EMAIL, F_NOTIFY_EMAIL, flags, flagsFilter);

        _setFeature(TeacherFeature.GRADE_LEVEL, F_GRADE_LEVEL, flags, flagsFilter);
        _setFeature(TeacherFeature.CHECKOUT_VIEW, F_CHECKOUT_VIEW, flags, flagsFilter);

        // These three are read as separate bits, so the extra bits getFlags may add for
        // ADDITIONAL_STUDENT_INFO come back turning DATE_OF_BIRTH and GENDER on.
        _setFeature(TeacherFeature.ADDITIONAL_STUDENT_INFO, F_ADDITIONAL_STUDENT_INFO, flags, flagsFilter);
        _setFeature(TeacherFeature.DATE_OF_BIRTH, F_DATE_OF_BIRTH, flags, flagsFilter);
        _setFeature(TeacherFeature.GENDER, F_GENDER, flags, flagsFilter);
        _setFeature(TeacherFeature.SCHOOL_STUDENT_EMAIL, F_SCHOOL_STUDENT_EMAIL, flags, flagsFilter);
        _setFeature(TeacherFeature.SCHOOL_STUDENT_NON_EMAIL, F_SCHOOL_STUDENT_NON_EMAIL, flags, flagsFilter);
        _setFeature(TeacherFeature.SCHOOL_PARENT_CONTACT, F_SCHOOL_PARENT_CONTACT, flags, flagsFilter);
        _setFeature(TeacherFeature.UPLOAD_POPUP, F_UPLOAD_POPUP, flags, flagsFilter);
    }

    /**
     * Bits 32-43 of the third word's range 30-44; bits 30, 31 and 44 have no entry here.
     */
    public void setFlags3(final long flags, final long flagsFilter){
        _setFeature(TeacherFeature.TIME_IN_CLASS, F_TIME_IN_CLASS, flags, flagsFilter);
        _setFeature(TeacherFeature.SHOW_SECONDS, F_SHOW_SECONDS, flags, flagsFilter);
        _setFeature(TeacherFeature.CALENDAR, F_CALENDAR, flags, flagsFilter);
        _setFeature(TeacherFeature.THIRD_GENDER, F_THIRD_GENDER, flags, flagsFilter);

        _setFeature(TeacherFeature.CUSTOMIZE_BEHAVIOR, F_CUSTOMIZE_BEHAVIOR, flags, flagsFilter);
        _setFeature(TeacherFeature.CUSTOMIZE_GRADING, F_CUSTOMIZE_GRADING, flags, flagsFilter);
        _setFeature(TeacherFeature.CUSTOMIZE_ATTENDANCE, F_CUSTOMIZE_ATTENDANCE, flags, flagsFilter);
        _setFeature(TeacherFeature.CUSTOMIZE_STUDENTS, F_CUSTOMIZE_STUDENTS, flags, flagsFilter);
        _setFeature(TeacherFeature.PRIVATE_NOTES, F_PRIVATE_NOTES, flags, flagsFilter);

        _setFeature(TeacherFeature.EVENT_REGISTRATIONS, F_STUDENT_CALENDAR, flags, flagsFilter);
        _setFeature(TeacherFeature.ALL_SCHOOL_CALENDAR, F_ALL_SCHOOL_CALENDAR, flags, flagsFilter);
        _setFeature(TeacherFeature.MESSAGES, F_MESSAGES, flags, flagsFilter);
    }

    /**
     * Bits 45-53 of the fourth word; with a count below 9 the filter drops the highest of them.
     */
    public void setFlags4(final long flags, final long flagsFilter){
        _setFeature(TeacherFeature.TRACK_AIKA, F_TRACK_AIKA, flags, flagsFilter);
        _setFeature(TeacherFeature.REPORT_AIKA, F_REPORT_AIKA, flags, flagsFilter);
        _setFeature(TeacherFeature.CUSTOMIZE_AIKA, F_CUSTOMIZE_AIKA, flags, flagsFilter);
        _setFeature(TeacherFeature.PARENT_ATTENDANCE, F_PARENT_ATTENDANCE, flags, flagsFilter);
        _setFeature(TeacherFeature.SELF_ABSENCE, F_SELF_ABSENCE, flags, flagsFilter);
    }

    @Override
    public void setFlags(final long flags){
        setFlags1(flags, Long.MAX_VALUE);
        setFlags2(flags, Long.MAX_VALUE);
        setFlags3(flags, Long.MAX_VALUE);
        setFlags4(flags, Long.MAX_VALUE);
    }

    /**
     * Bit count from the last fourth JSON word read, 0 until then or until setFutureBitCount runs.
     */
    private int mFutureBitCount;
    @Override
    public int getFutureBitCount() {
        return mFutureBitCount;
    }
    @Override
    public void setFutureBitCount(int num){
        mFutureBitCount = num;
    }

    /**
     * One above 53, the highest feature bit; less 45, the fourth word's first bit, it gives the
     * minimum count 9 that getJsonFlags4 writes.
     */
    private static final int sCurrentVersionBitCount = 54;

    //NOTE: each Json word is stored inverted: bits 27-31 hold a bit count, the low 15 bits hold the flags
    public int getJsonFlags1(){
        // With only bits 0 and 2 set among the low 15, v is 0x78000005 and the result is
        // 0x87FFFFFA, that is -2013265926; the mask drops every higher bit, and 0x78000000 is 15
        // shifted left by 27, the count setJsonFlags1 expects.
        int v = (int)(getFlags() & 0x7fff) | 0x78000000;
        // Bit 31 of v is clear, so the inverted word is always negative and never 0, the only form
        // the setters act on.
        return ~v;
    }

    /**
     * Applies the four words in order; each touches only features in its own bit range, and word 4
     * also updates mFutureBitCount.
     */
    public void setJsonFlags(int flags1, int flags2, int flags3, int flags4){
        setJsonFlags1(flags1);
        setJsonFlags2(flags2);
        setJsonFlags3(flags3);
        setJsonFlags4(flags4);
    }

    public void setJsonFlags1(int flags){
        // A positive word is logged and dropped; 0 matches neither branch and is dropped without a
        // log.
        if(flags > 0){
            Log.e("Features", "Invalid Flags: ignoring");
            return;
        }
        if(flags < 0) {
            flags = ~flags; //invert flags
            // After inversion the word is non-negative, so shifting by 27 gives the count from
            // bits 27-30, 0 to 15; the example word -2013265926 inverts to 0x78000005, giving
            // count 15 and bits 5.
            final int d = (flags >> 27);
            final int bits = (flags & 0x7fff);
            // Word 1 is expected to carry the count 15 written by getJsonFlags1.
            Utils.assertTrue(d == 15);
            // Filter 1<<15 applies bits 0-14 and skips setFlags1's UPLOAD_POPUP entry at bit 26,
            // which word 2 carries.
            setFlags1(bits, 1l << d);
        }
    }

    public int getJsonFlags2(){
        // The cast binds before the mask and the mask before the OR, so this is ((int)(flags>>15)
        // & 0x7fff) | 0x78000000: bits 15-29, card reader bits included, under count 15.
        int v = (int)(getFlags()>>15) & 0x7fff | 0x78000000;
        return ~v;
    }

    public void setJsonFlags2(int flags){
        if(flags > 0){
            Log.e("Features2", "Invalid Flags: ignoring");
            return;
        }
        if(flags < 0) {
            flags = ~flags; //invert flags
            final int d = (flags >> 27);
            final int bits = (flags & 0x7fff);
            Utils.assertTrue(d == 15);
            // bits is at most 0x7fff, so bits<<15 is at most 0x3FFF8000 and stays a positive int;
            // filter 1<<30 lets bits 15-29 through.
            setFlags2(bits << 15, 1l << (d + 15));
        }
    }

    public int getJsonFlags3(){
        // Bits 30-44 under count 15; the 15-bit mask keeps bit 45 and up out of this word.
        int v = (int)(getFlags()>>30) & 0x7fff | 0x78000000;
        return ~v;
    }

    public void setJsonFlags3(int flags){
        if(flags > 0){
            Log.e("Features3", "Invalid Flags: ignoring");
            return;
        }
        if(flags < 0) {
            flags = ~flags; //invert flags
            final int d = (flags >> 27);
            // Unlike words 1 and 2 the count is not checked and sets the filter directly: count 12
            // gives filter 1<<42, applying bits 30-41 and leaving ALL_SCHOOL_CALENDAR at 42 and
            // MESSAGES at 43 unchanged. The long cast comes before the shift because bits moved up
            // to 44 would not fit in an int.
            setFlags3((long)(flags & 0x7fff) << 30, 1l << (d + 30));
        }
    }

    public int getJsonFlags4(){
        // Writes at least 9, covering bits 45-53; a larger count received by setJsonFlags4 is
        // kept, so mFutureBitCount 12 writes 12 and mFutureBitCount 0 writes 9.
        int futureBits = StrictMath.max(mFutureBitCount, sCurrentVersionBitCount - 45);
        // Shift and mask bind before the OR, giving (count<<27) | ((int)(flags>>45) & 0x7fff);
        // with a count of at most 15 bit 31 stays clear and the inverted word is negative.
        int v = futureBits << 27 | (int)(getFlags()>>45) & 0x7fff;
        return ~v;
    }

    public void setJsonFlags4(int flags) {
        if(flags > 0){
            // Unlike the other setters this one has no return, but the else-if keeps a positive
            // word from being applied; 0 is again dropped silently.
            Log.e("Features4", "Invalid Flags: ignoring");
        }
        else if(flags < 0) {
            flags = ~flags; //invert flags
            final int d = (flags >> 27);
            // The count sets the filter: count 9 gives 1<<54 and applies bits 45-53, count 7 gives
            // 1<<52 and leaves SELF_ABSENCE at bit 53 unchanged.
            setFlags4((long)(flags & 0x7fff) << 45, 1l << (d + 45));
            // Stored after the features are applied; getFlags uses it for ADDITIONAL_STUDENT_INFO
            // and getJsonFlags4 writes it back when above 9.
            mFutureBitCount = d;
        }
    }
}
