/*
 * Runs a PhonePe checkout by sending the user to the PhonePe app through a backend redirect URL.
 * onCreate checks that a suitable PhonePe build for the stage is installed, copies the version
 * code that check stored into extras and starts the payment. handleOrderResponse opens the
 * redirect in that app under request code 300. The cancelled flag is set when PhonePe returns
 * RESULT_CANCELED, and onPaymentStatus uses it to decide whether to log and send the result
 * directly or leave it to the base handling.
 */
package com.dorlera.cashfreesdk.ui.phonepe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.BaseCheckoutActivity;
import com.dorlera.cashfreesdk.data.remote.api.PaymentMethod;
import com.dorlera.cashfreesdk.utils.Analytics;
import com.dorlera.cashfreesdk.utils.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CFPhonePayActivity extends BaseCheckoutActivity {

	private boolean cancelled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        BaseCheckoutActivity.applyOrientation(this, getOrientation());
        this.loadExtras();
        this.methodType = PaymentMethod.MethodType.PHONE_PE;
        this.session.log(Analytics.AnalyticsEvent.PHONEPE_OPENED);
        if (!awaitingResult) {
            // isPhonePeInstalled must run first, because it is what writes "phonePeVersionCode"
            // into sessionStore; the next line reads it back with "" as the fallback.
            if(PhonePeUtils.isPhonePeInstalled(this, getStage(), sessionStore)){
                extras.putString("phonePeVersionCode", (String)sessionStore.get("phonePeVersionCode", ""));
                startPayment(methodType);
			} else {
                this.showError("Valid PhonePe app doesn't exist.", false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 300) {
			this.clearPendingState();
            this.awaitingResult = false;
            String phonePeResponse = "";
            Bundle bundle;
            // txnResult is read only when data and its extras both exist, and it is also stored in
            // extras as phonePeResponse.
            if(data != null && (bundle = data.getExtras()) != null){
				phonePeResponse = bundle.getString("txnResult");
            	extras.putString("phonePeResponse", bundle.getString("txnResult"));
			}
            switch (resultCode){
				case Activity.RESULT_OK:
					Logger.log(logTag, "Payment RESULT_OK");
					Logger.log(logTag, "Payment Data " + phonePeResponse);
					onPaymentResult();
					break;
				case Activity.RESULT_CANCELED:
					Logger.log(logTag, "RESULT_CANCELED");
					this.cancelled = true;
					onPaymentResult();
					break;
				default:
					// For any other result code, a null txnResult is replaced by a generic message
					// before the error is shown.
					if(phonePeResponse == null) {
						phonePeResponse = "Unable to process payment.";
					}
					showError(phonePeResponse, false);
			}
        }
    }

    @Override
    protected void onPaymentStatus(Map<String, String> responseMap) {
        if(!this.cancelled) {
			this.logPaymentEvent(responseMap.get("txStatus"));
			BaseCheckoutActivity.sendResult(this, responseMap);
        } else {
			super.onPaymentStatus(responseMap);
		}
    }

	@Override
    protected void handleOrderResponse(JSONObject backendResponse) throws JSONException {
    	// The redirect URL sits at data.data.redirectURL. The intent is pinned to the stage's
    	// PhonePe package so that no other handler takes it.
    	if (backendResponse.getJSONObject("data") != null
				&& backendResponse.getJSONObject("data").getJSONObject("data") != null
				&& backendResponse.getJSONObject("data").getJSONObject("data").getString("redirectURL") != null) {
    		
    		final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(backendResponse.getJSONObject("data").getJSONObject("data").getString("redirectURL")));
            intent.setPackage(PhonePeUtils.getPackageName(getStage()));
        	startActivityForResult(intent, 300);
		} else {
			this.showError("Unable to process payment.", false);
		}
		
		
    }
}
