/*
 * Shows a list of diary posts fetched page by page from a server, with a popup of actions on each
 * post. onCreate sets up the title bar and the list, then calls init. init builds the request from
 * the page number and the selected tab, and posts it. FetchData parses the reply and either
 * replaces the list (page 1) or appends to it. onReflash resets to page 1, and onLoad moves to the
 * next page. The launch extra "type" (read by ly) chooses between two modes: with value 1 it adds
 * the "我的"/"系统" tabs and a popup that returns the picked post to the caller; with any other value
 * it shows the user's own posts with view, edit and delete actions.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Blog;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.LoadReflashView.ILoadListener;
import net.it577.decorate.util.LoadReflashView.IReflashListener;
import net.it577.decorate.util.UserService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志列表
 */
public class MyDiaryActivity extends Activity implements ILoadListener,IReflashListener{
	private UserService userService;
	private Map<String,String> param;
	private Bundle bundle;
	/**
	 * Holds the posts shown in the list. FetchData replaces it on page 1 and appends to it on
	 * later pages. Adapter rows and popups index into it by list position.
	 */
	List<Blog> data; // 集合
	/**
	 * 1-based page sent to the server. FetchData treats 1 as "replace the list" and any other
	 * value as "append".
	 */
	private int page=1;
	Gson gson;
	private RadioGroup radioGroup; // 切换按钮
	private RadioButton radioButton1; // 我的分享按钮
	private RadioButton radioButton2; // 系统分享
	private DairyListAdapter dairyListAdapter;
	/**
	 * Stays true while more pages may exist. FetchData sets it false once an appended page comes
	 * back empty, and onLoad then stops asking. Refresh, delete and init's callers set it back to
	 * true.
	 */
	private boolean pullType = true;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	LoadReflashView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);//设置窗口有标题栏
		setContentView(R.layout.default_listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);//标题栏
		
		
		((TextView)findViewById(R.id.title_name)).setText("我的分享");
		ImageView back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		//添加分享按钮
		TextView right_title=(TextView) findViewById(R.id.right_title);
		right_title.setText("趣分享");
		right_title.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), CreateDiaryActivity.class);
				startActivity(intent);
			}
		});
		
		
		// 初始化ImageLoader
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getApplicationContext());
		// Sets up the shared image loader that the adapter's imageLoader field uses for cover
		// images.
		ImageLoader.getInstance().init(configuration);
		
		lv = (LoadReflashView) findViewById(R.id.lv); // listview
		radioGroup=(RadioGroup) findViewById(R.id.rg_defailt);// 按钮组
		init();
	}
	
	/**
	 * Each call sends one list request for the current page. The reply reaches FetchData
	 * asynchronously, so data is not updated when this returns.
	 */
	public void init(){
		 gson = new Gson();
			userService=UserService.getInstance(getApplicationContext()); // 得到用户登陆信息

			param = new HashMap<String, String>();
			param.put("page", page+"");
			// 按钮只添加一次,刷新时不重复添加
			if(ly()==1 && radioButton1 == null){
				ColorStateList colorStateList=getResources().getColorStateList(R.drawable.rbt_left_text_selector);
				// 动态添加按钮
				radioButton1 = new RadioButton(this);
				radioButton1.setText("我的");
				radioButton1.setId(1);
				radioButton1.setTextSize(20);
				radioButton1.setGravity(Gravity.CENTER);
				radioButton1.setPadding(0,10,0, 10);
				// Each tab takes half the display width, so the two tabs together span the screen.
				ViewGroup.LayoutParams rbt1Params = new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth()/2, ViewGroup.LayoutParams.WRAP_CONTENT);
				radioButton1.setLayoutParams(rbt1Params);
				radioButton1.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
				radioButton1.setTextColor(colorStateList);
				radioGroup.addView(radioButton1);
				
				radioButton2=new RadioButton(this);
				radioButton2.setText("系统");
				radioButton2.setId(2);
				radioButton2.setTextSize(20);
				radioButton2.setGravity(Gravity.CENTER);
				ViewGroup.LayoutParams rbt2Params = new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth()/2, ViewGroup.LayoutParams.WRAP_CONTENT);
				radioButton2.setLayoutParams(rbt2Params);
				radioButton2.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
				radioButton2.setTextColor(colorStateList);
				radioGroup.addView(radioButton2);
				
				// The listener is attached before check(1), so checking fires onCheckedChanged
				// with id 1. That sends its own page-1 request, in addition to the one this method
				// sends below.
				radioGroup.setOnCheckedChangeListener(new RadioOnChecked());
				radioGroup.check(1);
			}
			
			
			// The system tab (id 2) asks for everyone's diaries as RadioOnChecked does; else the user's own.
			if (radioGroup.getCheckedRadioButtonId() == 2) {
				param.put("owner", "1");
				param.put("minImageNum", "4");
			} else {
				param.put("uid", userService.getUid()+"");
				param.put("owner", "0");
			}
			HttpService httpService = HttpService.getInstance();
			httpService.post(getApplicationContext(), "http://api.example/decorate/index.php/log/list", param, new FetchData());
	}

	
	/**
	 * 获取请求类型.用于区分跳转到此页面的类型
	 */
	public int ly() {
		Intent intents = getIntent();
		bundle = intents.getBundleExtra("bundle");
		return intents.getIntExtra("type", 0);
	}
	
	/**
	 * 系統分享的pop窗口
	 * 
	 * @param v
	 * @param id
	 */
	public void pop(View v, final String id,final String name,final int position) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_my_diary, null);
		Button qr = (Button) contentView.findViewById(R.id.pop_qr);
		qr.setPadding(0, 20, 0, 20);
		Button yl = (Button) contentView.findViewById(R.id.pop_yl);
		yl.setPadding(0, 20, 0, 20);
		Button qx = (Button) contentView.findViewById(R.id.pop_qx);
		qx.setPadding(0, 20, 0, 20);

		final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// A background is set so that touches outside the popup dismiss it. Without it, outside
		// touches would not close it on older platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		LayoutParams lp = getWindow().getAttributes();
		// Dims the activity window while the popup is showing. The dismiss listener restores full
		// opacity however the popup closes.
		lp.alpha=0.7f;
		getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				LayoutParams lp = getWindow().getAttributes();
				lp.alpha=1f;
				getWindow().setAttributes(lp);
			}
		});

		popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

		
		/**
		 * 确认按钮
		 */
		qr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the intent that launched this screen as the result data. Result code 1003
				// carries the post id and name back to the caller.
				Intent intents = getIntent();
				intents.putExtra("id", id);
		        intents.putExtra("name", name);
				setResult(1003, intents);
				finish();
			}
		});
		
		/**
		 * 预览按钮
		 */
		yl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intents=new Intent(MyDiaryActivity.this, PictureDetailYLActivity.class);
				intents.putExtra("bundle", bundle);
				// position is a data index that onItemClick has already shifted by one, so these
				// reads match the tapped row.
				intents.putExtra("images", data.get(position).getImages());
				intents.putExtra("info", data.get(position).getInfo());
				intents.putExtra("name", data.get(position).getName());
				intents.putExtra("type", data.get(position).getProject().getType());
				intents.putExtra("proId", data.get(position).getProjectId());
				startActivity(intents);
			}
		});
		/**
		 * 取消按钮
		 */
		qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	
	/**
	 * 我的分享的pop窗口
	 * 
	 * @param v
	 */
	public void pop_my(View v,final int position) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.pop_my_diary, null);
		Button qr = (Button) contentView.findViewById(R.id.pop_qr);
		qr.setText("查看分享");
		qr.setPadding(0, 20, 0, 20);
		
		Button yl = (Button) contentView.findViewById(R.id.pop_yl);
		yl.setPadding(0, 20, 0, 20);
		yl.setText("修改分享");
		
		Button qx = (Button) contentView.findViewById(R.id.pop_qx);
		qx.setPadding(0, 20, 0, 20);
		qx.setText("删除分享");

		final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		LayoutParams lp = getWindow().getAttributes();
		lp.alpha=0.7f;
		getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				LayoutParams lp = getWindow().getAttributes();
				lp.alpha=1f;
				getWindow().setAttributes(lp);
			}
		});
		popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

		
		/**
		 * 查看按钮
		 */
		qr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intents = new Intent(getApplicationContext(), HomeDetailActivity.class);
				Bundle bundle=new Bundle();
				// The detail screen receives the post's project id, not the post id, under the key
				// "id".
				bundle.putString("id", data.get(position).getProjectId());
				intents.putExtras(bundle);
				startActivity(intents);
				popupWindow.dismiss();
			}
		});
		
		/**
		 * 修改按钮按钮
		 */
		yl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intents = new Intent(getApplicationContext(), CreateDiaryActivity.class);
				// toType 1 together with the post id opens the create screen for editing an
				// existing post.
				intents.putExtra("id", data.get(position).getId());
				intents.putExtra("toType", 1);
				startActivity(intents);
			}
		});
		/**
		 * 删除按钮
		 */
		qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String,String> map=new HashMap<String,String>();
				// Deletes by diary id. A code of 1 counts as success and reloads page 1 through
				// init.
				map.put("id", data.get(position).getId());
				HttpService.getInstance().post(MyDiaryActivity.this, "http://api.example/decorate/index.php/log/delete", map, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject=new JSONObject(response);
							if(jsonObject.getInt("code") == 1){
								Toast.makeText(MyDiaryActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
								pullType = true;
								page = 1;
								init();
							}else{
								Toast.makeText(MyDiaryActivity.this, "网络繁忙稍后再试", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// The popup closes right after the request is sent; the toast and list reload come
				// later, when the server replies.
				popupWindow.dismiss();
			}
		});
	}
	
	/**
	 * 列表适配器
	 */
	public class DairyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads data live, so callers must call notifyDataSetChanged after appending to it.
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
		public View getView(int position, View convertView, ViewGroup container) {
			// Inflates a row only when there is no recycled view. A recycled row is always
			// refilled below, so it never keeps a previous post's values.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.diary_list, null);
			}
			ImageView cover;
			TextView name,info,project_name,date;
			Button type;
			
			name=(TextView) convertView.findViewById(R.id.name);
			cover=(ImageView) convertView.findViewById(R.id.cover);
			info=(TextView) convertView.findViewById(R.id.info);
			project_name=(TextView) convertView.findViewById(R.id.project_name);
			type=(Button) convertView.findViewById(R.id.type);
			date=(TextView) convertView.findViewById(R.id.date);
			
			//加载参数
			name.setText(data.get(position).getName());
			info.setText(data.get(position).getInfo());
			project_name.setText(data.get(position).getProject().getName());
			date.setText(data.get(position).getDate());
			type.setText(data.get(position).getTypeInfo());
			//封面
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_launcher)
			.imageScaleType(ImageScaleType.NONE).cacheInMemory(false)
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			imageLoader.displayImage(data.get(position).getCover(), cover, options);
			
			return convertView;
		}
		
	}
	
	/**
	 * 获取日志数据
	 */
	public class FetchData implements Listener<String> {

		@Override
		public void onResponse(String response) {
			// Reads the reply as a ResultList of Blog, and getData gives the page's posts.
			ResultList<Blog> resultlist = gson.fromJson(response,new TypeToken<ResultList<Blog>>() { }.getType());
			
			// 如果是刷新,就重新设置数据集合,加载就是直接添加
			if (page != 1) {
				List<Blog> newData = resultlist.getData();
				if(newData.size()==0){
					pullType = false;
				}
				Iterator<Blog> iter = newData.iterator();
				while (iter.hasNext()) {
					data.add(iter.next());
				}
				dairyListAdapter.notifyDataSetChanged();
			} else {
				// On page 1 the list is replaced and a fresh adapter is attached. The load and
				// refresh callbacks are registered here, so paging only works after a first page
				// has arrived.
				data = resultlist.getData();
				dairyListAdapter = new DairyListAdapter();
				lv.setAdapter(dairyListAdapter);
				lv.setLoadInterface(MyDiaryActivity.this); // 加载接口
				lv.setReflashInterface(MyDiaryActivity.this); // 刷新接口
			}
			
			// The click listener is replaced on every reply. It subtracts one from the list
			// position, so list position 1 maps to data index 0, and picks the popup from the
			// launch type.
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
					int index=position-1;
					if(ly()==1){
						pop(view, data.get(index).getId(),data.get(index).getName(),index);
					}else{
						pop_my(view,index);
					}
				}
			});
			
		}
	
	}
	
	/**
	 * 按钮选中获取不同数据
	 */
	public class RadioOnChecked implements OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			HttpService httpService = HttpService.getInstance();
			switch (checkedId) {
			case 1:
				page = 1;
				param=new HashMap<String, String>();
				param.put("uid", userService.getUid()+"");
				param.put("owner", "0");
				httpService.post(getApplicationContext(), "http://api.example/decorate/index.php/log/list", param, new FetchData());
				break;
			case 2:
				page = 1;
				
				param=new HashMap<String, String>();
				param.put("owner", "1");
				// The system tab asks for all owners' posts with at least four images; tab 1 asks
				// for the current user's posts only.
				param.put("minImageNum", "4");
				
				httpService.post(getApplicationContext(), "http://api.example/decorate/index.php/log/list", param, new FetchData());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onReflash() {
		// After a fixed 2000 ms delay, reloads from page 1. reflashComplete runs as soon as the
		// request is sent, before its reply arrives.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		@Override
		public void run() {
			pullType=true;
			page = 1;
			init();
			lv.reflashComplete();		
		}
		}, 2000);
	}

	@Override
	public void onLoad() {
		// When the last page has already come back empty, ends the load indicator and tells the
		// user, without sending a request.
		if(!pullType){
			lv.loadComplete();
			Toast.makeText(this, "已经全部加载完毕", Toast.LENGTH_SHORT).show();
		}else{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The page is incremented before init, so the request asks for the next page and
				// FetchData appends its posts.
				page++;
				init();
				lv.loadComplete();			
			}
			}, 2000);
		}
	}
}
