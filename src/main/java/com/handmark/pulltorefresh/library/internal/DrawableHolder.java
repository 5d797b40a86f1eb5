package com.handmark.pulltorefresh.library.internal;

import android.graphics.Bitmap;

/**
 * One ball of BubblyLayout: the bitmap it is drawn with, its current position and size, and the
 * corner it started from (its origin), to which the reverse animation sends it back.
 */
public class DrawableHolder {

	private Bitmap mBitmap;
	private float mX;
	private float mY;
	private float mWidth;
	private float mHeight;
	private float mOriX;
	private float mOriY;

	public DrawableHolder(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public float getX() {
		return mX;
	}

	public void setX(float x) {
		mX = x;
	}

	public float getY() {
		return mY;
	}

	public void setY(float y) {
		mY = y;
	}

	public float getWidth() {
		return mWidth;
	}

	public void setWidth(float width) {
		mWidth = width;
	}

	public float getHeight() {
		return mHeight;
	}

	public void setHeight(float height) {
		mHeight = height;
	}

	public float getOriX() {
		return mOriX;
	}

	public void setOriX(float oriX) {
		mOriX = oriX;
	}

	public float getOriY() {
		return mOriY;
	}

	public void setOriY(float oriY) {
		mOriY = oriY;
	}
}
