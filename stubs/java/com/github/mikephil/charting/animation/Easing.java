// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): easing curves named for chart animations.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { Linear, EaseInOutQuad }
}
