/*
 * Shared storage paths and image sizes: every directory sits directly under one folder on external
 * storage, and each picture kind has its output width and height in pixels.
 */
package com.qualazo.iteacherphone.common;

import android.os.Environment;

public class Constants {
	// 文件目录（结尾不带 "/"），其它目录都是 ITEACHER_PATH 的直接子目录
	public static final String ITEACHER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iTeacherPhone";
	/**
	 * Computed once when the class loads. Because no path ends in "/", callers append "/name"; for
	 * example, TMP_PATH + "/crop.png".
	 */
	public static final String RECORD_PATH = ITEACHER_PATH + "/record";
	public static final String TMP_PATH = ITEACHER_PATH + "/tmp";
	public static final String PHOTO_PATH = ITEACHER_PATH + "/photo";
	public static final String THUMB_PATH = ITEACHER_PATH + "/thumb";
	public static final String HEAD_PATH = ITEACHER_PATH + "/head";

	// 裁剪图片的输出尺寸（像素）
	public static final int USER_HEAD_PHOTO_WIDTH = 200;
	public static final int USER_HEAD_PHOTO_HEIGHT = 200;
	public static final int GROUP_HEAD_PHOTO_WIDTH = 200;
	public static final int GROUP_HEAD_PHOTO_HEIGHT = 200;
	public static final int AUTHOR_HEAD_PHOTO_WIDTH = 200;
	public static final int AUTHOR_HEAD_PHOTO_HEIGHT = 200;
	public static final int SCHOOL_LOGO_WIDTH = 200;
	public static final int SCHOOL_LOGO_HEIGHT = 200;
	/**
	 * The only non-square size (4:3); all the others are 200x200.
	 */
	public static final int COURSE_FACE_WIDTH = 640;
	public static final int COURSE_FACE_HEIGHT = 480;

	// 订单的产品类型
	public static final int PRODUCT_TYPE_COURSE = 1;
}
