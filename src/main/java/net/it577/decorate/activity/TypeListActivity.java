/*
 * Single-choice list used to pick a category id. The type extra (2 to 7, default 2) chooses both
 * the title and the list URL at index type - 2. The id extra marks the current choice with a tick.
 * A tapped row returns its id as an int and its name under result code 1001.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import net.it577.decorate.R;
import net.it577.decorate.entity.ProjectType;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.HttpService;

/**
 * 选择类型：type 2 装修阶段，3 风格，4 户型，5 年代，6 承包方式，7 诗歌类型；以 1001 返回 id 和 name
 */
public class TypeListActivity extends Activity {
	/**
	 * Indexed by type - 2, in the same order as TITLES. For example, type 4 uses index 2, which is
	 * HOUSETYPE_LIST with the title 房屋户型. A type outside 2 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] URLS = { Constants.PROJECT_TYPELIST, Constants.STYLE_LIST,
			Constants.HOUSETYPE_LIST, Constants.YEAR_LIST, Constants.METHOD_LIST, Constants.TYPELIST };
	private static final String[] TITLES = { "装修阶段", "设计风格", "房屋户型", "建筑年代", "承包方式", "诗歌类型" };
	private ListView listView;
	private List<ProjectType> typeList;
	/**
	 * Id chosen earlier by the caller. getView compares it as text with each row's id to place the
	 * tick.
	 */
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		int type = getIntent().getIntExtra("type", 2);
		id = getIntent().getIntExtra("id", 0);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(TITLES[type - 2]);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.lv_listview);
		// No form parameters are sent, so the list depends only on the URL.
		HttpService.getInstance().post(this, URLS[type - 2], null, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ResultList<ProjectType> result = new Gson().fromJson(response,
						new TypeToken<ResultList<ProjectType>>() {}.getType());
				typeList = result.getData();
				listView.setAdapter(new TypeAdapter());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent data = new Intent();
				// Row ids arrive as strings and are parsed to int for the caller. A non-numeric id
				// would throw NumberFormatException.
				data.putExtra("id", Integer.parseInt(typeList.get(arg2).getId()));
				data.putExtra("name", typeList.get(arg2).getName());
				setResult(1001, data);
				finish();
			}
		});
	}

	class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return typeList.size();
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
			if (convertView == null) {
				convertView = View.inflate(TypeListActivity.this, R.layout.textlist, null);
			}
			TextView tv_content = (TextView) convertView.findViewById(R.id.tv_textlist_content);
			ImageView img_checked = (ImageView) convertView.findViewById(R.id.img_textlist_checked);
			tv_content.setText(typeList.get(position).getName());
			// The id is compared as text, so id 5 matches a row whose id is "5". The tick is
			// cleared in the other case because rows are recycled.
			if (typeList.get(position).getId().equals(id + "")) {
				img_checked.setImageResource(R.drawable.icon_checked);
			} else {
				img_checked.setImageDrawable(null);
			}
			return convertView;
		}
	}
}
