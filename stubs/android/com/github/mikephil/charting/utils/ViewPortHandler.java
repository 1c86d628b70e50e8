// Stand-in for the chart library's view port, handed to value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
