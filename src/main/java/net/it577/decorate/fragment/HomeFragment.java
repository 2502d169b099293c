/*
 * Shows a home feed of blog entries with city, style and keyword filters, a rotating strip of
 * comments, and a theme background image. Every filter change replaces the shared param map and
 * resets page to 1 before calling infoBlog. Pull-to-refresh and load-more reuse the current map
 * and change only its page entry. page decides whether a response replaces blogList with a new
 * adapter or appends to it. A Handler loop advances the ViewPager every five seconds until
 * onDestroyView clears isrunning and removes its messages.
 */
package net.it577.decorate.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.custom.CircleImageView;
import net.it577.decorate.R;
import net.it577.decorate.activity.ComplainActivity;
import net.it577.decorate.activity.HomeDetailActivity;
import net.it577.decorate.activity.MyPoetryActivity;
import net.it577.decorate.entity.Blog;
import net.it577.decorate.entity.City;
import net.it577.decorate.entity.Reply;
import net.it577.decorate.entity.Login;
import net.it577.decorate.entity.ProjectType;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.RoundAngleImageView;
import net.it577.decorate.util.UserService;

/**
 * Serves as both load and refresh listener of LoadReflashView; infoBlog registers it on the list
 * whenever a page 1 answer arrives.
 */
@SuppressWarnings("rawtypes")
public class HomeFragment extends BaseFragment implements LoadReflashView.ILoadListener, LoadReflashView.IReflashListener{

	/**
	 * Names shown in the city spinner, built from the first city response; entry i matches
	 * listCity.get(i).
	 */
	private List<String> citys;
	/**
	 * Style names for the type spinner, in the same order as listType, so a spinner position
	 * indexes listType.
	 */
	private List<String> caseStyle;
	private List<ProjectType> listType;
	private List<City> listCity;
	private LoadReflashView listView;
	/**
	 * Page to request next; 1 means the matching answer replaces the list, and any other value
	 * appends to it.
	 */
	int page = 1;
	private Gson gson;
	/**
	 * Rows drawn by HomeListViewAdapter; replaced on page 1 and grown in place on later pages.
	 */
	private List<Blog> blogList;
	private Spinner spinner_style;
	private Spinner spinner;
	private List<Blog> new_data;
	/**
	 * Comment slides for the ViewPager; both VPAdapter and the slideshow handler index it modulo
	 * its size.
	 */
	private List<View> viewList;
	private List<Reply> commentList;
	
	HomeListViewAdapter homeListViewAdapter;
	private EditText editText;
	/**
	 * Current feed filter; onLoad and onReflash change its page entry in place, so their answers
	 * still match it in infoBlog.
	 */
	private Map<String, String> param;
	private Typeface fontFace;
	public ImageView img_bj;
	
	private ImageLoaderConfiguration configuration;
	private ViewPager vp;
	private BroadcastReceiver themeReceiver;
	
	@Override
	public View initViews() {
		View view = View.inflate(mActivity, R.layout.home_fragment, null);
		listView = (LoadReflashView) view.findViewById(R.id.lv_home_content);
		// Initial feed is type 1, page 1, requested before the spinners are bound.
		param = new HashMap<String,String>();
		param.put("type", "1");
		param.put("page", page+"");
		infoBlog(param);
		spinner = (Spinner) view.findViewById(R.id.spinner_homef_city);
		spinner_style = (Spinner) view.findViewById(R.id.spinner_homef_type);
		editText = (EditText) view.findViewById(R.id.et_homef_keywords);
		// getView, theme and the theme receiver all draw through this shared ImageLoader instance.
		configuration = ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext());
		ImageLoader.getInstance().init(configuration);
		fontFace = Typeface.createFromAsset(mActivity.getAssets(), "fonts/fzglj.ttf");
		img_bj = (ImageView) view.findViewById(R.id.img_home_bj);
		vp = (ViewPager) view.findViewById(R.id.vp_homef_text);
		// Set before pagerInFo so each slideshow message keeps rescheduling itself; onDestroyView
		// sets it false.
		isrunning = true;
		pagerInFo();
		
		//用户是已登录状态显示编辑主题背景图信息
		if(UserService.getInstance(getActivity().getApplicationContext()).isLogin()){
			theme();
		}
		
