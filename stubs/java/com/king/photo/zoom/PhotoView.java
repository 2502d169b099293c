// Stand-in for the photo-picker library's zoomable image view: a plain ImageView without zoom.
package com.king.photo.zoom;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
	}
}
