/*
 * Declares an empty public class with no fields or methods.
 */
package in.mpower.getactive.mapp.android.common.views;

public class GifProgessDialog {
}
