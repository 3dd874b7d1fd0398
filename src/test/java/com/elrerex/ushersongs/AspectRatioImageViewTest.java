/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its drawable's intrinsic
 * aspect ratio. view builds the view from a matchSize attribute plus optional name and value
 * pairs, sized gives a drawable with a fixed intrinsic size, and exactly and atMost build measure
 * specs. The cases cover height from width, width from height, both at once with padding, a
 * drawable with no intrinsic size, and a width limit taken from an ancestor.
 */
package com.elrerex.ushersongs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(final String matchSize, final Drawable drawable, final String... more)
    {
        final org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchSize, matchSize);
        // more alternates attribute names and values, e.g. "widthRatio", "0.5", so it steps by
        // two.
        for (int i = 0; i < more.length; i += 2)
        {
            b.addAttribute(attrId(more[i]), more[i + 1]);
        }
        final AttributeSet attrs = b.build();
        final AspectRatioImageView v = new AspectRatioImageView(app, attrs);
        v.setImageDrawable(drawable);
        return v;
    }

    private static int attrId(final String name)
    {
        switch (name)
        {
            case "parentId": return R.attr.parentId;
            case "widthRatio": return R.attr.widthRatio;
            // Any name other than the two above maps to heightRatio.
            default: return R.attr.heightRatio;
        }
    }

    /**
     * A ShapeDrawable lets the test set an intrinsic size, whereas a ColorDrawable reports -1 for
     * both dimensions.
     */
    private static Drawable sized(final int w, final int h)
    {
        final ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        return d;
    }

    private static int exactly(final int size) {return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);}

    private static int atMost(final int size) {return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);}

    @Test
    public void heightFollowsWidth()
    {
        final AspectRatioImageView v = view("heightToWidth", sized(100, 50));
        v.measure(exactly(300), atMost(1000));
        assertEquals(300, v.getMeasuredWidth());
        // The ratio 100:50 is 2:1, so a width fixed at 300 gives a height of 300 / 2 = 150, well
        // within the 1000 limit.
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight()
    {
        final AspectRatioImageView v = view("widthToHeight", sized(100, 50));
        v.measure(atMost(1000), exactly(120));
        // With the height fixed at 120, the width is 120 × 2 = 240.
        assertEquals(240, v.getMeasuredWidth());
        assertEquals(120, v.getMeasuredHeight());
    }

    @Test
    public void bothFitInsideWithPadding()
    {
        final AspectRatioImageView v = view("heightToWidth|widthToHeight", sized(200, 100));
        v.setPadding(5, 5, 5, 5);
        v.measure(exactly(310), exactly(310));
        assertEquals(310, v.getMeasuredWidth());
        // With both dimensions bounded, the image must fit inside. 310 less 10 padding leaves 300
        // wide, which at 2:1 needs 150 high, and adding back 10 padding gives 160.
        assertEquals(160, v.getMeasuredHeight());
    }

    @Test
    public void noIntrinsicSizeFallsBackToDefaultMeasure()
    {
        // A ColorDrawable has no intrinsic size, so there is no ratio and the measure specs are
        // used as given.
        final AspectRatioImageView v = view("heightToWidth|widthToHeight", new ColorDrawable(0xff336699));
        v.measure(exactly(300), exactly(200));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(200, v.getMeasuredHeight());
    }

    @Test
    public void ancestorWithRatioLimitsTheSize()
    {
        final FrameLayout outer = new FrameLayout(app);
        outer.setId(android.R.id.content);
        final FrameLayout inner = new FrameLayout(app);
        outer.addView(inner);
        // The ancestor's 400 × 400 size is given through layout params, because outer itself is
        // never measured here.
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        final AspectRatioImageView v = view("heightToWidth|widthToHeight", sized(200, 100),
                "parentId", "@android:id/content", "widthRatio", "0.5");
        v.setPadding(10, 10, 10, 10);
        inner.addView(v);
        // The 1000 specs are large, so the only limit can come from the ancestor.
        v.measure(exactly(1000), exactly(1000));
        // Matches a width of 400 × 0.5 = 200, less 20 padding giving 180 content, which at 2:1 is
        // 90 high, with 20 padding added back to each.
        assertEquals(180 + 20, v.getMeasuredWidth());
        assertEquals(90 + 20, v.getMeasuredHeight());
    }
}
