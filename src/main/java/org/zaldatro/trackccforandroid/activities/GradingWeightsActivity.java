/*
 * Shows the grading legends of the current user's school class as a list of weights and, when the
 * account allows customized grading, lets the user edit them. The legends come from the local
 * database, or are built by the class when none are stored. In editable mode each row's focus-loss
 * listener parses the typed value back into its legend and sets mModified or mError. The Done
 * handler reads those shared flags: it first clears focus so the last edit is parsed, rejects
 * totals outside 100 ± 0.05, and saves and posts only when something changed.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.SchoolClass;

public class GradingWeightsActivity extends BaseActivity
{
    private SchoolClass mSchoolClass;
    private ArrayList<GradingLegend> mGradingLegends;
    private boolean mIsEditable;
    /**
     * Set by a row's focus listener only when a parsed weight differs from the stored one; Done
     * saves and posts only when it is true.
     */
    private boolean mModified;
    /**
     * True while the last field that lost focus held text that is not a number; Done refuses to
     * finish while a field has focus and this is set.
     */
    private boolean mError;

    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView index;
        public TextView label;
        public EditText weight;
        public ViewHolder(View v)
        {
            super(v);
            index = (TextView)v.findViewById(R.id.index);
            label = (TextView)v.findViewById(R.id.rowview);
            weight = (EditText)v.findViewById(R.id.grading_weight);
            // The weight field is disabled for read-only accounts even when the editable layout is
            // used.
            weight.setEnabled(App.getInstance().getAccount().isReadOnly() == false);
        }
    }

    /**
     * Sums every legend's current in-memory weight, e.g. 40 + 35 + 25 gives 100.
     */
    private double _totalWeight()
    {
        double total = 0;
        for (GradingLegend legend : mGradingLegends)
            total += legend.getWeight();
        return total;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;
        setContentView(R.layout.activity_grading_weights);

        // Must be set before loadGradingItems, which passes it on when building default legends.
        mIsEditable = mAccount.allowCustomizeGrading();
        mSchoolClass = mApp.getCurrentUser().getSchoolClass();
        loadGradingItems();

        mNavBar.setTitle(getString(R.string.overall_grade_title));

        if (mIsEditable)
        {
            mNavBar.createLeftCancelButton();
            mNavBar.createRightDoneButton();
            setRightButtonOnClickListener(view ->
            {
                View focusView = GradingWeightsActivity.this.getCurrentFocus();
                if (focusView != null)
                {
                    // Clearing focus runs that field's focus listener, so its pending text is
                    // parsed into the legend before the total is checked.
                    focusView.clearFocus();
                    if (mError)
                        return false;
                }
                double totalWeight = _totalWeight();
                // Allows for one-decimal rounding: 33.3 + 33.3 + 33.4 = 100 passes, while 33.3 × 3
                // = 99.9 is rejected.
                if (totalWeight < 99.95 || totalWeight > 100.05)
                {
                    GradingWeightsActivity.this.showConfirmDialog(getString(R.string.grading_weights_error), 1, false, false);
                    return false;
                }

                if(mModified)
                {
                    for (GradingLegend legend : mGradingLegends)
                        legend.save();
                    // Rebuilds the class's grading names from the saved legends before the user
                    // data is sent to the server.
                    mSchoolClass.initGradingNames(mGradingLegends);
                    getWeb().postUserData();
                }

                Intent intent = new Intent(Intent.ACTION_PICK );
                intent.putExtra("modified", mModified);
                GradingWeightsActivity.this.setResult(Activity.RESULT_OK, intent);
                stopActivity();
                return false;
            });
            // Cancel still reports mModified, because edited legends already hold their new
            // weights in memory though none were saved.
            setLeftButtonOnClickListener(view ->
            {
                Intent intent = new Intent(Intent.ACTION_PICK );
                intent.putExtra("modified", mModified);
                GradingWeightsActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                stopActivity();
                return false;
            });
        }
        else
            mNavBar.hideRightButton(true);

        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.grading_weights);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View v = LayoutInflater.from(GradingWeightsActivity.this).inflate(
                        mIsEditable ? R.layout.row_grading_weights_editable : R.layout.row_grading_weights, parent, false);
                return new ViewHolder(v);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int index)
            {
                final ViewHolder viewHolder = ((ViewHolder)holder);
                final GradingLegend legend = mGradingLegends.get(index);
                if (mIsEditable)
                    viewHolder.index.setText(String.valueOf(legend.getType().toInteger() + 1));
                viewHolder.label.setText(legend.getLabel());
                // When every weight is zero the field is left blank instead of showing "0"; "#.#"
                // keeps at most one decimal, so 33.333 shows as "33.3" and 25.0 as "25".
                if (legend.getWeight() == 0 && _totalWeight() == 0)
                    viewHolder.weight.setText(null);
                else
                    viewHolder.weight.setText(new DecimalFormat("#.#").format(legend.getWeight()));
                // The listener is replaced on every bind, so a reused row always writes to the
                // legend it currently shows.
                if (mIsEditable)
                    viewHolder.weight.setOnFocusChangeListener((editView, hasFocus) ->
                    {
                        if (!hasFocus)
                        {
                            String weight = viewHolder.weight.getText().toString().trim();
                            mError = false;
                            double dWeight = 0;
                            // An empty field counts as a weight of 0.
                            if(!weight.isEmpty())
                                try
                                {
                                    dWeight = Utils.parseDouble(weight);
                                }
                                catch (NumberFormatException e)
                                {
                                    GradingWeightsActivity.this.showConfirmDialog(getString(R.string.invalid_number), 1, false, false);
                                    mError = true;
                                    // Returning here leaves the legend unchanged and mError set.
                                    return;
                                }
                            if(dWeight != legend.getWeight())
                            {
                                legend.setWeight(dWeight);
                                legend.setDirty(true);
                                mModified = true;
                            }
                        }
                    });
                else
                {
                    // Read-only rows look like plain text and cannot be focused by touch.
                    viewHolder.weight.setBackgroundColor(Color.TRANSPARENT);
                    viewHolder.weight.setFocusableInTouchMode(false);
                }
            }

            @Override
            public int getItemCount()
            {
                return mGradingLegends.size();
            }
        });
        addToolbarHelp();
    }

    /**
     * Falls back to legends built by the school class when the database has none stored for it.
     */
    private void loadGradingItems()
    {
        mGradingLegends = getDb().loadGradingLegends(mSchoolClass);
        if(mGradingLegends.isEmpty())
            mGradingLegends = mSchoolClass.initCustomGradingLegends(mIsEditable);
    }
}
