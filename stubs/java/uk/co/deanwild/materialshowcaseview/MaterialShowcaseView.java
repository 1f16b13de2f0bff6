/*
 * Stand-in for the materialshowcaseview library's MaterialShowcaseView: no package registry serves
 * that library, so this is a small working replacement. A full-screen overlay added to the
 * activity's decor view: the mask colour everywhere but a hole around the target view, the content
 * text beside the hole and the dismiss text under it. Tapping the dismiss text (or the overlay,
 * with setDismissOnTouch(true)) removes it.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final Activity activity;
    private final LinearLayout texts;
    private final TextView contentView;
    private final TextView dismissView;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF hole = new RectF();
    private final int margin;
    private View target;
    private boolean rectangle;
    private boolean dismissOnTouch;
    long delay;
    Runnable onDismissed;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        // the overlay takes every touch, so nothing under it is used while it shows
        setClickable(true);
        margin = dp(16);
        maskPaint.setColor(Color.argb(200, 0, 0, 0));

        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(margin, 0, margin, 0);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dismissView = new TextView(activity);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setAllCaps(true);
        dismissView.setPadding(0, margin, margin, margin);
        dismissView.setVisibility(GONE);
        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        texts.addView(contentView);
        texts.addView(dismissView);
        addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void show() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && getParent() == null) {
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                            new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }, delay);
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        hole.setEmpty();
        if (target != null && target.isShown()) {
            int[] at = new int[2];
            int[] me = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(me);
            hole.set(at[0] - me[0], at[1] - me[1], at[0] - me[0] + target.getWidth(), at[1] - me[1] + target.getHeight());
            hole.inset(-dp(4), -dp(4));
        }
        // the texts go under the hole when it is in the upper half, else over it
        float y = hole.centerY() < getHeight() / 2f ? hole.bottom + margin : hole.top - margin - texts.getHeight();
        texts.setY(Math.max(0, Math.min(y, getHeight() - texts.getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        if (rectangle) {
            maskPath.addRect(hole, Path.Direction.CW);
        } else if (!hole.isEmpty()) {
            maskPath.addCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2f,
                    Path.Direction.CW);
        }
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(maskPath, maskPaint);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** A rectangular hole around the target instead of a round one. */
        public Builder withRectangleShape(boolean rectangle) {
            // Here false gives a round hole; in the library the argument only chooses a full-width
            // rectangle, and the hole is rectangular either way.
            view.rectangle = rectangle;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskPaint.setColor(colour);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            view.dismissView.setVisibility(VISIBLE);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            view.dismissView.setTextColor(colour);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public MaterialShowcaseView build() {
            // with no dismiss text, a touch anywhere is the only way out
            if (view.dismissOnTouch || view.dismissView.getVisibility() != VISIBLE) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.dismiss();
                    }
                });
            }
            return view;
        }

        public MaterialShowcaseView show() {
            build().show();
            return view;
        }
    }
}
