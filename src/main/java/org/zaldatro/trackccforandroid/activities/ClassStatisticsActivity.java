package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl.NavigationItem;

/**
 * Base for per-class statistics screens, filtered by a period and an optional type. The statistics
 * are computed on a background thread.
 */
public abstract class ClassStatisticsActivity extends StudentPickerActivity implements NavigationControl.NavigationListener {

    protected NavigationControl     mPeriodControl;
    protected NavigationControl     mTypeControl;
    protected ArrayList<NavigationItem>
                                    mPeriodItems;
    protected ArrayList<NavigationItem>
                                    mTypeItems;
    protected Period                mPeriod;
    protected String                mTypeString;


    protected static final int  PERIODS_ACTIVITY = 1;

    /*
        Extensions of this class need to implement the following virtual methods.
     */

    // Layout resource.
    abstract int getLayoutResource();

    // In a loop through all students, calculate stats based on current type and period.
    abstract void initStatistics( ArrayList<Student> students );

    // After the background thread has completed, updated fields as required, based on the results of initStatistics.
    abstract void postInitStatistics();

    // For extensions which have a type control.
    abstract void initTypeData();
    abstract void setType( Object tag );

    // Whether there is a record for the specified period.
    abstract boolean hasRecord( Period period );

    // Activity opened for a selected student.
    abstract Class<?> getNextActivityClass();

    // List adapter for the students.
    abstract ListAdapter getStudentListAdapter();


    /*
        End of section of virtual methods.
     */

    boolean                     inInitData;
    boolean                     mInitDataPending;

    @Override
    protected void onPhotoDownload(Intent intent) {}

    protected void initData()
    {
        // A call made while a computation is still running is logged and remembered, and a new run
        // starts once the current one completes. The flags are only read and written on the main thread.
        if (!inInitData) {

            Utils.assertTrue( Utils.isMainThread() );

            inInitData = true;

            mClass.loadPeriodStudents( mPeriod );

            // Copy the students so the background thread works on its own list.

            final ArrayList<Student> students = new ArrayList<>(mClass.getStudents());

            showProgress();

            new Thread( ()-> {

                // Locks on the activity, so the type data and statistics of two runs never build
                // at the same time.
                synchronized (this) {

                    initTypeData();

                    // This runs in seperate thread to take ui thread back.

                    initStatistics( students );
                }

                runOnUiThread( ()-> {
                    // Cleared only after the results are posted, so the next initData call starts
                    // a new run.
                    inInitData = false;

                    hideProgress();
                    postInitStatistics();
                    initTypeControl();

                    ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();

                    if (mInitDataPending) {
                        mInitDataPending = false;
                        initData();
                    }
                });
            }).start();
        } else {

            mInitDataPending = true;

            Log.e( "InitData", "Blocked re-entrancy" );
        }
    }

    // The period to use is set to the selected period if selectedPeriodName is in the list of periods, otherwise defaults to all.
    protected void initPeriods( String selectedPeriodName )
    {
        // Refresh the periods, in case updated.
        mClass.getTeacher().reloadPeriods();

        // Copied so that adding the all-periods entry does not change the teacher's list.
        ArrayList<Period> periods = new ArrayList<>(mClass.getTeacher().getPeriods());

        // An all-periods entry at index 0, spanning distant past to distant future. It stays
        // selected when no name matches, e.g. when selectedPeriodName is null.
        periods.add( 0, mPeriod = new Period( mClass.getTeacher(), getString(R.string.all_periods), mClass.getTermName(), Calendars.distantPast(), Calendars.distantFuture() ) );

        for (Period period : periods) {
            // The first match wins. The all-periods entry is checked first, so it wins over a real
            // period with the same name.
            if (period.getName().equals( selectedPeriodName )) {
                mPeriod = period;
                break;
            }
        }

        mPeriodItems.clear();

        for (Period period : periods) {
            mPeriodItems.add( new NavigationControl.NavigationItem(period.getName(), period) );
        }

        mPeriodControl.setItems( mPeriodItems );
        mPeriodControl.setListener( this );
        // mPeriod always comes from this list, so the index is never -1.
        mPeriodControl.setSelected( periods.indexOf( mPeriod ) );
    }

    protected void initTypeControl()
    {
        // Null when the layout has no R.id.type; then there is no type control to fill.
        if (null != mTypeControl) {

            mTypeControl.setItems( mTypeItems );
            mTypeControl.setListener( this );
            mTypeControl.setSelected( getTypeIndex( mTypeString, mTypeItems ) );
        }
    }

    /**
     * Returns the index of the first title equal to typeToSelect, else 0. For example, titles [A,
     * B, C] with "B" give 1, and with "D" give 0.
     */
    protected int getTypeIndex( String typeToSelect, ArrayList<NavigationItem> types )
    {
        int selectedIndex = 0;

        for (int i = 0; i < types.size(); ++i) {

            if (Utils.equals( types.get( i ).title, typeToSelect )) {
                selectedIndex = i;
                break;
            }
        }

        return selectedIndex;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        if (!shouldCreate()) {

            return;
        }

        setContentView( getLayoutResource() );

        mPeriodControl = (NavigationControl) findViewById( R.id.period );

        mPeriodItems = new ArrayList<>();

        // Sets mPeriod, which initData in onStart needs.
        initPeriods( getString(R.string.all_periods) );

        // Sorts the class's own list in place. startNextActivity picks the student by position in
        // this order.
        Collections.sort( mClass.getStudents(), new Student.Comparator() );

        mStudentList.setAdapter( getStudentListAdapter() );

        mTypeControl = (NavigationControl) findViewById( R.id.type );

        mTypeItems = new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();

        initData();
    }

    @Override
    public void stopActivity () {

        if (null != getDb()) {

            // Reloads the class's students, replacing those loaded for the selected period in
            // initData.
            mClass.loadStudents();
        }

        super.stopActivity();
    }

    /**
     * implementation of NavigationListener
     */
    public void onChanged( NavigationControl control, NavigationItem item ) {

        if (control == mPeriodControl) {
            mPeriod = (Period) item.tag;
        } else if (control == mTypeControl) {
            mTypeString = item.title;
            setType( item.tag );
        } else {

            Utils.wtf();
        }

        initData();
    }

    @Override
    protected void startNextActivity( int position )
    {
        HashMap<String, Object> args = new HashMap<>();
        args.put( "ClassId", mClass.getLocalId() );
        args.put( "Position", position );
        // The period goes by name. The next activity returns it as the "Period" extra, which
        // onActivityResult selects again.
        args.put( "Period", mPeriod.getName() );

        mRefresh = true;

        // The next activity needs the correct class.
        mApp.getCurrentUser().setSchoolClass( mClass );

        // Launch activity for selected student
        if (position >= 0 && position < mClass.getStudents().size()) {
            mApp.getCurrentUser().setStudent( mClass.getStudents().get( position ) );
        }

        startActivityForResult( getNextActivityClass(), 4, position, args, true );
    }

    @Override
    protected void onStudentsSorted() {

        initData();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        // With no result data, the period list and the selection stay as they are.
        if (null != data)
        {
            // Refresh the periods, selecting the period returned by the next activity.

            initPeriods( data.getStringExtra( "Period" ) );
        }
    }

    @Override
    public void onDataDownload( Intent intent )
    {
        initData();
    }

}
