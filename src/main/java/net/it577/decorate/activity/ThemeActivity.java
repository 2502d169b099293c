/*
 * Lists the themes available to the current user and, when one is tapped, asks the server to make
 * it theirs. The list is fetched from USERTHEME_LIST in onCreate, and the adapter is attached only
 * when the response fills themeList. A successful update sends a local "upTheme" broadcast
 * carrying the new image URL and closes the screen; a failed one shows the server's message.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.UserTheme;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.DipPx;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;

/**
 * 换主题：选中的主题图成为首页背景
 */
public class ThemeActivity extends Activity {
	private ListView listView;
	/**
	 * Set by the list response and read by both the adapter and the click handler. It is null
	 * until that response arrives.
	 */
	private List<UserTheme> themeList;
	private Gson gson = new Gson();
	/**
	 * The uid as text, read once in onCreate and sent with both the list request and the update
	 * request.
	 */
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("换主题");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// ImageLoader must be initialised before the adapter calls displayImage.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		uid = UserService.getInstance(this).getUid() + "";
		listView = (ListView) findViewById(R.id.lv_listview);
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		HttpService.getInstance().post(this, Constants.USERTHEME_LIST, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ResultList<UserTheme> result = gson.fromJson(response,
						new TypeToken<ResultList<UserTheme>>() {}.getType());
				themeList = result.getData();
				listView.setAdapter(new ThemeAdapter());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tapped row's position indexes themeList directly, because the adapter shows
				// the themes in list order.
				update(themeList.get(arg2).getId());
			}
		});
	}

	/**
	 * Posts the uid and the theme id. On code 1, the theme in the response supplies the image URL
	 * that is broadcast.
	 */
	public void update(int id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("id", id + "");
		HttpService.getInstance().post(this, Constants.USERTHEME_UPDATE, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ResultBean<UserTheme> result = gson.fromJson(response,
						new TypeToken<ResultBean<UserTheme>>() {}.getType());
				if (result.getCode() == 1) {
					// HomeFragment 收到 upTheme 后更换背景
					Intent intent = new Intent("upTheme");
					intent.putExtra("imgUrl", result.getData().getImgUrl());
					// Sent through LocalBroadcastManager, so only receivers registered inside this
					// app get it.
					LocalBroadcastManager.getInstance(ThemeActivity.this).sendBroadcast(intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Shows one full-width image row per theme. getItem and getItemId return placeholders, because
	 * clicks read themeList directly.
	 */
	class ThemeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return themeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are built in code as center-cropped image views 150 dp tall, converted to
			// px by DipPx. Recycled rows keep these settings.
			if (convertView == null) {
				convertView = new ImageView(ThemeActivity.this);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, DipPx.dip2px(ThemeActivity.this, 150)));
				((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Shows the launcher icon when loading fails, caches on disk but not in memory, and
			// decodes as RGB_565, which uses 2 bytes per pixel instead of 4.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(false)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(themeList.get(position).getImgUrl(),
					(ImageView) convertView, options);
			return convertView;
		}
	}
}
