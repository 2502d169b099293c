/*
 * Loads a list of cities from the server and lets the user pick one, returning it to the activity
 * that started this one. onCreate sets up the custom title before info() posts the request. The
 * callback parses the reply, attaches ListViewAdapter over cityList and only then registers the
 * click handler. A tap puts the chosen city's id and name into a result Intent with result code
 * 1002 and finishes.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.City;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;

public class TextListViewActivity extends Activity {
	private ListView listView;
	/**
	 * Null until the response arrives; the adapter is attached only after it is set.
	 */
	private List<City> cityList;
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.listview);
		title();
		listView = (ListView) findViewById(R.id.lv_listview);
		info();

	}

	public void title() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("选择城市");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void info() {
		String url = "http://www.app.example/decorate/index.php/city/list";
		Map<String, String> param =new HashMap<String, String>();
		param.put("all", "0");
		HttpService.getInstance().post(this, url,param, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				gson = new Gson();
				// The TypeToken keeps the City element type so Gson fills the list inside
				// ResultList.
				ResultList<City> resultList = gson.fromJson(response, new TypeToken<ResultList<City>>() {
				}.getType());
				cityList = resultList.getData();
				listView.setAdapter(new ListViewAdapter());

				// Registered inside the callback, so taps can only arrive once cityList exists.
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						Intent intent = new Intent();
						intent.putExtra("id", cityList.get(arg2).getId());
						intent.putExtra("name", cityList.get(arg2).getName());
						// Result code 1002 with the "id" and "name" extras is what the starting
						// activity receives in onActivityResult.
						setResult(1002, intent);
						finish();
					}
				});
			}
		});

	}

	class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityList.size();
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
			// Inflates only when there is no recycled view; the TextView is looked up again on
			// each bind because no holder is kept.
			if (convertView == null) {
				convertView = View.inflate(TextListViewActivity.this, R.layout.textlist, null);
			}
			TextView tv_content = (TextView) convertView.findViewById(R.id.tv_textlist_content);
			tv_content.setText(cityList.get(position).getName());
			return convertView;
		}

	}
}
