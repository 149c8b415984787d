package org.zaldatro.trackccforandroid;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Adapter that can size its ListView to the full height of all rows, and redoes that sizing when
 * the data changes.
 */
public abstract class ListViewAdapter extends BaseAdapter {

    /**
     * Sets ListView height dynamically based on the height of the items.
     *
     * Only the first 100 items are measured; later items reuse the last measured height.
     *
     * @param listView to be resized
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean addPagerPadding) {
        ListViewAdapter listAdapter = (ListViewAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // With 120 rows, rows 101 to 120 each add the measured height of row 100.
            if (i < 100) {
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            }
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int padding = 0;
        if (addPagerPadding)
            padding = App.getContext().getResources().getDimensionPixelSize(R.dimen.navbar_height) + App.getContext().getResources().getDimensionPixelSize(R.dimen.status_bar_height);

        Log.d("setLVHeight", String.format("Padding %d", padding));
        // Dividers sit only between rows. For example, 5 rows with 2 px dividers add 8 px. With 0
        // rows, this term is zero.
        int finalHeight = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1)) + padding;
        params.height = finalHeight;
        listView.setLayoutParams(params);

        // These are stored so that dataSetChanged can recompute the height with the same list and
        // padding choice.
        listAdapter.mIsHeightBasedOnChildren = true;
        listAdapter.mListView = listView;
        listAdapter.mAddPagerPadding = addPagerPadding;

        return;
    }

    private ListView mListView;

    // Set once the height has been computed from the children
    private boolean mIsHeightBasedOnChildren;
    private boolean mAddPagerPadding;

    public static View.OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }
    private static View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Disallow the parent from intercepting touches on the ListView
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Height is recomputed before notifying, and only for lists previously sized from their
     * children.
     */
    public void dataSetChanged(boolean updateLayout) {
        if (updateLayout && mIsHeightBasedOnChildren)
            setListViewHeightBasedOnChildren(mListView, mAddPagerPadding);

       notifyDataSetChanged();
    }

    public void dataSetChanged() {
        dataSetChanged(true);
    }
}
