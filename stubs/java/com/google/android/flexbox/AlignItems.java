// Stand-in for Google flexbox-layout (com.google.android.flexbox): cross-axis alignment values the app sets.
package com.google.android.flexbox;

public final class AlignItems {
    public static final int STRETCH = 4;

    private AlignItems() {
    }
}
