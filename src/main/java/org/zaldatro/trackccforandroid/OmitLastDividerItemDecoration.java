package org.zaldatro.trackccforandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

// divider decoration that leaves out the divider after the last item
public class OmitLastDividerItemDecoration extends DividerItemDecoration {

    public OmitLastDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    @Override
    public void getItemOffsets(
        Rect outRect,
        View view,
        RecyclerView parent,
        RecyclerView.State state
    ) {
        // The item whose adapter position is the last one gets no offset, so no divider space
        // follows it.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The inherited drawing paints a divider at the end of every child, the last one's inside
        // that child's own bounds, so the last item's area is left out of the drawing.
        RecyclerView.ViewHolder last = parent.findViewHolderForAdapterPosition(state.getItemCount() - 1);
        c.save();
        if (last != null) {
            Rect bounds = new Rect();
            parent.getDecoratedBoundsWithMargins(last.itemView, bounds);
            bounds.offset(Math.round(last.itemView.getTranslationX()), Math.round(last.itemView.getTranslationY()));
            c.clipRect(bounds, Region.Op.DIFFERENCE);
        }
        super.onDraw(c, parent, state);
        c.restore();
    }
}
