/*
 * Stand-in for GraphView 3's BarGraphView (com.jjoe64.graphview), which no registry here serves:
 * one bar per point, its height scaled between the graph's manual Y bounds.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

public class BarGraphView extends GraphView {

	public BarGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top,
			float width, float height, double minY, double maxY) {
		float slot = width / values.length;
		float bottom = top + height;
		paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		for (int i = 0; i < values.length; i++) {
			double ratio = (values[i].valueY - minY) / (maxY - minY);
			ratio = Math.max(0, Math.min(1, ratio));
			float x = left + slot * i;
			canvas.drawRect(x + slot / 8, bottom - (float) (height * ratio), x + slot * 7 / 8, bottom, paint);
		}
	}
}
