/*
 * Static bitmap helpers. They shrink an image to fit a box while keeping its aspect ratio,
 * center-crop a 400 by 400 thumbnail, and write a JPEG to external storage.
 */
package net.it577.decorate.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyUtil {

	/** 按比例缩小到不超过 maxWidth x maxHeight */
	public static Bitmap compressBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		// Scale is capped at 1, so images only shrink: 1000x500 into 400x400 gives min(0.4, 0.8) =
		// 0.4, or 400x200.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight()));
		// Each side is kept at least 1 pixel, since a very small scale would truncate it to 0.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	/** 拍照后的缩略图 */
	public static Bitmap thumbnailBitmap(Bitmap bitmap) {
		return ThumbnailUtils.extractThumbnail(bitmap, 400, 400);
	}

	/** 保存为存储卡上的jpg文件 */
	public static File saveFile(Bitmap bitmap, String fileName) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		// An existing file of that name is overwritten at JPEG quality 90, and the stream is
		// closed even if compress throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file;
	}
}
