// Stand-in for the photo-picker library's shared state: the list of open picker-related activities.
package com.king.photo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {

	public static List<Activity> activityList = new ArrayList<Activity>();
}
