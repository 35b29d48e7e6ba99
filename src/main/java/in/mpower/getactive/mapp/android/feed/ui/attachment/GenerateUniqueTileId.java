package in.mpower.getactive.mapp.android.feed.ui.attachment;

import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;

import java.util.UUID;

public class GenerateUniqueTileId {
    /** Generates a unique tile id
     * @param tileType type of the tile
     * @return unique id
     */
    public static String getUniqueId(final TileType tileType){
        // Returns the tile type's string form, an underscore, then a random 36-character UUID.
        return  tileType+"_"+UUID.randomUUID();
    }
}
