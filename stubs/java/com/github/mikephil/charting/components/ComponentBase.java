// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the enabled flag and text colour every chart component has.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setTextColor(int color) { textColor = color; }
}
