// Stand-in for the photo-picker library's resource helper: keeps the application context it is initialised with.
package com.king.photo.util;

import android.content.Context;

public class Res {

	private static Context context;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}
}
