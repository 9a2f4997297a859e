/*
 * Asks whether to remember a customer ID for a bank page and keeps it in a PreferencesRepository
 * under a key made from the page URL. The key is "NB:" plus protocol, host and the path up to its
 * last slash, so every page in one folder shares one ID. The host sets storage, URL, event logger
 * and label, then calls restoreStoredCustomerId, which also stores the listener and reports any
 * saved ID. The continue button saves or clears the ID according to the checkbox and asks the
 * listener to navigate to the URL.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;
import com.dorlera.cashfreesdk.data.events.PaymentEventLogger;
import com.dorlera.cashfreesdk.utils.Analytics.AnalyticsEvent;
import com.dorlera.cashfreesdk.utils.Logger;

import java.net.URL;

public class CustomerIdFragment extends Fragment {
    private String customerId;
    /**
     * Starts true, so the ID is saved unless the box is unchecked.
     */
    private boolean rememberChecked = true;
    private PreferencesRepository storage;
    private String url;
    private CheckBox rememberCheckBox;
    private String rememberLabel;
    private CustomerIdListener listener;
    private PaymentEventLogger paymentEventLog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window for the soft keyboard so it does not hide the layout; requires the
        // fragment to be attached to an activity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cf_customer_id, container, false);
        Button continueBtn = view.findViewById(R.id.continue_btn);
        rememberCheckBox = view.findViewById(R.id.remember_cb);
        // setRememberLabel updates this text again if the label changes after the view exists.
        rememberCheckBox.setText(String.format("Remember %s", rememberLabel));

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ID, nothing is saved or cleared and no navigation happens.
                if (customerId == null || customerId.isEmpty()) {
                    Logger.log("CFCustomerIDFragment", "Cust ID value empty");
                } else {
                    saveOrClearCustomerId();
                    Logger.log("CFCustomerIDFragment","Nav from cur scr");
                    // The listener is only set by restoreStoredCustomerId, so that must run before
                    // the button is used.
                    listener.navigateTo(url);
                }
            }
        });

        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rememberChecked = isChecked;
            }
        });

        return view;
    }

    void setStorage(PreferencesRepository storage) {
        this.storage = storage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Needs paymentEventLog set; the event is logged after the store or clear attempt even if that
     * attempt failed.
     */
    void saveOrClearCustomerId() {
        if (rememberChecked) {
            Logger.log("CFCustomerIDFragment","Storing ID : " + customerId);
            storeCustomerId();
            paymentEventLog.log(AnalyticsEvent.CUST_ID_SAVED);
        } else {
            Logger.log("CFCustomerIDFragment","clear ID :" + customerId);
            clearStoredCustomerId();
            paymentEventLog.log(AnalyticsEvent.CUST_ID_CLEAR);
        }
    }

    void storeCustomerId() {
        if (customerId != null && !customerId.isEmpty()) {
            try {
                URL url = new URL(this.url);
                String file = url.getFile();
                String suffix = file.substring(0, Math.max(file.lastIndexOf('/'), 0));
                String key = url.getProtocol() + "://" + url.getHost() + suffix;
                storage.put("NB:" + key, customerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void clearStoredCustomerId() {
        try {
            URL url = new URL(this.url);
            String file = url.getFile();
            String suffix = file.substring(0, Math.max(file.lastIndexOf('/'), 0));
            // Built the same way as in storeCustomerId, so it removes exactly the entry stored
            // there.
            String key = url.getProtocol() + "://" + url.getHost() + suffix;
            storage.remove("NB:" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreStoredCustomerId(CustomerIdListener listener) {
        // Assigned before the null check, so passing null also clears a previous listener.
        this.listener = listener;
        if (listener == null) {
            return;
        }
        try {
            URL url = new URL(this.url);
            String file = url.getFile();
            String suffix = file.substring(0, Math.max(file.lastIndexOf('/'), 0));
            String key = url.getProtocol() + "://" + url.getHost() + suffix;
            // A missing entry yields the default empty string.
            String restoredCustId = String.valueOf(storage.get("NB:" + key, ""));
            Logger.log("CFCustomerIDFragment","restoring stored ID : " + restoredCustId);
            // Overwritten even when empty, so the continue button will not proceed until
            // setCustomerId supplies an ID.
            customerId = restoredCustId;
            // Only a non-empty saved ID logs the event and reaches the listener.
            if (!restoredCustId.isEmpty()) {
                paymentEventLog.log(AnalyticsEvent.CUST_ID_RESTORED);
                listener.onCustomerIdRestored(restoredCustId, this.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRememberLabel(String rememberLabel) {
        this.rememberLabel = rememberLabel;
        // Before onCreateView the checkbox is null; the label is then applied when the view is
        // built.
        if (rememberCheckBox != null) {
            rememberCheckBox.setText(String.format("Remember %s", rememberLabel));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setPaymentEventLog(PaymentEventLogger paymentEventLog) {
        this.paymentEventLog = paymentEventLog;
    }


    public interface CustomerIdListener {
        void onCustomerIdRestored(String customerId, String targetUrl);

        void navigateTo(String url);
    }
}
