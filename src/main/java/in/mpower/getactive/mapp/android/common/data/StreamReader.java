/*
 * Supplies an InputStream on request, and a failure to provide one surfaces as IOException.
 */
package in.mpower.getactive.mapp.android.common.data;

import java.io.IOException;
import java.io.InputStream;

public interface StreamReader {
    InputStream getInputStream() throws IOException;
}
