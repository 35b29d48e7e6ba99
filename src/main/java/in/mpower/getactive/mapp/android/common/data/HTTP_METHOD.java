package in.mpower.getactive.mapp.android.common.data;

/**
 * HTTP request methods; the code is the method name HttpURLConnection takes.
 */
public enum HTTP_METHOD {
    GET("GET"), POST("POST"), DELETE("DELETE"), HEAD("HEAD");

    private final String code;

    HTTP_METHOD(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
