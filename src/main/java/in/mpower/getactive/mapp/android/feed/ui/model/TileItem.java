/*
 * Combines a tile's header, social data and content into one Firebase-mapped item, with constants
 * for their child keys and for the three states stored in Header.syncStatus. Identity rests on the
 * header's tile id alone, so two items with different content but the same tile id are equal and
 * hash alike.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import com.google.firebase.database.IgnoreExtraProperties;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;

@IgnoreExtraProperties
public class TileItem extends JSONAdapter implements Serializable {

    public static final String HEADER_KEY_NAME = "header";
    public static final String SOCIAL_KEY_NAME = "social";
    public static final String TILE_DATA_KEY_NAME = "tileData";
    /**
     * Header treats status 0 as an unfinished upload visible only to its creator; the other two
     * states pass that check.
     */
    public static final int UPLOAD_NOT_DONE_STATUS = 0;
    public static final int SYNC_NOT_DONE_STATUS = 1;
    public static final int SYNC_DONE_STATUS = 2;

    private Header header;
    private Social social;
    private TileData tileData;

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setSocial(Social social) {
        this.social = social;
    }

    public void setTileData(TileData tileData) {
        this.tileData = tileData;
    }


    public Header getHeader() {
        return header;
    }

    public Social getSocial() {
        return social;
    }


    public TileData getTileData() {
        return tileData;
    }

    @Override
    public String toString() {
        return "TileItem{" +
                "header=" + header +
                ", social=" + social +
                ", tileData=" + tileData +
                '}';
    }

    /**
     * Requires a non-null header with a non-null tile id.
     */
    @Override
    public int hashCode() {
        return header.getTileId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The argument must be a TileItem whose header and tile id are set; only tile ids are
        // compared.
        TileItem another = (TileItem) obj;
        return header.getTileId().equals(another.header.getTileId());
    }


    /**
     * All three parts must be present and valid, header first; Header.isValid may already have set
     * relscore even when social or content then fails.
     */
    @Override
    public boolean isValid() {
        if(header != null && header.isValid()) {
            if(social != null && social.isValid()) {
               return tileData != null && tileData.isValid();
            }
        }
        return false;
    }

    /**
     * Compares the creator's user type with "ADMIN" ignoring case, so "admin" also counts; header
     * and createdBy must be set.
     */
    public Boolean isAdminCreated(){
        if(getHeader().getCreatedBy().getUserType().equalsIgnoreCase("ADMIN"))
            return true;
        return false;
    }
}
