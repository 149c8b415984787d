/*
 * Shows a list of names of one kind (school terms, grades, genders, admin scopes, classes or
 * teachers) and reports the user's pick to a NamePickerListener as an ACTION_PICK intent. The
 * intent given to newInstance carries the settings as extras. onCreateView reads them, builds the
 * names for the list type and pre-checks any names passed in "Checked". Row clicks keep three
 * things in step: each NameObject's checked flag, the selected list in pick order, and
 * currentSelection, an index into selected. Results go out through the right button, the left
 * button, or straight from a click in single-choice AutoComplete mode. onSaveInstanceState writes
 * the same extras back so a recreated dialog rebuilds the same state.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.zaldatro.trackccforandroid.BaseDialog;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.NameObject;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.GradeLevel;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class NamePicker extends BaseDialog {
    /**
     * Value for currentSelection meaning no index has been chosen yet, so preCheck sets it to 0
     * when it checks its first match.
     */
    public static final int AUTO_SELECT = -2;
    /**
     * Value for currentSelection and selectRow meaning nothing is selected; preCheck also starts
     * its result from it.
     */
    public static final int NO_SELECTION = -1;
    private NameObject.NameType listType;
    private ListView listView;
    /**
     * Rows shown by NameAdapter, replaced in onCreateView by the list built for listType; an index
     * here is a list row position.
     */
    private ArrayList<NameObject> names = new ArrayList<>();
    /**
     * Checked NameObjects in the order they were picked; currentSelection indexes into this list,
     * not into names.
     */
    private ArrayList<NameObject> selected = new ArrayList<>();
    private boolean allowUnselect;
    private boolean autoComplete;
    private int choiceMode;        // use ListView.CHOICE_MODE constants
    /**
     * Index into selected of the pick returned as "Selection", or AUTO_SELECT or NO_SELECTION.
     */
    private int currentSelection;
    /**
     * Row of the first pre-checked name, scrolled to once in onStart and then reset to
     * NO_SELECTION.
     */
    private int selectRow;
    /**
     * Names to pre-check, read from the "Checked" extra; onCreateView replaces null with an empty
     * list.
     */
    private ArrayList<CharSequence> checked;
    private NamePickerListener listener;

    /**
     * Creates the dialog without showing it; requestCode is passed back in every listener callback
     * so the caller can tell pickers apart.
     */
    public static NamePicker newInstance(Intent intent, int requestCode) {
        NamePicker dialog = new NamePicker();
        dialog.setIntent(intent);
        dialog.setRequestCode(requestCode);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = this.setContentView(inflater, container, R.layout.dialog_name_picker);
        // On recreation the saved bundle replaces the caller's intent, so the reads below see the
        // saved state with the same defaults as a fresh start.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getActivity(), NamePicker.class);
            intent.putExtra("ListType", savedInstanceState.getInt("ListType", NameObject.NameType.SchoolTerm.toInteger()));
            intent.putExtra("ChoiceMode", savedInstanceState.getInt("ChoiceMode", ListView.CHOICE_MODE_SINGLE));
            intent.putExtra("AutoComplete", savedInstanceState.getBoolean("AutoComplete", false));
            intent.putExtra("CurrentSelection", savedInstanceState.getInt("CurrentSelection", AUTO_SELECT));
            intent.putExtra("AllowUnselect", savedInstanceState.getBoolean("AllowUnselect", true));
            intent.putCharSequenceArrayListExtra("Checked", savedInstanceState.getCharSequenceArrayList("Checked"));

            this.intent = intent;
        }
        // Missing extras give a school-term, single-choice picker with no AutoComplete,
        // AUTO_SELECT and unselect allowed.
        listType = NameObject.NameType.fromInteger(intent.getIntExtra("ListType", NameObject.NameType.SchoolTerm.toInteger()));
        choiceMode = intent.getIntExtra("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
        autoComplete = intent.getBooleanExtra("AutoComplete", false);
        currentSelection = intent.getIntExtra("CurrentSelection", AUTO_SELECT);
        allowUnselect = intent.getBooleanExtra("AllowUnselect", true);
        checked = intent.getCharSequenceArrayListExtra("Checked");

        String[] titles = getTitles();
        String[] helpTexts = getHelpTexts();

        // The list type's integer value indexes the title and help arrays; a type past the end of
        // either array leaves that text unchanged.
        if (listType.toInteger() < titles.length)
            navBar.setTitle(titles[listType.toInteger()]);
        if (listType.toInteger() < helpTexts.length)
            statusBar.setText(helpTexts[listType.toInteger()]);
        listView = contentView.findViewById(R.id.list);
        listView.setAdapter(new NameAdapter());
        // Clicking a checked row unchecks it, unless it is the current pick, unselect is not
        // allowed and the list is not multi-choice. Clicking an unchecked row adds it to selected
        // and makes it the current pick.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (choiceMode == ListView.CHOICE_MODE_NONE) {
                return;
            }
            CheckedTextView tview = view.findViewById(R.id.rowview);
            NameObject pickerItem = names.get(position);

            if (pickerItem.isChecked()) {
                // Position within selected, not within names; a checked row that indexOf does not
                // find in selected is left as it is.
                int ndx = selected.indexOf(pickerItem);
                if (ndx >= 0) {
                    if (ndx == currentSelection && !allowUnselect && choiceMode != ListView.CHOICE_MODE_MULTIPLE) {
                        // Do nothing
                    } else {
                        selected.remove(ndx);
                        tview.setCheckMarkDrawable(null);
                        listView.setItemChecked(position, false);
                        pickerItem.toggle();
                        // Removing the current entry clears the current selection; removing an
                        // earlier entry shifts the index down by one.
                        if (ndx == currentSelection) {
                            currentSelection = NO_SELECTION;
                        } else if (ndx < currentSelection) {
                            // For example, with selected holding A, B, C and currentSelection 2,
                            // removing A at index 0 leaves the current pick C at index 1.
                            --currentSelection;
                        }
                    }
                }
            } else {
                // In single-choice mode the previous current pick, if currentSelection points at
                // one, is unchecked and removed before the new row is added.
                if (choiceMode == ListView.CHOICE_MODE_SINGLE && !selected.isEmpty()) {
                    if (currentSelection >= 0 && currentSelection < selected.size()) {
                        selected.get(currentSelection).setChecked(false);
                        selected.remove(currentSelection);
                    }
                }
                selected.add(pickerItem);
                tview.setCheckMarkDrawable(R.drawable.checkmark);
                listView.setItemChecked(position, true);
                // The row just added is at the end of selected and always becomes the current
                // pick.
                currentSelection = selected.size() - 1;
                pickerItem.toggle();
                // With AutoComplete on in single-choice mode the click completes the pick. The
                // listener gets RESULT_OK with the name as "Selection", and dismissAfterDelay is
                // called with 250; the right button is hidden in this mode.
                if (currentSelection >= 0 && choiceMode == ListView.CHOICE_MODE_SINGLE && autoComplete) {
                    // Fake a PICK intent
                    Intent intent1 = new Intent(Intent.ACTION_PICK);
                    String sel = selected.get(currentSelection).getName();
                    intent1.putExtra("Selection", sel);
                    if (listener != null)
                        listener.onNamePickerResult(requestCode, Activity.RESULT_OK, intent1);
                    dismissAfterDelay(250);
                }
            }
            // Toggling changes the data in the adapter so we need to inform the ListView
            ((ListViewAdapter) listView.getAdapter()).dataSetChanged();
        });
        // The right button finishes the pick only when AutoComplete is off; otherwise it is hidden
        // and its click listener cleared.
        if (!autoComplete) {
            navBar.setRightButtonOnClickListener(view -> {
                // With nothing picked and unselect not allowed, the listener gets RESULT_CANCELED
                // with Cancelled false, which sets it apart from the left button's Cancelled true;
                // the dialog is dismissed in both branches.
                if (selected.isEmpty() && !allowUnselect) {
                    if (listener != null) {
                        Intent intent1 = new Intent(Intent.ACTION_PICK);
                        intent1.putExtra("Cancelled", false);
                        listener.onNamePickerResult(requestCode, Activity.RESULT_CANCELED, intent1);
                    }
                } else {
                    Intent intent1 = new Intent(Intent.ACTION_PICK);
                    // Selection is added only when currentSelection is a valid index into
                    // selected, so an empty pick with unselect allowed gives RESULT_OK with no
                    // Selection extra.
                    if (currentSelection >= 0 && currentSelection < selected.size()) {
                        String sel = selected.get(currentSelection).getName();
                        intent1.putExtra("Selection", sel);
                    }
                    if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                        // Multi-choice results also carry every pick as a String array, in pick
                        // order.
                        intent1.putExtra("Selected", toStringArray(selected));
                    }
                    if (listener != null)
                        listener.onNamePickerResult(requestCode, Activity.RESULT_OK, intent1);
                }
                this.dismiss();
            });
        } else {
            navBar.hideRightButton(true);
        }
        // The left button always reports a cancel, whatever has been checked.
        navBar.setLeftButtonOnClickListener(view -> {
            if (listener != null) {
                Intent intent1 = new Intent(Intent.ACTION_PICK);
                intent1.putExtra("Cancelled", true);
                listener.onNamePickerResult(requestCode, Activity.RESULT_CANCELED, intent1);
            }
            this.dismiss();
        });
        // The names are built after the adapter is attached, and the adapter reads the names field
        // on each call. List types not handled here leave names as it was.
        switch (listType) {
            case SchoolTerm:
                names = schoolTerms();
                break;
            case Grade:
                names = grades();
                break;
            case Gender:
                names = genders();
                break;
            case AdminScope:
                names = adminScopes();
                break;
            case SchoolClass:
                names = classes();
                break;
            case Teacher:
                names = teachers();
                break;
            default:
                break;
        }
        // Setup checked items
        selectRow = NO_SELECTION;
        // selected is reset before preCheck fills it from the freshly built names, so no entries
        // from an earlier names list remain.
        selected = new ArrayList<>();
        if (checked == null)
            checked = new ArrayList<>();
        if (!checked.isEmpty()) {
            // When no names are passed in, selectRow stays NO_SELECTION, so onStart does not
            // scroll.
            selectRow = preCheck(checked);
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh the list
        ((ListViewAdapter) listView.getAdapter()).dataSetChanged();

        // Scrolls only once to the first pre-checked row; resetting selectRow keeps later onStart
        // calls from jumping back there.
        if (selectRow >= 0) {
            // Set the list position
            listView.setSelection(selectRow);
            selectRow = NO_SELECTION;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ListType", listType.toInteger());
        outState.putInt("ChoiceMode", choiceMode);
        outState.putBoolean("AutoComplete", autoComplete);
        // currentSelection is saved as an index into selected. The picks below keep the same
        // order, so the index still matches after preCheck rebuilds selected, as long as each
        // saved name is found again.
        outState.putInt("CurrentSelection", currentSelection);
        outState.putBoolean("AllowUnselect", allowUnselect);
        // This saves the currently selected names as Checked, in pick order.
        ArrayList<CharSequence> picks = new ArrayList<>();
        for (NameObject o : selected) {
            picks.add(o.getName());
        }
        outState.putCharSequenceArrayList("Checked", picks);
    }

    public NamePickerListener getListener() {
        return listener;
    }

    public void setListener(NamePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Copies each item's name in list order; an empty list gives an empty array.
     */
    private String[] toStringArray(ArrayList<NameObject> items) {
        String[] values = new String[items.size()];
        int ndx = 0;
        for (NameObject o : items) {
            values[ndx] = o.getName();
            ++ndx;
        }
        return values;
    }

    /**
     * For each wanted name in turn, checks the first row whose name matches ignoring case and
     * appends it to selected; a name with no match is skipped. Returns the row of the first match,
     * or 0 when none match. For example, wanted ["b"] over rows A, B, C checks B and returns 1.
     */
    private int preCheck(ArrayList<CharSequence> names) {
        // This method checks all the items in the list that match.
        int result = -1;
        for (CharSequence nameObject : names) {
            String name = nameObject.toString();
            for (int ndx = 0; ndx < this.names.size(); ++ndx) {
                NameObject pickerItem = this.names.get(ndx);
                if (pickerItem.getName().equalsIgnoreCase(name)) {
                    pickerItem.setChecked(true);
                    selected.add(pickerItem);
                    // An explicit currentSelection from the caller or a saved state is kept; only
                    // AUTO_SELECT becomes 0, the first pre-checked pick.
                    if (currentSelection == AUTO_SELECT) {
                        currentSelection = 0;
                    }
                    if (result == NO_SELECTION) {
                        result = ndx;
                    }
                    break;
                }
            }
        }
        return result == NO_SELECTION ? 0 : result;
    }

    /**
     * Clears the checked flag on every row without touching selected or currentSelection.
     */
    private void clearChecked() {
        for (NameObject name : names) {
            name.setChecked(false);
        }
    }

    /**
     * Uses the teacher's own grade levels after a leading not-specified entry, or the built-in
     * grades array when the teacher has none.
     */
    private ArrayList<NameObject> grades() {
        Teacher t = mApp.getCurrentUser().getTeacher();
        ArrayList<GradeLevel> grades = t.getGradeLevels();
        ArrayList<NameObject> result = new ArrayList<>();
        ArrayList<String> gradeArray;

        // Build an array of strings using grades or built in array
        if (grades.isEmpty()) {
            gradeArray = new ArrayList<>(Arrays.asList(this.getResources().getStringArray(R.array.grades)));
        } else {
            gradeArray = new ArrayList<>();
            gradeArray.add(mApp.getString(R.string.not_specified));
            for (GradeLevel svo : grades) {
                gradeArray.add(svo.getLabel());
            }
        }

        // Create a result array of NameObject's from the string array
        for (String name : gradeArray) {
            NameObject pickerItem = new NameObject(NameObject.NameType.Grade, name);
            result.add(pickerItem);
        }
        return result;
    }

    /**
     * Terms in the order ReverseComparator gives, followed by one set-custom-term entry as the
     * last row.
     */
    private ArrayList<NameObject> schoolTerms() {
        Teacher t = mApp.getCurrentUser().getTeacher();
        ArrayList<NameObject> result = new ArrayList<>();
        ArrayList<SchoolTerm> terms = new ArrayList<>(t.getSchoolTerms());
        Collections.sort(terms, new SchoolTerm.ReverseComparator());
        Collections.sort(terms, new SchoolTerm.ReverseComparator());
        for (SchoolTerm term : terms) {
            NameObject pickerItem = new NameObject(NameObject.NameType.SchoolTerm, term.getName());
            result.add(pickerItem);
        }
        // Add a custom term to the end of the list
        result.add(new NameObject(NameObject.NameType.SchoolTerm, getString(R.string.set_custom_term)));
        return result;
    }

    /**
     * The Other gender is left out only when there is a teacher with empty third-gender text; each
     * label comes from Gender.toString(t).
     */
    private ArrayList<NameObject> genders() {
        Teacher t = mApp.getCurrentUser().getTeacher();
        ArrayList<NameObject> result = new ArrayList<>();
        for (Student.Gender gender : Student.Gender.values()) {
            if (gender == Student.Gender.Other &&
                    t != null && TextUtils.isEmpty(t.getThirdGender())) {
                continue;
            }
            result.add(new NameObject(NameObject.NameType.Gender, gender.toString(t)));
        }
        return result;
    }

    /**
     * One row per Admin.Scope value, labelled by its menuText.
     */
    private ArrayList<NameObject> adminScopes() {
        ArrayList<NameObject> result = new ArrayList<>();
        for (Admin.Scope scope : Admin.Scope.values()) {
            result.add(new NameObject(NameObject.NameType.AdminScope, scope.menuText()));
        }
        return result;
    }

    /**
     * Users who are not admins get a leading all-classes row before their current classes.
     */
    private ArrayList<NameObject> classes() {
        ArrayList<NameObject> result = new ArrayList<>();
        if (!mApp.isAdmin()) {
            result.add(new NameObject(NameObject.NameType.SchoolClass, this.getString(R.string.all_classes)));
        }
        for (SchoolClass cls : mApp.getCurrentUser().getCurrentClasses()) {
            result.add(new NameObject(NameObject.NameType.SchoolClass, cls.getName()));
        }
        return result;
    }

    /**
     * With no admin on the current user Utils.wtf is called, and if it returns the list is empty.
     */
    private ArrayList<NameObject> teachers() {
        ArrayList<NameObject> result = new ArrayList<>();
        ArrayList<Teacher> teachers;
        Admin admin = mApp.getCurrentUser().getAdmin();
        if (admin != null) {
            teachers = admin.getTeachers();
            for (Teacher t : teachers) {
                result.add(new NameObject(NameObject.NameType.Teacher, t.getName()));
            }
        } else {
            Utils.wtf();
        }
        return result;
    }

    /**
     * Both arrays are indexed by the list type's integer value in onCreateView.
     */
    private String[] getHelpTexts() {
        return getResources().getStringArray(R.array.namepicker_help);
    }

    private String[] getTitles() {
        return getResources().getStringArray(R.array.namepicker_titles);
    }

    /**
     * This class calls only onNamePickerResult, with ACTION_PICK intents and either RESULT_OK or
     * RESULT_CANCELED.
     */
    public interface NamePickerListener {
        void onNamePickerResult(int requestCode, int resultCode, Intent intent);

        void onNamePickerNext(NamePicker picker, int requestCode, Intent intent);

        void onNameAdded(NamePicker picker, String name, int requestCode);

        void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state);
    }

    /**
     * Adapter over names; each row shows a name with a check mark that follows the NameObject's
     * checked flag, and item ids are row positions.
     */
    public class NameAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            // Reuses a recycled row and its Holder when one is given, and inflates a new row only
            // otherwise.
            if (convertView == null) {
                holder = new Holder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_name, parent, false);
                holder.nameView = view.findViewById(R.id.rowview);
                holder.imageView = view.findViewById(R.id.rowimage);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) convertView.getTag();
            }
            NameObject nameObject = (NameObject) getItem(position);
            holder.nameView.setText(nameObject.getName());
            // Binding a row also sets the ListView's own checked state for that position, so it
            // follows the NameObject flag after any data refresh.
            if (choiceMode != ListView.CHOICE_MODE_NONE) {
                if (nameObject.isChecked()) {
                    holder.nameView.setCheckMarkDrawable(R.drawable.checkmark);
                    listView.setItemChecked(position, true);
                } else {
                    holder.nameView.setCheckMarkDrawable(null);
                    listView.setItemChecked(position, false);
                }
            }
            holder.imageView.setVisibility(View.GONE);
            return view;
        }

        private class Holder {
            public CheckedTextView nameView;
            public ImageView imageView;
        }
    }

    /**
     * Runnable that smooth-scrolls the list to the position given at construction when it runs.
     */
    public class ListViewRunnable implements Runnable {
        private final int position;

        public ListViewRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            listView.smoothScrollToPosition(position);
        }
    }
}
