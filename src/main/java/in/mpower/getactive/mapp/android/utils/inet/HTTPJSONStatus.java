/*
 * Pairs an HTTP response's status fields with a parsed JSON object, which takes the place of the
 * raw body bytes; those stay null here.
 */
package in.mpower.getactive.mapp.android.utils.inet;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;

public class HTTPJSONStatus<T extends JSONAdapter> extends HTTPStatus {
	
	private T _data;
	
	public HTTPJSONStatus(){
		this._data = null;
	}
	
	public HTTPJSONStatus(int responseCode, String contentType, int contentLength, T data, String serverSessionID){
		super(responseCode, contentType, contentLength, null, serverSessionID);
		this._data = data;
	}
	
	public HTTPJSONStatus(HTTPStatus status, T data){
		// Only the code, content type and length are copied; the body bytes and session ID of
		// status are not carried over.
		super(status.responseCode, status.contentType, status.contentLength, null, null);
		this._data = data;
	}

	public T getData() {
		return this._data;
	}
}
