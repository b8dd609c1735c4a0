package com.dalvavio.carfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * A bitmap that DrawView paints with its top left corner at (x, y). DrawView builds two at a
 * time, the base and then the pin, so the IDs run 1 and 2 in that order in every DrawView.
 */
public class Pin {
	private static int count = 0;
	private Bitmap img;
	private int coordX = 0;
	private int coordY = 0;
	private int id;

	public Pin(Context context, int drawable, Point point) {
		img = BitmapFactory.decodeResource(context.getResources(), drawable);
		id = (count++ % 2) + 1;
		coordX = point.x;
		coordY = point.y;
	}

	public void setBitMap(Context context, int drawable) {
		img = BitmapFactory.decodeResource(context.getResources(), drawable);
	}

	public Bitmap getBitmap() {
		return img;
	}

	public int getX() {
		return coordX;
	}

	public int getY() {
		return coordY;
	}

	public void setX(int newValue) {
		coordX = newValue;
	}

	public void setY(int newValue) {
		coordY = newValue;
	}

	public int getID() {
		return id;
	}
}
