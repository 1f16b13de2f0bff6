/*
 * Stand-in for the simpletooltip library's ToolTipView: no package registry serves that library,
 * so this is a small working replacement. The tooltip is a text view added to the anchor's root
 * view (the window's decor view), beside the anchor on the side the gravity names, once the anchor
 * is laid out. A tap on it, remove(), or its anchor leaving the window takes it away (the last on the
 * main looper's next turn, once the window has detached its views).
 */
package com.github.xizzhu.simpletooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ToolTipView {
    private final View anchor;
    private final int gravity;
    private final TextView view;

    private final Runnable showNow = new Runnable() {
        @Override
        public void run() {
            View root = anchor.getRootView();
            if (view.getParent() != null || !(root instanceof FrameLayout) || !anchor.isShown()) {
                return;
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int[] at = new int[2];
            int[] rootAt = new int[2];
            anchor.getLocationInWindow(at);
            root.getLocationInWindow(rootAt);
            int left = at[0] - rootAt[0];
            int top = at[1] - rootAt[1];
            int x = left + (anchor.getWidth() - w) / 2;
            int y = top + (anchor.getHeight() - h) / 2;
            switch (gravity) {
                case Gravity.TOP:
                    y = top - h;
                    break;
                case Gravity.BOTTOM:
                    y = top + anchor.getHeight();
                    break;
                case Gravity.LEFT:
                case Gravity.START:
                    x = left - w;
                    break;
                case Gravity.RIGHT:
                case Gravity.END:
                    x = left + anchor.getWidth();
                    break;
            }
            view.setX(Math.max(0, Math.min(x, root.getWidth() - w)));
            view.setY(Math.max(0, Math.min(y, root.getHeight() - h)));
            ((FrameLayout) root).addView(view, new FrameLayout.LayoutParams(w, h));
        }
    };

    private ToolTipView(Builder builder) {
        anchor = builder.anchor;
        gravity = builder.gravity;
        ToolTip toolTip = builder.toolTip;
        view = new TextView(builder.context);
        view.setText(toolTip.text);
        if (toolTip.textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolTip.textSize);
        }
        view.setGravity(toolTip.textGravity);
        view.setPadding(toolTip.paddingLeft, toolTip.paddingTop, toolTip.paddingRight, toolTip.paddingBottom);
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.backgroundColor);
        background.setCornerRadius(toolTip.cornerRadius);
        view.setBackground(background);
        // dark text on a light background, white on a dark one
        int c = toolTip.backgroundColor;
        boolean light = 299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c) > 150000;
        view.setTextColor(light ? Color.BLACK : Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // the window may be detaching the decor view's children now: leave them be until it is done
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                });
            }
        });
    }

    /** Shows once the anchor is attached and laid out. */
    public void show() {
        anchor.post(showNow);
    }

    public void showDelayed(long delayMillis) {
        anchor.postDelayed(showNow, delayMillis);
    }

    public void remove() {
        anchor.removeCallbacks(showNow);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private ToolTip toolTip;
        private int gravity = Gravity.TOP;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder withToolTip(ToolTip toolTip) {
            this.toolTip = toolTip;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public ToolTipView build() {
            return new ToolTipView(this);
        }
    }
}
