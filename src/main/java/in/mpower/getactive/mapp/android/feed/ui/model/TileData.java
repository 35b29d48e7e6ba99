/*
 * Carries the content of a tile as a Firebase-mapped bean: url, text, title, location, provider,
 * preview, and three link preview fields. Content counts as valid when at least one of its nine
 * fields passes Assert.isValid, so a text-only post and a link-only post both qualify.
 * TileItem.isValid depends on this check, so a tile with no usable content is rejected as a whole.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import com.google.firebase.database.IgnoreExtraProperties;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.io.Serializable;

@IgnoreExtraProperties
public class TileData implements Serializable {

    private String url;
    private String text;
    private String title;
    private String location;

    private String provider;
    private String preview;

    /**
     * Link preview fields; isValid accepts any one of them on its own.
     */
    private String linkTitle;
    private String linkImageUrl;
    private String linkDescription;

    /**
     * The video and image keys both name the single url field, so one tile holds one url whatever
     * its media type.
     */
    public static final String VIDEO_URL_KEY_NAME = "url";
    public static final String IMAGE_URL_KEY_NAME = "url";
    public static final String TEXT_KEY_NAME = "text";

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setLinkImageUrl(String linkImageUrl) {
        this.linkImageUrl = linkImageUrl;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getPreview() {
        return preview;
    }

    public String getProvider() {
        return provider;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getLinkImageUrl() {
        return linkImageUrl;
    }


    /**
     * Prints only url, text, title, location and provider; preview and the three link fields are
     * left out.
     */
    @Override
    public String toString() {
        return "TileData{" +
                "Url='" + url + '\'' +
                ", text='" + text + '\'' +
                ", title='" + title + '\'' +
                ", location='" + location + '\'' +
                ", provider='" + provider + '\'' +
                '}';
    }

    /**
     * Checks the fields in order and stops at the first valid one; when every field is null or
     * rejected by Assert.isValid the content is invalid.
     */
    public boolean isValid(){
        return Assert.isValid(url) || Assert.isValid(text) || Assert.isValid(title) || Assert.isValid(location) || Assert.isValid(preview) || Assert.isValid(provider) || Assert.isValid(linkTitle) || Assert.isValid(linkDescription) || Assert.isValid(linkImageUrl);
    }
}
