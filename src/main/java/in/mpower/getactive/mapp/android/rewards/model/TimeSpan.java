/*
 * Plain holder of an amount of time, with its unit given as a string.
 */
package in.mpower.getactive.mapp.android.rewards.model;

import lombok.Getter;
import lombok.Setter;

@Getter@Setter
public class TimeSpan {
	private long time;
	private String chronoUnit;
}
