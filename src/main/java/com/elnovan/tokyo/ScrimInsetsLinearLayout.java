/*
 * Gives a LinearLayout the same inset scrim: after its children are drawn, the drawable is painted
 * over the four bands given by the last system-window insets. The drawable comes from index 0 of
 * the ScrimInsetsFrameLayout styleable. Drawing stays off until fitSystemWindows has stored insets
 * while a drawable is present.
 */
package com.elnovan.tokyo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * A null value disables all scrim drawing.
     */
    private Drawable statusBarBackground;
    /**
     * Null until fitSystemWindows runs, so draw paints nothing before the first insets arrive.
     */
    private Rect lastInsets;
    /**
     * Shared by all four bands, which avoids allocations during draw.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context contextIn, AttributeSet attrsIn) {
        super(contextIn, attrsIn);
        applyAttributes(contextIn, attrsIn, 0);
    }

    public ScrimInsetsLinearLayout(Context contextIn, AttributeSet attrsIn
            , int defStyleIn) {
        super(contextIn, attrsIn, defStyleIn);
        applyAttributes(contextIn, attrsIn, defStyleIn);
    }

    private void applyAttributes(Context contextIn, AttributeSet attrsIn, int defStyleIn) {

        // Uses the ScrimInsetsFrameLayout styleable, so XML attributes for this layout use that
        // styleable's names.
        TypedArray a = contextIn.obtainStyledAttributes(attrsIn, R.styleable.ScrimInsetsFrameLayout,
                defStyleIn, 0);

        if (a != null) {

            this.statusBarBackground = a.getDrawable(0);

            a.recycle();
            // View drawing stays off until insets arrive.
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvasIn) {

        // Children are drawn first so the scrim lies on top of them.
        super.draw(canvasIn);

        int width = this.getWidth();
        int height = this.getHeight();

        if ((this.lastInsets != null) && (statusBarBackground != null)) {

            int sc = canvasIn.save();
            // The translate cancels the scroll offset, pinning the bands to the view edges.
            canvasIn.translate(this.getScrollX(), this.getScrollY());

            // Draw top scrim
            this.scrimBounds.set(0, 0, width, this.lastInsets.top);
            this.statusBarBackground.setBounds(this.scrimBounds);
            this.statusBarBackground.draw(canvasIn);

            // Draw bottom scrim
            this.scrimBounds.set(0, height - this.lastInsets.bottom, width, height);
            this.statusBarBackground.setBounds(scrimBounds);
            this.statusBarBackground.draw(canvasIn);

            // Draw left scrim
            this.scrimBounds.set(0, this.lastInsets.top, this.lastInsets.left
                    ,height - this.lastInsets.bottom);
            this.statusBarBackground.setBounds(scrimBounds);
            this.statusBarBackground.draw(canvasIn);

            // Draw right scrim
            this.scrimBounds.set(width - this.lastInsets.right, this.lastInsets.top
                    , width, height - this.lastInsets.bottom);
            this.statusBarBackground.setBounds(scrimBounds);
            this.statusBarBackground.draw(canvasIn);

            // Return to previous drawing state ...
            canvasIn.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insetsIn) {

        this.lastInsets = new Rect(insetsIn);

        // Drawing is turned on only when a drawable exists.
        this.setWillNotDraw(this.statusBarBackground == null);
        // Redraws on the next animation frame using the new insets.
        ViewCompat.postInvalidateOnAnimation(this);

        // Consumes the insets so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for the drawable's invalidation requests while attached, and drops them on
        // detach.
        if (this.statusBarBackground != null)
            this.statusBarBackground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.statusBarBackground != null)
            this.statusBarBackground.setCallback(null);
    }

    /**
     * Stores the given insets callback.
     */
    public void setOnInsetsCallback(OnInsetsCallback callbackIn) {
        this.insetsCallback = callbackIn;
    }

    public static interface OnInsetsCallback {
    }
}
