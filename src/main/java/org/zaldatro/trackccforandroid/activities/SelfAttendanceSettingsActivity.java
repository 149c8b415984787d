/*
 * Lets the user switch self-reported attendance on or off for each class, set its QR code and its
 * check-in and check-out question options, and then saves the changed classes. _initItemList
 * flattens the classes into Item rows. The adapter maps each Item.Type to one of four row layouts.
 * Switch listeners edit the SchoolClass objects, mark them dirty and rebuild the list through
 * _initView. The back button and the question-options rows both call _saveChanges, which checks
 * and saves dirty classes before posting user data.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.OmitLastDividerItemDecoration;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;

public class SelfAttendanceSettingsActivity extends BaseActivity {

    /**
     * One row of the list: the kind of row and the class it edits; Help rows carry a null class.
     */
    public static class Item {
        /**
         * The ordinal serves as the RecyclerView view type, and _rowType turns it back into a
         * constant with values(), so both sides agree as long as they use this same enum.
         */
        public enum Type {
            AttendanceQR,
            AttendanceQRCode,
            CheckinQuestions,
            CustomizeCheckinQuestions,
            CheckoutQuestions,
            CustomizeCheckoutQuestions,
            Help
        }
        public Type type;
        public SchoolClass schoolClass;

        public Item(Type t, SchoolClass c) {
            type = t;
            schoolClass = c;
        }
    }

    /**
     * Layout families; several Item types share one, e.g. AttendanceQR, CheckinQuestions and
     * CheckoutQuestions all render as a switch row.
     */
    public enum RowType {Switch, Combo, Arrow, Help}

    private RecyclerView mRecycler;
    private ArrayList<SchoolClass> mClasses;
    private ArrayList<Item> mItems;
    /**
     * When false, switches are made unclickable and the QR-code box tap-only, so the screen
     * becomes read-only.
     */
    private boolean mIsEnabled;
    private Teacher mTeacher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_self_attendance_settings);
        mTeacher = mApp.getCurrentUser().getTeacher();
        // Read once here; the adapter checks it on every bind.
        mIsEnabled = mAccount.allowCustomizeSelfAttendance();

        mNavBar.setTitle(getString(R.string.self_reported_attendance_title));
        mNavBar.hideRightButton(true);

        // Leaving the screen runs the save; if a dirty class has QR on but no code, _saveChanges
        // shows an alert and returns false.
        setLeftButtonOnClickListener(view -> _saveChanges());

        // Admins get all their classes, teachers only their current ones; this list drives both
        // the rows and the save loop.
        mClasses = mApp.isAdmin() ? mUser.getAdmin().getClasses() : mUser.getTeacher().getCurrentClasses();

        _initItemList();

        mRecycler = (RecyclerView) findViewById(R.id.items);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new OmitLastDividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());

        addToolbarHelp();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // mRefresh is set when a question editor is opened from this screen, so coming back
        // rebuilds the rows once in case the questions changed.
        if (mRefresh) {
            _initView();
            mRefresh = false;
        }
    }

    /**
     * Rebuilds mItems from scratch from the current class flags. Every class gets a header switch,
     * and the detail rows follow only when the class has both self-attendance and QR on. Example:
     * a class with QR on, check-in questions on, the checkout view enabled and checkout questions
     * off yields header, QR code, check-in switch, check-in options and checkout switch, five
     * rows; a class with QR off yields only its header.
     */
    private void _initItemList() {
        _verifySettings();

        mItems = new ArrayList<>();
        boolean hasAttend = false;

        for (SchoolClass c : mClasses) {
            mItems.add(new Item(Item.Type.AttendanceQR, c));
            if (c.isSelfAttendance() && c.isAttendanceQR()) {
                mItems.add(new Item(Item.Type.AttendanceQRCode, c));
                mItems.add(new Item(Item.Type.CheckinQuestions, c));
                if (c.isCheckinQuestions()) {
                    mItems.add(new Item(Item.Type.CustomizeCheckinQuestions, c));
                }
                // Checkout rows depend on a teacher-wide setting, not on the class.
                if (mTeacher.getSettings().isShowCheckoutView()) {
                    mItems.add(new Item(Item.Type.CheckoutQuestions, c));
                    if (c.isCheckoutQuestions()) {
                        mItems.add(new Item(Item.Type.CustomizeCheckoutQuestions, c));
                    }
                }
                hasAttend = true;
            }
        }

        // A single Help row ends the list, and only when at least one class is expanded.
        if (hasAttend) {
            mItems.add(new Item(Item.Type.Help, null));
        }
    }

    /**
     * Called from switch listeners; the rebuild and notifyDataSetChanged are posted to run 100 ms
     * later on the main thread rather than inside the callback that triggered them.
     */
    private void _initView() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            _initItemList();
            mRecycler.getAdapter().notifyDataSetChanged();
        }, 100);
    }

    /**
     * Maps a view type, which is an Item.Type ordinal, to its layout family; any value not listed
     * falls through to Help.
     */
    private RowType _rowType(int itemType) {
        switch (Item.Type.values()[itemType]) {
            case AttendanceQR:
            case CheckinQuestions:
                return RowType.Switch;

            case AttendanceQRCode:
                return RowType.Combo;

            case CustomizeCheckinQuestions:
            case CustomizeCheckoutQuestions:
                return RowType.Arrow;

            case CheckoutQuestions:
                return RowType.Switch;

            case Help:
            default:
                return RowType.Help;
        }
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Each holder keeps only the widget its row type uses and leaves the others null; the bind
         * code relies on the view type to know which one is set. It is also the ComboBox listener
         * for the QR-code row and finds the class through the combo's tag.
         */
        private class ViewHolder extends RecyclerView.ViewHolder  implements ComboBox.ComboBoxListener {
            private final SwitchCompat mSwitch;
            private final ComboBox mComboBox;
            private final TextView mTextView;
            private TextWatcher mWatcher;

            public ViewHolder(View v, SwitchCompat sw, ComboBox cb, TextView tv) {
                super(v);
                mSwitch = sw;
                mComboBox = cb;
                mTextView = tv;
            }

            @Override
            public void cbOnEditDone(ComboBox cb, TextView editView, int version) {
                SchoolClass schoolClass = (SchoolClass) cb.getTag();
                if (schoolClass != null) {
                    schoolClass.setAttendanceQRCode(editView.getText().toString().trim());
                    schoolClass.setDirty(true);
                }
            }

            @Override
            public void cbOnButtonClicked(ComboBox cb, ImageViewEx button) {
                SchoolClass schoolClass = (SchoolClass) cb.getTag();
                HashMap<String, Object> extras = new HashMap<>();
                // The class QR code is URL-encoded and appended as the data parameter, so the web
                // view shows that code as a 300x300 QR image.
                extras.put("URL", "https://api.qrserver.com/v1/create-qr-code/?size=300x300&format=svg&qzone=5&data=" + Uri.encode(schoolClass.getAttendanceQRCode()));
                startActivity(WebViewActivity.class, extras, true);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Because the ordinal is the view type, holders are reused only between rows of the
            // same Item.Type.
            return mItems.get(position).type.ordinal();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;
            SwitchCompat sw = null;
            ComboBox cb = null;
            TextView tv = null;

            switch (_rowType(viewType)) {
                case Switch:
                    row = inflater.inflate(R.layout.row_switch, parent, false);
                    sw = (SwitchCompat) row.findViewById(R.id.switch_view);
                    // Only the per-class header switch is bold and flush left; question switches
                    // are indented by 20.
                    sw.setTypeface(null, (Item.Type.values()[viewType] == Item.Type.AttendanceQR) ? Typeface.BOLD : Typeface.NORMAL);
                    Utils.setIndent(sw, (Item.Type.values()[viewType] == Item.Type.AttendanceQR) ? 0 : 20);
                    break;

                case Combo:
                    row = inflater.inflate(R.layout.row_combo, parent, false);
                    cb = (ComboBox) row.findViewById(R.id.cb_box);
                    cb.setTitleText(getString(R.string.qr_code));
                    Utils.setIndent(cb, 24);
                    break;

                case Help:
                    row = inflater.inflate(R.layout.row_help, parent, false);
                    tv = (TextView) row.findViewById(R.id.rowview);
                    // The help text is built from two string resources as dash-prefixed lines.
                    tv.setText("- " + getString(R.string.self_attendance_help_1) + "\n" + "- " + getString(R.string.self_attendance_help_2));
                    break;

                case Arrow:
                default:
                    row = inflater.inflate(R.layout.row_single_left, parent, false);
                    tv = (TextView) row.findViewById(R.id.rowview);
                    tv.setText(R.string.options);
                    tv.setTypeface(null, Typeface.NORMAL);
                    Utils.setIndent(tv, 40);
                    break;
            }

            return new ViewHolder(row, sw, cb, tv);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder) holder;
            Item item = mItems.get(vh.getAdapterPosition());
            SchoolClass schoolClass = item.schoolClass;
            SwitchCompat sw = vh.mSwitch;

            // Only switch rows have a switch; other rows skip this.
            if (sw != null) {
                sw.setClickable(mIsEnabled);
            }

            switch (item.type) {
                case AttendanceQR:
                    sw.setText(schoolClass.getName());
                    // The old listener is cleared before setChecked so that binding a recycled row
                    // does not fire the previous row's listener and change a class.
                    sw.setOnCheckedChangeListener(null);
                    sw.setChecked(schoolClass.isAttendanceQR());
                    // Turning the header on sets self-attendance and QR together, which is what
                    // _initItemList needs to expand the class; turning it off collapses the class.
                    sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        schoolClass.setSelfAttendance(isChecked);
                        schoolClass.setAttendanceQR(isChecked);
                        schoolClass.setDirty(true);
                        _initView();
                    });
                    break;

                case CheckinQuestions:
                case CustomizeCheckinQuestions:
                    if (item.type == Item.Type.CheckinQuestions) {
                        sw.setText(R.string.ask_questions_at_check_in);
                        sw.setOnCheckedChangeListener(null);
                        sw.setChecked(schoolClass.isCheckinQuestions());
                        sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            schoolClass.setCheckinQuestions(isChecked);
                            schoolClass.setDirty(true);
                            AttendanceQuestion.ensure(schoolClass, false, true);
                            _initView();
                        });
                    } else {
                        vh.mTextView.setText(R.string.configure_yes_no_questions);
                        // The options row opens the question editor only after _saveChanges
                        // succeeds. The extras pass the class local id and whether checkout
                        // questions are being edited; in this branch checkout is always false.
                        // Setting mRefresh makes onStart rebuild the list on return.
                        holder.itemView.setOnClickListener(view -> {
                            boolean checkout = (item.type == Item.Type.CustomizeCheckoutQuestions);
                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("ClassId", schoolClass.getLocalId());
                            extras.put("Checkout", checkout);
                            if (_saveChanges()) {
                                AttendanceQuestion.ensure(schoolClass, checkout, true);
                                startActivity(EditAttendanceQuestionsActivity.class, extras, true);
                                mRefresh = true;
                            }
                        });
                    }
                    break;

                case CheckoutQuestions:
                case CustomizeCheckoutQuestions:
                    if (item.type == Item.Type.CheckoutQuestions) {
                        sw.setText(R.string.ask_questions_at_check_out);
                        sw.setOnCheckedChangeListener(null);
                        sw.setChecked(schoolClass.isCheckoutQuestions());
                        sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            schoolClass.setCheckoutQuestions(isChecked);
                            schoolClass.setDirty(true);
                            AttendanceQuestion.ensure(schoolClass, true, true);
                            _initView();
                        });
                    } else {
                        vh.mTextView.setText(R.string.configure_yes_no_questions);
                        // Same flow as the check-in options row, with checkout evaluating to true
                        // here.
                        holder.itemView.setOnClickListener(view -> {
                            boolean checkout = (item.type == Item.Type.CustomizeCheckoutQuestions);
                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("ClassId", schoolClass.getLocalId());
                            extras.put("Checkout", checkout);
                            if (_saveChanges()) {
                                AttendanceQuestion.ensure(schoolClass, checkout, true);
                                startActivity(EditAttendanceQuestionsActivity.class, extras, true);
                                mRefresh = true;
                            }
                        });
                    }
                    break;

                case AttendanceQRCode:
                    ComboBox cb = vh.mComboBox;
                    cb.setText(schoolClass.getAttendanceQRCode());
                    // The tag links the combo back to its class for the ComboBox callbacks.
                    cb.setTag(schoolClass);
                    EditText edit = cb.getEditBox();
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    cb.setListener(vh);
                    if (mIsEnabled) {
                        // Holders are recycled, so the watcher from an earlier bind is removed
                        // before a new one is added; otherwise watchers would pile up on the same
                        // EditText.
                        if (vh.mWatcher != null) {
                            edit.removeTextChangedListener(vh.mWatcher);
                        }
                        vh.mWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                            @Override
                            public void afterTextChanged(Editable editable) {
                                // The QR preview button is shown only while the box holds text.
                                cb.getButton().setVisibility(android.text.TextUtils.isEmpty(editable) ? View.INVISIBLE : View.VISIBLE);
                            }
                        };
                        edit.addTextChangedListener(vh.mWatcher);
                    } else {
                        // Read-only mode: the box cannot be edited, and the preview button shows
                        // only if the class already has a code.
                        cb.setTapOnly(true);
                        cb.getButton().setVisibility((!android.text.TextUtils.isEmpty(schoolClass.getAttendanceQRCode())) ? View.VISIBLE : View.INVISIBLE);
                    }
                    break;

                case Help:
                default:
                    break;
            }

            _verifySettings();
        }
    }

    private void _verifySettings() {
    }

    /**
     * Stops at the first dirty class that has QR on but an empty code, shows an alert naming it
     * and returns false; dirty classes earlier in the list have already been saved by then.
     * Otherwise it saves every dirty class, posts user data once if anything was saved, and
     * returns true even when nothing changed.
     */
    private boolean _saveChanges() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        _verifySettings();

        boolean save = false;
        for (SchoolClass c : mClasses) {
            if (c.isDirty()) {
                if (c.isAttendanceQR() && TextUtils.isEmpty(c.getAttendanceQRCode())) {
                    showAlert(getString(R.string.enter_qr_code) + " " + c.getName());
                    return false;
                }
                c.save();
                save = true;
            }
        }

        if (save) {
            getWeb().postUserData();
        }
        return true;
    }
}
