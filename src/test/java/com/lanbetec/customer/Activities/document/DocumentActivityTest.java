/*
 * Drives DocumentActivity under Robolectric with a stored user id and auth token, where the token
 * chooses which user's documents come back: one token has several, another none. Tests wait with
 * await for the list or toasts, and lay the RecyclerView out by hand to inspect rows. They cover
 * listing, the empty state with pull to refresh, an offline start, the full-screen carousel, and a
 * document update from permission request to refreshed expiry date.
 */
package com.lanbetec.customer.Activities.document;

import static com.lanbetec.customer.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanbetec.customer.Activities.document.view_doc.DocumentActivity;
import com.lanbetec.customer.R;
import com.lanbetec.customer.StandIn;
import com.lanbetec.customer.WithStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the updated row shows the picked image
public class DocumentActivityTest extends WithStandIn {

    private static DocumentActivity open(String token, String... settings) {
        // These are the keys BaseActivity.getAuthToken joins into the auth header; settings are
        // stored after them.
        store("id", "1", "token_type", "Bearer", "access_token", token);
        store(settings);
        return Robolectric.buildActivity(DocumentActivity.class).setup().get();
    }

    private static RecyclerView listOf(DocumentActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_view_doc);
        await(() -> list.getAdapter().getItemCount() > 0);
        // getChildAt only finds rows after a layout pass, so the list is measured and laid out at
        // 1080 by 1920 here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMyDocumentsWithExpiryAndUpdateButton() throws Exception {
        DocumentActivity activity = open("token-rahul", "allow_user_document_update", "1");
        RecyclerView list = listOf(activity);
        assertEquals("Documents", activity.getTitle().toString());
        View licence = list.getChildAt(0);
        assertEquals("Driving licence", text(licence, R.id.tv_doc_title));
        assertEquals("2027-06-30", text(licence, R.id.tv_expiry_date));
        assertEquals(View.VISIBLE, licence.findViewById(R.id.btn_update_doc).getVisibility());
        // The second document has no expiry row. With allow_user_document_update at 1, the first
        // shows its update button.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.lay_doc_expiry_date).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_no_doc).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_view_doc_shimmer).getVisibility());
    }

    @Test
    public void showsTheEmptyStateAndPullToRefreshFetchesAgain() throws Exception {
        DocumentActivity activity = open("token-asha", "allow_user_document_update", "0");
        await(() -> activity.findViewById(R.id.lay_no_doc).getVisibility() == View.VISIBLE);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.lay_swipe);
        swipe.setRefreshing(true);
        // While the fetch runs the list is hidden, and it comes back once the spinner stops.
        activity.onRefresh();
        assertEquals(View.GONE, swipe.getVisibility());
        await(() -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, swipe.getVisibility());
    }

    @Test
    public void noConnectionShowsAMessage() throws Exception {
        // With StandIn stopped, the request cannot complete and the screen shows the connect
        // message; finally restarts it so later tests are unaffected.
        StandIn.stop();
        try {
            open("token-rahul");
            await(() -> "Oops! Please connect to the internet".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void tappingADocumentOpensTheCarouselThereAndCloseHidesIt() throws Exception {
        DocumentActivity activity = open("token-rahul");
        listOf(activity).getChildAt(1).performClick();
        View viewer = activity.findViewById(R.id.lay_doc_full_outside);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        android.view.ViewGroup carousel = activity.findViewById(R.id.carouselView_doc);
        assertEquals(1, carousel.getChildCount());
        assertEquals(View.GONE, carousel.getChildAt(0).findViewById(R.id.tv_onboard_heading).getVisibility());
        // The image request is read from the tag Glide keeps on the view, which shows which file
        // was asked for.
        String request = String.valueOf(carousel.getChildAt(0).findViewById(R.id.img_onboard).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        org.junit.Assert.assertTrue(request, request.contains("id-card.jpg"));

        activity.findViewById(R.id.img_close_slider).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void updatesADocumentImageWithItsExpiryDate() throws Exception {
        DocumentActivity activity = open("token-rahul", "allow_user_document_update", "1");
        View update = listOf(activity).getChildAt(0).findViewById(R.id.btn_update_doc);
        ShadowActivity shadow = shadowOf(activity);

        update.performClick();
        // Without permissions, the click asks for them instead of opening a picker, and camera is
        // the third permission in the request.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[2]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        update.performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File picked = File.createTempFile("picked", ".png");
        // The chooser result points at a copied file, so the activity reads an actual image
        // through a file URI.
        Files.copy(Paths.get("src/main/res/drawable/doc_placeholder.png"), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the expected stored date is 2028-01-15.
        picker.updateDate(2028, 0, 15);
        // Confirming under a locale with non-Latin digits checks that the date sent still uses 0
        // to 9; the previous default is restored even if the click throws.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a locale whose digits are not Latin
        try {
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Locale.setDefault(before);
        }

        await(() -> "Document updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        String url = activity.adapter.getItem(0).getUrl();
        // The row's url must have changed from the original file's after the upload.
        assertNotEquals("https://lanbetec.example/files/licence.jpg", url);

        activity.onRefresh();
        // A fresh fetch must show the new expiry in Latin digits and the same url the row got,
        // which proves both were stored.
        await(() -> "2028-01-15".equals(activity.docList.get(0).getExpiry_date()));
        assertEquals(url, activity.docList.get(0).getUrl());
    }
}
