/*
 * Holds one HTTP response's code, content type, length, body and session ID as public fields; the
 * no-argument constructor marks them unset with -1 and null.
 */
package in.mpower.getactive.mapp.android.utils.inet;

public class HTTPStatus {

	public int responseCode;
	public String contentType;
	public int contentLength;
	public byte[] dataAsBytes;
	public String serverSessionID;
	
	public HTTPStatus(){
		this.responseCode = -1;
		this.contentType = null;
		this.contentLength = -1;
		this.dataAsBytes = null;
		this.serverSessionID = null;
	}
	
	public HTTPStatus(int responseCode, String contentType, int contentLength, byte[] data, String serverSessionID){
		this.responseCode = responseCode;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.dataAsBytes = data;
		this.serverSessionID = serverSessionID;
	}
	
	public boolean isSuccess(){
		// Inclusive 2xx range: 200 and 299 count, while 300 and the unset -1 do not.
		return (this.responseCode >= 200 && this.responseCode <= 299);
	}
	
}
