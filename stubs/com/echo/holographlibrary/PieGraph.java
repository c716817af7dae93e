// Stand-in for HoloGraphLibrary's PieGraph, which no reachable registry serves: a view that draws
// its slices as a pie, each in proportion to its value and in its colour, and animates the slices'
// values to their goals.
package com.echo.holographlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class PieGraph extends View {

	private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private long duration = 300;
	private Interpolator interpolator;
	private ValueAnimator animator;

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = 0;
		for (PieSlice slice : slices)
			total += slice.getValue();
		if (!(total > 0))
			return;

		float size = Math.min(getWidth(), getHeight());
		oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2,
				(getHeight() + size) / 2);
		float start = -90;
		for (PieSlice slice : slices) {
			float sweep = 360 * slice.getValue() / total;
			paint.setColor(slice.getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}

	public ArrayList<PieSlice> getSlices() {
		return slices;
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		postInvalidate();
	}

	public void removeSlices() {
		slices.clear();
		postInvalidate();
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/** Moves each slice's value from where it is to its goal over the duration, redrawing as it goes. */
	public void animateToGoalValues() {
		if (animator != null)
			animator.cancel();
		final PieSlice[] moving = slices.toArray(new PieSlice[0]);
		final float[] from = new float[moving.length];
		for (int i = 0; i < moving.length; i++)
			from[i] = moving[i].getValue();

		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(duration);
		if (interpolator != null)
			animator.setInterpolator(interpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (int i = 0; i < moving.length; i++)
					moving[i].setValue(from[i] + (moving[i].getGoalValue() - from[i]) * f);
				invalidate();
			}
		});
		animator.start();
	}
}
