/*
 * Draws one segment of a vertical route marker: a coloured dot inside a ring over a rounded
 * background, with connector lines at the top and bottom edges. setType picks the segment kind and
 * triggers a redraw. onSizeChanged builds the rectangles and midpoints that onDraw reads, so those
 * fields are set only once the view has a size.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DestinationIndicatorView extends View {

	enum IndicatorType {SINGLE, START, MIDDLE, END}

	private IndicatorType indicatorType = IndicatorType.SINGLE;
	private int halfWidth, width, height, halfHeight;
	private Paint midPaint, startPaint, endPaint, strokePaint, bgPaint;
	private RectF oval, ovalStroke, ovalBg;

	public DestinationIndicatorView(Context context) {
		super(context);
		initColors();
	}

	public DestinationIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors();
	}

	public DestinationIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initColors();
	}

	public void setType(IndicatorType type) {
		indicatorType = type;
		invalidate();
	}

	private void initColors() {
		strokePaint = new Paint();
		strokePaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);

		midPaint = new Paint();
		midPaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
		midPaint.setStyle(Paint.Style.STROKE);
		midPaint.setAntiAlias(true);

		startPaint = new Paint();
		startPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationOK));
		startPaint.setStyle(Paint.Style.FILL);

		endPaint = new Paint();
		endPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationError));
		endPaint.setStyle(Paint.Style.FILL);

		bgPaint = new Paint();
		bgPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationMarkBg));
		bgPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		halfWidth = w / 2;
		int quarter = w / 4;
		width = w;
		height = h;
		halfHeight = h / 2;
		// With w=40 and h=60, halfWidth is 20 and quarter is 10, so oval spans (10,20)-(30,40), a
		// 20px dot centred at (20,30). ovalStroke is 2px larger on every side.
		oval = new RectF(halfWidth - quarter, halfHeight - quarter, halfWidth + quarter, halfHeight + quarter);
		ovalStroke = new RectF(halfWidth - quarter - 2, halfHeight - quarter - 2, halfWidth + quarter + 2, halfHeight + quarter + 2);
		// pad centres a width-sized circle vertically: for h=60 and w=40 it is 10, giving ovalBg
		// (0,10)-(40,50).
		int pad = (height - width) / 2;
		ovalBg = new RectF(0, pad, width, height - pad);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// SINGLE and START round the top and square off the lower half, END does the reverse, and
		// MIDDLE fills the whole view.
		switch (indicatorType) {
			case SINGLE:
			case START:
				canvas.drawOval(ovalBg, bgPaint);
				canvas.drawRect(0, halfHeight, width, height, bgPaint);
				break;
			case MIDDLE:
				canvas.drawRect(0, 0, width, height, bgPaint);
				break;
			case END:
				canvas.drawOval(ovalBg, bgPaint);
				canvas.drawRect(0, 0, width, halfHeight, bgPaint);
				break;
		}

		// The upper connector, from the top edge to the centre, is drawn only for MIDDLE and END.
		if(indicatorType != IndicatorType.START && indicatorType != IndicatorType.SINGLE) {
			canvas.drawLine(halfWidth, 0, halfWidth, halfHeight, strokePaint);
		}

		// The lower connector, from the centre to the bottom edge, is drawn only for START and
		// MIDDLE.
		if(indicatorType != IndicatorType.END && indicatorType != IndicatorType.SINGLE) {
			canvas.drawLine(halfWidth, halfHeight, halfWidth, height, strokePaint);
		}

		// Every enum case below replaces this default.
		Paint ovalPaint = strokePaint;

		switch (indicatorType) {
			case SINGLE:
			case START:
				ovalPaint = startPaint;
				break;
			case MIDDLE:
				// midPaint has STROKE style, so the middle segment's dot is an outline rather than
				// a filled disc.
				ovalPaint = midPaint;
				break;
			case END:
				ovalPaint = endPaint;
				break;
		}

		// The ring is drawn first so that the dot is painted over it.
		canvas.drawOval(ovalStroke, strokePaint);
		canvas.drawOval(oval, ovalPaint);
	}
}
