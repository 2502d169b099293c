/*
 * Shows the signed-in user's case comments as a paged list and opens a picture detail screen when
 * a row or its main image is tapped. init posts the page number and user id, parses the reply with
 * Gson, and either builds MatchAdapter for page one or appends later pages to the same
 * commentList. The shared fields page and pullType drive paging: onReflash resets both and reloads
 * page one, while onLoad advances page until an empty batch clears pullType. Each row shows its
 * first image large and up to three of the others in a grid through GvAdapter, all drawn by the
 * one imageLoader set up in imgLoader.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import net.it577.decorate.R;
import net.it577.decorate.entity.Blog;
import net.it577.decorate.entity.Cases;
import net.it577.decorate.entity.CasesComment;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.UserService;

public class MyMatchActivity extends Activity implements LoadReflashView.ILoadListener,
		LoadReflashView.IReflashListener {
	private LoadReflashView listView;
	/**
	 * Page last requested; init's callback reads this field rather than its argument to choose
	 * between replacing and appending.
	 */
	private int page = 1;
	private Gson gson;
	private List<CasesComment> commentList;
	private MatchAdapter matchAdapter;
	private DisplayImageOptions options;
	private ImageLoaderConfiguration configuration;
	private ImageLoader imageLoader;
	/**
	 * Cleared when a later page comes back empty, which makes onLoad stop requesting and show the
	 * finished toast instead.
	 */
	private boolean pullType = true;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and title() can only
		// fill it in afterwards.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.my_match);

		listView = (LoadReflashView) findViewById(R.id.lv_match_content);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked index is shifted down by one before indexing commentList, so a click
				// reporting 1 opens the first entry.
				int position = arg2-1;
				Intent intent = new Intent(MyMatchActivity.this,
						PictureDetailActivity.class);
				intent.putExtra("picId", commentList.get(position).getTid());
				startActivity(intent);
			}
		});
		// Sets up imageLoader and options before any adapter can draw a row.
		imgLoader();

		title();
		init(page);
	};

	public void title() {
		// Installs the title layout, which supplies the title_name and back views looked up below.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		TextView name = (TextView) this.findViewById(R.id.title_name);
		name.setText("我的速配");

		ImageView back = (ImageView) this.findViewById(R.id.back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView right = (TextView) this.findViewById(R.id.right_title);
	}

	/**
	 * The request is asynchronous, so the list changes only when the callback runs.
	 */
	public void init(int pager) {
		Map<String, String> param = new HashMap<String, String>();
		String uid = UserService.getInstance(this).getUid() + "";
		param.put("page", pager + "");
		param.put("uid", uid);
		HttpService.getInstance().post(this, "http://app.example/decorate/index.php/cases/myCommentList", param,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						gson = new Gson();
						ResultList<CasesComment> resultList = gson.fromJson(
								response,
								new TypeToken<ResultList<CasesComment>>() {
								}.getType());
						
						// For any page but the first, the batch is appended to the existing list.
						// An empty batch marks the end of the data, and the adapter is only
						// notified.
						if (page != 1) {
							List<CasesComment> new_data = resultList.getData();
							if(new_data.size()==0) {
								pullType = false;
							}
							for (CasesComment item : new_data) {
								commentList.add(item);
							}
							matchAdapter.notifyDataSetChanged();
							return;
						}

						// Page one replaces the list and builds a fresh adapter. The load and
						// refresh listeners are attached only here, so paging cannot start before
						// commentList exists.
						commentList = resultList.getData();
						matchAdapter = new MatchAdapter();
						listView.setAdapter(matchAdapter);
						listView.setLoadInterface(MyMatchActivity.this);
						listView.setReflashInterface(MyMatchActivity.this);
					}

				});
	}

	class MatchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Relies on commentList already being set, which init guarantees before it attaches
			// this adapter.
			return commentList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			final ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(MyMatchActivity.this,
						R.layout.my_match_list, null);
				vh.bt_ly = (Button) convertView
						.findViewById(R.id.bt_match_list_ly);
				vh.bt_good = (Button) convertView
						.findViewById(R.id.bt_match_list_good);
				vh.tv_title = (TextView) convertView
						.findViewById(R.id.tv_match_list_title);
				vh.tv_content = (TextView) convertView
						.findViewById(R.id.tv_match_list_content);
				vh.img_content = (ImageView) convertView
						.findViewById(R.id.img_match_list_content);
				vh.gridView = (GridView) convertView
						.findViewById(R.id.gv_match_list);
				vh.goodType = 0;
				convertView.setTag(vh);
			} else {

				vh = (ViewHolder) convertView.getTag();
			}
			// Row views come from a recycled holder when possible, so every field is set again for
			// each position.
			vh.tv_title.setText(commentList.get(position).getCaseName());
			vh.tv_content.setText(commentList.get(position).getInfo());

			String[] imgs = commentList.get(position).getLog().getImages();
			// every image except the first one goes into the grid
			List<String> listImgs = new ArrayList<String>();
			if (imgs != null) {
				for (String item : imgs) {
					// Compares by value, so a later copy of the first URL is also left out. For
					// example, [a, b, a, c] puts only b and c in the grid.
					if (!item.equals(imgs[0])) {
						listImgs.add(item);
					}

				}
			}

			// Tapping the main image first fetches the full case by the comment's tid, then
			// forwards its fields to PictureDetailActivity.
			vh.img_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", commentList.get(position).getTid());
					HttpService.getInstance().post(MyMatchActivity.this,
							"http://app.example/decorate/index.php/cases/info", map,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									gson = new Gson();
									ResultBean<Cases> result = gson.fromJson(
											response,
											new TypeToken<ResultBean<Cases>>() {
											}.getType());
									Cases cases = result.getData();
								
									
									Intent intent = new Intent(
											MyMatchActivity.this,
											PictureDetailActivity.class);
									intent.putExtra("picId", cases.getId());
									intent.putExtra("name", cases.getName());
									intent.putExtra("cover", cases.getCover());
									intent.putExtra("info", cases.getInfo());

									// The blog-related extras, including project, user and share
									// data, are added only when the case carries a log. Otherwise
									// the detail screen gets just the case fields.
									if (cases.getLog() != null) {
										Blog log = cases.getLog();
										intent.putExtra("title", log.getName());
										intent.putExtra("imgurl",
												log.getCover());
										intent.putExtra("id", log.getId());
										intent.putExtra("tid", log.getId());
										intent.putExtra("content",
												log.getInfo());
										intent.putExtra("date", log.getDate());
										intent.putExtra("xq", log.getProject()
												.getName());
										intent.putExtra("lyNum",
												log.getCommentNum());
										intent.putExtra("goodNum",
												log.getLaudNum());
										intent.putExtra("goto", 1);
										intent.putExtra("laudUsers", log.getLaudUsers());
										intent.putExtra("imgs", cases.getImages());
										intent.putExtra("type", cases.getLog().getType());
										intent.putExtra("proId", cases.getLog().getProject().getId()+"");
										intent.putExtra("shareUrl", cases.getLog().getShareUrl());
										
										intent.putExtra("style", cases.getLog().getProject().getStyleInfo()); 
										intent.putExtra("house", cases.getLog().getProject().getHouseTypeInfo());
										intent.putExtra("tx", cases.getLog().getUser().getHeaderImageUrl());
									}

									startActivity(intent);
								}
							});

				}
			});
			// a recycled row drops the last entry's pictures first
			vh.gridView.setAdapter(null);
			// Displaying a null URI shows the empty-URI drawable, which clears the recycled row's
			// old picture before the new one loads.
			imageLoader.displayImage(null, vh.img_content, options);
			if (imgs != null) {
				imageLoader.displayImage(
						imgs[0],
						vh.img_content, options);
				if(listImgs.size()!=0) {
					// The grid is given an adapter only when there are extra images, so a row with
					// a single image keeps the null adapter set above.
					vh.gridView.setAdapter(new GvAdapter(listImgs));
				}
			}
			// The like and comment counts come from the comment's log, so every entry is expected
			// to have one.
			vh.bt_good.setText(commentList.get(position).getLog().getLaudNum()+ "");
			vh.bt_ly.setText(commentList.get(position).getLog().getCommentNum()+ "");
			return convertView;
		}

		private class ViewHolder {

			Button bt_ly;

			Button bt_good;

			TextView tv_title;

			TextView tv_content;

			TextView tv_date;

			ImageView img_content;

			GridView gridView;

			int goodType;
		}
	}

	@Override
	public void onReflash() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullType = true;
				page = 1;
				init(page);
				listView.reflashComplete();
			}

		}, 2000);
	}

	@Override
	public void onLoad() {
		// Once an empty page has come back, no more requests are made until a refresh sets
		// pullType again.
		if(!pullType) {
			listView.loadComplete();
			Toast.makeText(this, "已经全部加载完毕", Toast.LENGTH_SHORT).show();
		}else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The page is advanced before the request, so the next callback sees a page
					// above one and appends.
					page++;
					init(page);
					listView.loadComplete();
				}
			}, 2000);
		}
	}

	public void imgLoader() {
		// Initialises the shared singleton loader. Memory caching is off and disk caching is on,
		// and images decode as RGB_565 to save memory.
		configuration = ImageLoaderConfiguration.createDefault(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	class GvAdapter extends BaseAdapter {
		private List<String> list;

		GvAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Shows at most three images. A list of five gives 3 cells, and a list of two gives 2.
			return list.size()<4?list.size():3;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ImageView imageView;
			if (arg1 == null) {
				imageView = new ImageView(MyMatchActivity.this);
				WindowManager wm = MyMatchActivity.this.getWindowManager(); 
				wm.getDefaultDisplay().getWidth();  
				// Each new cell's height is one seventh of the screen height, so a display 1920
				// pixels tall gives cells 274 pixels high. Recycled cells keep the size they were
				// created with.
				int height = wm.getDefaultDisplay().getHeight();
				AbsListView.LayoutParams param = new AbsListView.LayoutParams
						(AbsListView.LayoutParams.MATCH_PARENT, height/7); 
				imageView.setLayoutParams(param); 
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) arg1;
			}
			imageLoader.displayImage(list.get(arg0), imageView, options);

			return imageView;
		}

	}
}
