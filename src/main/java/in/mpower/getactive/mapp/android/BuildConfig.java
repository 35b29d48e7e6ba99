package in.mpower.getactive.mapp.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
