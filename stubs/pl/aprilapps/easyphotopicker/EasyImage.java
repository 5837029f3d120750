/*
 * Stand-in for EasyImage (not served): opens the camera, or a chooser with the gallery, and turns
 * the picked image into a file in the app's cache that it hands to the callback.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {

    public enum ImageSource { GALLERY, CAMERA }

    private static final int REQ_GALLERY = 0x3471;
    private static final int REQ_CAMERA = 0x3472;
    private static int requestType;

    public static void openCamera(Activity activity, int type) {
        requestType = type;
        // Unlike EasyImage, no output file is passed to the camera, so only its thumbnail comes
        // back.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        requestType = type;
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        activity.startActivityForResult(chooser, REQ_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if ((requestCode != REQ_GALLERY && requestCode != REQ_CAMERA) || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        File file = new File(activity.getCacheDir(), "EasyImage_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (data.getData() != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                // a camera without an output file returns a small bitmap
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            // Errors are only printed here; EasyImage reports them to the callback's
            // onImagePickerError.
            e.printStackTrace();
            return;
        }
        ImageSource source = data.getData() != null ? ImageSource.GALLERY : ImageSource.CAMERA;
        callback.onImagesPicked(Collections.singletonList(file), source, requestType);
    }
}
