/*
 * Stand-in for the simpletooltip library's ToolTip: no package registry serves that library, so
 * this is a small working replacement. It holds how a ToolTipView looks.
 */
package com.github.xizzhu.simpletooltip;

import android.graphics.Color;
import android.view.Gravity;

public class ToolTip {
    final CharSequence text;
    final float textSize;
    final int paddingLeft;
    final int paddingTop;
    final int paddingRight;
    final int paddingBottom;
    final int backgroundColor;
    final int textGravity;
    final float cornerRadius;

    private ToolTip(Builder builder) {
        text = builder.text;
        textSize = builder.textSize;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
        paddingBottom = builder.paddingBottom;
        backgroundColor = builder.backgroundColor;
        textGravity = builder.textGravity;
        cornerRadius = builder.cornerRadius;
    }

    public static class Builder {
        private CharSequence text = "";
        private float textSize;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private int backgroundColor = Color.DKGRAY;
        private int textGravity = Gravity.CENTER;
        private float cornerRadius;

        public Builder withText(CharSequence text) {
            this.text = text;
            return this;
        }

        /** In pixels. */
        public Builder withTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder withPadding(int left, int top, int right, int bottom) {
            paddingLeft = left;
            paddingTop = top;
            paddingRight = right;
            paddingBottom = bottom;
            return this;
        }

        public Builder withBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder withTextGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder withCornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
