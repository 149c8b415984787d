/*
 * Shows calendar events as a scrolling agenda, grouped under one header per day. onCreate connects
 * the RecyclerView to the inner adapter. It also picks the class list that sets icon colors, based
 * on the scope and the app's role checks. initListItems turns a date-keyed map of events into the
 * flat header and event rows in mListItems, which the adapter reads directly, so it must run
 * before the adapter is asked for its count. Tapping an event row stores the row's date in mDate
 * and calls startEventActivity, which passes scope, event index and student id to EventActivity.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.SchoolClass;

public abstract class EventViewBaseActivity extends EventBaseActivity {

	protected SearchView mSearchView;
	protected RecyclerView mEventView;
	protected ScrollView mScrollView;
	/**
	 * Flat row model shared with the adapter; it stays null until initListItems builds it.
	 */
	protected ArrayList<ListItem> mListItems;
	protected SparseArray<ArrayList<Event>> mEventsByDate;
    /**
     * Created empty in onCreate and searched after mClasses when choosing an icon color, so a
     * class found here gets a palette index that continues past the size of mClasses.
     */
    protected ArrayList<SchoolClass> mOtherClasses;
	/**
	 * Class order here fixes each class's icon color, so reordering this list changes the colors
	 * shown.
	 */
	private ArrayList<SchoolClass> mClasses;
	protected Typeface mMuseoFace;

	/**
	 * Nine ARGB colors picked by class position modulo the array length, so the tenth class wraps
	 * back to the first color.
	 */
	private static final int sIconColors[] = {
			0xff142cb7,
			0xff330977,
			0xff40892c,
			0xfff37f02,
			0xffb70707,
			0xffedb200,
			0xff3b85d2,
			0xff6755d6,
			0xff74ba3d,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shouldCreate()) {
			setContentView(R.layout.activity_calendar);
			mNavBar.hideRightButton(true);

			mSearchView = (SearchView) findViewById(R.id.search);
			mScrollView = (ScrollView) findViewById(R.id.scrollView);

			mEventView = (RecyclerView) findViewById(R.id.eventView);
            mEventView.setLayoutManager(new LinearLayoutManager(this));
			mEventView.addItemDecoration(new DividerItemDecoration(mEventView.getContext(), DividerItemDecoration.VERTICAL));
			mEventView.setAdapter(new RecyclerViewAdapter());

			mMuseoFace = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");

			// Role checks run in this order: the student scope for a student or parent app, then
			// teacher, then admin; any other case gets an empty list, so icon lookups never find a
			// class there.
			if (mScope == Events.Scope.Student && mApp.isStudentOrParent()) {
				Utils.assertTrue(!mAccount.isTeacher());
				if (mStudent == null) {
                    Utils.wtf();
                    return;
                }
				mClasses = mStudent.getClasses();
			} else if (mApp.isTeacher()) {
				// The all-school calendar loads every class from the database; otherwise only the
				// teacher's current classes are used.
				mClasses = mApp.isAllSchoolCalendar() ? getDb().loadAllClasses() : mTeacher.getCurrentClasses();
			} else if (mApp.isAdmin()) {
                mClasses = mAdmin.getCurrentClasses();
            } else {
                Utils.wtf();
                mClasses = new ArrayList<>();
            }
            mOtherClasses = new ArrayList<>();
		}
	}

	/**
	 * Saves mDate to the app first, so EventActivity sees the tapped day. For a valid index, it
	 * makes the event's class the user's current class, except in teacher all-scope mode. The only
	 * out-of-range index it accepts is -1, which is checked by an assert.
	 */
	protected void startEventActivity(int eventIndex) {
		mApp.setDate(mDate);

		// An event missing from mAllEvents reaches here as -1 from indexOf, which falls to the
		// assert branch.
		if (eventIndex >= 0 && eventIndex < mAllEvents.size()) {
			if (mScope == Events.Scope.All && !mApp.isAdmin() && !mApp.isAllSchoolCalendar()){
				// Don't set the current class when viewing all classes in 
				// teacher mode
			} else {
                Event event = mAllEvents.get(eventIndex);
                SchoolClass oldClass = event.getSchoolClass();
                if (oldClass != null) {
                    mUser.setSchoolClass(oldClass);
                 }
			}
		} else {
			Utils.assertTrue(eventIndex == -1);
		}

		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("Scope", Integer.valueOf(mScope.toInteger()));
		values.put("EventIndex", Integer.valueOf(eventIndex));
        // StudentId is added only when a student is set, so the receiver has to handle it being
        // absent.
        if (mStudent != null) values.put("StudentId", mStudent.getLocalId());
		startActivity(EventActivity.class, 0L, values, false);
	}

	/**
	 * Groups events by date int using Event.getEventsByDate and the app's view flags. It walks the
	 * SparseArray keys in ascending order, adding a header row and then one row per event. Dates
	 * with a null or empty list get no header. Two events on one day and one on the next give five
	 * rows: header, event, event, header, event.
	 */
	protected void initListItems(GregorianCalendar startDate, GregorianCalendar endDate, ArrayList<Event> events) {
		mListItems = new ArrayList<ListItem>();

		SparseArray<ArrayList<Event>> eventsByDate = Event.getEventsByDate(startDate, endDate, events,
                mApp.isStudentPrivateCalendar(), mApp.isTeacherAsStudent(),
                mApp.isRegistrationsView(), mStudent);

		for (int i = 0; i < eventsByDate.size(); i++) {
			int dateInt = eventsByDate.keyAt(i);
			ArrayList<Event> dateEvents = eventsByDate.get(dateInt);

			if (dateEvents != null && !dateEvents.isEmpty()) {
				mListItems.add(new ListItem(ListItem.ItemType.Header, dateInt, null));
				for (Event event : dateEvents) {
					mListItems.add(new ListItem(ListItem.ItemType.Event, dateInt, event));
				}
			}
		}
	}

	/**
	 * A row is either a day header, whose event is null, or an event row that carries its own
	 * dateInt for the click handler.
	 */
	protected static class ListItem {
		public enum ItemType {
			Header,
			Event,
		}

		ItemType itemType;
		int dateInt;
		Event event;

		ListItem(ItemType itemType, int dateInt, Event event) {
            this.itemType = itemType;
            this.dateInt = dateInt;
            this.event = event;
		}
	}

	protected class RecyclerViewAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // View types are 0 for a header and 1 for an event; onCreateViewHolder maps these back
            // to ItemType, so the two must stay in sync.
            return mListItems.get(position).itemType == ListItem.ItemType.Header ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = null;

            ListItem.ItemType itemType = (viewType == 0 ? ListItem.ItemType.Header : ListItem.ItemType.Event);

			switch (itemType) {
				case Header:
					v = inflater.inflate(R.layout.row_section_header, parent, false);
					return new HeaderHolder(v);
				default:
					v = inflater.inflate(R.layout.row_event_view, parent, false);
					return new EventHolder(v);
			}
        }

        /**
         * Paints a round badge. Its color comes from the class's position, matched by local id,
         * first in mClasses and then in mOtherClasses. For example, with three classes in mClasses
         * and the event's class second in mOtherClasses, idx is 4 and the color is sIconColors[4].
         * It also writes the class initial, or a person's initials, into the badge text.
         */
        private ShapeDrawable _setIcon(Event event, EventHolder holder) {
			SchoolClass schoolClass = event.getSchoolClass();
			float radius = (float) Utils.dpToPx(36);
			float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
			ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			int idx = -1;
			int color;

			if (schoolClass != null) {
                int nEvents = 0;
                for (SchoolClass cls : mClasses) {
					if (cls.getLocalId()  == schoolClass.getLocalId()) {
						idx = nEvents;
						break;
					}
					nEvents++;
				}
                // nEvents reaches the size of mClasses only if the loop finished without a break,
                // meaning the class was not among the main classes.
                if (nEvents == mClasses.size()) {
                    for (SchoolClass cls : mOtherClasses) {
                        if (cls.getLocalId() == schoolClass.getLocalId()) {
                            idx = nEvents;
                            break;
                        }
                        nEvents++;
                    }
                }
            }

			if (idx >= 0) {
				color = sIconColors[idx % sIconColors.length];
            } else {
				// With no position found, private events are gray, and any other event with a
				// class uses its web id modulo the palette. A web id of 20 gives 20 % 9 = 2.
				// Events with no class use the primary color.
				if (event.isStudentPrivateEvent()) {
					color = getResources().getColor(R.color.lighter_gray);
                } else if (schoolClass != null) {
					color = sIconColors[(int) (schoolClass.getWebId() % sIconColors.length)];
                } else {
					color = getResources().getColor(R.color.colorPrimary);
                }
			}

			d.getPaint().setColor(color);
			holder.iconView.setBackground(d);
			holder.iconView.setTypeface(mMuseoFace);

			String firstName = null, lastName = null;

			// A class gives the first letter of its name. A non-school event without a class uses
			// the user's own initials in other-teacher mode for events that are not other-school
			// events, and for private events. Otherwise it uses the event teacher's initials.
			// School events without a class get no initials.
			if (event.getSchoolClass() != null) {
				firstName = event.getSchoolClass().getName();
			} else if (!event.isSchoolEvent()) {
				if ((mApp.isOtherTeacher() && !event.isOtherSchoolEvent()) || event.isStudentPrivateEvent()) {
					firstName = mUser.getFirstName();
					lastName = mUser.getLastName();
				} else if (event.getTeacher() != null) {
					firstName = event.getTeacher().getFirstName();
					lastName = event.getTeacher().getLastName();
				}
			}

			StringBuilder initials = new StringBuilder();
			if (firstName != null) initials.append(firstName.charAt(0));
			if (lastName != null) initials.append(lastName.charAt(0));
			holder.iconView.setText(initials);

			return d;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

			final ListItem item = mListItems.get(position);

            switch (item.itemType) {
				case Header:
					HeaderHolder headerHolder = (HeaderHolder)viewHolder;
					headerHolder.dateView.setText(Dates.toWeekdayString(Utils
                            .dateFromDateInt(item.dateInt)
                            .getTimeInMillis()));
					int color;
					// Headers for days before today are drawn in light gray; today and later are
					// drawn in black.
					if (item.dateInt < mTodayDateInt) {
						color = getResources().getColor(R.color.lighter_gray);
						headerHolder.dateView.setTextColor(color);
					} else {
						color = getResources().getColor(R.color.black);
						headerHolder.dateView.setTextColor(color);
					}
					headerHolder.dateView.setTypeface(Typeface.DEFAULT_BOLD);
					break;

				case Event:
					EventHolder eventHolder = (EventHolder)viewHolder;

					Event event = item.event;
					_setIcon(event, eventHolder);

					String className = null;
                    String teachers = null;

					SchoolClass schoolClass = event.getSchoolClass();

                    // The class line shows the class name, plus the teacher list for admins.
                    // Without a class, it shows the user's name or the event teacher's name. Empty
                    // or null text hides the view with GONE, so it takes no space.
                    if (schoolClass != null) {
                        className = schoolClass.getName();
                        if (mApp.isAdmin()) {
                            teachers = mAdmin.getClassTeacherList(schoolClass);
                        }
                    } else if (event.getTeacher() != null && !event.isSchoolEvent()) {
						if (mApp.isOtherTeacher() && !event.isOtherSchoolEvent()) {
							className = mUser.getName();
                        } else {
                            className = event.getTeacher().getName();
                        }
					}

					eventHolder.classView.setText(className);
					eventHolder.classView.setVisibility((!TextUtils.isEmpty(className) ? View.VISIBLE : View.GONE));

					eventHolder.teachersView.setText(teachers);
					eventHolder.teachersView.setVisibility((!TextUtils.isEmpty(teachers) ? View.VISIBLE : View.GONE));

					eventHolder.titleView.setText(event.getTitle());
					// Each branch sets the visibility of all three time views, because holders are
					// recycled: a view hidden for one row must be shown again for another. Start
					// and end times are added to the millisecond value of the event's date before
					// formatting.
					if (!event.isAllDay()) {
						long dateMilli = Utils.dateFromDateInt(event.getDateInt()).getTimeInMillis();

						String startTime = Dates.toShortTimeString(dateMilli + event.getStartTime());

						// When start equals end, the event shows one time instead of a start and
						// end pair.
						if (event.getStartTime() == event.getEndTime()) {
							eventHolder.singleTimeView.setText(startTime);
							eventHolder.singleTimeView.setVisibility(View.VISIBLE);
							eventHolder.startTimeView.setVisibility(View.GONE);
							eventHolder.endTimeView.setVisibility(View.GONE);
						} else {
							eventHolder.singleTimeView.setVisibility(View.GONE);
							eventHolder.startTimeView.setText(startTime);
							eventHolder.startTimeView.setVisibility(View.VISIBLE);
							String endTime = Dates.toShortTimeString(dateMilli + event.getEndTime());
							eventHolder.endTimeView.setText(endTime);
							eventHolder.endTimeView.setVisibility(View
                                    .VISIBLE);
						}

					} else {
						eventHolder.singleTimeView.setVisibility(View.VISIBLE);
						eventHolder.singleTimeView.setText(R.string.all_day);
						eventHolder.startTimeView.setVisibility(View.GONE);
						eventHolder.endTimeView.setVisibility(View.GONE);
					}

					// The index passed on is the event's position in mAllEvents, not the row
					// position, because the rows also include day headers.
					eventHolder.itemView.setOnClickListener(view -> {

                        mDate = Utils.dateFromDateInt(item.dateInt);
                        int position1 = mAllEvents.indexOf(item.event);
                        startEventActivity(position1);

                    });
					break;
			}
        }

        private class HeaderHolder extends RecyclerView.ViewHolder {
            TextView dateView;

            HeaderHolder(View itemView) {
                super(itemView);
                dateView = (TextView) itemView.findViewById(R.id.section);
            }
        }

        private class EventHolder extends RecyclerView.ViewHolder{
			TextView iconView;
            TextView classView;
            TextView titleView;
            TextView teachersView;
            TextView singleTimeView;
            TextView startTimeView;
            TextView endTimeView;

            EventHolder(View itemView) {
                super(itemView);
				iconView = (TextView) itemView.findViewById(R.id.icon);
				classView = (TextView) itemView.findViewById(R.id.class_name);
				titleView = (TextView) itemView.findViewById(R.id.title);
				teachersView = (TextView) itemView.findViewById(R.id.teachers);
                singleTimeView = (TextView) itemView.findViewById(R.id.single_time);
                startTimeView = (TextView) itemView.findViewById(R.id.start);
                endTimeView = (TextView) itemView.findViewById(R.id.end);
            }
        }
    }
}
