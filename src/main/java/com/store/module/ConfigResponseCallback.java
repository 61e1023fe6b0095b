/*
 * Handles the reply to a store config request. A non-empty body is decrypted, then
 * Base64/gzip-decoded, parsed into the owner's online bean and saved to file. The update and
 * request times are then written to preferences and listeners are told there is new data. A failed
 * request only tells listeners there is nothing new.
 */
package com.store.module;

import android.text.TextUtils;

import com.store.util.CipherUtils;
import com.store.util.prefs.PrefsManager;

class ConfigResponseCallback implements TaskExecutor.Callback {
    final StoreManager owner;

    ConfigResponseCallback(StoreManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String response) {
        // An empty body, or one that decodes to an empty string, notifies no listener at all.
        if (!TextUtils.isEmpty(response)) {
            response = CipherUtils.decrypt(response, "YOUR_CONFIG_CIPHER_KEY");
            // decodeGzipBase64 returns "" when the data is not valid Base64/gzip, so a bad payload
            // is caught by the check below and no stored state changes.
            response = UrlUtils.decodeGzipBase64(response);

            if (!TextUtils.isEmpty(response)) {
                this.owner.parseOnlineBean(response);
                this.owner.saveToFile(response);
                this.owner.lastRequestTime = System.currentTimeMillis();

                // Persists the owner's lastUpdateTime, which TimestampCallback sets from the
                // server's timestamp reply.
                PrefsManager.getInstance(this.owner.context).putLong(this.owner.config.getLastUpdateKey(), this.owner.lastUpdateTime);
                PrefsManager.getInstance(this.owner.context).putLong(this.owner.config.getLastRequestTimeKey(), this.owner.lastRequestTime);
                this.owner.notifyListeners(true);
            }
        }
    }

    @Override
    public void onError() {
        this.owner.notifyListeners(false);
    }
}
