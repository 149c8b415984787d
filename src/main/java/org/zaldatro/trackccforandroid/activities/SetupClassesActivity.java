/*
 * Wizard step where an admin adds and deletes classes by name. Each add is checked against an
 * empty name and an exact duplicate, saved at once and kept sorted in the list. Each delete is
 * confirmed, saved as deleted and removed from the list. canNavigate blocks moving on without any
 * class or while a typed name has not been added, and onNext posts school data and opens the
 * teachers step.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;

public class SetupClassesActivity extends SetupBaseActivity  {
    private ComboBox mNameCombo;
    /**
     * Backs the list; adds, deletes and sorts change this list directly and then refresh the
     * adapter.
     */
    private ArrayList<SchoolClass> mClasses;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageViewEx mDelImage;
        private final TextView mNameText;
        private final ImageViewEx mRedX;

        private ViewHolder(View v) {
            super(v);
            mDelImage = (ImageViewEx) v.findViewById(R.id.delimage);
            mNameText = (TextView) v.findViewById(R.id.rowview);
            mRedX = (ImageViewEx) v.findViewById(R.id.redx);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_setup_classes);

        mNavBar.setTitle(getString(R.string.add_classes));

        mNameCombo = (ComboBox) findViewById(R.id.name);

        mClasses = mAdmin.getClasses();

        mRecycler.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return mClasses.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.row_list_delete, viewGroup, false);
                return new ViewHolder(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                ViewHolder holder = (ViewHolder) viewHolder;
                SchoolClass schoolClass = mClasses.get(i);

                // The row's left image is hidden here; deletion goes through the red X.
                holder.mDelImage.setVisibility(View.GONE);
                holder.mNameText.setText(schoolClass.getName());
                holder.mRedX.setTag(schoolClass);
                holder.mRedX.setOnClickListener(view -> {
                    SchoolClass s = (SchoolClass) view.getTag();
                    // Nothing changes unless the user confirms; the class is saved with its
                    // deleted flag before it is removed from the list.
                    showConfirmDialog(String.format(getString(R.string.delete_name), s.getName()), () -> {
                        s.setDeleted(true);
                        s.save();
                        mClasses.remove(s);
                        mRecycler.getAdapter().notifyDataSetChanged();
                    });
                });
            }
        });

        addToolbarHelp();
    }

    /**
     * Rejects an empty name and any name that exactly matches an existing class, showing an alert.
     * TextUtils.equals is case-sensitive, so "Math" is rejected when "Math" exists but "math" is
     * accepted.
     */
    private boolean _validateData() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        String name = mNameCombo.getText();

        if (name.isEmpty()) {
            showAlert(getString(R.string.fill_class_name));
            return false;
        } else {
            for (SchoolClass c : mClasses) {
                if (android.text.TextUtils.equals(c.getName(), name)) {
                    showAlert(getString(R.string.class_name_already_exists));
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onAdd() {
        if (_validateData()) {
            SchoolClass schoolClass = new SchoolClass();
            // New classes take the admin's current term name.
            schoolClass.setTermName(mUser.getAdmin().getCurrentTermName());
            schoolClass.setName(mNameCombo.getText());
            schoolClass.save();
            mClasses.add(schoolClass);
            // Sorted after each add so the new class appears in order rather than at the end.
            Collections.sort(mClasses, new SchoolClass.Comparator());
            mRecycler.getAdapter().notifyDataSetChanged();
            mNameCombo.setText(null);
            mApp.setFetchIds(true);
        }
    }

    /**
     * Moving forward needs at least one class; in either direction, a name left in the box blocks
     * navigation until the user adds it or clears it.
     */
    @Override
    public boolean canNavigate(boolean forward) {
        if (forward && mClasses.isEmpty()) {
            showAlert(getString(R.string.you_must_add_at_least_one_class_to_proceed));
            return false;
        }

        if (!mNameCombo.getText().isEmpty()) {
            showAlert(getString(R.string.tap_add_or_erase_the_name_to_proceed));
            return false;
        }

        return true;
    }

    @Override
    public void onNext() {
        // School data is posted before the teachers step opens.
        getWeb().postSchoolData();
        startActivity(SetupTeachersActivity.class, null, true);
    }
}
