/*
 * Carries the url of an uploaded file; with no setter, only reflection-based mapping fills it.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

public class FileUploadSuccessResponse {

	private String url = null;

	public FileUploadSuccessResponse() {
		
	}
	
	public String getUrl() {
		return url;
	}
}
