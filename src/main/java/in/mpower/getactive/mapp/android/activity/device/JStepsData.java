/*
 * Holds a user's step-tracking state: a daily goal, a recommended value, per-timestamp activity
 * samples and five extended sample maps. Each nested type and the outer class implement merge to
 * fold another instance into this one. Where a field of this instance is null, merge adopts the
 * incoming part; otherwise it delegates to that part's own merge. Map-based parts are TreeMaps
 * keyed by timestamp, and on equal keys the incoming entry replaces the held one.
 * createEmptyObject builds a starting instance with every part present and 10000 as both goal and
 * recommendation.
 */
package in.mpower.getactive.mapp.android.activity.device;

import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.ObjectUtils;
import in.mpower.getactive.mapp.android.common.utils.WOUtils;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Map;
import java.util.TreeMap;

public class JStepsData extends JSONAdapter<JStepsData> {

	/**
	 * A run of readings with a sampling interval; the default interval of -1 and an empty array
	 * give a sum of 0.
	 */
	public static class Samples {

		private int				interval	= -1;
		private Integer[]	data			= new Integer[0];

		public Samples() {}

		public Samples(final int interval, final Integer[] data) {
			this.interval = interval;
			this.data = data;
		}

		public int getInterval() {
			return interval;
		}

		public Integer[] getData() {
			return data;
		}

		/**
		 * -1 if samples data is null
		 * @return sum of steps
		 */
		public int getSum() {
			// -1 separates a missing array from an empty one, which sums to 0; for example {3, 4,
			// 5} gives 12.
			if (data == null) {
				return -1;
			}
			int sum = 0;
			for (int i = 0; i < data.length; i++) {
				sum += data[i];
			}
			return sum;
		}
	}

	/**
	 * Keeps five maps of timestamp to Samples; isValid accepts any state.
	 */
	public static class JUserActivityDataExtended extends JSONAdapter<JUserActivityDataExtended> {

		private Map<Long, Samples> steps =new TreeMap<Long, Samples>();
		private Map<Long, Samples> running = new TreeMap<Long, Samples>();
		private Map<Long, Samples> calories  = new TreeMap<Long, Samples>();;
		private Map<Long, Samples> distance = new TreeMap<Long, Samples>();
		private Map<Long, Samples> duration =new TreeMap<Long, Samples>();

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public boolean merge(JUserActivityDataExtended data) {
			if (data == null) {
				return false;
			}
			final Map<Long, Samples>	stepsLoc = data.getSteps();
			final Map<Long, Samples>	runningLoc = data.getRunningSteps();
			final Map<Long, Samples>	caloriesLoc = data.getCalories();
			final Map<Long, Samples>	distanceLoc = data.getDistance();
			final Map<Long, Samples>	durationLoc = data.getDuration();
			
			if (stepsLoc != null) {
				// Adopts the incoming map when this one is null; otherwise putAll adds the
				// incoming timestamps, replacing any that are already held.
				if (steps == null) {
					steps = stepsLoc;
				}
				steps.putAll(stepsLoc);
			}
			if (runningLoc != null) {
				if (running == null) {
					running = runningLoc;
				}
				running.putAll(runningLoc);
			}
			if (caloriesLoc != null) {
				if (calories == null) {
					calories = caloriesLoc;
				}
				calories.putAll(caloriesLoc);
			}
			if (distanceLoc != null) {
				if (distance == null) {
					distance = distanceLoc;
				}
				distance.putAll(distanceLoc);
			}
			if (durationLoc != null) {
				if (duration == null) {
					duration = durationLoc;
				}
				duration.putAll(durationLoc);
			}
			return true;
		}

		/**
		 * 
		 * @return {@link Map} of steps samples keyed by timestamp
		 */
		public Map<Long, Samples> getSteps() {
			return steps;
		}

