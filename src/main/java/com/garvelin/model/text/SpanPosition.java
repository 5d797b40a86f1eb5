package com.garvelin.model.text;

/**
 * Helper class for starting and stopping position of spans.
 * 
 */
public class SpanPosition {

	public int mStart;
	public int mEnd;
	
	/**
	 * Values are stored unchecked. Nothing enforces start <= end.
	 */
	public SpanPosition(int pStart, int pEnd) {
		mStart = pStart;
		mEnd = pEnd;
	}
}
