/*
 * Checks the measured size of AspectRatioImageView under different match attributes, ratios and
 * ancestors. Each view gets a 200 by 100 picture, so the expected sizes follow from its 2:1 shape,
 * in some cases scaled by a ratio of an ancestor's size. The parentId attribute names the ancestor
 * whose size the ratio applies to.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView create(String match, String widthRatio) {
        return create(match, widthRatio, "@android:id/content");
    }

    private AspectRatioImageView create(String match, String widthRatio, String parentId) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match)
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // A target density equal to the display's keeps the intrinsic size at 200 by 100 pixels,
        // with no density scaling.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidthAndBothFlagsFitInsideTheBox() {
        AspectRatioImageView width = create("width", "1.0");
        width.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, width.getMeasuredWidth());
        // Width 400 with an unbounded height gives 400 / 2 = 200 for the 2:1 picture.
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView both = create("width|height", "1.0");
        both.setPadding(5, 10, 5, 10);
        // The padding leaves a 300 by 300 content box; the 2:1 picture fits it at 300 by 150, and
        // 20 pixels of vertical padding make 170.
        both.measure(exactly(310), exactly(320));
        assertEquals(310, both.getMeasuredWidth());
        assertEquals(170, both.getMeasuredHeight());
    }

    @Test
    public void ancestorCapAppliesOnlyWithARatioOtherThanOneAndCapsBothSides() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Each row holds the match, the ratio, the expected width and the expected height. Width
        // at 0.5 of the 200-pixel parent gives 100 wide and 50 tall; ratio 1.0 ignores the parent
        // and gives 400 by 200; height at 0.5 gives 100 tall and 200 wide.
        for (String[] matchRatioWidthHeight : new String[][] {{"width", "0.5", "100", "50"}, {"width", "1.0", "400", "200"}, {"height", "0.5", "200", "100"}}) {
            FrameLayout parent = new FrameLayout(activity);
            // The id matches the default parentId that create passes, so this frame is the
            // ancestor the view looks for.
            parent.setId(android.R.id.content);
            // The parent is never laid out, so its only size is the 200 by 200 in these layout
            // params.
            parent.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
            AspectRatioImageView view = create(matchRatioWidthHeight[0], matchRatioWidthHeight[1]);
            parent.addView(view);
            boolean byWidth = matchRatioWidthHeight[0].equals("width");
            view.measure(byWidth ? exactly(400) : unspecified, byWidth ? unspecified : exactly(400));
            assertEquals(Integer.parseInt(matchRatioWidthHeight[2]), view.getMeasuredWidth());
            assertEquals(Integer.parseInt(matchRatioWidthHeight[3]), view.getMeasuredHeight());
        }
    }

    @Test
    public void aParentIdThatNoAncestorHasInAWindowMeasuresByThePictureAlone() {
        AspectRatioImageView view = create("width", "0.5", "@android:id/list");
        // The view is attached to a window, but no ancestor has the list id, so the 0.5 ratio is
        // expected to have no effect: 400 wide still gives 200 tall.
        activity.setContentView(view);
        view.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredHeight());
    }
}
