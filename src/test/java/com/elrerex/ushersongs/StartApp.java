/*
 * Builds each of three screens as an activity under Robolectric, prints its title and numbered
 * list items, then lays its window out at a fixed 480 by 800 and saves the drawing as a PNG named
 * after the screen class.
 */
package com.elrerex.ushersongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (mvn -B test -Dtest=StartApp): runs the three screens with Robolectric as the
 * host, prints what each lists and writes a screenshot of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        for (final Class<? extends Audio554185> screen : new Class[] {Audio554185.class, Audio554187.class, Audio554194.class})
        {
            // Each screen gets its own Host, and run() is called only after setup() has created
            // the activity.
            final Host host = new Host();
            final Audio554185 activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            System.out.println(activity.getTitle() + " (" + screen.getSimpleName() + "):");
            final ListAdapter list = activity.getListAdapter();
            // Items are numbered from one, so the item at index 0 prints as "  1. ".
            for (int i = 0; i < list.getCount(); i++) {System.out.println("  " + (i + 1) + ". " + list.getItem(i));}

            final View root = activity.getWindow().getDecorView();
            // Measuring and laying out the decor view before drawing gives it a size; otherwise
            // draw would have no area to paint.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream fails if the target directory is missing.
            try (OutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png"))
            {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
