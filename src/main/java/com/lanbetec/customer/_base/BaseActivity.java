/*
 * Gives every screen shared plumbing: a non-cancelable spinner dialog, toasts, settings access
 * through SharedHelper and a BaseApiHelper, and the auth header built from stored token values. It
 * also offers view visibility helpers and permission checks. The apiHelper field forwards the
 * helper's token refresh and message callbacks to this activity's overridable methods, so
 * subclasses change that behaviour by overriding refreshTokenResponse or displayMessage.
 */
package com.lanbetec.customer._base;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanbetec.customer.Helper.SharedHelper;
import com.lanbetec.customer.Utils.Utilities;

import org.json.JSONObject;

/**
 * Base of every screen. Subclasses set their layout before calling super.onCreate, so the setup
 * here runs with that layout in place.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Dialog progressLoader;

    /**
     * Because each callback calls through BaseActivity.this, the helper reaches whatever override
     * a subclass defines.
     */
    public final BaseApiHelper apiHelper = new BaseApiHelper() {
        @Override
        public void refreshTokenResponse(JSONObject tokenObj) {
            BaseActivity.this.refreshTokenResponse(tokenObj);
        }

        @Override
        public void displayMessage(String toastString) {
            BaseActivity.this.displayMessage(toastString);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getToolbarTitle());
        // progressLoader is null until this point. Since the dialog is not cancelable, the back
        // key and outside touches cannot close it, and only code can dismiss it.
        progressLoader = new Dialog(this);
        progressLoader.setContentView(new ProgressBar(this));
        progressLoader.setCancelable(false);
    }

    public abstract String getToolbarTitle();

    public abstract void refreshTokenResponse(JSONObject tokenObj);

    public void getProfile() {
    }

    public void displayMessage(String toastString) {
        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing setting reads as "".
     */
    public String getSharedPrefValue(String key) {
        String value = apiHelper.getSharedPrefValue(this, key);
        return value == null ? "" : value;
    }

    public void setSharedPrefValue(String key, String value) {
        SharedHelper.putKey(this, key, value);
    }

    public boolean isSwitchEnable(String key) {
        return apiHelper.isSwitchEnable(this, key);
    }

    public String getAppLang() {
        return Utilities.getAppLocale(this).getLanguage();
    }

    public String getAuthToken() {
        // With type Bearer and token abc this gives "Bearer abc"; with neither stored it is a
        // single space.
        return getSharedPrefValue("token_type") + " " + getSharedPrefValue("access_token");
    }

    public void refreshAccessToken(JSONObject tokenObj) {
        apiHelper.refreshAccessToken(this, tokenObj);
    }

    public void setLoading(int viewId, boolean isLoading) {
        viewHideShow(viewId, isLoading);
    }

    public void viewHideShow(int viewId, boolean show) {
        // Hidden views use GONE, so they take no layout space.
        setVisibility(viewId, show ? View.VISIBLE : View.GONE);
    }

    public void setVisibility(int viewId, int visibility) {
        // The id must exist in the current layout, or findViewById returns null and this call
        // throws.
        findViewById(viewId).setVisibility(visibility);
    }

    public boolean areStorageAndCameraPermissionsGranted() {
        // Requires the camera plus either storage read permission, the older external storage one
        // or the media images one.
        return isGranted(Manifest.permission.CAMERA)
                && (isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) || isGranted(Manifest.permission.READ_MEDIA_IMAGES));
    }

    /**
     * True while the camera, or from Android 13 on the media images permission, is still missing.
     */
    public boolean isStoragePermissionReq() {
        return !isGranted(Manifest.permission.CAMERA)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.READ_MEDIA_IMAGES));
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
