/*
 * Carries a user's activity as the JSON delivers it: a daily goal, a recommended figure, keyed
 * samples with totals, and extended per-metric sample series. Every map is a TreeMap, and Gson
 * rebuilds it as a TreeMap because the field's declared type is concrete, so iteration runs in
 * ascending key order. JSON object names become the Long keys, so a non-numeric name fails
 * parsing. Getters return the live maps and arrays, not copies.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.Map;
import java.util.TreeMap;

public class JStepsData extends JSONAdapter {

    private JGoal goal = null;
    private int recommeded = 0;
    private JUserActivityData steps = null;
    private JUserActivityDataExtended extended = null;

    public static class JGoal extends JSONAdapter {

	/**
	 * Stays -1 when the JSON gives no daily goal; setDailyGoal is the only mutator in this file.
	 */
	private int daily = -1;

	public int getDailyGoal() {
	    return daily;
	}

	public void setDailyGoal(int daily) {
	    this.daily = daily;
	}

	public boolean isValid() {
	    return true;
	}

    }

    public static class JUserActivityData extends JSONAdapter {

	public static class Total {
	    /**
	     * Each primitive long stays 0 when its key is absent from the JSON.
	     */
	    private long steps, calories, distance, duration;

	    public long getSteps() {
		return steps;
	    }

	    public long getCalories() {
		return calories;
	    }

	    public long getDistance() {
		return distance;
	    }

	    public long getDuration() {
		return duration;
	    }
	};

	private long latest = -1, first = -1;
	/**
	 * Each key maps to an int array whose length is whatever the JSON array held. getSamples
	 * exposes it as a plain Map but keeps the TreeMap ordering.
	 */
	private TreeMap<Long, int[]> map = new TreeMap<Long, int[]>();
	private Total total = null;

	public Map<Long, int[]> getSamples() {
	    return map;
	}

	public Total getTotal() {
	    return total;
	}

	public boolean isValid() {
	    return true;
	}

	public long getFirst() {
	    return first;
	}

	public long getLatest() {
	    return latest;
	}

    };

    public static class Samples {
	private int interval = -1;
	/**
	 * Starts as an empty array rather than null, so callers can loop over data even when the JSON
	 * lacks it.
	 */
	private Integer[] data = new Integer[0];

	public int getInterval() {
	    return interval;
	}

	public Integer[] getData() {
	    return data;
	}
    }

    public static class JUserActivityDataExtended extends JSONAdapter {
	/**
	 * The four series are independent maps, and nothing keeps their key sets aligned, so a key
	 * present in steps may be missing from calories.
	 */
	private TreeMap<Long, Samples> steps = new TreeMap<Long, Samples>();
	private TreeMap<Long, Samples> calories = new TreeMap<Long, Samples>();
	private TreeMap<Long, Samples> distance = new TreeMap<Long, Samples>();
	private TreeMap<Long, Samples> duration = new TreeMap<Long, Samples>();

	public boolean isValid() {
	    return true;
	}

	public Map<Long, Samples> getSteps() {
	    return steps;
	}

	public Map<Long, Samples> getCalories() {
	    return calories;
	}

	public Map<Long, Samples> getDistance() {
	    return distance;
	}

	public Map<Long, Samples> getDuration() {
	    return duration;
	}
    }

    public JGoal getGoal() {
	return goal;
    }

    public JUserActivityData getSteps() {
	return steps;
    }

    public JUserActivityDataExtended getExtended() {
	return extended;
    }

    public int getRecommeded() {
	return recommeded;
    }

    public boolean isValid() {
	return true;
    }

}
