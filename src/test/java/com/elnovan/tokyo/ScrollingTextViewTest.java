/*
 * Checks that the scrolling text view reports focus at all times, forwards only focus gains to its
 * listener, and stops window focus losses from reaching the view.
 */
package com.elnovan.tokyo;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {
    private final ScrollingTextView view = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.test_views, null).findViewById(R.id.scrolling_text);

    @Test
    public void alwaysReportsFocusAndPassesOnlyGainsOn() {
        // Focus is reported even though none was ever requested.
        assertTrue(view.isFocused());
        List<Boolean> seen = new ArrayList<>();
        view.setOnFocusChangeListener((v, hasFocus) -> seen.add(hasFocus));
        // The loss comes first and must not reach the listener, so the list ends up holding only
        // the later gain.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onFocusChanged(true, View.FOCUS_DOWN, null);
        assertEquals(java.util.Arrays.asList(true), seen);
        assertTrue(view.isFocused());
    }

    @Test
    public void windowFocusLossIsNotPassedOn() {
        view.setPressed(true);
        view.onWindowFocusChanged(false);
        assertTrue(view.isPressed()); // a passed-on loss would release the press
    }
}
