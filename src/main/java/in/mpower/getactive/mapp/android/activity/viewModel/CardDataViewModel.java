/*
 * An empty interface with no methods, serving only as a common type.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

public interface CardDataViewModel {

}
