// Stand-in for Google Fit (play-services-fitness): status codes the app compares against.
package com.google.android.gms.fitness;

public final class FitnessStatusCodes {
    public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;

    private FitnessStatusCodes() { }
}
