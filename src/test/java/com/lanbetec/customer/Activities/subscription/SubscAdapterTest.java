/*
 * Checks SubscAdapter by calling onCreateViewHolder and onBindViewHolder directly on a FrameLayout
 * parent instead of a RecyclerView. Two packages are bound: the first is marked subscribed and has
 * 5 days, the second is not and has none. Taps on bound row views must flip the is_sub flags in
 * the shared list, remember the selection and call the listener. JUnit makes a fresh test
 * instance, and so a fresh list and adapter, for each test.
 */
package com.lanbetec.customer.Activities.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbetec.customer.Models.subsc_model.SubscPackage;
import com.lanbetec.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscAdapterTest {

    /**
     * The adapter and the test hold the same SubscPackage objects, so flags the adapter changes
     * can be read back here through packages.get(i).
     */
    private final List<SubscPackage> packages = Arrays.asList(
            new SubscPackage("p1", "Weekly", "10 rides", 99.0, true, 5, 4),
            new SubscPackage("p2", "Monthly", "40 rides", 299.0, false, null, 40));

    private SubscPackage tapped;
    /**
     * tapped records the last package reported through onSubscItemClick; the cancel-visibility
     * callback is ignored here.
     */
    private final SubscAdapter adapter = new SubscAdapter(packages, new OnItemClickListener() {
        @Override
        public void onSubscItemClick(SubscPackage item) {
            tapped = item;
        }

        @Override
        public void updateCancelVisiblity(boolean isCancelVisible) {
        }
    });
    /**
     * The parent takes its context from a started AppCompatActivity, so row layouts are inflated
     * with an activity context.
     */
    private final FrameLayout parent = new FrameLayout(Robolectric.buildActivity(AppCompatActivity.class).setup().get());

    /**
     * A new holder is created on every call, so each bind gets views of its own and two binds
     * never share a row.
     */
    private SubscAdapter.MyViewHolder bind(int position) {
        SubscAdapter.MyViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static String text(SubscAdapter.MyViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void bindsEachPackageAndKeepsTheSubscribedOneSelected() {
        SubscAdapter.MyViewHolder weekly = bind(0);
        assertEquals("Weekly", text(weekly, R.id.tv_pkg_title));
        // The price 99.0 is expected as Double's plain text "99.0" and the 5 as "5 day(s)"; the
        // null in the second package must give "-".
        assertEquals("99.0", text(weekly, R.id.tv_pricing));
        assertEquals("5 day(s)", text(weekly, R.id.tv_pkg_expiry));
        assertTrue(((RadioButton) weekly.itemView.findViewById(R.id.btn_radio)).isChecked());
        assertEquals("-", text(bind(1), R.id.tv_pkg_expiry));
        assertEquals("p1", adapter.getSelectedPackage().getPkg_id());
    }

    @Test
    public void aTapSelectsOnlyThatPackageAndUncheckAllClearsTheSelection() {
        // Tapping row 1 must uncheck package 0 even though its row was never bound in this test,
        // so the selection lives in the list's flags.
        bind(1).itemView.performClick();
        assertFalse(packages.get(0).is_sub());
        assertTrue(packages.get(1).is_sub());
        assertEquals("p2", adapter.getSelectedPackage().getPkg_id());
        assertEquals(packages.get(1), tapped);

        adapter.unCheckAllPackage();
        assertFalse(packages.get(1).is_sub());
        // After unCheckAllPackage a package object is still returned, but with a null id, so the
        // test checks the id rather than the object.
        assertNull(adapter.getSelectedPackage().getPkg_id());

        // Replacing the list with the first package alone must shrink the count to 1.
        adapter.updateList(packages.subList(0, 1));
        assertEquals(1, adapter.getItemCount());
    }
}
