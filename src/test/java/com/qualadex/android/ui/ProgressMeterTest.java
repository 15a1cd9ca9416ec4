/*
 * Builds ProgressMeter views in Robolectric. It reads the layout weights of the three children of
 * progress_bar to check how updateProgressBar splits a total among its sections. It also checks
 * the visibility and text of progress_number with and without the show_progress_numbers attribute.
 */
package com.qualadex.android.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.qualadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressMeterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Each section's share is read as the weight in its LinearLayout.LayoutParams.
     */
    private static float weight(LinearLayout bar, int i) {
        return ((LinearLayout.LayoutParams) bar.getChildAt(i).getLayoutParams()).weight;
    }

    @Test
    public void sectionsTakeTheirShareOfTheTotalAndShowXOfY() {
        ProgressMeter meter = new ProgressMeter(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.show_progress_numbers, "true").build());
        LinearLayout bar = meter.findViewById(R.id.progress_bar);
        assertEquals(3, bar.getChildCount());

        // A total of 12 with sections of 3, 6 and 3 gives 3/12, 6/12 and 3/12 of 100, that is 25,
        // 50 and 25.
        meter.updateProgressBar(false, 12, 3, 6, 3);
        meter.updateProgressNumber(9, 12);

        assertEquals(25f, weight(bar, 0), 0.001f);
        assertEquals(50f, weight(bar, 1), 0.001f);
        assertEquals(25f, weight(bar, 2), 0.001f);
        TextView number = meter.findViewById(R.id.progress_number);
        assertEquals(View.VISIBLE, number.getVisibility());
        // The expected text comes from the same string resource, formatted with 9 and 12.
        assertEquals(mContext.getString(R.string.x_of_y, 9, 12), number.getText().toString());

        // Clearing sets the weights back to 0.
        meter.clearProgressBar();
        assertEquals(0f, weight(bar, 1), 0f);
    }

    @Test
    public void zeroTotalGivesEmptySectionsAndNumbersAreHiddenWithoutTheAttribute() {
        // Built without an attribute set, so show_progress_numbers is absent.
        ProgressMeter meter = new ProgressMeter(mContext);
        LinearLayout bar = meter.findViewById(R.id.progress_bar);

        // A total of 0 with counts 4 and 2 must give weights of 0. Only two section counts are
        // passed this time.
        meter.updateProgressBar(false, 0, 4, 2);

        assertEquals(0f, weight(bar, 0), 0f);
        assertEquals(0f, weight(bar, 1), 0f);
        assertEquals(View.GONE, meter.findViewById(R.id.progress_number).getVisibility());
    }
}
