/*
 * A full-screen translucent progress dialog shows an optional header and title above a circular
 * indeterminate bar, and animates in on show and out on dismiss. onCreate inflates the layout,
 * sets up dismissal on outside touches and applies the title, header and colour that the
 * constructor stored, so setters called before the first show only update fields. show and dismiss
 * both animate the content view and its root, and those views exist only once onCreate has run.
 * The static showProgressDialog and hideProgressDialog let a caller keep one nullable reference,
 * created on first use and reused across calls.
 */
package com.solrino.delivery.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solrino.delivery.R;

public class ProgressDialogCustom extends Dialog {


    /**
     * Text for the title view; null hides that view rather than showing empty text.
     */
    String title;

    String header;
    /**
     * Assigned in onCreate: view is the dialog's content box and backView the full-screen root
     * behind it; both are animated on show and dismiss.
     */
    View view, backView;

    Context context;

    TextView titleTextView;

    TextView headerTextView;

    /**
     * -1 means no custom colour was given; because -1 is also opaque white as an ARGB int, white
     * cannot be chosen this way and the bar keeps its layout colour.
     */
    int progressColor = -1;

    public ProgressDialogCustom(Context context) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
    }

    public ProgressDialogCustom(Context context, String stTitle) {
        super(context, android.R.style.Theme_Translucent);
        this.title = stTitle;
        this.context = context;
    }

    public ProgressDialogCustom(Context context, String stTitle, int progressColor) {
        super(context, android.R.style.Theme_Translucent);
        this.title = stTitle;
        this.title = stTitle;
        this.progressColor = progressColor;
        this.context = context;
    }

    /**
     * Argument order is header first, then title.
     */
    public ProgressDialogCustom(Context context, String header, String stTitle) {
        super(context, android.R.style.Theme_Translucent);
        this.title = stTitle;
        this.header = header;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_progress_dialog);

        view = findViewById(R.id.contentDialog);
        backView = findViewById(R.id.dialog_rootView);
        // Dismiss when the touch falls outside the dialog content
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch point is compared with the content view's edges using strict
                // comparisons, so a touch exactly on an edge counts as inside. Example: with left
                // 40 and right 680, x = 20 dismisses and x = 40 does not.
                if (event.getX() < view.getLeft() || event.getX() > view.getRight() || event.getY() > view.getBottom() || event.getY() < view.getTop()) {
                    dismiss();
                }
                // Returning false leaves the event unconsumed, so other handlers still receive it.
                return false;
            }
        });
        this.titleTextView = findViewById(R.id.progress_dialog_title);
        this.headerTextView = findViewById(R.id.progress_dialog_header);
        // Applies the values stored by the constructor or by earlier setter calls, now that the
        // text views exist.
        setTitle(title);
        setHeader(header);

        if (this.progressColor != -1) {
            ProgressBarCircularIndeterminate progressBarCircularIndeterminate = findViewById(R.id.progressBarCircularIndetermininate);
            progressBarCircularIndeterminate.setBackgroundColor(progressColor);
        }


    }

    @Override
    public void show() {
        // Any exception from showing, such as a window that can no longer be attached, is logged
        // and swallowed, so callers never see it.
        try {
            if (!isShowing()) {
                // On the first call, super.show runs onCreate, which assigns view and backView;
                // the animations must start after it or they would act on null views.
                super.show();
                view.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.dialog_main_show_amination));
                backView.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.dialog_root_show_anim));
            }
        } catch (Exception e) {
            Log.e(ProgressDialogCustom.class.getSimpleName(), "Error while showing the dialog", e);
        }
    }

    /**
     * Given null, creates a cancelable dialog titled with the localized please-wait string. It
     * then shows the dialog if it is not already visible and returns the instance the caller
     * should keep for its next call.
     */
    public static ProgressDialogCustom showProgressDialog(Context context, ProgressDialogCustom progressDialog) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialogCustom(context, context.getString(R.string.progress_please_wait));
            progressDialog.setCancelable(true);
        }

        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Applies a new title and cancel setting, hiding the dialog first if it is up, then calls
     * show(), whose isShowing guard decides whether the entrance animation plays again.
     */
    public void show(String title, boolean cancelable) {
        if (isShowing()) {
            hide();
        }
        setCancelable(cancelable);
        setTitle(title);
        show();
    }

    /**
     * Dismisses the dialog only if it is showing, and returns the same reference rather than null
     * so it can be passed back to showProgressDialog later.
     */
    public static ProgressDialogCustom hideProgressDialog(Context context,
                                                          ProgressDialogCustom progressDialog) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        return progressDialog;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Because the parameter is a String, String calls resolve to this overload and not to
     * Dialog.setTitle(CharSequence), so the window title itself is never set. The value is always
     * kept in the field; the view is looked up lazily and updated only once it can be found.
     */
    public void setTitle(String title) {
        try {
            this.title = title;
            if (titleTextView == null) {
                titleTextView = (TextView) findViewById(R.id.progress_dialog_title);
            }
            if (titleTextView != null) {
                if (title == null) {
                    titleTextView.setVisibility(View.GONE);
                } else {
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(title);
                }
            }
        } catch (Exception exp) {
            Log.e(ProgressDialogCustom.class.getSimpleName(), null, exp);
        }
    }

    /**
     * Follows the same scheme as setTitle for the header view: keep the value, find the view
     * lazily, and hide the view for null.
     */
    public void setHeader(String header) {
        try {
            this.header = header;
            if (headerTextView == null) {
                this.headerTextView = (TextView) findViewById(R.id.progress_dialog_header);
            }
            if (this.headerTextView != null) {
                if (header == null) {
                    this.headerTextView.setVisibility(View.GONE);
                } else {
                    this.headerTextView.setVisibility(View.VISIBLE);
                    this.headerTextView.setText(header);
                }
            }
        } catch (Exception exp) {
            Log.e(ProgressDialogCustom.class.getSimpleName(), null, exp);
        }
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Replacing this view changes which TextView later setTitle calls write to.
     */
    public void setTitleTextView(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }

    /**
     * Plays the exit animations first and performs the real dismissal only when the content
     * animation ends, so the dialog stays on screen for the length of the animation.
     */
    @Override
    public void dismiss() {
        try {
            Animation exitAni = AnimationUtils.loadAnimation(context,
                    R.anim.dialog_main_hide_amination);
            exitAni.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // Posting defers super.dismiss to a later pass of the view's message queue
                    // instead of running it inside the animation callback.
                    view.post(new Runnable() {
                        public void run() {
                            ProgressDialogCustom.super.dismiss();
                        }
                    });
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            Animation backOutAni = AnimationUtils.loadAnimation(context,
                    R.anim.dialog_root_hide_amin);

            // Looks the views up if onCreate has not assigned them yet.
            if (view == null) {
                view = findViewById(R.id.contentDialog);
                backView = findViewById(R.id.dialog_rootView);
            }
            view.startAnimation(exitAni);
            backView.startAnimation(backOutAni);


        } catch (Exception exp) {
            // If anything here throws, for example because a view is still missing, the exit
            // listener never fires, super.dismiss is never reached and the dialog stays open.
            Log.e(ProgressDialogCustom.class.getSimpleName(), null, exp);
        }
    }
}
