/*
 * Shows a paged list of help entries fetched from the server and opens the tapped entry's web page
 * in WebActivity. init posts the current page number to the list endpoint. On page 1 the response
 * replaces helpList, and a new adapter is attached along with this activity as the refresh and
 * load-more listener; later pages are appended to the existing list instead. onReflash resets page
 * to 1 and pullType to true, onLoad increments page, and both wait two seconds before requesting.
 * Once a later page comes back empty, pullType turns false, and onLoad then only closes the footer
 * and shows a toast.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Help;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.DipPx;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.LoadReflashView.ILoadListener;
import net.it577.decorate.util.LoadReflashView.IReflashListener;

public class HelpActivity extends Activity implements ILoadListener,
		IReflashListener {

	private LoadReflashView listView;
	private HelpAdapter helpAdapter;
    /**
     * Backing data for HelpAdapter; page 1 responses replace it and later pages are appended to
     * it, so it stays null until the first response arrives.
     */
    private List<Help> helpList;

	/**
	 * One-based page number sent with each request; refresh resets it to 1 and load-more
	 * increments it.
	 */
	private int page = 1;
	private Gson gson;

	/**
	 * Turns false when a page after the first returns no items; refresh sets it back to true.
	 */
	private boolean pullType = true;// 上拉加载刷新列表判断位
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; title() then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.my_match);
		title();

		listView = (LoadReflashView) findViewById(R.id.lv_match_content);
		
		// ListView监听
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				position = position - 1;//下啦刷新占第0列
				// Example: tapping the first data row arrives as position 1 and reads helpList
				// index 0.
				Intent intent = new Intent(HelpActivity.this, WebActivity.class);
				intent.putExtra("url", helpList.get(position).getWebUrl());
				intent.putExtra("name", helpList.get(position).getName());
				startActivity(intent);
			}
		});
		// Loads page 1, which also attaches the adapter and the refresh and load listeners.
		init();
	}

	
	/**
	 * Installs the custom title bar layout, sets the heading text and makes the back icon finish
	 * the activity.
	 */
	public void title() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("新手必读");

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView right = (TextView) findViewById(R.id.right_title);
	}

	/**
	 * 填充帮助列表
	 */
	public void init() {
		// Request parameters: type is fixed to 1 and page carries the current page number as a
		// string.
		Map<String, String> param = new HashMap<String, String>();
		param.put("type", "1");
		param.put("page", page + "");
		HttpService service = HttpService.getInstance();
		service.post(HelpActivity.this,
				"http://www.decorate.example/decorate/index.php/helpPage/list", param,
				new Listener<String>() {
					public void onResponse(String response) {
						gson = new Gson();
						// The anonymous TypeToken subclass keeps the generic ResultList<Help> type
						// so Gson can build Help objects for the data list.
						Type resultType = new TypeToken<ResultList<Help>>() {
						}.getType();
						ResultList<Help> result = gson.fromJson(response,
								resultType);
						// Later pages are appended in place, reusing the adapter and listeners
						// created for page 1.
						if (page != 1) {
							List<Help> new_data = result.getData();
							// An empty page marks the end of the list, so the next onLoad makes no
							// request.
							if (new_data.size() == 0) {
								pullType = false;
							}
							for (Help h : new_data) {
								helpList.add(h);
							}
							helpAdapter.notifyDataSetChanged();
						} else {
							// Page 1 (first load or refresh) swaps in the fresh list and builds a
							// new adapter over it.
							helpList = result.getData();
							helpAdapter = new HelpAdapter();
							listView.setAdapter(helpAdapter);
							// Listeners are registered only here, after the first page has been
							// parsed.
							listView.setLoadInterface(HelpActivity.this);
							listView.setReflashInterface(HelpActivity.this);
						}

					}
				});
	}

	@Override
	public void onReflash() {
		// After 2000 ms, paging restarts from page 1 and the end-of-list flag is cleared;
		// reflashComplete is called right after the request is sent, not when its response
		// arrives.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullType = true;
				page = 1;
				init();
				listView.reflashComplete();
			}
		}, 2000);
	}


	@Override
	public void onLoad() {
		// When the end has been reached, no request is made: the footer is closed and a toast says
		// everything is loaded.
		if(!pullType){
			listView.loadComplete();
			Toast.makeText(this, "已经全部加载完毕", Toast.LENGTH_SHORT).show();
		}else{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Advances before requesting; for example, after the first load page goes from
					// 1 to 2.
					page++;
					init();
					listView.loadComplete();
				}
			}, 2000);
		}
	}

	/**
	 * 配置列表
	 * 
	 */
	class HelpAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count follows helpList, so notifyDataSetChanged after appending shows the new
			// rows.
			return helpList.size();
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
			// Reuses the recycled row and its ViewHolder when one is passed in, so inflation and
			// findViewById happen once per row view.
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(HelpActivity.this).inflate(
						R.layout.personal_lv, null);
				mHolder = new ViewHolder();
				mHolder.tv_personal_list = (TextView) convertView
						.findViewById(R.id.tv_personal_list);
				mHolder.img_personal_list = (ImageView) convertView
						.findViewById(R.id.img_personal_list);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.tv_personal_list.setText(helpList.get(position).getName());
			// Applies 15 dp of padding top and bottom and 45 dp on the right, converted to pixels
			// for the screen density.
			int p = DipPx.dip2px(HelpActivity.this, 15);
			mHolder.tv_personal_list.setPadding(0, p, DipPx.dip2px(
					HelpActivity.this, 45), p);
			// The row layout carries an image that this list does not use, so it is hidden.
			mHolder.img_personal_list.setVisibility(View.GONE);
			return convertView;
		}

		private class ViewHolder {
			public TextView tv_personal_list;
			public ImageView img_personal_list;
		}
	}
}
