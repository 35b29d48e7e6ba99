/*
 * Options for a multipart upload: a boundary string and the ordered list of parts, assembled only
 * through Builder, whose addMultiPart overloads wrap each source in a MultiPartContent and append
 * it.
 */
package in.mpower.getactive.mapp.android.common.data;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiPartUploadOptions {

    /**
     * Hexadecimal form of the creation time in milliseconds, fixed when the options object is
     * made.
     */
    private String boundary = Long.toHexString(System.currentTimeMillis());

    /**
     * Stays null until the first part is added, so getItems returns null for options without
     * parts.
     */
    private List<MultiPartItem> items = null;

    private MultiPartUploadOptions() {}

    public String getBoundary() {
        return boundary;
    }

    public List<MultiPartItem> getItems() {
        return items;
    }

    public static final class Builder {

        private MultiPartUploadOptions _instance = new MultiPartUploadOptions();

        /**
         * Returns the builder's own instance, not a copy: parts added after build still change the
         * built options.
         */
        public MultiPartUploadOptions build() {
            return _instance;
        }

        public Builder addMultiPart(String name, String contentType, StreamReader streamReader) {
            return addMultiPart(new MultiPartItem(name, contentType, MultiPartContent.with(streamReader)));
        }

        public Builder addMultiPart(String name, String contentType, InputStream istream) {
            return addMultiPart(new MultiPartItem(name, contentType, MultiPartContent.with(istream)));
        }

        public Builder addMultiPart(String name, String contentType, String content) {
            return addMultiPart(new MultiPartItem(name, contentType, MultiPartContent.with(content)));
        }

        public Builder addMultiPart(String name, String contentType, Object object) {
            return addMultiPart(new MultiPartItem(name, contentType, MultiPartContent.with(object)));
        }

        public Builder addMultiPart(String name, String contentType, byte[] content) {
            return addMultiPart(new MultiPartItem(name, contentType, MultiPartContent.with(content)));
        }

        private Builder addMultiPart(MultiPartItem item) {
            if (_instance.items == null)
                _instance.items = new ArrayList<MultiPartItem>();
            _instance.items.add(item);
            return this;
        }
    }
}
