package in.mpower.getactive.mapp.android.events.bountyhunter;

/**
 * The next place of a bounty hunt: a segment id (sent back as segid), its position, and how close
 * in meters the hunter must get for it to count as reached.
 */
public class Destination {

    private long id = -1;
    private String name;
    private double lat;
    private double lng;
    private int tolerance;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getTolerance() {
        return tolerance;
    }
}
