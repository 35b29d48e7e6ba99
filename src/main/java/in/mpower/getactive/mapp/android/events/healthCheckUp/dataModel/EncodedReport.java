/*
 * Holds a report with its patient, header, content type, encoded data string and a raw JSON array
 * of values. getData hands this object and a KeyResponse to ReportDecryptor to decode it.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.events.healthCheckUp.KeyResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.ReportDecryptor;

import java.lang.reflect.Type;
import java.util.List;

import lombok.Getter;

public class EncodedReport {

    @Getter
    private PatientResponse patientDetail;
    @Getter
    private ReportHeader header;
    @Getter
    private ReportContentType reportType;
    @Getter
    private String data;
    private JsonArray values;

    public EncodedReport() { }

    public <T> T getData(KeyResponse keyResponse) {
        return new ReportDecryptor().deCodeReport(this, keyResponse);
    }

    /**
     * Parses values as List<ReportTestValues> when reportType is JSON. Any other type, including
     * null, is parsed as List<SingleTestReport>. The generic T is unchecked, so a caller expecting
     * the wrong list type fails with ClassCastException at its own assignment.
     */
    public <T> T getValues() {
        if (reportType == ReportContentType.JSON) {
            Type listType = new TypeToken<List<ReportTestValues>>() {}.getType();
            return new Gson().fromJson(values , listType);
        }
        Type listType = new TypeToken<List<SingleTestReport>>() {}.getType();
        return new Gson().fromJson(values, listType);
    }

}
