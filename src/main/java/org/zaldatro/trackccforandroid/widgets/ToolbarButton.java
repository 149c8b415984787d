/*
 * A toolbar button that carries one value from a catalog of named actions; each catalog entry
 * pairs a drawable base name with a label, looks up its drawable id by name at runtime, and
 * decides through isAllowed whether the account held by the App singleton may use it. isAllowed
 * checks the entry against static sets built from the arrays below it, choosing which sets apply
 * from the account's read-only and scoring-only flags. The button itself only stores the entry
 * given to setName and a copy of the listener passed to setClickListener, which it also registers
 * as the view's click listener.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.Account;

/**
 * No constructor assigns a Name, so getName returns null until setName is called; the click
 * listener is kept in a field as well as on the view so callers can read it back through
 * getOnClick.
 */
public class ToolbarButton extends AppCompatButton {

    /**
     * Each constant holds a drawable base name, used by getResourceId to find an icon, and a label
     * returned by getText. Several constants share one drawable, for example the legend editors,
     * EditTerms and Customize all use customizetext_text, so the drawable does not identify a
     * constant.
     */
    public enum Name {
        Settings("settings_text","Settings"),
        Search("searchbybib_text","Search"),
        Share("shareprint_text","Share/Print"),
        Help("help_text","Help"),
        AddStudent("addstudent_text","Add student"),
        DeleteStudent("deletestudent_text","Delete student"),
        ContactTeacher("contactteacher_text","Email teacher"),
        EditPhoto("edit_text","Edit"),
        MyAccount("myaccount_text","My account"),
        EditMyInfo("editmyinfo_text","Edit my info"),
        AddClass("addclass_text","Add class"),
        DeleteClass("deleteclass_text","Delete class"),
        StudentView("studentview_text","Student view"),
        StudentInfo("studentinfo_text","Student info"),
        ClassInfo("classinfo_text","Class info"),
        EditInfo("editinfo_text","Edit info"),
        DeleteAccount("deleteaccount_text","Delete account"),
        FilterOptions("filteroptions_text","Filter options"),
        AllPresent("allpresent_text","All present"),  // also used for "All checked out"
        AllAbsent("deleteitem_text","All absent"),
        AllCheckedOut("allpresent_text","All checked out"),
        ClearAll("clearall_text","Clear all"),
        Clear("clearall_text","Clear"),
        NextStudent("nextstudent_text","Next student"),
        PreviousStudent("prevstudent_text","Prev student"),
        EditAttendanceLegend("customizetext_text","Customize text"),
        EditAikaLegend("customizetext_text","Customize"),
        EditBehaviorLegend("customizetext_text","Customize"),
        EditGradingLegend("customizetext_text","Customize"),
        Periods("periods_text","Statistics periods"),
        Statistics("statistics_text","Statistics"),
        AddPeriod("addperiod_text","Add period"),
        DeletePeriod("deleteperiod_text","Delete period"),
        ChangeDate("changedate_text","Change date"),
        AttendanceLegend("colorlegend_text","Color legend"),
        BehaviorLegend("colorlegend_text","Color legend"),
        GradingLegend("colorlegend_text","Color legend"),
        PreviousDay("prevdate_text","Prev date"),
        NextDay("nextdate_text","Next date"),
        AddFromList("addfromlist_text","Add from list"),
        Select("select_text","Select multiple"),
        SelectRandom("selectrandom_text","Select random"),
        SelectAll("selectall_text","Select all"),
        UnselectAll("unselectall_text","Unselect all"),
        ActivateAll("selectall_text","Activate all"),
        DeactivateAll("unselectall_text","Deactivate all"),
        AddAikaType("additem_text","Add activity"),
        DeleteAikaType("deleteitem_text","Delete activity"),
        AddBehaviorType("addbehavior_text","Add behavior"),
        DeleteBehaviorType("deletebehavior_text","Delete behavior"),
        AddGradingType("additem_text","Add item"),
        DeleteGradingType("deleteitem_text","Delete item"),
        EmailStudent("emailparent_text","Email student"),
        EmailParents("emailparent_text","Email guardian"),
        UninviteParent("deleteparent_text","Remove access"),
        RemoveAccess("deleteparent_text","Remove access"),
        DeleteParent("deleteparent_text","Delete guardian"),
        Accounts("myaccount_text","My account"),
        More("more_text","More"),
        Sort("sort_text","Sort"),
        ExportCSV("exportcsv_text","Export CSV"),
        CopyFromClass("copyfromclass_text","Copy from class"),
        BehaviorView("nonstudentview_text","Behavior view"),
        GradingView("nonstudentview_text","Grading view"),
        GradingSymbols("grading_text","Grade symbols"),
        AddGradingSymbol("addperiod_text","Add symbol"),
        DeleteGradingSymbol("deleteperiod_text","Delete symbol"),
        GradingWeights("gradingallocation_text","Grading allocation"),
        CheckinView("checkin_text","Check in view"),
        CheckoutView("checkout_text","Check out view"),
        AddParent("addparent_text","Add guardian"),
        AttendanceView("nonstudentview_text","Attendance view"),
        SelectSchool("selectschool_text","Select school"),
        ShareClass("shareclass_text","Share class"),
        RefreshData("reload_text","Refresh data"),
        SelectStudent("selectstudent_text","Select student"),
        ViewStatistics("statistics_text","View statistics"),
        ViewHistory("history_text","View history"),
        AddStudentProperty("additem_text","Add property"),
        DeleteStudentProperty("deleteitem_text","Delete property"),
        SchoolTerms("periods_text","School terms"),
        EditTerms("customizetext_text","Edit terms"),
        AddTerm("addperiod_text","Add term"),
        DeleteTerm("deleteperiod_text","Delete term"),
        TermActivation("deactivate_text","Term activation"),
        TimeInClass("timeinclass_text","Time in class"),
        BarcodeScanner("scannerview_notext","Barcode scanner"),
        NfcReader("nfc_notext","NFC reader"),
        StartNFC("nfc_notext","Connect NFC reader"),
        StopNFC("nfc_notext","Disconnect NFC reader"),
        AddEvent("additem_text","Add event"),
        DeleteEvent("deleteitem_text","Delete event"),
        EventView("listview_text","Event view"),
        CalendarView("calendarview_text","Calendar view"),
        DeleteSchool("deletestudent_text","Delete school"),
        DeactivateStudent("deactivate_text","Deactivate student"),
        ReactivateStudent("activate_text","Reactivate student"),
        AddQuestion("additem_text","Add question"),
        HideQuestion("hide_text","Hide question"),
        DeleteQuestion("deleteitem_text","Delete question"),
        SelectClass("classinfo_text","Select class"),
        AttendanceAnswers("studentinfo_text","Q&A Answers"),
        ViewLocation("location_text","View location"),
        RegisteredStudents("classinfo_text","Registered students"),
        RegisterForEvent("additem_text","Register for event"),
        RemoveRegistration("deleteitem_text","Remove registration"),
        Students("student_text","Students"),
        Guardians("guardians_text","Guardians"),
        Teachers("teacher_text","Teachers"),
        Admin("admin_text","Admin"),
        MarkAllRead("msgread_text","Mark all read"),
        AddGradeLevel("additem_text","Add grade level"),
        DeleteGradeLevel("deleteitem_text","Delete grade level"),
        AttendanceUnit("attendancedata_text","Attendance unit"),
        GradingUnit("gradedata_text","Grading unit"),
        AikaView("nonstudentview_text","Activity view"),
        Registrations("registered_event_text","Registered events"),
        SchoolEvents("school_text","School events"),
        Customize("customizetext_text","Customize"),
        StudentInvitations("addstudent_text","Email accounts"),
        NonEmailAccounts("addstudent_text","Non-email accounts"),
        ParentInvitations("addparent_text","Guardian accounts"),
        TeacherInfoView("teacherprofile_text","Teacher profiles"),
        TeacherAccountView("teacheraccount_text","Teacher accounts"),
        ClassInfoView("classinfo_text","Class info"),
        ClassDataView("teacheraccount_text","Class data"),
        ClassView("addclass_text","Class view");

