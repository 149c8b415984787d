/*
 * A single-row ListView that shows only the currently selected NavigationItem, with back and next
 * arrows to step through the list and a tappable caption that opens a chooser dialog. mItems and
 * mSelected are shared by the arrows, the dialog and the public setters. Every change of selection
 * goes through reload(), which rebuilds the row from those two fields. Arrow and dialog changes
 * also notify mListener, but setItems and setSelected do not. The inflated XML attributes set
 * whether arrows show, whether stepping wraps around, which side each arrow sits on, the prompt
 * text and the dialog title.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.BaseActivity;

public class NavigationControl extends ListView {

    /***************************** Static Nested class **************************/

    public interface NavigationListener {
        /**
         * Called after the user changes the selection with an arrow or the dialog, with the item
         * that is now selected.
         */
        void onChanged(NavigationControl control, NavigationItem item);
    }

    /***************************** Static Nested class **************************/

    public static class NavigationItem {
        public String title;
        /**
         * Opaque value carried with the item; the control never reads it.
         */
        public Object tag;

        public NavigationItem(final String title, final Object tag) {
            this.title = title;
            this.tag = tag;
        }
    }

    /***************************** Static Nested class **************************/

    public static class DialogAdapter extends ArrayAdapter<NavigationItem> {
        private final int[]              mIconIds;
        private final int[]              mColorIds;
        private final ArrayList<NavigationItem> mItems;
        /**
         * A value outside 0..size-1, such as the -1 passed from the caption dialog, leaves every
         * row unchecked.
         */
        private final int                mSelectedPosition;

        public DialogAdapter(final Context context, final int resource, final int textViewResourceId,
                    final int [] iconIds, final ArrayList<NavigationItem> items, final int [] colorIds, final int selectedPosition) {
            super(context, resource, textViewResourceId, items);

            this.mIconIds         = iconIds;
            this.mItems           = items;
            this.mColorIds        = colorIds;
            this.mSelectedPosition   = selectedPosition;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
                final LayoutInflater inflater = (LayoutInflater)App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A fresh row is inflated on every call and convertView is ignored; the icon
                // layout is chosen only when an icon array was given.
                final View view = inflater.inflate(this.mIconIds != null? R.layout.row_dialog_icon : R.layout.row_dialog, null);
                final boolean selected = position == this.mSelectedPosition;
                final CheckedTextView checkedTextView = view.findViewById(R.id.title);
                
                checkedTextView.setText(this.mItems.get(position).title);
                checkedTextView.setChecked(selected);
                // Icon and colour arrays may be shorter than the item list; rows past their end
                // simply keep the layout's defaults.
                if ( this.mIconIds != null && position<this.mIconIds.length )
                    ((ImageView)view.findViewById(R.id.rowimage)).setImageResource(mIconIds[position]);
                if (selected) 
                    checkedTextView.setCheckMarkDrawable(R.drawable.checkmark);
                if (this.mColorIds != null && position<this.mColorIds.length)
                    checkedTextView.setTextColor(App.getContext().getResources().getColor(mColorIds[position]));

                return view;
        }
    }

    /***************************** State Variables       **************************/

    private boolean                          mCircular;
    /**
     * When true, the back and next arrows swap sides (back uses rtarrow, next uses ltarrow).
     */
    private boolean                          mReverse;
    private boolean                          mArrows = true;
    private String                           mPrompt;
    private String                           mDialogTitle;
    private ArrayList<NavigationItem>        mItems;
    /**
     * Index into mItems of the one item shown; kept in 0..size-1 by the arrow handlers.
     */
    private int                              mSelected;
    private Context                          mContext;
    private NavigationListener               mListener;

    /***************************** Constructors          **************************/

    public NavigationControl(final Context context) {
        super(context);

        init(context);
    }

    public NavigationControl(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationControl);
        // Indices follow the attribute order of R.styleable.NavigationControl
        for ( int i = 0, n = a.getIndexCount(); i < n; i++ )
        {
            final int attr = a.getIndex(i);
            switch (attr)
            {
                case 0:  mArrows   = a.getBoolean(attr, true);  break;
                case 1: mCircular = a.getBoolean(attr, false); break;
                case 2:   mDialogTitle = a.getString(attr);         break;
                case 3:   mPrompt  = a.getString(attr);         break;
                case 4:   mReverse   = a.getBoolean(attr, false); break;
            }
        }
        a.recycle();

        init(context);
    }

    public NavigationControl(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // This constructor takes only the prompt, read as an un-namespaced raw attribute; arrows
        // keep their default of true, and circular and reverse stay false.
        mPrompt  = attrs.getAttributeValue(null, "prompt");

        init(context);
    }

    /***************************** Public Methods        **************************/

    public NavigationListener getListener() {
        return mListener;
    }

    public void setListener(final NavigationListener mListener) {
        this.mListener = mListener;
    }

    public ArrayList<NavigationItem> getItems() {
        return mItems;
    }

    /**
     * Replacing the list always resets the selection to the first item and redraws, without
     * calling the listener.
     */
    public void setItems(final ArrayList<NavigationItem> items) {
        mItems    = items;
        mSelected = 0;
        reload();
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(final int selected) {
        setSelected(selected, true);
    }

    /**
     * Pass reload=false to batch several changes before a single reload(); the index is stored
     * unchecked, and the listener is not called.
     */
    public void setSelected(final int selected, final boolean reload) {
        mSelected = selected;
        if ( reload )
            reload();
    }

    @Override
    public NavigationItem getSelectedItem() {
        // With an empty list or an out-of-range index, ArrayList.get throws
        // IndexOutOfBoundsException.
        return mItems.get(mSelected);
    }

    /**
     * Relies on the adapter installed in init being a ListViewAdapter; the cast fails if
     * setAdapter is called with any other adapter.
     */
    public void reload() {
        ((ListViewAdapter)getAdapter()).dataSetChanged();
    }

    /***************************** Private Methods       **************************/

    private void init(final Context context) {
        mContext = context;
        mItems     = new ArrayList<>();
        mSelected  = 0;

        setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                // At most one row: the list never shows more than the selected item, and shows
                // nothing when mItems is empty.
                return mItems.size()>0? 1 : 0;
            }

            @Override
            public Object getItem(final int position) {
                // position is ignored because the only row always stands for mItems[mSelected].
                return mItems.get(mSelected);
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The prompt layout is used only when a prompt is set and there is something to
                // choose between.
                final boolean hasPrompt = !TextUtils.isEmpty(mPrompt) && mItems.size()>1;
                final LayoutInflater inflater = (LayoutInflater)NavigationControl.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                final View view = inflater.inflate(hasPrompt? R.layout.row_navigation_prompt : R.layout.row_navigation, parent, false);

                NavigationItem item = (NavigationItem) getItem(position);
                TextView caption = view.findViewById(R.id.rowview);
                caption.setText(item.title);
                // With a single item the caption is not tinted and has no click handler, so no
                // chooser can open.
                if ( mItems.size()>1 ) {

                    caption.setTextColor(ContextCompat.getColor(NavigationControl.this.getContext(), R.color.colorPrimary));

                    caption.setOnClickListener(v -> {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    
                        // Add dynamically a title with styles
                        TextView title = new TextView(mContext);
                        title.setText(mDialogTitle);
                        title.setBackgroundColor(ContextCompat.getColor(NavigationControl.this.getContext(), R.color.whiter_gray));
                        title.setPadding(10, 10, 10, 10);
                        title.setGravity(Gravity.CENTER);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, NavigationControl.this.getResources().getDimension(R.dimen.label_xlarge_text_size));
                        builder.setCustomTitle(title);
    
                        // Passing -1 as the selected position means no row is check-marked;
                        // tapping row "which" makes it the selection.
                        builder.setAdapter(new DialogAdapter(mContext, R.layout.row_dialog, R.id.title, null, mItems, null, -1), (dialog, which) -> {
                                mSelected = which;
                                reload();
                                if ( mListener != null )
                                        mListener.onChanged(NavigationControl.this, mItems.get(mSelected));
                                BaseActivity.dismissDialog(dialog);
                        });
    
                        builder.setNegativeButton(R.string.Cancel, (dialog, which) -> BaseActivity.dismissDialog(dialog));
    
                        builder.create().show();
                    });
    
                    if(hasPrompt) {
                        TextView promptView = view.findViewById(R.id.prompt);
                        promptView.setText(mPrompt);
                    }
                }

                ImageView backView = view.findViewById(mReverse? R.id.rtarrow : R.id.ltarrow);
                // The back arrow is hidden when arrows are off, when a circular list has one item,
                // or at index 0 of a non-circular list, so wrapping below 0 happens only in
                // circular mode.
                if ( !mArrows || mCircular&&mItems.size()==1 || !mCircular&&mSelected==0 )
                    backView.setVisibility(View.INVISIBLE);

                backView.setOnClickListener(v -> {
                        // Wraps backwards. With 4 items and index 0, mSelected first becomes 4,
                        // then the decrement gives 3; from index 2 it simply becomes 1.
                        mSelected = mSelected > 0 ? mSelected : mItems.size();
                        mSelected--;
                        reload();
                        if ( mListener != null )
                            mListener.onChanged(NavigationControl.this, mItems.get(mSelected));
                });

                final ImageView nextView = view.findViewById(mReverse? R.id.ltarrow : R.id.rtarrow);
                // Mirrors the back-arrow rule: a non-circular list hides "next" on the last index,
                // so the modulo below only wraps in circular mode.
                if ( !mArrows || mCircular&&mItems.size()==1 || !mCircular&&mSelected==mItems.size()-1 )
                    nextView.setVisibility(View.INVISIBLE);

                nextView.setOnClickListener(v -> {
                        // With 4 items, index 3 becomes (3+1)%4 = 0, and index 1 becomes 2.
                        mSelected = (mSelected+1) % mItems.size();
                        reload();
                        if ( mListener != null )
                            mListener.onChanged(NavigationControl.this, mItems.get(mSelected));
                });

                return view;
            }
        });
    }
}
