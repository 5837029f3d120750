/*
 * Hosts BlockReasonBottomSheetFragment in a small activity that implements IBlockReason and logs
 * each callback into heard. Each test shows the sheet with tag "block" and idles the main looper
 * so the transaction commits and the view exists. It then clicks the sheet's buttons and checks
 * what the host heard and whether the sheet went away. The last test recreates the activity and
 * expects the sheet to return and report to the new host.
 */
package com.lanbetec.customer.dialouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbetec.customer.R;
import com.lanbetec.customer.interfaces.IBlockReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockReasonBottomSheetFragmentTest {

    /**
     * Public and static so the framework can create it by class, including again on recreate.
     */
    public static class Host extends AppCompatActivity implements IBlockReason {
        final List<String> heard = new ArrayList<>();

        @Override
        public void blockReason(String reason) {
            heard.add("block:" + reason);
        }

        @Override
        public void onClickedOutside() {
            heard.add("outside");
        }
    }

    /**
     * Built and set up per test instance, since JUnit makes a new instance for each test.
     */
    private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();

    private BlockReasonBottomSheetFragment show() {
        BlockReasonBottomSheetFragment sheet = new BlockReasonBottomSheetFragment(controller.get());
        sheet.show(controller.get().getSupportFragmentManager(), "block");
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    @Test
    public void blockHandsTheTrimmedReasonOverAndCloses() {
        BlockReasonBottomSheetFragment sheet = show();
        // Not cancelable, so only the sheet's own buttons close it.
        assertFalse(sheet.isCancelable());
        ((EditText) sheet.requireView().findViewById(R.id.et_block_reason)).setText("  rude driver ");
        sheet.requireView().findViewById(R.id.btn_block).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spaces around the typed reason must be trimmed before it reaches the host.
        assertEquals(List.of("block:rude driver"), controller.get().heard);
        assertFalse(sheet.isAdded());
    }

    @Test
    public void closeReportsClickedOutside() {
        BlockReasonBottomSheetFragment sheet = show();
        sheet.requireView().findViewById(R.id.btn_close_reason).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("outside"), controller.get().heard);
        // Dismissal may still be under way after idle, so either removing or already removed
        // passes.
        assertTrue(sheet.isRemoving() || !sheet.isAdded());
    }

    @Test
    public void survivesRecreationAndTheHostListensAgain() {
        show();
        // Recreation destroys this Host and makes a new one, and the fragment manager restores the
        // sheet under its tag.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Host host = controller.get();
        BlockReasonBottomSheetFragment sheet = (BlockReasonBottomSheetFragment) host.getSupportFragmentManager().findFragmentByTag("block");
        sheet.requireView().findViewById(R.id.btn_close_reason).performClick();
        // The new Host's list starts empty, so its only entry is the close report, which shows the
        // restored sheet reached the current host rather than the destroyed one.
        assertEquals(List.of("outside"), host.heard);
    }
}
