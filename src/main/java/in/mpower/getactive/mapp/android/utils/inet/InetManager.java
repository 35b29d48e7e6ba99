/*
 * Static HTTP helpers built on HttpURLConnection. doGet and both doPost overloads funnel into
 * doProcess, which opens the connection, sets method and timeouts, writes any POST body, then
 * reads the whole response into an HTTPStatus. doGetJSON and doPostJSON parse that body through
 * JSONAdapter.instance only for 2xx responses and otherwise return the status with null data. A
 * static initializer installs the data store's cookie manager as the JVM-wide default before the
 * first request, so cookies are shared across calls.
 */
package in.mpower.getactive.mapp.android.utils.inet;

import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public final class InetManager {
	
	/**
	 * Connect fails after 2 s; the 30 s read timeout applies to each blocking read, not to the
	 * whole transfer.
	 */
	public static final int CONNECTION_TIMEOUT_MILLIS = 2000;
	public static final int SOCKET_TIMEOUT_MILLIS = 30000;
	
	private InetManager(){}
	
	public static enum HTTP_METHOD {
		HTTP_GET("GET"), HTTP_POST("POST");
		
		private String code;
		
		private HTTP_METHOD(String code){
			this.code = code; 
		}
		
		public String getCode(){
			return this.code;
		}
	}
	
	static {
		// Runs once, on first use of the class, so every connection opened here goes through this
		// cookie handler; it also replaces any default handler set elsewhere.
		CookieHandler.setDefault(DataStoreManager._cookieManager);
	}
	
	public static <T extends JSONAdapter> HTTPJSONStatus<T> doGetJSON(final String urlStr, Class<T> classType) throws DataException {
		
		long _start = System.currentTimeMillis();

		HTTPStatus status = doGet(urlStr);
		HTTPJSONStatus<T> dataStatus;
		// Non-2xx responses keep their code, type and length, but JSON parsing is skipped and data
		// stays null.
		if(! status.isSuccess()){
			dataStatus = new HTTPJSONStatus<T>(status, null);
		}
		else{
			// Decoded with the platform default charset, not with the response's declared
			// encoding.
			String jsonRaw = new String(status.dataAsBytes);
			long _end = System.currentTimeMillis();
			dataStatus = new HTTPJSONStatus<T>(status
					, JSONAdapter.instance(jsonRaw, classType));
		}
		
		return dataStatus;
	}

	public static <T extends JSONAdapter> HTTPJSONStatus<T> doPostJSON(final String urlStr, String postParamData, Class<T> classType) throws DataException {
		
		HTTPStatus status = doPost(urlStr, postParamData);
		HTTPJSONStatus<T> dataStatus;
		if(! status.isSuccess()){
			dataStatus = new HTTPJSONStatus<T>(status, null);
		}
		else{
			dataStatus = new HTTPJSONStatus<T>(status
					, JSONAdapter.instance(new String(status.dataAsBytes), classType));
		}
		
		return dataStatus;
	}

	public static HTTPStatus doPost(final String urlStr, String postParamData) throws DataException {
		
		Charset charSet = Charset.forName("UTF-8");
		if(charSet == null){
			charSet = Charset.defaultCharset();
		}
		
		// Encoding first makes Content-Length a byte count, not a character count: "a=é" is 3
		// characters but 4 UTF-8 bytes.
		byte[] postBytes = postParamData.getBytes(charSet);
		return doPost(urlStr, postBytes
				, "application/x-www-form-urlencoded", postBytes.length);
	}
	
	public static HTTPStatus doPost(final String urlStr, byte[] bytes, String contentType, int contentLength) throws DataException{
		return doProcess(urlStr, HTTP_METHOD.HTTP_POST, bytes, contentType, contentLength);
	}
	
	public static HTTPStatus doGet(final String urlStr) throws DataException{
		// A length of -1 fails the check in doProcess, so no Content-Length header is set.
		return doProcess(urlStr, HTTP_METHOD.HTTP_GET, null, null, -1);
	}
	
	public static HTTPStatus doProcess(final String urlStr, HTTP_METHOD httpMethod, byte[] bytes, String contentType, int contentLength) throws DataException{
		
		HttpURLConnection connection = null;
		ByteArrayOutputStream baos = null;
		
		HTTPStatus httpStatus = new HTTPStatus();
		
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod(httpMethod.getCode());
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
			connection.setReadTimeout(SOCKET_TIMEOUT_MILLIS);
			
			if(HTTP_METHOD.HTTP_POST == httpMethod){
				connection.setDoOutput(true);
				
				if(contentType != null){
					connection.setRequestProperty("Content-Type", contentType);
				}
				// Zero still sets the header; only negative values skip it.
				if(contentLength > -1){
					connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
				}
				
				if(bytes != null){
					OutputStream out = connection.getOutputStream();
					out.write(bytes);
					out.close();
				}
			}

			connection.connect();

			// Read before the body because, for 4xx and 5xx codes, getInputStream throws; the
			// inner catch then leaves the body null and skips cookie handling.
			httpStatus.responseCode = connection.getResponseCode();
			try {
				InputStream in = connection.getInputStream();
				httpStatus.contentType = connection.getContentType();
				httpStatus.contentLength = connection.getContentLength();
				baos = new ByteArrayOutputStream();
				byte[] transferBuf = new byte[1024];
				int readLen;

				// read returns -1 only at end of stream; each pass copies up to 1024 bytes into
				// the buffer.
				while ((readLen = in.read(transferBuf)) > -1) {
					baos.write(transferBuf, 0, readLen);
				}

				httpStatus.dataAsBytes = baos.toByteArray();

				retrieveCookie(connection.getHeaderFields());
			} catch (Exception e) {
				// A failed read is only an error for successful responses; error statuses are returned as-is
				if(httpStatus.isSuccess()){
					throw e;
				}
			}
		} catch (MalformedURLException e) {
			// Every failure, including a rethrown read error on a 2xx response, becomes a
			// DataException with code 500 regardless of the HTTP code received.
			throw new DataException(500, e.getMessage(), e);
		} catch (IOException e) {
			throw new DataException(500, e.getMessage(), e);
		} catch (Exception e) {
			throw new DataException(500, e.getMessage(), e);
		} finally {
			// Runs on success and on failure, after the body has been copied out, so the returned
			// status does not depend on the closed buffer or the disconnected connection.
			if (baos != null)
				try {
					baos.close();
				} catch (Exception e) {
				}

			if (connection != null)
				connection.disconnect();
		}

		return httpStatus;
	}
	
	private static void retrieveCookie(Map<String, List<String>> headerFields){
		for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
		}
	}
 }
