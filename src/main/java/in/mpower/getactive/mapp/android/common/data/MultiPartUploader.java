/*
 * Streams a multipart/form-data request body. It sets the Content-Type header with the options'
 * boundary, then writes each item as a boundary line, its headers, a blank line, its content and a
 * CRLF, and ends with the closing boundary. The header has to be set before getOutputStream is
 * called.
 */
package in.mpower.getactive.mapp.android.common.data;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Writes a multipart/form-data body with the options' parts to the connection.
 */
public class MultiPartUploader {

    private static final String CRLF = "\r\n";

    public static void process(MultiPartUploadOptions options, HttpURLConnection conn) throws IOException {
        String boundary = options.getBoundary();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = conn.getOutputStream();
        try {
            if (options.getItems() != null) {
                for (MultiPartItem item : options.getItems()) {
                    StringBuilder head = new StringBuilder("--").append(boundary).append(CRLF)
                            .append("Content-Disposition: form-data; name=\"").append(item.getName()).append('"').append(CRLF);
                    if (item.getContentType() != null) {
                        head.append("Content-Type: ").append(item.getContentType()).append(CRLF);
                    }
                    // The extra CRLF is the blank line that ends the part headers; the content
                    // starts right after it.
                    os.write(head.append(CRLF).toString().getBytes("UTF-8"));
                    item.getContent().writeTo(os);
                    os.write(CRLF.getBytes("UTF-8"));
                }
            }
            // Written even when there are no items, so the body still ends with a closing
            // boundary.
            os.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        } finally {
            // Closes the stream even when a write throws.
            os.close();
        }
    }
}
