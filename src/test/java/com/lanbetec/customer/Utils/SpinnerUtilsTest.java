/*
 * Exercises SpinnerUtils on one JSON array of four id and name entries: parsing into IdLabel
 * items, binding a Spinner that reports the chosen id, selecting by id and looking a label up by
 * id.
 */
package com.lanbetec.customer.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpinnerUtilsTest {

    /**
     * The tests expect two entries to survive: " 1 " trimmed to "1" with "Jazz", and "a4" with
     * "Rock"; the numeric id 2 and the entry with a blank name are dropped.
     */
    private static final String GENRES = "[{\"id\":\" 1 \",\"name\":\"Jazz\"},{\"id\":2,\"name\":\"Pop\"},"
            + "{\"id\":\"3\",\"name\":\" \"},{\"id\":\"a4\",\"name\":\"Rock\"}]";

    @Test
    public void keepsOnlyTrimmedStringIdsWithLabelsAndSurvivesBadJson() {
        List<SpinnerUtils.IdLabel> items = SpinnerUtils.parseIdLabelArray(GENRES, "name");
        assertEquals(2, items.size());
        assertEquals("1", items.get(0).id);
        assertEquals("Rock", items.get(1).toString());
        // Truncated JSON gives an empty list rather than an exception.
        assertEquals(0, SpinnerUtils.parseIdLabelArray("[{", "name").size());
    }

    @Test
    public void bindsASpinnerThatReportsTheChosenIdAndSelectsById() {
        Spinner spinner = new Spinner(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        List<String> chosen = new ArrayList<>();
        List<SpinnerUtils.IdLabel> items = SpinnerUtils.bindSpinnerFromRaw(spinner.getContext(), spinner, GENRES, "name", chosen::add);
        assertEquals(2, spinner.getAdapter().getCount());

        // "A4" still selects the "a4" row, so selection by id ignores case, unlike
        // getSelectedLabel below.
        SpinnerUtils.setSpinnerSelectionById(spinner, items, "A4");
        // The listener is called directly with the selected position; chosen may already hold
        // earlier reports, so only its last entry is checked.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a4", chosen.get(chosen.size() - 1));
    }

    @Test
    public void looksALabelUpByExactId() {
        assertEquals("Rock", SpinnerUtils.getSelectedLabel("a4", GENRES, "name"));
        // Exact match only: "A4" and null both give null.
        assertNull(SpinnerUtils.getSelectedLabel("A4", GENRES, "name"));
        assertNull(SpinnerUtils.getSelectedLabel(null, GENRES, "name"));
    }
}