        /**
         * Base drawable name without the size suffix; getResourceId adds LARGE to it for the large
         * variant.
         */
        private final String mResource;
        private final String mText;
        /**
         * Appended to mResource, so Settings looks first for settings_text_large when a large icon
         * is asked for.
         */
        private static final String LARGE = "_large";

        private Name(String resource, String text) {
            this.mResource = resource;
            this.mText = text;
        }

        public String getResource() {
            return mResource;
        }

        public String getText() {
            return mText;
        }

        /**
         * Read-only is tested first, so an account that is both read-only and scoring-only gets
         * only the read-only rule. For a scoring-only account, the blocked set is checked before
         * the customize sets, so an entry in both is refused without asking the account. Entries
         * in no set, and every entry for other accounts, fall through to true.
         */
        public boolean isAllowed(){
            Account account = App.getInstance().getAccount();
            // A read-only account is refused exactly the entries in sNonReadOnlySet; DeleteStudent
            // is not in it, so it returns true here.
            if (account.isReadOnly()) return !sNonReadOnlySet.contains(this);
            else if (account.isScoringOnly()) {
                // Worked case for a scoring-only account: DeactivateStudent is not in
                // sNonScoringOnlySet, reaches sCustomizeStudentsSet, and is allowed if
                // allowAssignStudents() or isDeleteOnly() is true; AddStudent is refused at this
                // line before any customize check.
                if (sNonScoringOnlySet.contains(this)) return false;
                else if (sCustomizeAikaSet.contains(this)) return account.allowCustomizeAika();
                else if (sCustomizeBehaviorSet.contains(this)) return account.allowCustomizeBehavior();
                else if (sCustomizeGradingSet.contains(this)) return account.allowCustomizeGrading();
                else if (sCustomizeStudentsSet.contains(this)) return account.allowAssignStudents() || account.isDeleteOnly();
            }
            // Reached by accounts with neither flag, and by scoring-only accounts for entries
            // outside all five sets.
            return true;
        }

