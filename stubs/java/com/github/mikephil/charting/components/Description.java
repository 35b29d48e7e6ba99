// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the chart description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
