/*
 * Generic contract for combining two values of type T into one.
 */
package in.mpower.getactive.mapp.android.activity.data;

public interface Summer<T> {
	public T add(T part1, T part2);
}
