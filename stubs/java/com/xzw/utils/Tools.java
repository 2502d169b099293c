// Stand-in for the com.xzw.utils helpers: whether external storage is mounted.
package com.xzw.utils;

import android.os.Environment;

public class Tools {

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
