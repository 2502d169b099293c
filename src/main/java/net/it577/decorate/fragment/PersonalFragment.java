/*
 * Builds the personal-center menu: a white list of six fixed labels, where a tap opens the
 * activity at the same index in activities. Every row except position 5 first checks UserService
 * and sends a logged-out user to LogActivity. Row 0 goes through project() instead. It posts the
 * user's uid to Constants.USER_INFO and opens CreateProjectActivity in create mode (type 1) when
 * the returned projectId is null or empty, or in edit mode with that id.
 */
package net.it577.decorate.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.activity.CollectionListActivity;
import net.it577.decorate.activity.CreateProjectActivity;
import net.it577.decorate.activity.HelpActivity;
import net.it577.decorate.activity.LogActivity;
import net.it577.decorate.activity.MyDiaryActivity;
import net.it577.decorate.activity.MyMatchActivity;
import net.it577.decorate.activity.MyPoetryActivity;
import net.it577.decorate.entity.Login;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;

/**
 * 个人中心
 */
public class PersonalFragment extends BaseFragment {

	/**
	 * Shown in this order; names and activities must stay the same length and aligned, because a
	 * row's position indexes both arrays.
	 */
	private String[] names = { "我的项目", "我的分享", "我的速配", "我的收藏", "我的诗歌", "新手必读" };
	private Class<?>[] activities = { CreateProjectActivity.class, MyDiaryActivity.class,
			MyMatchActivity.class, CollectionListActivity.class, MyPoetryActivity.class,
			HelpActivity.class };

	@Override
	public View initViews() {
		View view = View.inflate(mActivity, R.layout.listview, null);
		// 叠在首页之上显示，背景不能透明
		view.setBackgroundColor(Color.WHITE);
		ListView listView = (ListView) view.findViewById(R.id.lv_listview);
		listView.setAdapter(new PersonalAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 5 (HelpActivity) is the only row open without a login; tapping position
				// 3 while the stored uid is 0 opens LogActivity instead.
				if (arg2 != 5 && !UserService.getInstance(mActivity).isLogin()) {
					startActivity(new Intent(mActivity, LogActivity.class));
				} else if (arg2 == 0) {
					project();
				} else {
					// Positions 1 to 5 open activities[arg2] directly; activities[0] is reached
					// only through project().
					startActivity(new Intent(mActivity, activities[arg2]));
				}
			}
		});
		return view;
	}

	// 我的项目：没有项目时新建，有项目时编辑
	public void project() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", UserService.getInstance(mActivity).getUid() + "");
		HttpService.getInstance().post(mActivity, Constants.USER_INFO, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The reply is parsed as a ResultBean wrapping a Login, whose projectId chooses
				// the mode below.
				ResultBean<Login> resultBean = new Gson().fromJson(response,
						new TypeToken<ResultBean<Login>>() {}.getType());
				String projectId = resultBean.getData().getProjectId();
				Intent intent = new Intent(mActivity, CreateProjectActivity.class);
				// A missing or empty projectId means no project yet, so type 1 asks for a new one;
				// otherwise the id is passed so that project is edited.
				if (projectId == null || projectId.equals("")) {
					intent.putExtra("type", 1);
				} else {
					intent.putExtra("id", projectId);
				}
				startActivity(intent);
			}
		});
	}

	class PersonalAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			// Placeholder item and id; the click listener works from positions alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates personal_lv only when there is no recycled row, then always rebinds the
			// label for this position.
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.personal_lv, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_personal_list);
			tv.setText(names[position]);
			return convertView;
		}
	}
}
