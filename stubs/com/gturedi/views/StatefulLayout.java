// Stand-in for the StatefulLayout library's com.gturedi.views.StatefulLayout: a FrameLayout whose
// XML children are its content, switchable to a centred progress bar or a centred message.
package com.gturedi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StatefulLayout extends FrameLayout {

    // Created on first use; every other child is content.
    private ProgressBar progressBar;
    private TextView messageView;

    public StatefulLayout(Context context) {
        super(context);
    }

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * States switch at once, without the library's default transition animation.
     */
    public void showLoading() {
        setContentVisibility(View.GONE);
        hide(messageView);
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        setContentVisibility(View.VISIBLE);
        hide(progressBar);
        hide(messageView);
    }

    /**
     * Shows only the message text, with no empty-state image as in the library.
     */
    public void showEmpty(String message) {
        setContentVisibility(View.GONE);
        hide(progressBar);
        if (messageView == null) {
            messageView = new TextView(getContext());
            messageView.setGravity(Gravity.CENTER);
            addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void setContentVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progressBar && child != messageView) {
                child.setVisibility(visibility);
            }
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
