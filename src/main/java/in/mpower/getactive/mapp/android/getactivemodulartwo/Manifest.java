/*
 * Holds the name of the app's C2D_MESSAGE permission as a string constant.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE
        = "in.mpower.getactive.mapp.android.permission.C2D_MESSAGE";
  }
}
