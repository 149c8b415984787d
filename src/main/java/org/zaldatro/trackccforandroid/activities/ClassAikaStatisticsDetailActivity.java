/*
 * Lists the recorded Aika entries of one Aika type for the current user's class within the
 * selected period. onCreate maps the intent's list position to a type index through the class's
 * Aika types. It then loads the matching entries from the database and swaps each entry's student
 * id for the class's Student object before sorting them. A Sort toolbar button flips the shared
 * mSortByName flag, re-sorts the same list and refreshes the adapter and status text. An ExportCSV
 * button writes the list to a CSV file named after the type, class and period.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassAikaStatisticsDetailActivity extends PeriodBaseActivity {
	private SchoolClass mClass;
	/**
	 * This is a type index taken from mClass.getAikaTypes(), not the intent position that selects
	 * it.
	 */
	private int mTypeIndex;
	private ArrayList<Aika> mAikas;
	/**
	 * When false, entries sort newest date first. The Sort button toggles it and AikaComparator
	 * reads it.
	 */
	private boolean mSortByName = false;
	private RecyclerView mRecycler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!shouldCreate()) {
			return;
		}
		
		setContentView(R.layout.activity_class_aika_statistics_detail);
		
		Intent intent = getIntent();
		mClass = mApp.getCurrentUser().getSchoolClass();
		int position = intent.getIntExtra("Position", 0);
		// Position defaults to 0, so an intent without that extra selects the class's first Aika
		// type.
		mTypeIndex = mClass.getAikaTypes().get(position);
		// This must be set before _initAikaData, which queries by period, and before the period
		// title is filled in.
		mPeriod = getPeriod();
		
		// This list only holds the place until _initAikaData replaces the reference. The adapter
		// reads the field on every call, so it sees the loaded list without being reattached.
		mAikas = new ArrayList<>();
		
		mNavBar.hideRightButton(true);
		mNavBar.setTitle(mClass.getName());
		
		// Initialize RecyclerView
		mRecycler = findViewById(R.id.aikas);
		mRecycler.setLayoutManager(new LinearLayoutManager(this));
		mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
		mRecycler.setAdapter(new RecyclerView.Adapter() {
			@Override
			public int getItemCount() {
				return mAikas.size();
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View row = inflater.inflate(R.layout.row_class_aika_statistics_detail, parent, false);
				return new ViewHolder(row);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				ViewHolder viewHolder = (ViewHolder)holder;
				Aika aika = mAikas.get(position);

				aika.getStudent().setThumbnailInView(viewHolder.mPhoto);

				// A row with notes shows the name inside the name-and-note group and hides the
				// plain name view; a row without notes does the reverse. Setting both visibilities
				// each time keeps a recycled row from carrying over the other layout.
				if (TextUtils.isEmpty(aika.getNotes())) {
					viewHolder.mNameAndNote.setVisibility(View.GONE);
					viewHolder.mNameText.setVisibility(View.VISIBLE);
					viewHolder.mNameText.setText(aika.getStudent().getName());
				}
				else {
					viewHolder.mNameAndNote.setVisibility(View.VISIBLE);
					viewHolder.mNameText.setVisibility(View.GONE);
					viewHolder.mNameWithNoteText.setText(aika.getStudent().getName());
				}
				viewHolder.mDateText.setText(Dates.toAbbrevMonthString(aika.getDate()));
				viewHolder.mTimeText.setText(aika.getDurationString());
				viewHolder.mNoteText.setText(aika.getNotes());
			}
		});

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(Aika.getString(mTypeIndex, mClass));
		
		TextView period = (TextView)findViewById(R.id.period);
		period.setText(mPeriod.getName());
		
		_initAikaData();

		mToolBar.addButton(ToolbarButton.Name.Sort, view -> {
			// The flag is flipped before sorting because the comparator reads mSortByName on each
			// comparison.
			mSortByName = !mSortByName;
			Collections.sort(mAikas, new AikaComparator());
			mRecycler.getAdapter().notifyDataSetChanged();
			_setStatusText();
		});

		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			String csv = ExportCsv.csvOfAikas(mAikas, mClass);
			ExportCsv.writeCsv(csv,
					Aika.getString(mTypeIndex, mClass) + " - " + mClass.getName() + " - " + mPeriod.getName(),
					this);
		});

		_setStatusText();
	}
	
	private void 
	_setStatusText() {
		// The status text names the current order, so it is refreshed after every toggle as well
		// as at startup.
		setStatusText(getString(mSortByName ? R.string.sorted_by_student : R.string.sorted_by_date));
	}
	
	private void
	_initAikaData() {
		mAikas = getDb().loadAikasByTypeAndPeriod(mClass, mTypeIndex, mPeriod);
		
		// convert student ids to actual student objects
		for (Aika a : mAikas) {
			long studentId = a.getStudentId();
			// The comparator and the row binder both call getStudent() on every entry, so each
			// loaded student id needs a matching student in the class.
			a.setStudent(mClass.findStudent(studentId));
		}
		
		// sort by date
		Collections.sort(mAikas, new AikaComparator());
	}
	
	private static class ViewHolder extends RecyclerView.ViewHolder {
		private final ImageView mPhoto;
		private final LinearLayout mNameAndNote;
		private final TextView mNameText;
		private final TextView mNameWithNoteText;
		private final TextView mDateText;
		private final TextView mTimeText;
		private final TextView mNoteText;

		private
		ViewHolder(View v) {
			super(v);
			mPhoto = v.findViewById(R.id.icon);
			mNameAndNote = v.findViewById(R.id.name_and_note);
			mNameText = v.findViewById(R.id.name);
			mNameWithNoteText = v.findViewById(R.id.name_with_note);
			mDateText = v.findViewById(R.id.date);
			mTimeText = v.findViewById(R.id.time);
			mNoteText = v.findViewById(R.id.note);
		}
	}

	/**
	 * This is an inner class so that each comparison sees the current mSortByName. By name,
	 * entries order by student name through Utils.compare, with ties going newest date first. By
	 * date, entries go newest first, and ties order by name. For example, dates 200 and 100 give
	 * Long.compare(100, 200) = -1, so 200 sorts ahead of 100.
	 */
	private class AikaComparator implements Comparator<Aika> {
		@Override public int
		compare(Aika a1, Aika a2) {
			if (mSortByName) {
				int i = Utils.compare(a1.getStudent().getName(), a2.getStudent().getName());
				if (i != 0) {
					return i;
				}
				return Long.compare(a2.getDate(), a1.getDate());	// reverse order for date sort
			}
			else {
				int i = Long.compare(a2.getDate(), a1.getDate());	// reverse order for date sort
				if (i != 0) {
					return i;
				}
				return Utils.compare(a1.getStudent().getName(), a2.getStudent().getName());
			}
		}
	}
}
