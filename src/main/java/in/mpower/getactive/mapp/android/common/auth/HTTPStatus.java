/*
 * Plain result of an HTTP call with public fields, where -1 and null mark values that are not set.
 */
package in.mpower.getactive.mapp.android.common.auth;

public class HTTPStatus
{
	public int responseCode = -1;
	public String contentType = null;
	public int contentLength = -1;
	public byte[] dataAsBytes = null;
	public String serverSessionID = null;

	public HTTPStatus() {}
	public HTTPStatus(int responseCode, String contentType, int contentLength, byte[] dataAsBytes, String serverSessionID) {
		this.responseCode = responseCode;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.dataAsBytes = dataAsBytes;
		this.serverSessionID = serverSessionID;
	}

	/**
	 * True only for 200 to 299 inclusive: 204 passes, while 301 and the unset -1 do not.
	 */
	public boolean isSuccess() {
		return responseCode >= 200 && responseCode <= 299;
	}
}
