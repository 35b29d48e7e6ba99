// Stand-in for the PayUmoney billing SDK (com.payumoney): the payment parameters, kept as given.
package com.payumoney.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the payment fields as strings under their request key names; build gives the
 * PaymentParam its own copy of the map, to which setMerchantHash then adds the hash.
 */
public class PayUmoneySdkInitializer {
    public static class PaymentParam {
        private final Map<String, String> params;

        private PaymentParam(Map<String, String> params) {
            this.params = params;
        }

        public void setMerchantHash(String hash) {
            params.put("hash", hash);
        }

        public static class Builder {
            private final Map<String, String> params = new HashMap<>();

            private Builder put(String key, Object value) {
                params.put(key, String.valueOf(value));
                return this;
            }

            public Builder setAmount(double amount) { return put("amount", amount); }
            public Builder setTxnId(String txnId) { return put("txnid", txnId); }
            public Builder setPhone(String phone) { return put("phone", phone); }
            public Builder setProductName(String productName) { return put("productinfo", productName); }
            public Builder setfUrl(String fUrl) { return put("furl", fUrl); }
            public Builder setsUrl(String sUrl) { return put("surl", sUrl); }
            public Builder setKey(String key) { return put("key", key); }
            public Builder setMerchantId(String merchantId) { return put("merchantId", merchantId); }
            public Builder setFirstName(String firstName) { return put("firstname", firstName); }
            public Builder setEmail(String email) { return put("email", email); }

            public PaymentParam build() {
                return new PaymentParam(new HashMap<>(params));
            }
        }
    }
}
