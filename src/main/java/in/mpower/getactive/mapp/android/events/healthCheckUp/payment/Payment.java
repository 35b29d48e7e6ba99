/*
 * Starts a PayUmoney checkout for a health checkup order. makePayment copies the amount,
 * transaction id, product info, merchant key and merchant id from a server payment-init response,
 * adds the patient's name, email and phone, sets the merchant hash supplied by the server and
 * launches the SDK's payment flow on the caller's activity. Failures while building or launching
 * are logged rather than thrown, and the payment outcome is not returned to the caller.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.payment;

import android.app.Activity;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PaymentInitResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Payment {
    private static String generateHash(PaymentInitResponse response, String name, String email, String phNumber) {
        String params = response.getKey() + "|" +
                response.getTransactionId() + "|" +
                response.getAmount().floatValue() + "|" +
                phNumber + "|" +
                name + "|" +
                email +
                "|||||||||||" +
                response.getSalt();

        return hashCal("SHA-512", params);
    }

    /**
     * Returns nothing. The SDK runs the payment screens on the given activity, so the outcome is
     * not delivered through this method. The amount is unboxed with floatValue, so the response
     * must carry a non-null amount.
     */
    public static void makePayment(PaymentInitResponse response, String name, String email, String phNumber, Activity activity) {
        PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();

        // The failure and success URLs are fixed values rather than fields of the response. Every
        // other payment field comes from the init response or from the patient details passed in.
        builder.setAmount(response.getAmount().floatValue())                          // Payment amount
                .setTxnId(response.getTransactionId())                // Transaction ID
                .setPhone(phNumber)
                // User Phone number
                .setProductName(response.getProductInfo())             // Product Name or description
                .setfUrl("https://www.payumoney.com/mobileapp/payumoney/failure.php")
                .setsUrl("https://www.payumoney.com/mobileapp/payumoney/success.php")
                .setKey(response.getKey())                        // Merchant key
                .setMerchantId(response.getMerchantId())
                // Merchant ID
                .setFirstName(name)
                // User First name
                .setEmail(email);

        // Only build and launch sit inside this try. Any exception they raise is logged under the
        // PAYU_MONEY tag and swallowed. Errors thrown while the builder is filled above this block
        // still reach the caller.
        try {
            PayUmoneySdkInitializer.PaymentParam mPaymentParams = builder.build();
            // The merchant hash is taken exactly as the server returned it and is set on the built
            // params object, not on the builder.
            mPaymentParams.setMerchantHash(response.getHash());
            PayUmoneyFlowManager.startPayUMoneyFlow(mPaymentParams, activity, R.style.AppTheme, true);
        } catch (Exception e) {
            // some exception occurred
            GALogger.error("[PAYU_MONEY]",e.getMessage());
        }
    }

    private static String hashCal(String type, String str) {
        byte[] hashSequence = str.getBytes();
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.update(hashSequence);
            byte messageDigest[] = algorithm.digest();

            for (byte aMessageDigest : messageDigest) {
                String hex = Integer.toHexString(0xFF & aMessageDigest);
                if (hex.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }

        } catch (NoSuchAlgorithmException nsae) {
            GALogger.error("[PAYU_MONEY]","Error while generating hash: "+nsae.getMessage());
            return null;
        }

        return hexString.toString();
    }
}
