/*
 * Runs an Amazon Pay checkout. Once the order response arrives, it opens the gateway's init page
 * in a Chrome custom tab, or in a plain browser when Chrome is missing or too old, and sends the
 * stored token as a bearer Authorization header. The browser is started for result with request
 * code 1010, and its return triggers payment verification. startPayment, readIntentExtras and
 * verifyPayment are inherited, and onOrderCreated is an override, so the base class decides when
 * it runs.
 */
package com.dorlera.cashfreesdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dorlera.cashfreesdk.api.CreateOrderApi;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayActivity extends BasePaymentActivity {

  /**
   * Reads the installed Chrome's versionName, keeps the part before the first dot and compares it
   * with 45. For example, "45.0.2454.94" gives 45, which passes. A missing package, a null version
   * name or a non-numeric major part lands in a catch and yields false.
   */
  private boolean isChromeVersionSupported() {
    final String targetChromePackageVersion = "com.android.chrome";
    final int targetChromeVersion = 45;
    boolean chromeVersionSupported = false;
    try {
      String chromeVersionName = getApplicationContext().getPackageManager()
          .getPackageInfo(targetChromePackageVersion, 0).versionName;

      if (chromeVersionName.contains(".")) {
        chromeVersionName = chromeVersionName.substring(0, chromeVersionName.indexOf('.'));
      }
      chromeVersionSupported = (Integer.valueOf(chromeVersionName) >= targetChromeVersion);
    } catch (PackageManager.NameNotFoundException e) {
      return chromeVersionSupported;
    } catch (final Exception e) {
      return chromeVersionSupported;
    }
    return chromeVersionSupported;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_amazon_pay);
    paymentMode = CreateOrderApi.PaymentMode.AMAZON;
    readIntentExtras();

    int orientation = CFPaymentService.getCFPaymentServiceInstance().getOrientation();
    // Orientation 0 means portrait; every other stored value means landscape.
    if (orientation == 0) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // startPayment runs only when the PAYMENT_IN_PROGRESS flag is unset, so re-entering this
    // activity while that flag is true does not start another payment.
    boolean paymentInProgress = CashFreePrefs.getBoolean("PAYMENT_IN_PROGRESS");
    if (!paymentInProgress) {
      startPayment(paymentMode);
    }
  }

  @Override
  protected void onOrderCreated(JSONObject orderInfo) throws JSONException {
    // A response without merchantName throws JSONException to the caller before the browser is
    // opened.
    CashFreePrefs.setString("merchantName", orderInfo.getString("merchantName"));
    markApiCallInProgress();
  }

  public void markApiCallInProgress() {
    String initUrl;
    // Any stage other than PROD or TEST, including an unset one, uses the local endpoint.
    if (CFPaymentService.getStage().equals(CFPaymentService.STAGE_PROD_SERVICE)) {
      initUrl = getText(R.string.endpoint_amazon_init_prod).toString();
    } else if (CFPaymentService.getStage().equals(CFPaymentService.STAGE_TEST_SERVICE)) {
      initUrl = getText(R.string.endpoint_amazon_init_test).toString();
    } else {
      initUrl = getText(R.string.endpoint_amazon_init_local).toString();
    }

    // appId and transactionId are read from prefs and appended as they are, without URL encoding.
    String url = initUrl + "?appId=" + CashFreePrefs.getString("appId") + "&transactionId=" + CashFreePrefs.getString("transactionId");
    if (isChromeVersionSupported()) {
      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      CustomTabsIntent customTabsIntent  = builder.build();
      Bundle headers = new Bundle();
      headers.putString("Authorization", "Bearer ".concat(CashFreePrefs.getString("token")));
      customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers);
      customTabsIntent.intent.setData(Uri.parse(url));
      // Request code 1010 must match the check in onActivityResult, or verification never runs.
      startActivityForResult(customTabsIntent.intent, 1010);
    } else {
      // Chrome missing or too old: open the page in the default browser.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      Bundle headers = new Bundle();
      headers.putString("Authorization", "Bearer ".concat(CashFreePrefs.getString("token")));
      intent.putExtra(Browser.EXTRA_HEADERS, headers);
      startActivityForResult(intent, 1010);
    }

    Log.d("AmazonPayActivity", "URL Loaded : " + url);
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Verification runs whatever resultCode comes back, including a cancelled one.
    if (requestCode == 1010) {
      verifyPayment();
    }
  }
}
