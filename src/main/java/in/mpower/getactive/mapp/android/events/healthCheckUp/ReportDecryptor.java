/*
 * Decrypts an encoded health check-up report in two stages. The key in a KeyResponse is
 * Base64-decoded and decrypted with the report header's user id, and the resulting text becomes
 * the password for decrypting the Base64 report data with the same AES-256 cryptor. deCodeReport
 * checks both version fields before doing any work, then parses the plaintext JSON into a list
 * whose element type depends on the report's content type. Callers get null for a version mismatch
 * or an unrecognised content type.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.EncodedReport;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportContentType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportTestValues;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SingleTestReport;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class ReportDecryptor {
    /**
     * Both versions are compared with equals against these boxed values, so any version other than
     * 1 makes deCodeReport return null.
     */
    private static final Integer REPORT_DATA_ENCRYPTION_VER = 1;
    private static final Integer REPORT_KEY_ENCRYPTION_VER=1;
    /**
     * One cryptor instance serves both the key stage and the data stage.
     */
    private JNCryptor jnCryptor;
    public ReportDecryptor()
    {
        this.jnCryptor = new AES256JNCryptor();
    }
    public <T> T deCodeReport(EncodedReport report, KeyResponse keyResponse)
    {
        if(!keyResponse.getVer().equals(REPORT_KEY_ENCRYPTION_VER))
            return null;
        if(!report.getHeader().getVer().equals(REPORT_DATA_ENCRYPTION_VER))
            return null;
        // The report data is decrypted before it is parsed.
        String decodedSting = decodeData(report, keyResponse);
        // The content type picks T: PDF reports give List<SingleTestReport> and JSON reports give
        // List<ReportTestValues>. The cast is unchecked, so the caller's expected type must match
        // the report type.
        if(report.getReportType()== ReportContentType.PDF)
            return (T) JSONAdapter.toObjectSafe(decodedSting,new TypeToken< List<SingleTestReport>>(){}.getType());
        else if(report.getReportType()== ReportContentType.JSON)
            return (T) JSONAdapter.toObjectSafe(decodedSting,new TypeToken< List<ReportTestValues>>(){}.getType());
        System.out.println("decodedSting = " + decodedSting);
        return null;
    }
    private  String decodeData(EncodedReport report, KeyResponse keyResponse)
    {
        String encodedData = report.getData();
        // The password for the report data is the plaintext of the decrypted key, not the key
        // string itself.
        String pass = getPass(report,keyResponse);

        try {
            byte[] actuall = Base64.decode(encodedData, Base64.NO_WRAP);
            // The plaintext is turned into a String with the platform default charset, while the
            // key in getPass is read as UTF-8.
            return new String(jnCryptor.decryptData(actuall, pass.toCharArray()));
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        return null;
    }
    // The key is decrypted with the reversed user id as password.
    private String getPass(EncodedReport report, KeyResponse keyResponse)
    {
        try {


            char[] backWardsUserId =getReverseUserId(report).toCharArray();
            byte[] dataBytes = Base64.decode(keyResponse.getKey(), Base64.CRLF);
            byte[] result = jnCryptor.decryptData(dataBytes, backWardsUserId);
            return new String(result, "UTF-8");
        } catch (CryptorException ce)
        {
            // A failed key decryption is rethrown unchecked and escapes deCodeReport, whereas a
            // failed data decryption in decodeData is only logged.
            throw new RuntimeException(ce);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    private String getReverseUserId(EncodedReport report)
    {
        String userId = report.getHeader().getUserId();
        StringBuilder sb= new StringBuilder("");
        // Walks the characters from last to first, so a user id "ab12" becomes "21ba".
        for(int i=userId.length()-1;i>=0;i--)
            sb.append(userId.charAt(i));
        return sb.toString();
    }
}
