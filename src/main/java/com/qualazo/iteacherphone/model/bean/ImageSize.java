/*
 * Mutable holder for an image's width, height and degree as public ints.
 */
package com.qualazo.iteacherphone.model.bean;

public class ImageSize {
	public int width;
	public int height;
	public int degree;
}
