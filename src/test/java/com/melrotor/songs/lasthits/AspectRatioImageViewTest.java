/*
 * Checks how AspectRatioImageView measures a 600x400 drawable under exact specs. view builds the
 * view from its layout attributes, and assertMeasures measures it and compares the result as
 * "WxH". The second test covers each dimension choice and then the limiting-ancestor search.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView built from layout attributes, measuring a 600x400 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A null argument leaves that attribute unset. The 600x400 drawable gives every case a 3:2
     * ratio.
     */
    private static AspectRatioImageView view(String flags, String ancestor, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (flags != null) attrs.addAttribute(R.attr.proportionalDimension, flags);
        if (ancestor != null) attrs.addAttribute(R.attr.limitingAncestor, ancestor);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        return view;
    }

    private static void assertMeasures(AspectRatioImageView view, int width, int height, String expected) {
        // Both specs are EXACTLY, so any size other than the given one comes from the view's own
        // proportional rule.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        assertEquals(expected, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void heightFollowsTheWidthFromLayoutAttributes() {
        // The width of 300 is kept, and the height follows as 300 × 400 / 600 = 200, ignoring the
        // 999 offered.
        assertMeasures(view("height", null, null), 300, 999, "300x200");
    }

    @Test
    public void measuringBranches() {
        // The height of 150 is kept, and the width follows as 150 × 600 / 400 = 225.
        assertMeasures(view("width", null, null), 999, 150, "225x150");
        // Both: fitted inside 400x300, the smaller scale (2/3) wins
        assertMeasures(view("height|width", null, null), 400, 300, "400x267");
        // With no flags, the exact spec is kept as given.
        assertMeasures(view(null, null, null), 400, 300, "400x300");

        // The ancestor limits the width to 1000 * 0.5 less the padding (480); the height follows
        AspectRatioImageView limited = view("height", "@android:id/content", "0.5");
        // The 10 of padding on each side takes 20 from the limited width and adds 20 to the
        // height.
        limited.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        // middle sits between the view and the ancestor, so the search has to pass a parent
        // without the id.
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(middle);
        middle.addView(limited);
        // 480 of content width gives 480 × 400 / 600 = 320 of content height, plus 20 of padding
        // makes 340. The width stays at the exact 900.
        assertMeasures(limited, 900, 900, "900x340");
        // With both ratios left at 1 the ancestor is not looked at
        AspectRatioImageView unlimited = view("height", "@android:id/content", null);
        middle.addView(unlimited);
        // 900 × 400 / 600 = 600, the same as with no ancestor attribute.
        assertMeasures(unlimited, 900, 900, "900x600");
        // An id that no ancestor has: the search ends at the window's root and sets no limit
        AspectRatioImageView unmatched = view("height", "@android:id/button1", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        // Same as the unlimited case, 900 wide and 600 high.
        assertMeasures(unmatched, 900, 900, "900x600");
    }
}
