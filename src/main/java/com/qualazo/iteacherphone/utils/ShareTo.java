package com.qualazo.iteacherphone.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

/**
 * 分享：用系统的分享面板（ACTION_SEND）发出标题、简介和网页地址。
 * 网上的缩略图、封面和校徽只是地址，不作附件；本机图片（二维码名片）经媒体库作为附件发出。
 */
public class ShareTo {

	public static void shareRemoteVideo(Activity activity, VideoInfo video, String url) {
		share(activity, video.getTitle(), video.getDescription(), url, null);
	}

	/** 代码里没有专栏的网页地址，只发出名称和简介。 */
	public static void shareCourse(CourseInfo course, Activity activity) {
		share(activity, course.getName(), course.getDescr(), null, null);
	}

	public static void shareMineInfo(Activity activity, String url, String imagePath) {
		share(activity, "二维码名片", null, url, imagePath);
	}

	public static void shareSchool(String name, String logoUrl, String pageUrl, Activity activity) {
		share(activity, name, null, pageUrl, null);
	}

	private static void share(Activity activity, String title, String descr, String url, String imagePath) {
		String text = "";
		// Joins the non-empty parts with newlines: title A, no description and address u give A, a
		// newline, then u; if all are empty the text is empty.
		for (String s : new String[] { title, descr, url }) {
			if (s != null && s.length() > 0) {
				text += (text.length() > 0 ? "\n" : "") + s;
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// A missing path or one that cannot be decoded leaves image null and the share text-only.
		Bitmap image = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
		if (image != null) {
			// 文件地址不能交给别的应用，先存入媒体库，取得 content:// 地址
			String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image, title, null);
			// If the media store insert fails, the share stays text/plain without an attachment.
			if (uri != null) {
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			}
		}
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
