/*
 * Stand-in for GraphView 3 (com.jjoe64.graphview), which no registry here serves: a small view
 * with only the members that WiFi Runner calls. It draws the vertical labels between the manual
 * Y bounds and the horizontal labels, and leaves the series to the subclass.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public static class GraphViewStyle {
		private int numVerticalLabels;

		public void setNumVerticalLabels(int numVerticalLabels) {
			this.numVerticalLabels = numVerticalLabels;
		}

		/**
		 * Horizontal labels are drawn as setHorizontalLabels gives them, so their count is not kept.
		 */
		public void setNumHorizontalLabels(int numHorizontalLabels) {
		}
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GraphViewStyle style = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final String title;
	private String[] horizontalLabels;
	private double maxY = 1, minY = 0;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void setManualYAxisBounds(double max, double min) {
		maxY = max;
		minY = min;
		invalidate();
	}

	public void setHorizontalLabels(String[] horizontalLabels) {
		this.horizontalLabels = horizontalLabels;
		invalidate();
	}

	/**
	 * The series keep only the points that are shown, so there is nothing to scroll to here.
	 */
	public void setScrollable(boolean scrollable) {
	}

	public void addSeries(GraphViewSeries newSeries) {
		series.add(newSeries);
		newSeries.addGraphView(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textHeight = paint.getTextSize();
		float labelWidth = paint.measureText(String.valueOf((long) maxY)) + textHeight / 2;
		float left = getPaddingLeft() + labelWidth;
		float top = getPaddingTop() + textHeight;
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom() - textHeight;
		float graphHeight = bottom - top;

		paint.setColor(Color.DKGRAY);
		canvas.drawText(title, left, getPaddingTop() + textHeight * 0.8f, paint);

		int verticalLabels = Math.max(style.numVerticalLabels, 2);
		for (int i = 0; i < verticalLabels; i++) {
			float y = bottom - graphHeight * i / (verticalLabels - 1);
			double value = minY + (maxY - minY) * i / (verticalLabels - 1);
			canvas.drawLine(left, y, right, y, paint);
			canvas.drawText(String.valueOf((long) value), getPaddingLeft(), y + textHeight / 3, paint);
		}

		if (horizontalLabels != null) {
			for (int i = 0; i < horizontalLabels.length; i++) {
				float x = horizontalLabels.length == 1 ? left
						: left + (right - left) * i / (horizontalLabels.length - 1);
				canvas.drawText(horizontalLabels[i], x, bottom + textHeight, paint);
			}
		}

		for (GraphViewSeries s : series) {
			drawSeries(canvas, s.getValues(), left, top, right - left, graphHeight, minY, maxY);
		}
	}

	/**
	 * Draws one series inside the graph area; the points are oldest first.
	 */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top,
			float width, float height, double minY, double maxY);
}
