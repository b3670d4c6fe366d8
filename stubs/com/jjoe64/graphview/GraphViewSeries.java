/*
 * Stand-in for GraphView 3's GraphViewSeries (com.jjoe64.graphview), which no registry here
 * serves: the points of one series, newest last, redrawing the graphs that show it.
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {

	private final List<GraphViewData> values;
	private final List<GraphView> graphViews = new ArrayList<GraphView>();

	public GraphViewSeries(GraphViewData[] values) {
		this.values = new ArrayList<GraphViewData>(Arrays.asList(values));
	}

	void addGraphView(GraphView graphView) {
		graphViews.add(graphView);
	}

	public GraphViewData[] getValues() {
		return values.toArray(new GraphViewData[values.size()]);
	}

	/**
	 * Adds a point and keeps the newest maxDataCount of them. Every point is always in view here,
	 * so scrollToEnd needs no further work.
	 */
	public void appendData(GraphViewData value, boolean scrollToEnd, int maxDataCount) {
		values.add(value);
		while (values.size() > maxDataCount) {
			values.remove(0);
		}
		for (GraphView graphView : graphViews) {
			graphView.invalidate();
		}
	}
}
