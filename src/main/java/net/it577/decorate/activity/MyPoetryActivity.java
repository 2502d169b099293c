/*
 * Shows the user's poetry list in a pull-to-refresh, load-more list, filtered by one of three
 * categories. When opened from the create screen, tapping an entry returns its text; otherwise
 * tapping a user-owned entry opens a bottom popup to edit or delete it. Every reload goes through
 * init, which posts uid, type and page to the list endpoint. fetchData then replaces the data and
 * adapter on page 1, or appends on later pages. The shared fields page, pullType and type decide
 * what the next request fetches, so each reload path resets page to 1 and pullType to true before
 * calling init.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Poetry;
import net.it577.decorate.gson.Result;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.UserService;

public class MyPoetryActivity extends Activity implements LoadReflashView.ILoadListener,
		LoadReflashView.IReflashListener {
	LoadReflashView lv;
	private RadioGroup radioGroup;
	private PoetryListAdapter poetryListAdapter;
	private Typeface fontFace;
	/**
	 * Empty on the first load, which sends an empty category; the radio listener later sets it to
	 * "1", "2" or "3", and every reload reuses it.
	 */
	private String type;
	/**
	 * id, info and type_id are copied from the last tapped entry and read later by the popup's
	 * edit and delete buttons.
	 */
	int id;
	String info;
	int type_id;
	/**
	 * Filled by gotoHome from the launch intent (-1 when absent) and sent back unchanged with the
	 * chosen entry.
	 */
	int item;
	private View parentView;
	private LinearLayout ll_popup;
	Gson gson;
	/**
	 * Null until the first page-1 response arrives; the adapter is only created after this is
	 * assigned, and later pages append to this same list.
	 */
	List<Poetry> data;
	private int page = 1; // 当前页码
	/**
	 * Set to false when a later page comes back empty; after that onLoad stops sending requests
	 * until a reload sets it back to true.
	 */
	private boolean pullType = true; // 是否还有更多数据可加载
	private PopupWindow pop = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and
		// setFeatureInt to follow it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		parentView = getLayoutInflater()
				.inflate(R.layout.default_listview, null);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(parentView);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		lv = (LoadReflashView) findViewById(R.id.lv);
		fontFace = Typeface.createFromAsset(getAssets(), "fonts/fzglj.ttf");
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("我的诗歌");
		// 返回键
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 新增诗歌
		TextView create = (TextView) findViewById(R.id.right_title);
		create.setText("新增");
		create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						CreatePoetryActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		// 分类
		radio();
		// 初始化加载全部诗歌
		type = "";
		init(type);
	}

	/**
	 * The parameter shadows the field of the same name. The response is handled asynchronously by
	 * fetchData, which reads page when the reply arrives rather than when the request is sent.
	 */
	public void init(String type) {
		// The popup and Gson instance are rebuilt on every call, so each reload replaces pop with
		// a fresh, hidden window.
		initPop();
		gson = new Gson();
		HttpService service = HttpService.getInstance();
		Map<String, String> param = new HashMap<String, String>();
		UserService userService = UserService.getInstance(getApplicationContext());
		param.put("uid", userService.getUid()+"");
		param.put("type", type);// 诗歌类型
		param.put("page", page + "");
		service.post(this.getApplicationContext(),
				"http://api.poetry-app.example/decorate/index.php/poetry/list", param,
				new fetchData());
	}

	/**
	 * 初始化pop 修改删除弹框
	 */
	public void initPop() {
		pop = new PopupWindow(getApplicationContext());
		View view = getLayoutInflater().inflate(
				R.layout.project_popupwindows, null);
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		pop.setWidth(LayoutParams.FILL_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// A non-null background together with outside-touchable lets a tap outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		// Tapping the popup's own backdrop layout closes it just like the cancel button.
		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		Button bt1 = (Button) view.findViewById(R.id.view_project);
		bt1.setText("编辑诗歌");
		Button bt2 = (Button) view.findViewById(R.id.edit_project);
		bt2.setText("删除诗歌");
		Button bt3 = (Button) view.findViewById(R.id.delete_project);
		bt3.setText("取消");
		parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						CreatePoetryActivity.class);
				// The entry's fields come from the last item click, which stored them just before
				// showing this popup.
				intent.putExtra("type", 2); // 1新增2编辑
				intent.putExtra("id", id);
				intent.putExtra("type_id", type_id);
				intent.putExtra("info", info);
				startActivity(intent);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		// The popup closes as soon as the dialog opens; id is read only when the user confirms,
		// and fetchCode handles the server's reply.
		bt2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MyPoetryActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				dialog.setMessage("确定删除");
				dialog.setNegativeButton("取消", null);
				dialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								HttpService service = HttpService.getInstance();
								Map<String, String> param = new HashMap<String, String>();
								UserService userService = UserService.getInstance(getApplicationContext());
								param.put("id", id + "");
								param.put("uid", userService.getUid() + "");
								service.post(getApplicationContext(),
										"http://api.poetry-app.example/decorate/index.php/poetry/delete", param,
										new fetchCode());
							}
						});
				dialog.create().show();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here shows changes made in the create/edit screen. It keeps the current type
		// and starts again at page 1.
		pullType = true;
		page = 1;
		init(type);
	}

	/**
	 * Called on each item click; it returns the "code" extra (0 when absent) and, as a side
	 * effect, stores the "item" extra.
	 */
	public int gotoHome() {
		Intent it = getIntent();
		item = it.getIntExtra("item", -1);
		return it.getIntExtra("code", 0);
	}

	/**
	 * 诗歌分类
	 */
	public void radio() {
		// 1.实例化共用对象
		radioGroup = (RadioGroup) findViewById(R.id.rg_defailt);
		// 2.配置每个RadioButton里面的属性，加到radioGroup里面去
		ColorStateList stateList = getResources().getColorStateList(
				R.drawable.rbt_left_text_selector);
		// Creates three buttons whose ids 0 to 2 are the loop index; the listener maps each id to
		// a type one higher, so the second button (id 1) selects type "2". Each button is a third
		// of the display width.
		for (int i = 0; i < 3; i++) {
			RadioButton radioButton = new RadioButton(this);
			switch (i) {
			case 0:
				radioButton.setText("中国");
				break;
			case 1:
				radioButton.setText("美国");
				break;
			case 2:
				radioButton.setText("欧洲");
				break;
			}
			radioButton.setId(i);
			radioButton.setTextSize(20);
			radioButton.setGravity(Gravity.CENTER);
			radioButton.setPadding(0, 10, 0, 10);
			radioButton.setLayoutParams(new LayoutParams(
					getWindowManager().getDefaultDisplay().getWidth() / 3,
					LayoutParams.WRAP_CONTENT));
			radioButton.setButtonDrawable(getResources().getDrawable(
					android.R.color.transparent));
			radioButton.setTextColor(stateList);
			radioGroup.addView(radioButton);

		}
		// 3.监听
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// another type starts at its page 1
						pullType = true;
						page = 1;
						// An id outside 0 to 2 leaves type and the list unchanged, even though
						// page and pullType were already reset.
						switch (checkedId) {
						case 0:
							type = "1";
							init(type);
							break;
						case 1:
							type = "2";
							init(type);
							break;
						case 2:
							type = "3";
							init(type);
							break;

						}
					}
				});

	}

	// 刷新
	@Override
	public void onReflash() {
		// The reload is delayed by 2000 ms; reflashComplete hides the header right after the
		// request is sent, before its response arrives.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullType = true;
				page = 1;
				init(type);
				lv.reflashComplete(); // 如果不写，刷新页面永远存在
			}
		}, 2000);
	}

	// 加载更多
	@Override
	public void onLoad() {
		// When the last later page came back empty, this only ends the footer and shows a toast,
		// without sending a request.
		if (!pullType) {
			lv.loadComplete();
			Toast.makeText(MyPoetryActivity.this, "已经全部加载完毕", Toast.LENGTH_SHORT)
					.show();
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// page is advanced before init, so fetchData sees, for example, page 2 and
					// appends instead of replacing.
					page++;
					init(type);
					lv.loadComplete();
				}
			}, 2000);
		}

	}

	/**
	 * listview自定义适配器
	 */
	public class PoetryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Assumes data is non-null, which holds because the adapter is only created after a
			// page-1 response has assigned it.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused as-is, so both the button visibility and the text below
			// must be set on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.my_poetry, null);
			}
			Button my = (Button) convertView.findViewById(R.id.my);
			my.setTypeface(fontFace);
			// The button shows only for entries with a non-zero uid, the same test the click
			// handler uses to allow editing.
			if (data.get(position).getUid() == 0) {
				my.setVisibility(View.GONE);
			} else {
				my.setVisibility(View.VISIBLE);
			}
			TextView info = (TextView) convertView.findViewById(R.id.info);
			info.setText(data.get(position).getInfo());
			info.setTypeface(fontFace);
			return convertView;
		}
	}

	/**
	 * 拉取诗集数据
	 */
	public class fetchData implements Response.Listener<String> {
		@SuppressWarnings("static-access")
		@Override
		public void onResponse(String response) {
			// The response is parsed against ResultList of Poetry; a page-1 reply replaces the
			// whole list, so an earlier page of another category is discarded.
			ResultList<Poetry> resultList = gson.fromJson(
					response, new TypeToken<ResultList<Poetry>>() {
					}.getType());
			if (page != 1) {
				List<Poetry> newData = resultList.getData();
				// An empty later page marks the end, and the next onLoad shows the "all loaded"
				// toast.
				if (newData.size() == 0) {
					pullType = false;
				}
				for (Poetry p : newData) {
					data.add(p);
				}
				poetryListAdapter.notifyDataSetChanged();
			} else {
				data = resultList.getData();
				/**
				 * listview界面显示
				 */
				poetryListAdapter = new PoetryListAdapter();
				// A new adapter is created for each page-1 reply, and the load and refresh
				// listeners are registered again on it.
				lv.setAdapter(poetryListAdapter);
				lv.setLoadInterface(MyPoetryActivity.this);
				lv.setReflashInterface(MyPoetryActivity.this);
			}
			// The click listener is replaced on every response, so it always reads the current
			// data field.
			lv.setOnItemClickListener(new OnItemClickListener() {
				@SuppressWarnings("static-access")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					// The list's positions run one ahead of data indices, so position 1 maps to
					// data[0].
					int i = position - 1;
					if (gotoHome() == 1) { // 判断是从哪个页面进来的，如果为1是从创建页面进来则点击item将数值返回创建页面
						info = data.get(i).getInfo();
						Intent it = new Intent();
						Log.e("tag", item + "");
						it.putExtra("item", item);
						it.putExtra("info", info);
						// Result code 1005 carries the item extra back together with the chosen
						// poem text, and this screen then closes.
						setResult(1005, it);
						finish();
					} else {
						if (data.get(i).getUid() == 0) { // 判断，如果为0是系统添加即不能修改删除，如果登陆用户添加如果是可以修改或删除
							Toast.makeText(MyPoetryActivity.this, "系统诗歌无法操作", Toast.LENGTH_SHORT)
									.show();
						} else {
							// These values are stored for the popup, whose buttons read them after
							// the popup is shown.
							id = data.get(i).getId();
							type_id = data.get(i).getType();
							info = data.get(i).getInfo();
							pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
						}
					}
				}
			});
		}
	}

	/**
	 * 删除诗歌
	 */
	public class fetchCode implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			Result result = gson.fromJson(response,
					new TypeToken<Result>() {
					}.getType());
			// Code 1 counts as success and reloads page 1 of the current type; any other code only
			// shows the server's message.
			if (result.getCode() == 1) {
				Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
				pullType = true;
				page = 1;
				init(type);
			} else {
				Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

}
