// Stand-in for HoloGraphLibrary's PieSlice, which no reachable registry serves: one slice of a
// PieGraph, with only the members that the app and PieGraph call.
package com.echo.holographlibrary;

public class PieSlice {

	private String title;
	private int color;
	private float value;
	private float goalValue;

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getGoalValue() {
		return goalValue;
	}

	public void setGoalValue(float goalValue) {
		this.goalValue = goalValue;
	}
}
