/*
 * Sizes an ImageView during measurement so that its drawable keeps its intrinsic aspect ratio.
 * Depending on flag bits read once in the constructor, the height is derived from the available
 * width, the width is derived from the available height, or both are scaled to fit the available
 * box. Before that, the available size can be capped by a fraction of a chosen ancestor's size,
 * which is found by walking up the parent chain on each measure. Every path ends in ImageView's
 * own onMeasure, with exact specs where a size was derived and the incoming specs otherwise.
 */
package com.melrotor.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A view that displays an image with one dimension fixed (usually the width) and
 * the other dimension automatically set to allow the image to be displayed with
 * the correct geometry (i.e. not stretched or scewed). The dimension to be
 * automatically calculated can also be limited to a proportion of a parent
 * container if that results in a smaller calculated value.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set by bit value 1. When it is the only flag set, onMeasure uses it to derive the height
     * from the available width.
     */
    private final boolean widthFromHeight;
    /**
     * Set by bit value 2. When it is the only flag set, onMeasure derives the width from the
     * available height; with both flags set, the image is scaled to fit inside the box.
     */
    private final boolean heightFromWidth;
    /**
     * -1 means there is no limiting ancestor, and onMeasure then skips the ancestor walk.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // The proportional dimension flags (bit 1 and bit 2).
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_proportionalDimension, 0)
                & 1) ==
                1;
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_proportionalDimension, 0)
                & 2) ==
                2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitingAncestor, -1);
        // Both ratios default to 1. If both stay at 1, the ancestor limit is not applied even when
        // an ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Recycling releases the TypedArray, so every attribute must be read before this call.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double w;
        double h;
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding. The padding is added back when
        // exact specs are built, so the drawable area matches the computed size.
        w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            View parentView = null;
            // Walks upward until the ancestor with parentViewId is found or the chain ends in a
            // parent that is not a View (the window's root, or null).
            while ((parentView = parent instanceof View ? (View) parent : null) != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive layout-param size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead, which can be 0 before the ancestor has been measured.
                        int width = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        int height = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                        // For example, an ancestor 1000 px high with heightRatio 0.5 and 20 px of
                        // vertical padding gives maxHeight 480, so an available h of 900 becomes
                        // 480. A limit that is not positive is ignored.
                        double maxWidth = width * widthRatio - hPadding;
                        double maxHeight = height * heightRatio - vPadding;
                        if (maxWidth > 0 && w > maxWidth) {
                            w = maxWidth;
                        }
                        if (maxHeight > 0 && h > maxHeight) {
                            h = maxHeight;
                        }
                    }
                    // Stops at the first ancestor with the id, whether or not that ancestor had
                    // layout params.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthFromHeight && heightFromWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double wCalc = intrinsicWidth;
                    double hCalc = intrinsicHeight;
                    double scaling = 1.0d;
                    // Taking the smaller scale keeps the image inside both limits: w 300, h 400
                    // and a 200 by 100 drawable give scales 1.5 and 4, so the result is 300 by
                    // 150.
                    double widthScaling = Math.abs(w / wCalc);
                    double heightScaling = Math.abs(h / hCalc);
                    scaling = Math.min(widthScaling, heightScaling);
                    wCalc *= scaling;
                    hCalc *= scaling;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (wCalc + 0.5) + hPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (hCalc + 0.5) + vPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // A drawable without a positive intrinsic size cannot give a ratio, so
                    // standard measurement is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                // Use layout width to work out height.
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // A 200 by 100 drawable with w 300 gives a height of 150. Only the height spec
                    // changes; the width spec is passed on as received.
                    double value = (w * intrinsicHeight / intrinsicWidth);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (value + 0.5) + vPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                // Use layout height to work out width.
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the case above: h 300 with a 200 by 100 drawable gives a width
                    // of 600, and the height spec is left as received.
                    double value = (h * intrinsicWidth / intrinsicHeight);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (value + 0.5) + hPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
