/*
 * Lets the admin switch each teacher on or off, set the default teacher password and choose
 * whether assignment emails are sent, as one step of the setup flow. The teacher list from
 * mAdmin.getTeachers() is shared by the rows, the toolbar Select All and Unselect All buttons and
 * the active-count checks. Every switch or toolbar action goes through _setActive, which saves the
 * teacher at once and then rebuilds the toolbar. The password is saved only on leaving the screen:
 * onNext and onPrevious both run _validateData before _saveData.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SetupTeacherActivationActivity extends SetupBaseActivity {

    /**
     * Read by the adapter, the toolbar checks and activeTeacherCount, so a change made through
     * _setActive shows everywhere after _updateView.
     */
    private ArrayList<Teacher> mTeachers;
    private ComboBox mPasswordCombo;
    /**
     * Set when any teacher is switched on during this visit and never cleared here; onNext uses it
     * to decide whether to show the sign-in notice.
     */
    private boolean mActivationDirty;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        TextView nameView;
        TextView accountView;
        SwitchCompat statusSwitch;

        private ViewHolder(View itemView) {
            super(itemView);
            this.photoView = itemView.findViewById(R.id.photo);
            this.nameView = itemView.findViewById(R.id.name);
            this.accountView = itemView.findViewById(R.id.account);
            this.statusSwitch = itemView.findViewById(R.id.switch_view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        mHideRightNavButton = true;
        setContentView(R.layout.activity_setup_teacher_activation);
        mNavBar.setTitle(getString(R.string.teacher_activation));

        mTeachers = mAdmin.getTeachers();

        mPasswordCombo = findViewById(R.id.password);
        mPasswordCombo.getEditBox().setInputType(InputType.TYPE_CLASS_TEXT); // so user can see the text
        mPasswordCombo.setText(mAdmin.getDefaultTeacherPassword());

        SwitchCompat sendEmail = findViewById(R.id.send_email);
        sendEmail.setChecked(mAdmin.isSendAssignEmail());
        // Toggling saves the admin and also marks and saves every teacher, all at once, without
        // waiting for Next.
        sendEmail.setOnCheckedChangeListener((button, value) -> {
            mAdmin.setSendAssignEmail(value);
            mAdmin.setDirty(true);
            mAdmin.save();

            for (Teacher teacher : mTeachers) {
                teacher.setDirty(true);
                teacher.save();
            }
        });

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return mTeachers.size();
            }

            @Override
            public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.row_account_switch, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                Teacher teacher = mTeachers.get(position);
                viewHolder.photoView.setVisibility(View.GONE);
                viewHolder.nameView.setText(teacher.getName());
                viewHolder.accountView.setText(teacher.getEmail());
                viewHolder.accountView.setVisibility(View.VISIBLE);
                // Detach the listener of a recycled row before updating the switch
                viewHolder.statusSwitch.setOnCheckedChangeListener(null);
                viewHolder.statusSwitch.setChecked(teacher.isActive());
                // When _canActivate refuses, setChecked(false) fires this same listener again with
                // false, so the teacher goes through _setActive(teacher, false) and _updateToolbar
                // runs twice.
                viewHolder.statusSwitch.setOnCheckedChangeListener((button, value) -> {
                    if (value && !_canActivate(teacher))
                        viewHolder.statusSwitch.setChecked(false);
                    else
                        _setActive(teacher, value);
                    _updateToolbar();
                });
            }
        });

        _updateToolbar();
    }

    private boolean _isPasswordDirty() {
        return !mAdmin.getDefaultTeacherPassword().equals(mPasswordCombo.getText());
    }

    /**
     * The limit check runs first: with a limit of 3 and three teachers active, a fourth is refused
     * with the upgrade prompt and mFetchLicenses is set, before the class check is reached. A
     * teacher with no classes is refused with an alert naming them.
     */
    private boolean _canActivate(Teacher teacher) {
        int maxTeachers = mAccount.getMaxTeachers();
        if (activeTeacherCount() >= maxTeachers) {
            showProRequired(String.format(getString(R.string.you_have_reached_the_limit_of_max_teachers), maxTeachers));
            mFetchLicenses = true;
            return false;
        }
        if (teacher.getClasses().size() == 0) {
            showAlert(String.format(getString(R.string.has_no_classes_assigned), teacher.getName()));
            return false;
        }
        return true;
    }

    /**
     * Only activation sets mActivationDirty, but both directions set the app's fetch-ids flag,
     * which onNext turns into a reset of the user's last download time.
     */
    private void _setActive(Teacher teacher, boolean value) {
        teacher.setActive(value);
        teacher.setDirty(true);
        teacher.save();

        if (value)
            mActivationDirty = true;
        mApp.setFetchIds(true);
    }

    /**
     * True when at least one teacher is off; with an empty list it is false, so no Select All
     * button appears.
     */
    private boolean _canSelectAll() {
        for (Teacher teacher : mTeachers) {
            if (!teacher.isActive())
                return true;
        }
        return false;
    }

    /**
     * True when at least one teacher is on; with a mixed list both buttons are shown.
     */
    private boolean _canUnselectAll() {
        for (Teacher teacher : mTeachers) {
            if (teacher.isActive())
                return true;
        }
        return false;
    }

    private void _updateToolbar() {
        // The buttons are rebuilt from scratch on each call, so one that no longer applies is
        // dropped.
        mToolBar.deleteAllButtons();

        if (_canSelectAll()) {
            // Teachers are activated in list order and the loop stops at the first refusal. With a
            // limit of 2 and A, B, C all off and with classes, A and B are turned on and C ends
            // the loop. Teachers who are already on are checked too, so with A and B on and only C
            // off, A hits the limit and nothing changes.
            mToolBar.addButton(ToolbarButton.Name.SelectAll, (view) -> {
                for (Teacher teacher : mTeachers) {
                    if (_canActivate(teacher))
                        _setActive(teacher, true);
                    else
                        break;
                }
                _updateView();
            });
        }
        if (_canUnselectAll()) {
            // Deactivation has no checks, so every teacher is turned off and saved.
            mToolBar.addButton(ToolbarButton.Name.UnselectAll, (view) -> {
                for (Teacher teacher : mTeachers) {
                    _setActive(teacher, false);
                }
                _updateView();
            });
        }
    }

    private void _updateView() {
        // Rebinding every row makes the switches match the new states. The bind step detaches each
        // listener before calling setChecked, so this refresh does not re-run the toggle logic.
        mRecycler.getAdapter().notifyDataSetChanged();
        _updateToolbar();
    }

    private int activeTeacherCount() {
        int count = 0;
        for (Teacher teacher : mTeachers) {
            if (teacher.isActive())
                count++;
        }
        return count;
    }

    private boolean _validateData() {
        View view = getCurrentFocus();
        if (view != null)
            view.clearFocus();

        // The six-character minimum applies only when the text differs from the saved default. An
        // unchanged default passes even if shorter, while a new "abc12" is refused.
        if (_isPasswordDirty() && mPasswordCombo.getText().length() < 6) {
            showAlert(getString(R.string.default_password_limit));
            return false;
        }
        return true;
    }

    private void _saveData() {
        String password = mPasswordCombo.getText();

        // School settings are posted only when the password changed; school data is posted on
        // every save.
        if (_isPasswordDirty()) {
            mAdmin.setDefaultTeacherPassword(password);
            mAdmin.setDirty(true);
            mAdmin.save();

            getWeb().postSchoolSettings();
        }

        getWeb().postSchoolData();
    }

    @Override
    public boolean canNavigate(boolean next) {
        // Only forward navigation needs at least one active teacher, and going back is always
        // allowed.
        if (next && activeTeacherCount() == 0) {
            showAlert(getString(R.string.you_must_activate_at_least_one_teacher_to_proceed));
            return false;
        }
        return true;
    }

    @Override
    public void onNext() {
        if (_validateData()) {
            _saveData();

            // The fetch-ids flag is set by any _setActive call, here or on the earlier
            // add-teachers screen. When it is set, the user's last download time is reset and the
            // user is saved.
            if (mApp.isFetchIds()) {
                mUser.resetLastDownloadTime();
                mUser.save();
            }

            // The notice appears only if someone was switched on during this visit and at least
            // one teacher is still active. The screen returns once the dialog is dismissed, and
            // returns immediately otherwise.
            if (mActivationDirty && activeTeacherCount() > 0)
                showOkDialog(getString(R.string.selected_teachers_can_now_sign_in), this::returnToUserActivity);
            else
                returnToUserActivity();
        }
    }

    @Override
    public void onPrevious() {
        if (_validateData()) {
            _saveData();
            // Data is saved before going back, so password edits are kept.
            super.onPrevious();
        }
    }
}
