/*
 * Immutable holder pairing a part name and content type with the MultiPartContent that writes that
 * part's body.
 */
package in.mpower.getactive.mapp.android.common.data;

public final class MultiPartItem {

    private final String name;

    private final String contentType;

    private final MultiPartContent content;

    public MultiPartItem(String name, String contentType, MultiPartContent content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public MultiPartContent getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }
}
