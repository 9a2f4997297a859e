/*
 * Runs an Amazon Pay checkout by opening a backend-built init URL in a browser. onCreate sets the
 * method type and loads extras, then calls startPayment unless a result is already awaited.
 * handleOrderResponse copies the merchant name into extras and opens the URL. The page opens in a
 * Custom Tab when the installed Chrome passes the version check, and otherwise in any ACTION_VIEW
 * handler. Both paths use request code 1010, and a return to onActivityResult with that code hands
 * off to onPaymentResult.
 */
package com.dorlera.cashfreesdk.ui.amazonpay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.BaseCheckoutActivity;
import com.dorlera.cashfreesdk.data.remote.api.PaymentMethod;
import com.dorlera.cashfreesdk.utils.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayActivity extends BaseCheckoutActivity {

	/**
	 * Reads Chrome's versionName and compares only its major part to 45. For example,
	 * "87.0.4280.101" is cut to "87" and passes. If Chrome is missing, versionName is null or the
	 * major part is not numeric, a catch is reached and the method returns false.
	 */
	private boolean isChromeVersionSupported() {
		String packageName = "com.android.chrome";
		int supported_min_version = 45;
		try {
			PackageInfo pInfo = getApplicationContext()
				.getPackageManager()
				.getPackageInfo(packageName, 0);
			String versionName = pInfo.versionName;
			if(versionName.contains(".")){
				int pos = versionName.indexOf('.');
				versionName = versionName.substring(0,pos);
			}
			int current_version = Integer.valueOf(versionName);
			return current_version >= supported_min_version;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}
		return false;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        methodType = PaymentMethod.MethodType.AMAZON;
        // Initiate payment
        this.loadExtras();
        // startPayment runs only while awaitingResult is false, so a pending result does not
        // trigger another payment.
        if(!awaitingResult){
			this.startPayment(methodType);
		}
        this.session.log(Analytics.AnalyticsEvent.AMAZON_PAY_OPENED);
    }

    @Override
    protected void handleOrderResponse(JSONObject backendResponse) throws JSONException {
        this.extras.putString("merchantName", backendResponse.getString("merchantName"));
        openAmazonPayUrl();
    }

	public void openAmazonPayUrl(){
	    String baseUrl;
	    // Only the exact, case-sensitive "PROD" selects the production endpoint; any other stage
	    // uses the test endpoint.
	    if(this.getStage().equals("PROD")) {
	        baseUrl = getText(R.string.endpoint_amazon_init_prod).toString();
        } else {
	        baseUrl = getText(R.string.endpoint_amazon_init_test).toString();
        }
		String url = baseUrl + "?appId=" + extras.getString("appId") + "&transactionId=" + extras.getString("transactionId");
		if(isChromeVersionSupported()){
			CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
			Bundle headers = new Bundle();
			// On both paths the token goes out as an Authorization header through
			// Browser.EXTRA_HEADERS.
			headers.putString("Authorization","Bearer ".concat(extras.getString("token")));
			customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers);
			customTabsIntent.intent.setData(Uri.parse(url));
			startActivityForResult(customTabsIntent.intent, 1010);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Bundle headers = new Bundle();
			headers.putString("Authorization","Bearer ".concat(extras.getString("token")));
			intent.putExtra(Browser.EXTRA_HEADERS, headers);
			startActivityForResult(intent, 1010);
		}
        Log.d("CFAmazonPayActivity","URL Loaded : " + url);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1010) {
            this.onPaymentResult();
        }
    }
}
