package org.zaldatro.trackccforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.WebViewActivity;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.NavigationBar;
import org.zaldatro.trackccforandroid.widgets.ToolBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * DialogFragment base that provides a Cancel/Done nav bar, a Help toolbar button and an optional
 * status line. Subclasses build their view through setContentView().
 */
public class BaseDialog extends DialogFragment {
    protected App mApp;

    protected Context context;

    protected NavigationBar navBar;
    protected TextView statusBar;
    protected ToolBar toolBar;

    private BaseActivity.OnNavBarClickListener onLeftClick;
    private BaseActivity.OnNavBarClickListener onRightClick;

    protected int requestCode;
    protected Intent intent;

    private Handler dismissHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs before any view
        // is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Anchors the dialog at the bottom of the screen, centered horizontally.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        mApp = App.getInstance();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The layout must contain R.id.navbar, because it is used without a null check. The toolbar
     * and status bar are optional: addToolbarHelp() and setStatusText() skip them when they are
     * missing.
     */
    protected View setContentView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        final View view = inflater.inflate(layoutId, container, false);

        {
            navBar = (NavigationBar) view.findViewById(R.id.navbar);
            toolBar = (ToolBar) view.findViewById(R.id.tcc_toolbar);
            statusBar = (TextView) view.findViewById(R.id.statusbar);

            navBar.createLeftCancelButton();
            navBar.createRightDoneButton();

            navBar.setLeftButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A listener returns true to let the dialog close. When no listener is set,
                    // the button always dismisses.
                    if (onLeftClick != null ? onLeftClick.onClick(view) : true) {
                        dismiss();
                    }
                }
            });

            navBar.setRightButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onRightClick != null ? onRightClick.onClick(view) : true) {
                        dismiss();
                    }
                }
            });

            addToolbarHelp();
        }

        return view;
    }

    public void addToolbarHelp() {
        if (toolBar == null) return;

        toolBar.addButton(ToolbarButton.Name.Help, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The FAQ page address is the resource domain followed by the FAQ file name. It is
                // passed under the "URL" extra.
                intent.putExtra("URL", WebUtils.getResourceDomain() + Utils.faqFileName());
                startActivity(intent);
            }
        });
    }

    public void setLeftButtonOnClickListener(BaseActivity.OnNavBarClickListener onLeftClick) {
        this.onLeftClick = onLeftClick;
    }

    public void setRightButtonOnClickListener(BaseActivity.OnNavBarClickListener onRightClick) {
        this.onRightClick = onRightClick;
    }

    public void setStatusText(String statusText) {
        if (statusBar != null) {
            statusBar.setText(statusText);
        }
    }

    public void setIntent(Intent dataIntent) {
        this.intent = dataIntent;
    }

    public void setRequestCode(int code) {
        requestCode = code;
    }

    public void dismissAfterDelay(long delay) {
        // new Handler() binds to the calling thread's Looper, so call this from a thread that has
        // one, such as the UI thread.
        // The dismiss allows state loss, as the screen may have saved its state in the meantime.
        dismissHandler = new Handler();

        dismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, delay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dismiss still pending when the dialog goes away with its screen is dropped.
        if (dismissHandler != null)
            dismissHandler.removeCallbacksAndMessages(null);
    }

    public void showAlert(String message, boolean isOkStyle) {
        final Resources res = getResources();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(message);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    BaseActivity.dismissDialog(dialog);
                }
                catch (Exception e) {
                    Utils.wtf();
                }
            }
        };

        // Either style gives a single button that only closes the alert.
        if (isOkStyle) {
            dialogBuilder.setPositiveButton(res.getString(R.string.OK), listener);
        } else {
            dialogBuilder.setNegativeButton(res.getString(R.string.Cancel), listener);
        }

        // Create "alert" dialog
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    // Returns the index to move to next; -1 here
    protected int moveToNext(int index) {
        return -1;
    }

}
