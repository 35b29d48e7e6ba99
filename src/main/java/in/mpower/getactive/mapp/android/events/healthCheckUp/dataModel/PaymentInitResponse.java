/*
 * Reply to a payment start request. It holds an InitPaymentStatus (continue payment, continue
 * order or ERROR), the amount, transaction id, merchant id, key, auth key, salt, hash, product
 * info and a message. All ten values arrive through the single constructor and are read back
 * through getters; there are no setters.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class PaymentInitResponse {

    /**
     * Callers branch on this value; nothing here ties which other fields are filled to a given
     * status.
     */
    private InitPaymentStatus status;
    /**
     * Boxed Double, so it may be null and must be checked before unboxing.
     */
    private Double amount;
    private String transactionId;
    private String salt;
    private String merchantId;
    private String key;
    private String authKey;
    private String hash;
    private String productInfo;
    private String message;

    public PaymentInitResponse(InitPaymentStatus status, Double amount, String transactionId, String salt, String merchantId, String key, String authKey, String hash, String productInfo, String message) {
        this.status = status;
        this.amount = amount;
        this.transactionId = transactionId;
        this.salt = salt;
        this.merchantId = merchantId;
        this.key = key;
        this.authKey = authKey;
        this.hash = hash;
        this.productInfo = productInfo;
        this.message = message;
    }

    public InitPaymentStatus getStatus() {
        return status;
    }

    public Double getAmount() {
        return amount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSalt() {
        return salt;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getKey() {
        return key;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getHash() {
        return hash;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public String getMessage() {
        return message;
    }
}