		//citys数据获取
		citys();
		//caseStyle数据获取
		caseStyle();
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The keyword search drops city and type and has no page entry until onLoad or
				// onReflash adds one, so typing a word sends only keyword.
				param = new HashMap<String,String>();
				param.put("keyword", s+"");
				page = 1;
				infoBlog(param);
			}
		});
		
		listView.setOnItemClickListener(new ListOnClick());
		return view;
	}
	
	
	/**
	 * Fetches the city list and binds it to the city spinner; choosing a city restarts the feed
	 * with cityId as the only filter.
	 */
	public void citys(){
		String url = "http://www.decorate-app.example/decorate/index.php/city/list";
		HttpService.getInstance().post(mActivity, url, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {		
				// The names are parsed only from the first response; later responses rebind the
				// same names without reading the new data.
				if(citys == null){
					citys = new ArrayList<String>();
					gson = new Gson();
					ResultList<City> result = gson.fromJson(response, new TypeToken<ResultList<City>>(){}.getType());
					listCity = result.getData();
					for (City city : listCity) {
						citys.add(city.getName());
					}
				}
					// The adapter and listener are set on every response, even when the names were
					// kept.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_my, citys);
					spinner.setAdapter(adapter);
					spinner.setSelection(0, true);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {//arg2 是被选中的项目项，通过list集合获取相应项目项的id
							// Picking the third entry (arg2 = 2) sends listCity.get(2).getId() as
							// cityId with page reset to 1; any type or keyword filter is dropped.
							param = new HashMap<String, String>();
							param.put("cityId", listCity.get(arg2).getId());
							page = 1;
							infoBlog(param);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
			}
			
		});
	}

	/**
	 * Same pattern as citys for the style spinner, with type as the filter key.
	 */
	public void caseStyle(){
		String url = "http://www.decorate-app.example/decorate/index.php/project/typeList";
		HttpService.getInstance().post(mActivity, url, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(caseStyle == null){
					caseStyle = new ArrayList<String>();
					gson = new Gson();
					ResultList<ProjectType> result = gson.fromJson(response, new TypeToken<ResultList<ProjectType>>(){}.getType());
					listType = result.getData();
					for (ProjectType style : listType) {
						caseStyle.add(style.getName());
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_my, caseStyle);
				spinner_style.setAdapter(adapter);
				// Preselects the second style entry rather than the first.
				spinner_style.setSelection(1, true);
				spinner_style.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {//arg2 是被选中的项目项，通过list集合获取相应项目项的id
						param = new HashMap<String, String>();
						// A pick replaces the whole filter with type alone, so a chosen city or
						// keyword no longer applies.
						param.put("type", listType.get(arg2).getId());
						page = 1;
						infoBlog(param);			
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						//当没有项目项被选中的时候触发
					}
					});
			}
		});
		
	}
	
	/**
	 * Posts map to the blog list endpoint; map must still be the object held in param when the
	 * answer arrives, or the answer is ignored.
	 */
	public void infoBlog(final Map<String, String> map){
		String BlogUrl = "http://www.decorate-app.example/decorate/index.php/log/list";
			HttpService.getInstance().post(mActivity.getApplicationContext(), BlogUrl, map, new Response.Listener<String>() {

				@SuppressWarnings("unchecked")
				@Override
				public void onResponse(String response) {
					// Each filter starts a new param map: a late answer for an earlier one is dropped.
					if (map != param) {
						return;
					}
					gson = new Gson();
					ResultList<Blog> result = gson.fromJson(response, new TypeToken<ResultList<Blog>>(){}.getType());
					// page is read when the answer arrives, not when the request was sent.
					if(page !=1){
						new_data = result.getData();
						// A later page is appended to the existing list and the current adapter is
						// told to redraw.
						for(Blog one : new_data){
							blogList.add(one);
						}
						homeListViewAdapter.notifyDataSetChanged();
					}else{
						// Page 1 builds a new adapter, so the rows start over, and hooks this
						// fragment up for load and refresh callbacks.
						blogList = result.getData();
						homeListViewAdapter = new HomeListViewAdapter();
						listView.setAdapter(homeListViewAdapter);
						listView.setLoadInterface(HomeFragment.this);
						listView.setReflashInterface(HomeFragment.this);
					}
				}
			});			
	}
	
	
	//背景图片显示
	public void theme(){
		// The logged-in user's uid is the only parameter; the reply's themeName is used as the
		// background image URL.
		String uid = UserService.getInstance(mActivity).getUid()+"";
		String url = "http://www.decorate-app.example/decorate/index.php/user/info";
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		HttpService.getInstance().post(mActivity, url, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				gson = new Gson();
				ResultBean<Login> resultBean = gson.fromJson(response, new TypeToken<ResultBean<Login>>(){}.getType());
				String imgUrl = resultBean.getData().getThemeName();
				// Disk cache only, and RGB_565 uses half the memory per pixel of ARGB_8888.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(false)
						.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(imgUrl, img_bj, options);
			}
		});
		
		
	}
	
	//响应详细页传递的信息（requestCode,resultCode, data(item,info)）
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1005 is the code set when a row's text opens MyPoetryActivity; item is the row position
		// passed there.
		if(resultCode == 1005){
			// -1 is the fallback when no item extra came back, and it leaves the list untouched.
			int position = data.getIntExtra("item", -1);
			if(position != -1){
				String info = data.getStringExtra("info");
				// Only the edited row's project info text changes; the list is redrawn without
				// refetching.
				blogList.get(position).getProject().setInfo(info);
				homeListViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * getCount follows blogList, so blogList must be set before this adapter is attached, which
	 * infoBlog does in that order.
	 */
	class HomeListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return blogList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Rows are inflated once and reused; the holder kept in the tag spares repeated
			// findViewById calls.
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.home_list, null);
				mHolder = new ViewHolder();
				mHolder.contentImg = (RoundAngleImageView) convertView.findViewById(R.id.img_home_list_content);
				mHolder.txImg = (CircleImageView) convertView.findViewById(R.id.img_home_list_tx);
				mHolder.fgTV = (TextView) convertView.findViewById(R.id.tv_home_list_fg);
				mHolder.hxTV = (TextView) convertView.findViewById(R.id.tv_home_list_hx);
				mHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_home_list_content);
				mHolder.v_list = convertView.findViewById(R.id.v_home_list);
				convertView.setTag(mHolder);
			}else{
				mHolder =  (ViewHolder) convertView.getTag();
			}
			
			//用封面地址标记图片控件
			mHolder.contentImg.setTag(blogList.get(position).getCover());
			
			//最后一个项目项显示v_list
			if(position == blogList.size()-1){
				mHolder.v_list.setVisibility(View.VISIBLE);
			}else{
				mHolder.v_list.setVisibility(View.GONE);
			}
			
			// Failed loads, empty URLs and pending loads all show ic_launcher; the same options
			// serve the cover and the avatar.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.ic_launcher) //imageOptions参数
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.showStubImage(R.drawable.ic_launcher)
					.cacheInMemory(false)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(blogList.get(position).getCover(), mHolder.contentImg, options);
			
			String hxUrl = blogList.get(position).getUser().getHeaderImageUrl();
			ImageLoader.getInstance().displayImage(hxUrl, mHolder.txImg, options);
			
			mHolder.fgTV.setText("风格："+blogList.get(position).getProject().getStyleInfo());
			mHolder.fgTV.setTypeface(fontFace);
			mHolder.hxTV.setText("户型:"+blogList.get(position).getProject().getHouseTypeInfo());
			mHolder.hxTV.setTypeface(fontFace);
			mHolder.contentTV.setText(blogList.get(position).getProject().getInfo());
			
			// A fresh listener is set on each bind, so a reused row opens the editor with its
			// current position, not the one it was inflated for.
			mHolder.contentTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mActivity, MyPoetryActivity.class);
					it.putExtra("item", position);
					it.putExtra("code", 1);//标识条目所在页面
					// onActivityResult acts on a result code of 1005 and reads item back to find
					// this row.
					startActivityForResult(it, 1005);
				}
			});
			mHolder.contentTV.setTypeface(fontFace);
			
			return convertView;
		}
		
		private class ViewHolder{
			RoundAngleImageView contentImg;
			CircleImageView txImg;
			TextView hxTV;
			TextView fgTV;
			TextView contentTV;
			View v_list;
		}

		
		
		
		
	}

	/**
	 * Opens the detail page for a tapped row.
	 */
	class ListOnClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intent = new Intent(mActivity,HomeDetailActivity.class);
			// The tap position is shifted down by one before indexing blogList, so position 1
			// opens blogList.get(0).
			intent.putExtra("id", blogList.get(arg2-1).getProjectId());
			intent.putExtra("type", blogList.get(arg2-1).getType());
			startActivity(intent);
		}
		
		
	}

	
	/**
	 * Cleared in onDestroyView to stop the slideshow loop.
	 */
	private boolean isrunning = true;
	/**
	 * Counts every step; only its remainder by viewList's size is shown, so with 5 slides the
	 * seventh step (slideIndex 6) shows index 1.
	 */
	int slideIndex = 0;
	/**
	 * Each message moves the pager one slide and, while isrunning holds, schedules the next one
	 * five seconds later, so one message keeps the loop going.
	 */
	private Handler mhandler = new Handler(){

		public void handleMessage(Message msg) {
			// Skips the move while no comments have loaded but still reschedules.
			if (viewList != null && !viewList.isEmpty()) {
				vp.setCurrentItem((slideIndex++) % viewList.size());
			}
			if (isrunning) {
				mhandler.sendEmptyMessageDelayed(0, 5000);
			}
		};
	};
	/**
	 * Loads up to five comments into viewList, one clickable TextView each, then starts the
	 * slideshow and sets a new pager adapter.
	 */
	public void pagerInFo(){
		String url = "http://www.decorate-app.example/decorate/index.php/comment/list";
		// This local map shadows the field param, so the comment request leaves the feed filter
		// and its match check untouched.
		Map<String, String> param = new HashMap<String, String>();
		param.put("tid", "1");
		param.put("table_name", "commentBar"); 
		param.put("pageSize", "5");
		HttpService.getInstance().post(mActivity, url, param, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				gson = new Gson();
				ResultList<Reply> resultList = gson.fromJson(response, new TypeToken<ResultList<Reply>>(){}.getType());
				commentList = resultList.getData();
				
				// viewList is created once and refilled when the view is rebuilt. getCount and the
				// slide modulo depend on its size.
				if (viewList == null) {
					viewList = new ArrayList<View>();
				}
				viewList.clear();
				
				for(Reply c : commentList){
					TextView tv = new TextView(mActivity);
					tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					tv.setText(c.getUsername()+":"+c.getInfo());
					// Every slide opens ComplainActivity, whatever its comment.
					tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, ComplainActivity.class);
							startActivity(intent);
						}
					});
					viewList.add(tv);
				}
				// Sends the first timed message of the slideshow loop.
				mhandler.sendEmptyMessageDelayed(0, 5000);
				// The adapter is created after viewList is filled, since getCount reads its size.
				vp.setAdapter(new VPAdapter());
			}				
		});
		
	}
	
	/**
	 * Pages are the TextViews in viewList themselves; instantiateItem returns the view, which is
	 * why isViewFromObject compares by identity.
	 */
	class VPAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A view can have only one parent and adding one still attached throws, so its old
			// parent is emptied of all children first.
			ViewGroup parentViewGroup = (ViewGroup) viewList.get(position%viewList.size()).getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeAllViews();
			} 
			container.addView(viewList.get(position%viewList.size()));
			return viewList.get(position%viewList.size());
		}
		
	}

	
	@Override
	public void onReflash() {
		// Waits two seconds, then reloads page 1 with the current filter; since param is changed
		// in place, the answer still matches and replaces the list.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				page = 1;
				param.put("page", page+"");
				infoBlog(param);
				// The refresh indicator is closed right after the request is sent, not when its
				// answer arrives.
				listView.reflashComplete();
			}
		}, 2000);
			
	}


	@Override
	public void onLoad() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Next page with the same filter, for example page 2 becomes 3, and its answer is
				// appended.
				page = page +1 ;
				param.put("page", page+"");
				infoBlog(param);
				listView.loadComplete();
			}
		}, 2000);
		
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The slideshow and the theme receiver end with the view; initViews and
		// onActivityCreated start them again.
		isrunning = false;
		// Removes any pending slide message so the loop cannot step the old pager.
		mhandler.removeMessages(0);
		// Pairs with the registration in onActivityCreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
		page = 1;
		// A new map makes any answer still pending for the old filter fail the map check in
		// infoBlog, so it is dropped.
		param = new HashMap<String,String>();
		param.put("type", "1");
		param.put("page", page+"");
	}


	/**
	 * Listens for local upTheme broadcasts, so a theme change elsewhere updates img_bj without
	 * refetching user info.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("upTheme");
		themeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("upTheme")){
					DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnFail(R.drawable.ic_launcher) 
					//imageOptions参数
						.cacheInMemory(false)
						.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
					// The imgUrl extra is drawn straight into the background view, with
					// ic_launcher shown if loading fails.
					ImageLoader.getInstance().displayImage(intent.getStringExtra("imgUrl"), img_bj,options);
				}
				
			}
		};
		broadcastManager.registerReceiver(themeReceiver, intentFilter);
	}
	
}
