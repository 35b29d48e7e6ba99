/*
 * Stores weight readings as a map of timestamp to value, along with the first and last sample
 * times and the time the user was last asked. merge takes the three timestamps through
 * ObjectUtils.applyField with -1, their starting value. It then either adopts the incoming sample
 * map or adds its entries to the held one.
 */
package in.mpower.getactive.mapp.android.activity.device;

import in.mpower.getactive.mapp.android.common.utils.ObjectUtils;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Map;

public class JWeight extends JSONAdapter<JWeight> {

	private long										firstSampleTS	= -1;
	private long										lastSampleTS	= -1;
	private long										lastAskTS			= -1;
	private Map<Long, Float>	samples				= null;

	public long getFirstSampleTS() {
		return firstSampleTS;
	}

	public void setFirstSampleTS(long firstSampleTS) {
		this.firstSampleTS = firstSampleTS;
	}

	public long getLastSampleTS() {
		return lastSampleTS;
	}

	public void setLastSampleTS(long lastSampleTS) {
		this.lastSampleTS = lastSampleTS;
	}

	public long getLastAskTS() {
		return lastAskTS;
	}

	public void setLastAskTS(long lastAskTS) {
		this.lastAskTS = lastAskTS;
	}

	public Map<Long, Float> getSamples() {
		return samples;
	}

	public void setSamples(Map<Long, Float> samples) {
		this.samples = samples;
	}

	@Override
	public boolean merge(final JWeight data) {
		if(data==null) {
			return false;
		}
		ObjectUtils.applyField(data, this, "firstSampleTS", -1);
		ObjectUtils.applyField(data, this, "lastSampleTS", -1);
		ObjectUtils.applyField(data, this, "lastAskTS", -1);
		Map<Long, Float> dataSamples = data.getSamples();
		if(dataSamples!=null) {
			if(samples==null) {
				// The incoming map is held by reference; later putAll calls change it.
				samples = dataSamples;
			} else {
				// On equal timestamps the incoming reading replaces the held one.
				samples.putAll(dataSamples);
			}
		}
		return true;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
