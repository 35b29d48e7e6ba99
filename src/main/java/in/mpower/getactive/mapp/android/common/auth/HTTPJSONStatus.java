/*
 * HTTP status that carries the parsed JSON body as an object instead of raw bytes; the data
 * constructors pass null for the byte field.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class HTTPJSONStatus<T extends JSONAdapter> extends HTTPStatus
{
	private T _data = null;

	public HTTPJSONStatus() {}

	public HTTPJSONStatus(int responseCode, String contentType, int contentLength, T data, String serverSessionID) {
		super(responseCode,contentType,contentLength,null,serverSessionID);
		_data = data;
	}

	/**
	 * Copies the code, content type and length from another status but drops its bytes and server
	 * session ID.
	 */
	public HTTPJSONStatus(HTTPStatus hs, T data) {
		super(hs.responseCode,hs.contentType,hs.contentLength,null,null);
		_data = data;
	}

	public T getData() {
		return _data;
	}
}
