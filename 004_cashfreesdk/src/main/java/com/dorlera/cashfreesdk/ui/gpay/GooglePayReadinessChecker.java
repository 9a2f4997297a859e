/*
 * Builds a readiness request that allows only the UPI method under API version 2.0 and asks the
 * Google Pay payments client about it. Each outcome the code catches becomes a call to onReady or
 * onNotReady on the listener. A true answer gives ready; a false answer, a failed task, or an
 * error while building or sending the request gives not ready.
 */
package com.dorlera.cashfreesdk.ui.gpay;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Google Pay client whether a UPI payment (API version 2.0) can be made.
 */
public class GooglePayReadinessChecker {
    public static void check(Context context, final GooglePayStatusListener listener) {
        try {
            JSONObject request = new JSONObject();
            request.put("apiVersion", 2);
            request.put("apiVersionMinor", 0);
            request.put("allowedPaymentMethods", new JSONArray().put(new JSONObject().put("type", "UPI")));
            Task<Boolean> task = Wallet.getPaymentsClient().isReadyToPay(context, request.toString());
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    try {
                        // getResult(RuntimeException.class) throws when the task failed, and
                        // unboxing a null answer also throws. Either way control reaches the catch
                        // below and reports not ready.
                        if (task.getResult(RuntimeException.class)) {
                            listener.onReady();
                        } else {
                            listener.onNotReady();
                        }
                    } catch (RuntimeException exception) {
                        listener.onNotReady();
                    }
                }
            });
        } catch (JSONException | NoSuchAlgorithmException e) {
            // Failures before any task exists also count as not ready. These come from the JSON
            // building or from the client call, which declares NoSuchAlgorithmException.
            listener.onNotReady();
        }
    }
}
