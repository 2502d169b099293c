/*
 * Shows a paged list of decoration cases fetched from a server, plus two buttons that open popup
 * lists of styles and house types used to filter it. onCreate builds the title bar and list view,
 * then info posts the uid, style, house type and page number to the cases endpoint. Its response
 * replaces the list when page is 1 and appends to it otherwise. The pull-to-refresh and load-more
 * callbacks change the shared page counter and request again through AddItemToContainer. The
 * popups share the click flag, styleList and houseList with ListViewAdapter, and tapping a case
 * image opens a detail screen with the case's fields as intent extras.
 */
package net.it577.decorate.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.briletra.widget.ScaleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

import net.it577.decorate.R;
import net.it577.decorate.activity.OrderActivity;
import net.it577.decorate.activity.PictureDetailActivity;
import net.it577.decorate.entity.Blog;
import net.it577.decorate.entity.Cases;
import net.it577.decorate.entity.HouseType;
import net.it577.decorate.entity.Style;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;

public class PictureActivity extends Activity implements
		IXListViewListener {
	/**
	 * Current page, starting at 1; refresh and a filter choice reset it to 1, and load-more
	 * increments it only while pullType is true.
	 */
	private int page = 1;
	private StaggeredAdapter mAdapter = null;
	/**
	 * Cleared when an appended page comes back empty, so later load-more gestures stop requesting;
	 * a page 1 response sets it back to true.
	 */
	private boolean pullType = true;
	private List<Cases> casesList;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private Button bt_fg;
	private Button bt_hx;
	private XListView mAdapterView;
	private Gson gson;
	private List<Style> styleList;
	private List<HouseType> houseList;
	/**
	 * Set to 0 when the style popup opens and 1 for the house type popup; ListViewAdapter reads it
	 * to choose which list to show.
	 */
	private int click;
	private String styleId;
	private String houseId;
	ProgressDialog dialog;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws; title()
		// then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.picture);
		title();
		initView();
		// An empty id sends the filter with no value, so the first request is unfiltered at page
		// 1.
		styleId = "";
		houseId = "";
		info(styleId, houseId, page);

	}

	/**
	 * 公用头部标题
	 */
	public void title() {
		this.getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView textView = (TextView) findViewById(R.id.title_name);
		textView.setText("爱速配");
		ImageView img = (ImageView) findViewById(R.id.back);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PictureActivity.this.finish();			
			}
		});
		TextView textView2 = (TextView) findViewById(R.id.right_title);
		textView2.setText("   预约");
		textView2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PictureActivity.this, OrderActivity.class);
				startActivity(intent);
				
			}
		});
	}

	

	/**
	 * Code 1 is a refresh and 2 is a load-more with a next page; both re-request with the current
	 * filters and page. Any other code only ends the load-more state without a request.
	 */
	private void AddItemToContainer(int add) {
		if (add == 1) {
			// The refresh indicator stops before the request goes out; the progress dialog opened
			// by info covers the wait.
			mAdapterView.stopRefresh();
			info(styleId, houseId, page);
		} else if (add == 2) {
			info(styleId, houseId, page);
			mAdapterView.stopLoadMore(1);
		} else {
			mAdapterView.stopLoadMore(0);
		}
	}

	public void initView() {
		mAdapter = new StaggeredAdapter();
		mAdapterView = (XListView) findViewById(R.id.xlv_list);
		mAdapterView.setPullLoadEnable(true);
		mAdapterView.setXListViewListener(this);
//风格
		bt_fg = (Button) findViewById(R.id.bt_picture_fg);
		// BTOnClick tells style from house type by comparing its url with the style URL, so the
		// string passed here must match that literal exactly.
		bt_fg.setOnClickListener(new BTOnClick(
				"http://www.homeplan.example/decorate/index.php/project/styleList"));
//户型
		bt_hx = (Button) findViewById(R.id.bt_picture_hx);
		bt_hx.setOnClickListener(new BTOnClick(
				"http://www.homeplan.example/decorate/index.php/project/houseTypeList"));

	}

	/**
	 * Each call opens a new ProgressDialog, stored in dialog and dismissed when the response
	 * arrives. It also re-initialises ImageLoader and rebuilds options. pageNum is only sent in
	 * the request; the response handler reads the field page to decide between replacing and
	 * appending, so callers keep the two equal.
	 */
	public void info(String styleId, String typeId, final int pageNum) {
		dialog = new ProgressDialog(PictureActivity.this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("正在加载....");
		dialog.show();
		String url = "http://www.homeplan.example/decorate/index.php/cases/list";
		UserService user = UserService.getInstance(this);
		// Appending an empty string turns the uid into text for the form map.
		String uid = user.getUid() + "";
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("houseType", typeId);
		map.put("styleId", styleId);
		map.put("page", pageNum + "");
		configuration = ImageLoaderConfiguration.createDefault(PictureActivity.this);
		ImageLoader.getInstance().init(configuration);
		// No memory cache, only disk cache, and RGB_565 uses 2 bytes per pixel instead of 4 for
		// ARGB_8888, which keeps decoded case images small.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher).cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		HttpService.getInstance().post(PictureActivity.this, url, map,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
				
						gson = new Gson();
						ResultList<Cases> list = gson.fromJson(response,
								new TypeToken<ResultList<Cases>>() {
								}.getType());
						List<Cases> newList = list.getData();
						// On page 1 the returned list becomes casesList and the adapter is
						// attached; later pages add to that same list, so a page 1 response must
						// arrive first. Example: page 1 returns 10 cases; load-more sets page to 2
						// and 10 more give 20; if page 3 returns 0, pullType turns false and the
						// next load-more sends no request.
						if (page == 1) {
							pullType = true;
							casesList = newList;
							mAdapterView.setAdapter(mAdapter);
						} else {
							if (newList.size() == 0) {
								pullType = false;
							}
							for (Cases ls : newList) {
								casesList.add(ls);
							}
						}
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
	}

	/**
	 * Click handler for both filter buttons; each click inflates a new popup and fetches that list
	 * again.
	 */
	class BTOnClick implements OnClickListener {
		private String url;

		BTOnClick(String url) {
			this.url = url;
		}

		public void onClick(View v) {
			View view = LayoutInflater.from(PictureActivity.this).inflate(
					R.layout.poplistview, null);
			final ListView listView = (ListView) view
					.findViewById(R.id.lv_poplistview);
			final PopupWindow popupWindow = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			popupWindow.setTouchable(true);
			popupWindow
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// A background drawable is set so the focusable popup can be dismissed by touching
			// outside it.
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.color.transparent));
			if (url
					.equals("http://www.homeplan.example/decorate/index.php/project/styleList")) {
				// click is set before the request, so the ListViewAdapter built in the response
				// reads styleList.
				click = 0;
				HttpService.getInstance().post(PictureActivity.this, url, null,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								
								gson = new Gson();
								ResultList<Style> list = gson
										.fromJson(
												response,
												new TypeToken<ResultList<Style>>() {
												}.getType());
								styleList = list.getData();
								// The adapter is attached only after styleList is filled, because
								// getCount reads its size.
								listView.setAdapter(new ListViewAdapter());
								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										bt_fg.setText(styleList.get(position)
												.getName());
										styleId = styleList.get(position)
												.getId();
										// page returns to 1 so the response replaces the list
										// instead of appending filtered results to the old ones.
										page = 1;
										info(styleId, houseId, 1);
										popupWindow.dismiss();
									}
								});

							}
						});
			} else {
				click = 1;
				HttpService.getInstance().post(PictureActivity.this, url, null,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								
								gson = new Gson();
								ResultList<HouseType> list = gson
										.fromJson(
												response,
												new TypeToken<ResultList<HouseType>>() {
												}.getType());
								houseList = list.getData();
								listView.setAdapter(new ListViewAdapter());
								listView.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										bt_hx.setText(houseList.get(position)
												.getName());
										houseId = houseList.get(position)
												.getId();
										page = 1;
										info(styleId, houseId, 1);
										popupWindow.dismiss();
									}
								});
							}
						});
			}
			// The popup appears at once below the button and stays empty until the response
			// attaches an adapter.
			popupWindow.showAsDropDown(v);
		}
	}

	class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// click chooses the list that the most recently opened popup filled; the other list
			// may still be null.
			int num;
			if (click == 0) {
				num = styleList.size();
			} else {
				num = houseList.size();
			}
			return num;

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
				convertView = View.inflate(PictureActivity.this,
						R.layout.textlist, null);

			}
			TextView tv_content = (TextView) convertView
					.findViewById(R.id.tv_textlist_content);
			ImageView img_checked = (ImageView) convertView
					.findViewById(R.id.img_textlist_checked);
			String content;
			// A row gets the check mark when its name equals the trimmed button text, so the
			// current choice is matched by name, not by id.
			if (click == 1) {
				content = houseList.get(position).getName();
				String s = bt_hx.getText().toString().trim();
				if (s.equals(content)) {
					img_checked.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_checked));
				} else {
					img_checked.setImageDrawable(null);
				}

			} else {
				content = styleList.get(position).getName();
				String s = bt_fg.getText().toString().trim();
				if (s.equals(content)) {
					img_checked.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_checked));
				} else {
					img_checked.setImageDrawable(null);
				}
			}
			tv_content.setText(content);
			return convertView;
		}

	}

	public class StaggeredAdapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// holder is an adapter field reused for each row; a newly inflated view stores its
			// ViewHolder as the tag, and recycled views read it back.
			Cases duitangInfo = casesList.get(position);
			if (convertView == null) {
				LayoutInflater layoutInflator = LayoutInflater.from(parent
						.getContext());
				convertView = layoutInflator.inflate(R.layout.infos_list, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView
						.findViewById(R.id.news_pic);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.news_title);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			// The case's image dimensions go to the image view before the cover loads.
			double w = duitangInfo.getImageWidth();
			double h = duitangInfo.getImageHeight();
			holder.imageView.setImageWidth((int) w);
			holder.imageView.setImageHeight((int) h);
			holder.contentView.setText(duitangInfo.getName());
			// A new listener is set on every bind and captures this row's position, so a recycled
			// view opens the case it now shows.
			holder.imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							PictureDetailActivity.class);
					intent.putExtra("picId", casesList.get(position).getId());
					Log.i("pictureId",casesList.get(position).getId());
					intent.putExtra("name", casesList.get(position).getName());
					intent.putExtra("cover", casesList.get(position).getCover());
					intent.putExtra("info", casesList.get(position).getInfo());
					// Extras from the case's log, including the case images, are added only when
					// the case has a log; without one the detail screen receives only picId, name,
					// cover and info.
					if(casesList.get(position).getLog()!=null){
					Blog blog = casesList.get(position).getLog();

					intent.putExtra("title", blog.getName());
					intent.putExtra("imgurl", blog.getCover());
					intent.putExtra("id", blog.getId());
					intent.putExtra("tid", blog.getId());
					intent.putExtra("content", blog.getInfo());
					intent.putExtra("date", blog.getDate());
					intent.putExtra("xq", blog.getProject().getName());
					intent.putExtra("lyNum", blog.getCommentNum());
					intent.putExtra("goodNum", blog.getLaudNum());
					intent.putExtra("goto", 1);
					intent.putExtra("laudUsers", blog.getLaudUsers());
					intent.putExtra("imgs",casesList.get(position).getImages());
					intent.putExtra("type", casesList.get(position).getLog().getType());
					intent.putExtra("proId", casesList.get(position).getLog().getProject().getId()+"");
					intent.putExtra("shareUrl", casesList.get(position).getLog().getShareUrl());
					intent.putExtra("style", casesList.get(position).getLog().getProject().getStyleInfo());
					intent.putExtra("house", casesList.get(position).getLog().getProject().getHouseTypeInfo());
					intent.putExtra("tx", casesList.get(position).getLog().getUser().getHeaderImageUrl());
					}
					startActivity(intent);
				}

			});
			
			// Loads the cover with the options built in info, which always runs before the adapter
			// is attached.
			ImageLoader.getInstance().displayImage(
					duitangInfo.getCover(), holder.imageView, options);
			return convertView;
		}

		@Override
		public int getCount() {
			return casesList.size();
		}

		@Override
		public Object getItem(int position) {
			return casesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ScaleImageView imageView;
			TextView contentView;
			View v_news;
			TextView timeView;
		}

		private ViewHolder holder;
	}

	

	/**
	 * Resets to the first page so the response replaces the list.
	 */
	@Override
	public void onRefresh() {
		page = 1;
		AddItemToContainer(1);
	}

	@Override
	public void onLoadMore() {
		// While pullType is true, the next page is requested; once an empty page has been seen,
		// the footer just stops loading.
		if (pullType) {
			page++;
			AddItemToContainer(2);
		} else {
			AddItemToContainer(0);
		}

	}
}
