/*
 * Holds one offer as Gson reads it: ordering, ids, points, date, short and long text, and two
 * image references. Every getter returns a parsed field and nothing here changes them. The ids and
 * date stay -1, and points stays 0, when the JSON leaves them out.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

public class JOffer extends JSONAdapter {

    private int order = 0;
    private long offerid = -1, owningorgid = -1;
    private int points = 0;
    private long date = -1;
    private String descr_short = null, descr_long = null, image_lr = null, image_hr = null;

    public int getOrder() {
	return order;
    }

    public long getOfferid() {
	return offerid;
    }

    public long getOwningorgid() {
	return owningorgid;
    }

    public int getPoints() {
	return points;
    }

    public long getDate() {
	return date;
    }

    public String getDescr_short() {
	return descr_short;
    }

    public String getDescr_long() {
	return descr_long;
    }

    public String getImage_lr() {
	return image_lr;
    }

    public String getImage_hr() {
	return image_hr;
    }

    public boolean isValid() {
	return true;
    }

}