		public Map<Long, Samples> getRunningSteps() {
			return running;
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

	/**
	 * Keeps int[] rows of {steps, calories, distance, duration} per timestamp, plus first and
	 * latest sample times and the time of the last sync; -1 in each means not yet set.
	 */
	public static class JUserActivityData extends JSONAdapter<JUserActivityData> {
		public static class Total {
			private long	steps;
			private long	calories;
			private long	distance;
			private long	duration;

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
		}

		private long															latest		= -1;
		private long															first		= -1;
		private long															last			= -1;
		private Map<Long /* timestamp */, int[]>	map				= new TreeMap<Long, int[]>();

		/**
		 * Stays null unless a merge brings one in through applyField.
		 */
		private Total															total			= null;

		@Override
		public boolean isValid() {
			return true;
		}

		/**
		 * @return {@link Map} of  <timestamp, int[steps, calories, distance, duration]> instance
		 */
		public Map<Long /* timestamp */, int[]> getSamples() {
			return map;
		}

		public Total getTotal() {
			return total;
		}

		/**
		 * @param data
		 * @return true if data merged, false if data parameter is null
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean merge(final JUserActivityData data) {
			if (data == null) {
				return false;
			}
			// Passed to ObjectUtils.applyField with -1, the value the field starts with.
			ObjectUtils.applyField(data, this, "latest", -1);
			// first keeps the earliest of the two known values, so an incoming -1 never replaces a
			// real timestamp; for example 500 against 300 keeps 300.
			if (data.getFirst() != -1L) {
				if (getFirst() == -1L
						|| data.getFirst() < getFirst()) {
					first = data.getFirst();
				}
			}
			ObjectUtils.applyField(data, this, "last", -1);
			ObjectUtils.applyField(data, this, "total", null);

			Map<Long /* timestamp */, int[]> samples = data.getSamples();
			if (samples != null) {
				// Same adopt-or-putAll rule as the extended maps; on equal timestamps the incoming
				// row wins.
				if (map == null) {
					map = samples;
				}
				map.putAll(samples);
			}
			return true;
		}

		public long getFirst() {
			return first;
		}

		public long getLatest() {
			return latest;
		}

		public long getLast() {
			return last;
		}

		/**
		 * Turns raw sync samples into rows and widens the first/latest window; height arrives in
		 * centimetres and is passed on in metres.
		 */
		public void addSyncData(
				final Map<Long /* timestamp */, SyncData.SyncDataSample> data,
				float heightInCms, float weightInKgs) {

			// Returning early here matters, because firstKey and lastKey on an empty TreeMap would
			// throw.
			if (!Assert.isNonEmpty(data)) {
				return;
			}
			// The sorted copy is used only to read the smallest and largest timestamps; the loop
			// below walks the original map.
			TreeMap<Long, SyncData.SyncDataSample> samples = new TreeMap<Long, SyncData.SyncDataSample>(
					data);
			final long firstLoc = samples.firstKey();
			final long lastLoc = samples.lastKey();
			// last records the wall-clock time of this sync, not a sample time.
			last = System.currentTimeMillis();
			if (first == -1L || first > firstLoc) {
				first = firstLoc;
			}
			if (latest == -1L || latest < lastLoc) {
				latest = lastLoc;
			}
			for (Map.Entry<Long, SyncData.SyncDataSample> entry : data.entrySet()) {
				final long timestamp = entry.getKey();
				final SyncData.SyncDataSample sample = entry.getValue();
				// Walking and running steps are converted to distance separately, because each
				// uses its own function.
				final int steps = sample._running + sample._walking;
				final int distance = WOUtils.stepsToDistance(sample._walking,
						heightInCms / 100)
						+ WOUtils.runningStepsToDistance(sample._running,
								(heightInCms / 100));
				final int calories = (int) WOUtils.stepsToCalories(steps,
						(heightInCms / 100), weightInKgs);
				// Integer division; for example a distance of 455 gives a duration of 5, and
				// anything under 91 gives 0.
				final int duration = distance / 91;
				map.put(timestamp, new int[] { steps, calories, distance,
						duration });
			}
		}
	}

	@Override
	public boolean isValid() {
		return true;
	}

	/**
	 * Daily step goal, with -1 meaning unset; merge passes -1 to applyField as the field's
	 * starting value.
	 */
	public static class JGoal extends JSONAdapter<JGoal> {
		private int	daily	= -1;

		@Override
		public boolean merge(final JGoal data) {
			if(data==null){
				return false;
			}
			ObjectUtils.applyField(data, this, "daily", -1);
			return true;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		public int getDailyGoal() {
			return daily;
		}

		public void setDailyGoal(int daily) {
			this.daily = daily;
		}
	}

	private JGoal													goal			= null;
	/**
	 * Passed to applyField with 0, its starting value, during merge.
	 */
	private int														recommeded= 0;
	private JUserActivityData							steps			= null;
	private JUserActivityDataExtended			extended	= null;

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

	@SuppressWarnings("unchecked")
	@Override
	public boolean merge(final JStepsData data) {
		if(data==null) {
			return false;
		}
		ObjectUtils.applyField(data, this, "recommeded", 0);
		// Each part is either adopted from data or merged; a null part in data leaves the held
		// part as it is.
		if(goal==null) {
			goal = data.getGoal();
		} else {
			goal.merge(data.getGoal());
		}
		if(steps==null) {
			steps = data.getSteps();
		} else {
			steps.merge(data.getSteps());
		}
		if(extended==null) {
			extended = data.getExtended();
		} else {
			extended.merge(data.getExtended());
		}
		return true;
	}

	/**
	 * A fresh instance with non-null parts, so later merges go through the nested merge methods
	 * rather than adopting.
	 */
	public static JStepsData createEmptyObject() {
		final JStepsData stepsData = new JStepsData();
		stepsData.recommeded = 10000;
		stepsData.goal = new JGoal();
		stepsData.goal.setDailyGoal(10000);
		stepsData.extended = new JUserActivityDataExtended();
		stepsData.steps = new JUserActivityData();
		return stepsData;
	}
	
}