        /**
         * Entries that change data or enable input devices; a read-only account is denied each of
         * them in isAllowed.
         */
        private static final Name[] sNonReadOnlyNames = {
                AddStudent,
                EditInfo,
                AllPresent,
                AllCheckedOut,
                ClearAll,
                Clear,
                EditAttendanceLegend,
                EditAikaLegend,
                EditBehaviorLegend,
                EditGradingLegend,
                Periods,
                AddPeriod,
                DeletePeriod,
                AddFromList,
                Select,
                SelectRandom,
                SelectAll,
                UnselectAll,
                AddBehaviorType,
                DeleteBehaviorType,
                AddGradingType,
                DeleteGradingType,
                DeleteParent,
                CopyFromClass,
                GradingSymbols,
                AddGradingSymbol,
                DeleteGradingSymbol,
                GradingWeights,
                AddParent,
                ShareClass,
                SchoolTerms,
                EditTerms,
                AddTerm,
                DeleteTerm,
                AddEvent,
                DeleteEvent,
                DeactivateStudent,
                ReactivateStudent,
                AddQuestion,
                HideQuestion,
                DeleteQuestion,
                BarcodeScanner,
                NfcReader
        };
        /**
         * Built from the array after all constants exist, as enum static fields initialize after
         * the constants; isAllowed only reads it at call time, when it is ready.
         */
        public static final Set<Name> sNonReadOnlySet = new HashSet<>(
                Arrays.asList(sNonReadOnlyNames));

        /**
         * Entries a scoring-only account may never use, whatever its customize permissions.
         */
        private static final Name[] sNonScoringOnlyNames = {
                AddStudent,
                AddClass,
                DeleteClass,
                EditInfo,
                EditAttendanceLegend,
                Periods,
                AddPeriod,
                DeletePeriod,
                DeleteParent,
                AddParent,
                ShareClass,
                AddStudentProperty,
                DeleteStudentProperty,
                SchoolTerms,
                EditTerms,
                AddTerm,
                DeleteTerm,
                AddQuestion
        };
        /**
         * Checked before the customize sets in isAllowed, so membership here overrides them.
         */
        public static final Set<Name> sNonScoringOnlySet = new HashSet<>(
                Arrays.asList(sNonScoringOnlyNames));

