/*
 * Stand-in for Firebase Authentication (phone sign-in), which is not served here. It issues the
 * codes itself: PhoneAuthProvider.verifyPhoneNumber logs a 6-digit code for a new verification id,
 * and signInWithCredential succeeds only when the credential's code is that id's code.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    final Map<String, String> codes = new HashMap<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Completes with a null result and signs no user in, unlike Firebase, whose task gives an
     * AuthResult.
     */
    public Task<Void> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        String code = codes.get(credential.verificationId);
        if (code != null && code.equals(credential.smsCode)) {
            result.setResult(null);
        } else {
            result.setException(new FirebaseException("The verification code is invalid."));
        }
        return result.getTask();
    }
}
