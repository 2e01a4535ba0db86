package de.alretra.ratemypicture2.utils;

import java.util.LinkedList;

/**
 * Average of the last window values added.
 */
public class MovingAverage {
	private final int window;
	private final LinkedList<Double> samples = new LinkedList<Double>();
	private double sum;

	public MovingAverage(int window) {
		this.window = window;
	}

	public void add(double value) {
		samples.add(value);
		sum += value;
		if (samples.size() > window)
			sum -= samples.removeFirst();
	}

	public int getSampleSize() {
		return samples.size();
	}

	/**
	 * 0 while there are no samples.
	 */
	public double getAvg() {
		return samples.isEmpty() ? 0 : sum / samples.size();
	}
}
