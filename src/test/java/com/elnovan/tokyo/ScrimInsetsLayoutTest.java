/*
 * Checks that the scrim views in the test_views layout paint their drawable over the four inset
 * edges only after insets arrive, and that the plain views draw nothing of their own. Each view is
 * laid out at 100 x 200, optionally given insets by reflection, rendered into a bitmap, and then
 * sampled pixel by pixel.
 */
package com.elnovan.tokyo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {
    /**
     * Opaque ARGB pixel values asserted for the scrim drawable and for the child underneath it.
     */
    private static final int SCRIM = 0xff00ff00, CHILD = 0xff0000ff;

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own freshly
     * inflated views, with no parent.
     */
    private final View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.test_views, null);

    /** Lays the view out at 100 x 200, optionally hands it insets (10, 20, 30, 40), draws it. */
    private Bitmap draw(int id, boolean insets) throws Exception {
        View view = root.findViewById(id);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        if (insets) {
            // getDeclaredMethod searches only the view's own class, so each view class tested must
            // itself declare fitSystemWindows(Rect), and the call must return true.
            Method fit = view.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
            assertEquals(true, fit.invoke(view, new Rect(10, 20, 30, 40)));
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawableCoversTheFourInsetEdgesOverTheChildrenOnceInsetsArrive() throws Exception {
        for (int id : new int[] {R.id.scrim_frame, R.id.scrim_linear, R.id.scrim_relative}) {
            // Before any insets the top edge still shows the child, so the scrim appears only once
            // insets are handed over.
            assertEquals(CHILD, draw(id, false).getPixel(50, 5));
            Bitmap b = draw(id, true);
            // With left 10, top 20, right 30 and bottom 40 on a 100 x 200 view, the strips are y 0
            // to 19 (top), y 160 to 199 (bottom), x 0 to 9 (left) and x 70 to 99 (right); each
            // sample below lies inside one strip.
            assertEquals(SCRIM, b.getPixel(50, 5));    // top
            assertEquals(SCRIM, b.getPixel(50, 170));  // bottom
            assertEquals(SCRIM, b.getPixel(5, 100));   // left
            assertEquals(SCRIM, b.getPixel(80, 100));  // right
            assertEquals(CHILD, b.getPixel(50, 100));  // the child between the edges
        }
    }

    @Test
    public void withoutDrawableNothingIsDrawn() throws Exception {
        for (int id : new int[] {R.id.plain_frame, R.id.plain_linear, R.id.plain_relative}) {
            Bitmap b = draw(id, true);
            assertEquals(CHILD, b.getPixel(50, 5));
            assertEquals(CHILD, b.getPixel(5, 100));
            assertEquals(true, root.findViewById(id).willNotDraw());
        }
    }
}
