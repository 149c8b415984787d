/*
 * A horizontal toolbar of bitmap buttons, paged by a "More" button instead of free scrolling. Each
 * button gets id FIRST_BUTTONID plus its index in `buttons` and is laid out RIGHT_OF the button
 * before it inside `toolBar`, which sits in a scroll view whose own scrolling is disabled. Button
 * size and `buttonsPerPage` are fixed from the first button's image and the screen width. When a
 * page fills, its last slot holds a More button that moves `currentPage` on and scrolls by one
 * toolbar width. On the last page, More removes itself and wraps back to page 0. save and restore
 * keep a snapshot of the non-More buttons and add them again later.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Space;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;

public class ToolBar extends RelativeLayout {
    /**
     * Button ids start here and are turned back into list indices by subtracting this value, so
     * ids below it are rejected as "no button".
     */
    private static final int FIRST_BUTTONID = 1000;

    private ArrayList<ToolbarButton> buttons;
    private ArrayList<ToolbarButton> buttonStore;
    private ArrayList<Integer> storedButtonIds;
    private Space filler;
    private CustomHorizontalScrollView scrollView;
    private RelativeLayout toolBar;
    private int currentPage;
    private View.OnTouchListener onTouch;
    private Context context;
    public int toolbarWidthpx = 0;
    public int buttonWidthpx = 0;
    public int buttonHeightpx = 0;
    /**
     * Static, so every ToolBar instance shares the last height worked out by init.
     */
    public static int toolbarHeightpx;
    public int buttonsPerPage = 0;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private boolean centerButtons;
    private boolean largeToolbar;

    public ToolBar(Context context) {
        super(context);
        init(context);
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor init is skipped, so the inflated toolbar, scroll view and lists are
        // never created there.
        if (!isInEditMode())
            init(context);
    }
    public ToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context c) {
        context = c;
        buttons = new ArrayList<>();
        currentPage = 0;
        centerButtons = true;
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.toolbar, this, true);
        RelativeLayout view = findViewById(R.id.toolbar_root);
        scrollView = new CustomHorizontalScrollView(c);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setEnableScrolling(false);
        scrollView.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (centerButtons)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollView.setLayoutParams(params);
        view.addView(scrollView);
        toolBar = new RelativeLayout(c);
        params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        toolBar.setLayoutParams(params);
        scrollView.addView(toolBar);
        filler = new Space(c);
        params = new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        filler.setLayoutParams(params);
        toolBar.addView(filler);

        // Work out the toolbar size given the screen size and toolbar setting
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Height set on the inflated root; 0 means the layout gave no fixed height, and the
        // default dimension below is used instead.
        toolbarHeightpx = lp.height;
        Resources resources = getResources();
        // The dimension is looked up by name at runtime rather than through the generated R field.
        int h = resources.getDimensionPixelSize(resources.getIdentifier("toolbar_bar_height", "dimen",
                context.getPackageName()));
        if (toolbarHeightpx == 0)
            toolbarHeightpx = h;
        // Any height above the default dimension counts as the large variant, which selects the
        // large button images in _drawableWithText.
        largeToolbar = toolbarHeightpx > h;

        // Calculate default size
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        toolbarWidthpx = dm.widthPixels;
        // Uses the shorter screen side, so the check is the same in portrait and landscape.
        int w = Math.min(dm.widthPixels, dm.heightPixels);
        // Fall back to the regular toolbar height on small screens
        if ((w < (720 * dm.density)) && largeToolbar) {
            lp.height = h;
            view.setLayoutParams(lp);
            toolbarHeightpx = h;
            largeToolbar = false; // ie, now regular size
        }

        // Shared by all buttons, including More: darkens the background on press and clears the
        // filter on release or cancel. Returning false lets the normal click handling still run.
        onTouch = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                Button image = (Button)view;
                Drawable drawable  = image.getBackground();
                if (drawable == null)
                    return false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    drawable.setColorFilter(Color.argb(255,155,155, 155), PorterDuff.Mode.XOR);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    drawable.setColorFilter(null);
                }
                return false;
            }
        };
    }

    /**
     * Builds a button image: the icon from resources, taller by `extra` pixels to make room for a
     * centred label, plus an optional red badge in the top right corner. Returns null if the icon
     * can't be decoded.
     */
    private BitmapDrawable _drawableWithText(ToolbarButton.Name name) {
        int extra = getResources().getDimensionPixelSize(R.dimen.toolbar_button_extra_height);
        int toff  = getResources().getDimensionPixelSize(R.dimen.toolbar_button_text_offset);
        int size  = getResources().getDimensionPixelSize(R.dimen.toolbar_button_text_size);
        Bitmap buttonDrawableBitmap  = BitmapFactory.decodeResource(getResources(), name.getResourceId(largeToolbar));
        if (buttonDrawableBitmap == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(buttonDrawableBitmap.getWidth(),
                buttonDrawableBitmap.getHeight()+extra, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            Utils.wtf();
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(buttonDrawableBitmap, new Matrix(), null);

        // Is there a badge?
        BaseActivity activity = App.getInstance().getCurrentActivity();
        int number = 0;
        if (activity != null)
            number = activity.getBadgeNumber(name);
        // A badge count of 1 to 9 is drawn as the digit. Anything above 9 becomes a single
        // ellipsis character, so the text fits in the 10dp-radius circle.
        if (number > 0) {
            String label;
            if (number <= 9) {
                label = String.valueOf(number);
            } else {
                label = "\u2026";
            }
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            float r = Utils.dp2px(getContext(), 10);
            canvas.drawCircle(buttonDrawableBitmap.getWidth()-r, r, r, paint);
            TextPaint numberPaint = new TextPaint();
            numberPaint.setColor(Color.WHITE);
            numberPaint.setTextSize(size);
            numberPaint.setAntiAlias(true);
            float offs = Utils.dp2px(getContext(), 14);
            canvas.drawText(label, buttonDrawableBitmap.getWidth()-offs, offs, numberPaint);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(size);
        textPaint.setAntiAlias(true);
        String text;
        if (name == ToolbarButton.Name.AddEvent) {
            if (App.getInstance().isStudentPrivateCalendar())
                text = getContext().getString(R.string.add_my_own_event);
            else
                text = name.getText();
        } else {
            text = name.getText();
        }
        String[] words = text.split(" ");
        // Only labels of exactly two words are split onto two lines; one word or three or more
        // words are left for StaticLayout to wrap at the bitmap width.
        if (words.length == 2) {
            text = words[0] + "\n" + words[1];
        }
        StaticLayout sl  = new StaticLayout(text, textPaint,
                canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        // Moves the origin to `toff` pixels above the bottom of the enlarged bitmap, so the label
        // sits in the extra space below the icon.
        canvas.translate(0, bitmap.getHeight()-toff);
        sl.draw(canvas);
        canvas.restore();
        return new BitmapDrawable(getResources(), bitmap);
    }

    private int createButton(final ToolbarButton.Name name) {
        BitmapDrawable drawable = _drawableWithText(name);

        // Sizes are fixed once, from the first button created; if that first image can't be built,
        // the call returns 0 and no button is added.
        if (buttonWidthpx == 0) {
            if (drawable == null)
                return 0;
            // Work out the button sizes and max number in toolbar
            buttonWidthpx = drawable.getMinimumWidth();
            buttonHeightpx = drawable.getMinimumHeight();
            // Images shorter than the toolbar minus a 10px gap are scaled up, keeping their aspect
            // ratio. For example, with a 150px toolbar and a 100x120 image, the height becomes 140
            // and the width becomes (int)(140 * 100/120) = 116.
            if (buttonHeightpx < (toolbarHeightpx-10)) {
                buttonWidthpx = (int) ((toolbarHeightpx-10) * ((double)buttonWidthpx / buttonHeightpx));
                buttonHeightpx = toolbarHeightpx-10;
            }
            buttonsPerPage = toolbarWidthpx / buttonWidthpx;
            int diff = (toolbarWidthpx - (buttonsPerPage * buttonWidthpx));
            // Spreads the leftover width over the per-button margins. Each pass takes up to
            // buttonsPerPage pixels for the right margin and, when enough remains, the same for
            // the left. For example, width 1080 with 200px buttons gives 5 per page and 80px left
            // over; eight passes give left and right margins of 8 each, so 5 * 216 = 1080.
            while (diff >= (buttonsPerPage / 2)) {
                rightMargin++;
                diff -= buttonsPerPage;
                if (diff >= buttonsPerPage) {
                    leftMargin++;
                    diff -= buttonsPerPage;
                }
            }
        }

        // Must run before this button's id is taken, because it may first insert a More button
        // into the last slot of the current page.
        addMoreButton();

        ToolbarButton button = new ToolbarButton(context);
        button.setName(name);
        button.setBackground(drawable);
        button.setClickable(true);

        int id = FIRST_BUTTONID + buttons.size();
        button.setId(id);
        buttons.add(button);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidthpx, buttonHeightpx);
        params.topMargin = 10;
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        if (id == FIRST_BUTTONID) {
            toolBar.addView(button, params);
        } else {
            // Chains each button to the right of the one with the previous id; the first one has
            // no anchor and sits at the left edge.
            params.addRule(RelativeLayout.RIGHT_OF, id - 1);
            toolBar.addView(button, params);
        }
        button.setOnTouchListener(onTouch);
        setFiller();
        return id;
    }

    public boolean isEmpty() {
        return buttons.isEmpty();
    }

    /**
     * Buttons whose name isn't allowed are silently skipped and 0 is returned; forceAddButton
     * bypasses this check.
     */
    public int addButton(ToolbarButton.Name name, View.OnClickListener listener) {
        if (name.isAllowed())
            return forceAddButton(name, listener);
        return 0;
    }

    public int forceAddButton(ToolbarButton.Name name, View.OnClickListener listener) {
        int id = createButton(name);
        setButtonOnClickListener(id, listener);
        return id;
    }

    /**
     * Swaps only the background image, so the click listener and the stored name stay as they
     * were.
     */
    public void setButtonName(int id, ToolbarButton.Name name) {
        if (id < FIRST_BUTTONID) return;
        id -= FIRST_BUTTONID;
        if (id < buttons.size()) {
            buttons.get(id).setBackground(_drawableWithText(name));
        }
    }

    /**
     * Removes the button at this index without any paging or bounds checks; callers must pass an
     * id whose index exists.
     */
    private void _deleteButton(int id) {
        int index = id - FIRST_BUTTONID;
        ToolbarButton button = buttons.get(index);
        if (button != null) {
            button.getBackground().setColorFilter(null);
            ((ViewGroup)button.getParent()).removeView(button);
            buttons.remove(index);
        }
    }

    /**
     * When the last page is showing, moreClicked first removes the extra More button and returns
     * to page 0. If that More button was the one being deleted, nothing else is removed.
     */
    public boolean deleteButton(int id) {
        if (id < FIRST_BUTTONID) return false;
        if (id - FIRST_BUTTONID >= buttons.size()) return false;
        int restoreAfter = 0;
        if (onLastPage())
            restoreAfter = moreClicked();
        if (restoreAfter != id) {
            _deleteButton(id);
            // Undoes what addMoreButton did for the resulting count, hiding or removing the page's
            // More button.
            removeMoreButton();
        }
        setFiller();
        return true;
    }

    public void deleteAllButtons() {
        // Deletes from the highest id downwards; ids that are out of range after More buttons
        // disappear are rejected by deleteButton.
        deleteButtons(FIRST_BUTTONID);
        centerButtons = true;
        // A zero-width filler lets the scroll content shrink back, so the next buttons are centred
        // again.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        filler.setLayoutParams(params);
    }

    public void deleteButtons(int from) {
        for (int i=FIRST_BUTTONID+buttons.size()-1; i>=from && i>=FIRST_BUTTONID; i--)
            deleteButton(i);
    }

    public boolean setButtonOnClickListener(int id, View.OnClickListener listener) {
        if (id < FIRST_BUTTONID) return false;
        id -= FIRST_BUTTONID;
        if (id < buttons.size()) {
            buttons.get(id).setClickListener(listener);
            return true;
        }
        return false;
    }

    public void enableButton(int id, boolean state) {
        if (id < FIRST_BUTTONID) return;
        id -= FIRST_BUTTONID;
        if (id < buttons.size()) {
            ToolbarButton button = buttons.get(id);
            button.setEnabled(state);
            if (state)
                button.getBackground().setColorFilter(null);
            else
                button.getBackground().setColorFilter(Color.argb(255, 55, 55, 55), PorterDuff.Mode.LIGHTEN);
        }
    }

    /**
     * Called with the count before the new button is added. For example, with 5 per page and 4
     * buttons, a hidden More is created at index 4 and the new button goes to index 5, so five
     * buttons are still visible. At the next add, the count is 6 and 6 % 5 == 1, so More at index
     * 4 is shown because a second page now exists.
     */
    private void addMoreButton() {
        if (buttons.size() < buttonsPerPage-1)
            return;
        // Once a page has filled, centring stops for good until deleteAllButtons, so setFiller
        // starts padding the content.
        centerButtons = false;
        if (buttons.size() % buttonsPerPage == buttonsPerPage-1) {
            // No More button, create it and show if necessary
            Button moreButton = createMoreButton();
            if (buttons.size() > buttonsPerPage)
                moreButton.setVisibility(VISIBLE);
        } else if (buttons.size() % buttonsPerPage == 1) {
            // The More button is hidden, show it
            Button moreButton = buttons.get(buttons.size() - 2);
            moreButton.setVisibility(VISIBLE);
        }
    }

    /**
     * After a deletion, if exactly one button is left after the More at size-2, More is hidden
     * again. If the count is an exact multiple of a page, the last entry is removed outright.
     */
    private void removeMoreButton() {
        if (buttons.size() < buttonsPerPage)
            return;
        if (buttons.size() % buttonsPerPage == 1) {
            Button moreButton = buttons.get(buttons.size() - 2);
            moreButton.setVisibility(GONE);
        } else if (buttons.size() % buttonsPerPage == 0) {
            Button moreButton = buttons.get(buttons.size() - 1);
            if (moreButton != null) {
               ((ViewGroup) moreButton.getParent()).removeView(moreButton);
               buttons.remove(buttons.size()-1);
           }
        }
    }

    /**
     * Appends a More button after the current last id, hidden by default; its click handler pages
     * through the toolbar.
     */
    private Button createMoreButton() {
        int id = FIRST_BUTTONID + buttons.size();
        ToolbarButton button = new ToolbarButton(context);
        button.setName(ToolbarButton.Name.More);
        button.setId(id);
        button.setBackground(_drawableWithText(button.getName()));
        button.setVisibility(GONE);
        button.setClickable(true);
        button.setOnTouchListener(onTouch);
        button.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moreClicked();
            }
        });
        buttons.add(button);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidthpx, buttonHeightpx);
        params.topMargin = 10;
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        params.addRule(RelativeLayout.RIGHT_OF, id-1);
        toolBar.addView(button, params);
        setFiller();
        return button;
    }

    /**
     * Returns the id of the More button it removed when wrapping from the last page, or 0 when it
     * only moved forward.
     */
    private int moreClicked() {
        int result = 0;
        if (onLastPage()) {
            result = FIRST_BUTTONID+buttons.size()-1;
            _deleteButton(FIRST_BUTTONID + buttons.size() - 1);   // Delete More
            setFiller();
            currentPage = 0;
            scrollView.scrollTo(0,0);
        } else {
            currentPage++;
            // Arriving on the last page adds a visible More button at its end, which is the
            // control used to wrap back to page 0.
            if (onLastPage()) {
                Button moreButton = createMoreButton();
                moreButton.setVisibility(VISIBLE);
            }
            // Pages are exactly one toolbar width apart, matching the margins computed in
            // createButton.
            scrollView.scrollTo(currentPage*toolbarWidthpx, 0);
        }
        return result;
    }

    /**
     * For example, with 5 per page: 11 buttons give pages 0 to 2 and 10 buttons give pages 0 and
     * 1. With one page or less, this is never true.
     */
    private boolean onLastPage() {
        if (buttons.size() <= buttonsPerPage)
            return false;
        int lastPages = buttons.size() / buttonsPerPage;
        if (buttons.size() % buttonsPerPage == 0)
            --lastPages;
        return currentPage == lastPages;
    }

    /**
     * While not centring, places a toolbar-wide Space to the right of the last button, so the
     * content extends a full page past it for the scroll offsets used by moreClicked.
     */
    private void setFiller() {
        if (!centerButtons && buttons.size() != 0) {
            Button last = buttons.get(buttons.size() - 1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filler.getLayoutParams();
            params.width = toolbarWidthpx;
            params.addRule(RelativeLayout.RIGHT_OF, last.getId());
            filler.setLayoutParams(params);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Reaches the page by simulated More clicks, wrapping through page 0 when the target is behind
     * the current page.
     */
    public void setCurrentPage(int page) {
        if (currentPage != page) {
            while (currentPage != page) {
                moreClicked();
            }
        }
    }

    /**
     * Snapshots the current button objects, leaving out More, and empties storedButtonIds so that
     * callers can refill it through saveButtonId.
     */
    public void save() {
        if (buttonStore == null) {
            buttonStore = new ArrayList<>();
            storedButtonIds = new ArrayList<>();
        }
        buttonStore.clear();
        storedButtonIds.clear();
        for (ToolbarButton button : buttons) {
            if (button.getName() != ToolbarButton.Name.More)
                buttonStore.add(button);
        }
    }

    public int getStoredButtonId(int i) {
        if (storedButtonIds == null || i >= storedButtonIds.size())
            return 0;
        return storedButtonIds.get(i);
    }

    /**
     * Returns 0 and stores nothing unless save has run at least once; otherwise returns the new
     * entry's index.
     */
    public int saveButtonId(int buttonId) {
        if (storedButtonIds == null)
            return 0;
        storedButtonIds.add(buttonId);
        return storedButtonIds.size()-1;
    }

    /**
     * Re-adds each saved button with its name, click listener and enabled state. This goes through
     * addButton, so the isAllowed check applies again, and existing buttons are not removed first.
     */
    public void restore() {
        if (buttonStore == null || buttonStore.isEmpty())
            return;
        for (ToolbarButton button : buttonStore) {
            int id = addButton(button.getName(), button.getOnClick());
            enableButton(id, button.isEnabled());
        }
        buttonStore.clear();
    }

    public void clearButtonIds() {
        if (storedButtonIds != null)
            storedButtonIds.clear();
    }
}
