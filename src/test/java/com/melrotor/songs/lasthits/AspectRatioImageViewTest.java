package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Builds the view from layout attributes (name/value pairs) with a 600x400 image. */
    private static AspectRatioImageView view(String... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        int[] ids = {R.attr.proportionalDimension, R.attr.heightRatio, R.attr.limitingAncestor, R.attr.widthRatio};
        String[] names = {"proportionalDimension", "heightRatio", "limitingAncestor", "widthRatio"};
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute(ids[java.util.Arrays.asList(names).indexOf(attrs[i])], attrs[i + 1]);
        }
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        v.setImageDrawable(image);
        return v;
    }

    private static void measure(AspectRatioImageView v, int width, int height, int expectedWidth, int expectedHeight) {
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        assertEquals(expectedWidth + "x" + expectedHeight, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void heightFollowsWidthFromLayoutAttribute() {
        measure(view("proportionalDimension", "height"), 300, 999, 300, 200);
    }

    @Test
    public void measuringBranches() {
        // Width from the height
        measure(view("proportionalDimension", "width"), 999, 150, 225, 150);
        // Both: fitted inside 400x300 (scales 0.67 and 0.75, the smaller wins)
        measure(view("proportionalDimension", "height|width"), 400, 300, 400, 267);
        // No flag: the specs are kept
        measure(view(), 400, 300, 400, 300);

        // The ancestor limits the width to 1000 * 0.5 less the padding (480), the height follows
        AspectRatioImageView limited = view("proportionalDimension", "height",
                "limitingAncestor", "@android:id/content", "widthRatio", "0.5");
        limited.setPadding(10, 10, 10, 10);
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        middle.addView(limited);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        ancestor.addView(middle);
        measure(limited, 900, 900, 900, 340);
        // With both ratios at 1 the ancestor is not looked at
        AspectRatioImageView unlimited = view("proportionalDimension", "height",
                "limitingAncestor", "@android:id/content");
        ancestor.addView(unlimited);
        measure(unlimited, 900, 900, 900, 600);
    }
}