        /**
         * Activity customization entries, allowed for a scoring-only account only when
         * allowCustomizeAika() returns true.
         */
        private static final Name[] sCustomizeAikaNames = {
                EditAikaLegend,
                AddAikaType,
                DeleteAikaType
        };
        /**
         * Consulted only for scoring-only accounts; for read-only accounts EditAikaLegend is
         * refused through sNonReadOnlySet instead.
         */
        public static final Set<Name> sCustomizeAikaSet = new HashSet<>(
                Arrays.asList(sCustomizeAikaNames));

        /**
         * Behavior customization entries, gated by allowCustomizeBehavior() for scoring-only
         * accounts.
         */
        private static final Name[] sCustomizeBehaviorNames = {
                EditBehaviorLegend,
                AddBehaviorType,
                DeleteBehaviorType
        };
        /**
         * Set form of the behavior entries, used by isAllowed for membership tests.
         */
        public static final Set<Name> sCustomizeBehaviorSet = new HashSet<>(
                Arrays.asList(sCustomizeBehaviorNames));

        /**
         * Grading customization entries, including grade symbols, gated by allowCustomizeGrading()
         * for scoring-only accounts.
         */
        private static final Name[] sCustomizeGradingNames = {
                EditGradingLegend,
                AddGradingType,
                DeleteGradingType,
                GradingSymbols,
                AddGradingSymbol,
                DeleteGradingSymbol
        };
        /**
         * Set form of the grading entries; GradingWeights is not in it, so a scoring-only account
         * may use GradingWeights.
         */
        public static final Set<Name> sCustomizeGradingSet = new HashSet<>(
                Arrays.asList(sCustomizeGradingNames));

        /**
         * Student list changes, allowed for a scoring-only account if it may assign students or is
         * delete-only.
         */
        private static final Name[] sCustomizeStudents = {
                AddFromList,
                DeleteStudent,
                DeactivateStudent,
                ReactivateStudent
        };
        /**
         * Last set checked in the scoring-only branch of isAllowed.
         */
        public static final Set<Name> sCustomizeStudentsSet = new HashSet<>(
                Arrays.asList(sCustomizeStudents));

        // Prefers the "_large" drawable variant when requested, falling back to the regular one
        public int getResourceId(boolean large) {
            // Resources are resolved through the application context, so the result does not
            // depend on which screen shows the button.
            Context context = App.getInstance().getApplicationContext();
            // getIdentifier returns 0 for a missing name, and 0 also stands for not asked when
            // large is false, so both cases go to the regular lookup.
            int id = large ? context.getResources().getIdentifier(mResource + LARGE,
                    "drawable", context.getPackageName()) : 0;
            // If neither the large nor the regular drawable exists, this returns 0, which callers
            // must treat as no icon.
            return (id != 0) ? id : context.getResources().getIdentifier(mResource,
                    "drawable", context.getPackageName());
        }
    };

    /**
     * The catalog entry this button represents; null until setName.
     */
    private Name mName;
    /**
     * Copy of the listener last given to setOnClick or setClickListener, kept because View has no
     * public getter for its click listener.
     */
    private View.OnClickListener onClick;

    /**
     * Constructor for creating the button in code; the caller must set a name and listener
     * afterwards.
     */
    public ToolbarButton(Context context) {
        super(context);
    }

    /**
     * Constructor used when the button is inflated from a layout; attributes go to the parent
     * button.
     */
    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflation constructor with a style attribute, passed unchanged to the parent.
     */
    public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the entry set by setName, or null if none was set.
     */
    public Name getName() {
        return mName;
    }

    /**
     * Only stores the entry; the button's text and icon are not updated from it here.
     */
    public void setName(Name value) {
        mName = value;
    }

    /**
     * Use this rather than setOnClickListener alone, so the stored copy and the listener that
     * actually receives clicks stay the same.
     */
    public void setClickListener(View.OnClickListener value) {
        setOnClick(value);
        setOnClickListener(value);
    }

    /**
     * Returns the stored copy, which may differ from the view's real listener if
     * setOnClickListener was called directly.
     */
    public View.OnClickListener getOnClick() {
        return onClick;
    }

    /**
     * Only updates the stored field; the view does not call this listener on click unless it is
     * also registered through setClickListener.
     */
    public void setOnClick(View.OnClickListener onClick) {
        this.onClick = onClick;
    }
}
