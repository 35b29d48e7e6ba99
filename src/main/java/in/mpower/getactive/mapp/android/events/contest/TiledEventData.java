/*
 * JSON-mapped description of an event tile: its type, title, short and long messages, start and
 * end times, link and a type-specific payload. isValid accepts every instance, and a factory
 * builds a sample HRA tile.
 */
package in.mpower.getactive.mapp.android.events.contest;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class TiledEventData extends JSONAdapter {

    public enum TILED_EVENT_TYPE {
        SELFIE,
        STORY,
        PROMOTION,
        TEAM_FORMATION,
        HRA,
        SURVEY,
        FEEDBACK,
        QUIZ,
        RUNRIOT
    }

    /**
     * -1 and null are the unset defaults that remain when the JSON lacks a field.
     */
    private long id = -1;
    private String title = null;
    private String shortmsg = null;
    private String longmsg = null;
    private TILED_EVENT_TYPE subtype = null;
    private long startDate = -1;
    private long endDate = -1;
    private String url = null;
    /**
     * Held as a plain Object, so callers must cast it by subtype, e.g. to HRA.
     */
    private Object data = null;

    public String getTitle() {
        return title;
    }

    public String getShortmsg() {
        return shortmsg;
    }

    public String getLongmsg() {
        return longmsg;
    }

    public TILED_EVENT_TYPE getSubtype() {
        return subtype;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getUrl() {
        return url;
    }

    public Object getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Builds an HRA tile with survey id "1" that starts now and ends two days later:
     * 60*60*1000L*24*2 = 172,800,000 ms, computed as long because of the 1000L factor.
     */
    public static TiledEventData createDummyTiledEventData() {
        TiledEventData tiledEventData = new TiledEventData();
        tiledEventData.subtype = TILED_EVENT_TYPE.HRA;
        tiledEventData.title = "HEALTH RISK ASSESSMENT";
        tiledEventData.startDate = System.currentTimeMillis();
        tiledEventData.endDate = tiledEventData.startDate + 60 * 60 * 1000L * 24 * 2;
        tiledEventData.data = new HRA("1");
        return tiledEventData;
    }
}
