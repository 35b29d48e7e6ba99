// Stand-in for Google flexbox-layout (com.google.android.flexbox): main-axis alignment values the app sets.
package com.google.android.flexbox;

public final class JustifyContent {
    public static final int FLEX_START = 0;
    public static final int CENTER = 2;

    private JustifyContent() {
    }
}
