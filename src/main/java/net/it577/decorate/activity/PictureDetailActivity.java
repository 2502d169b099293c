/*
 * Shows the detail screen for one picture, using the extras of the intent that started it, then
 * loads that picture's comments from the server into a list. The extras bundle is stored in a
 * field and reused by the title, the header picture click and every row's click handlers. The
 * title's right button opens a popup where a logged-in user picks a log in MyDiaryActivity and
 * posts a comment. The pick comes back through onActivityResult with result code 1003 and fills
 * did, and a successful post runs info() again to reload the list. Rows are built by
 * PictureDetailAdapter, with GvAdapter for the extra pictures, and laud buttons toggle on the
 * server and adjust the shown count in place.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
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
import net.it577.decorate.entity.Blog;
import net.it577.decorate.entity.CasesComment;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.MyListView;
import net.it577.decorate.util.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureDetailActivity extends Activity {

	/**
	 * Assigned only when LYOnClick builds the popup; onActivityResult writes the chosen log's name
	 * into it, and that result is only requested from this view's own click.
	 */
	private TextView tv;

	/**
	 * Extras of the launching intent, set in info(); title() reads it too, so info() must run
	 * before title().
	 */
	private Bundle bundle;
	private DisplayImageOptions options;
	/**
	 * Taken from the "picId" extra and sent as "id" both when listing comments and when adding
	 * one.
	 */
	private String pictureId;
	/**
	 * Id of the log picked in MyDiaryActivity; while it is empty or null, the send button refuses
	 * to post a comment.
	 */
	private String did;

	private ImageLoaderConfiguration configuration;
	private Gson gson;
	private MyListView myListView;
	private List<CasesComment> commentList;
	/**
	 * The current user's id as text; it is sent with comments and lauds and compared against each
	 * log's laud users to decide the highlighted icon.
	 */
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, and title() later fills this
		// custom title slot with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.picture_details);
		myListView = (MyListView) findViewById(R.id.lv_picturedetail);
		// 获取图片的基本参数
		configuration = ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(configuration);
		// Failed loads show the launcher icon, and images are cached on disk but not in memory;
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_launcher).cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// info() comes first because it loads the bundle field that title() reads.
		info();
		title();
	}

	/**
	 * Fills the header from the intent extras and requests the comment list; it runs again after a
	 * successful comment post, which re-reads the extras and swaps in a fresh adapter.
	 */
	public void info() {
		Intent intent = getIntent();
		bundle = intent.getExtras();

		final ImageView img_content = (ImageView) findViewById(R.id.img_picturedetail_content);
		img_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the launching intent itself, retargeted to ImageBrowseAcitvity, so all
				// original extras travel along; "i" = 0 starts the browser at the first image.
				Intent intents = getIntent();
				intents.setClass(PictureDetailActivity.this, ImageBrowseAcitvity.class);
				intents.putExtra("name", bundle.getString("name"));
				// Copies proId into the shared bundle field, and putExtras then merges that bundle
				// back into the same intent.
				bundle.putString("proId", intents.getStringExtra("proId"));
				bundle.putInt("i", 0);
				intents.putExtras(bundle);
				startActivity(intents);
			}
		});
		ImageLoader.getInstance().displayImage(bundle.getString("cover"), img_content, options);

		CircleImageView img_tx = (CircleImageView) findViewById(R.id.img_picturedetail_tx);
		ImageLoader.getInstance().displayImage(bundle.getString("tx"), img_tx, options);

		TextView tv_fg = (TextView) findViewById(R.id.tv_picturedetail_fg);
		tv_fg.setText(bundle.getString("style"));

		TextView tv_hx = (TextView) findViewById(R.id.tv_picturedetail_hx);
		pictureId = bundle.getString("picId");
		tv_hx.setText(bundle.getString("house"));

		TextView tv_info = (TextView) findViewById(R.id.tv_picturedetail_info);
		tv_info.setText(bundle.getString("info"));
		
		String url;
		Map<String, String> map;
		UserService user = UserService.getInstance(getApplicationContext());
		// Appending "" turns whatever getUid() returns into text for the request maps.
		uid = user.getUid() + "";
		url = "http://www.decorate.example/decorate/index.php/cases/commentList";
		map = new HashMap<String, String>();
		map.put("id", pictureId);
		
		
			// The response is parsed with a TypeToken, so Gson knows the list holds CasesComment
			// objects; each response builds a new adapter rather than updating the old one.
			HttpService.getInstance().post(this, url,map, new Listener<String>() {

				@Override
				public void onResponse(String response) {
					gson = new Gson();
					ResultList<CasesComment> resultList = gson.fromJson(response,
							new TypeToken<ResultList<CasesComment>>() {
							}.getType());

					commentList = resultList.getData();
					
					myListView.setAdapter(new PictureDetailAdapter());
					
				}
		});

	}

	/**
	 * setFeatureInt only works after setContentView and the custom-title request made in onCreate.
	 */
	public void title() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(bundle.getString("name"));

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PictureDetailActivity.this.finish();
			}
		});

		TextView right = (TextView) findViewById(R.id.right_title);
		right.setText("    匹配");
		right.setOnClickListener(new LYOnClick());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1003) {
			tv.setText(data.getStringExtra("name"));
			did = data.getStringExtra("id");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the login screen for a guest; otherwise it shows a comment popup that holds a log
	 * picker, an input box and a send button.
	 */
	class LYOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if(!UserService.getInstance(getApplicationContext()).isLogin()){
				Intent intent = new Intent(PictureDetailActivity.this,LogActivity.class);
				startActivity(intent);
			}else{
			// 创建popupWindow，并初始化
			final View contentView = LayoutInflater.from(PictureDetailActivity.this).inflate(R.layout.message, null);

			tv = (TextView) contentView.findViewById(R.id.tv_message);

			final EditText et = (EditText) contentView.findViewById(R.id.et_message);

			Button bt = (Button) contentView.findViewById(R.id.bt_message);

			// The last argument makes the popup focusable, so the EditText can receive keyboard
			// input.
			final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setTouchable(true);
			popupWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));

			/* 设置背景颜色变暗 */
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity to 70% opacity while the popup is open; the dismiss listener below
			// puts it back to 1.
			lp.alpha = 0.7f;
			getWindow().setAttributes(lp);

			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});

			// Starts the log picker with type 1 and the whole extras bundle; its answer arrives in
			// onActivityResult.
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(PictureDetailActivity.this, MyDiaryActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("bundle", bundle);
					startActivityForResult(intent, 1003);
				}
			});

			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 获得输入框的内容
					String et_text = et.getText().toString().trim();

					// The checks run in order: an empty comment is rejected first, and only then
					// is a missing log pick rejected.
					if (TextUtils.isEmpty(et_text)) {
						Toast.makeText(PictureDetailActivity.this, "请输入评论", Toast.LENGTH_SHORT).show();
					} else {
						if (TextUtils.isEmpty(did)) {
							Toast.makeText(PictureDetailActivity.this, "请选择日记", Toast.LENGTH_SHORT).show();
						} else {
							String url = "http://www.decorate.example/decorate/index.php/cases/addComment";
							Map<String, String> param = new HashMap<String, String>();
							param.put("uid", uid);
							param.put("id", pictureId);
							param.put("logId", did);
							param.put("info", et_text);
							HttpService.getInstance().post(PictureDetailActivity.this, url, param, new Listener<String>() {

								@Override
								public void onResponse(String response) {
									try {
										JSONObject object = new JSONObject(response);
										// Code 1 counts as success: the popup closes and info()
										// reloads the comments so the new one shows; any other
										// code only shows a failure toast.
										if (object.getInt("code") == 1) {
											Toast.makeText(PictureDetailActivity.this, "成功!", Toast.LENGTH_SHORT).show();
											popupWindow.dismiss();
											info();
										} else {
											Toast.makeText(PictureDetailActivity.this, "失败!", Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
			});

			// Anchored to the clicked view's window and pinned to the bottom edge with no offset.
			popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
		}
	}

	/**
	 * Renders one comment per row from commentList; getItem and getItemId return placeholders, so
	 * row data is always read straight from commentList by position.
	 */
	class PictureDetailAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return commentList.size();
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
			// Holder pattern: views are looked up once per inflated row and reused through the tag
			// when the list recycles the row.
			final ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(PictureDetailActivity.this , R.layout.picture_detail_list, null);
				//评论
				mHolder.bt_ly = (Button) convertView.findViewById(R.id.bt_picturedetail_list_ly);
				//赞
				mHolder.bt_good = (Button) convertView.findViewById(R.id.bt_picturedetail_list_good);
				mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_picturedetail_list_title);
				mHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_picturedetail_list_date);
				mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_picturedetail_list_content);
				mHolder.img_content = (ImageView) convertView.findViewById(R.id.img_picturedetail_list_content);
				mHolder.gridView = (GridView) convertView.findViewById(R.id.gv_picturedetail_list);
				mHolder.goodType = 0;
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			
			// Floor label is one-based, so position 0 shows "1楼".
			mHolder.tv_title.setText((position+1)+"楼");
			mHolder.tv_content.setText(commentList.get(position).getInfo());
			mHolder.tv_date.setText(commentList.get(position).getTimeAgo());

			List<String> listImgs = null;
			String imgs[] = commentList.get(position).getLog().getImages();
			listImgs = new ArrayList<String>();

			// 除第一张外的图片放入网格
			if (imgs != null) {
				// Drops every entry equal to the first URL, not just index 0; for example [a, b,
				// a, c] leaves [b, c] for the grid.
				for (String s : imgs) {
					if (!s.equals(imgs[0]))
						listImgs.add(s);
				}
			}
			// a recycled row drops the last comment's pictures and their clicks first
			mHolder.gridView.setAdapter(null);
			mHolder.img_content.setOnClickListener(null);
			ImageLoader.getInstance().displayImage(null, mHolder.img_content, options);
			// With at least one image, the first one goes in the large view; the grid gets an
			// adapter only when other images remain.
			if (imgs != null && imgs.length > 0) {
				ImageLoader.getInstance().displayImage(imgs[0], mHolder.img_content, options);
				if (listImgs.size() != 0)
					mHolder.gridView.setAdapter(new GvAdapter(listImgs));
				mHolder.gridView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						Intent intents = new Intent(PictureDetailActivity.this,ImageBrowseAcitvity.class);

						Blog log = commentList.get(position).getLog();

						intents.putExtra("title", log.getName());
						intents.putExtra("imgurl", log.getCover());
						intents.putExtra("id", log.getId());
						intents.putExtra("tid", commentList.get(position).getId());
						intents.putExtra("content", log.getInfo());
						intents.putExtra("date", log.getDate());
						intents.putExtra("xq", log.getProject().getName());
						// This "bundle" still means the activity field, because the local Bundle
						// declared further down is only in scope from its declaration onward.
						intents.putExtra("name", bundle.getString("name"));
						intents.putExtra("lyNum", log.getCommentNum());
						intents.putExtra("goodNum", log.getLaudNum());
						intents.putExtra("goto", 0);
						intents.putExtra("laudUsers",log.getLaudUsers());

						
						Bundle bundle = new Bundle();
						bundle.putStringArray("imgs", imgs);
						// Offset by one because the grid starts after the first image, so grid
						// cell 0 opens imgs index 1.
						bundle.putInt("i", arg2 + 1);
						bundle.putString("name", log.getProject().getName());
						bundle.putString("info", commentList.get(position).getInfo());
						bundle.putInt("type", log.getType());
						bundle.putString("proId", log.getProjectId());
						bundle.putString("shareUrl", log.getShareUrl());

						intents.putExtras(bundle);

						startActivity(intents);
					}
				});
				mHolder.img_content.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intents = new Intent(PictureDetailActivity.this,ImageBrowseAcitvity.class);
						
						Blog log = commentList.get(position).getLog();

						intents.putExtra("title", log.getName());
						intents.putExtra("imgurl", log.getCover());
						intents.putExtra("id", log.getId());
						intents.putExtra("tid", commentList.get(position).getId());
						intents.putExtra("content", log.getInfo());
						intents.putExtra("date", log.getDate());
						intents.putExtra("xq", log.getProject().getName());
						intents.putExtra("name", bundle.getString("name"));
						intents.putExtra("lyNum", log.getCommentNum());
						intents.putExtra("goodNum", log.getLaudNum());
						intents.putExtra("goto", 0);
						intents.putExtra("laudUsers",log.getLaudUsers());
						
						Bundle bundle = new Bundle();
						bundle.putStringArray("imgs", imgs);
						// The large image opens the browser at index 0, the first picture.
						bundle.putInt("i", 0);
						bundle.putString("name", log.getProject().getName());
						bundle.putString("info", commentList.get(position).getInfo());
						bundle.putInt("type", commentList.get(position).getLog().getType());
						bundle.putString("proId", commentList.get(position).getLog().getProjectId());

						intents.putExtras(bundle);

						startActivity(intents);
					}
				});
			}

			mHolder.bt_good.setText(commentList.get(position).getLog().getLaudNum()+"");
			final String id = commentList.get(position).getLog().getId();
			final String tid = commentList.get(position).getId();
			String[] laud = commentList.get(position).getLog().getLaudUsers();
			Boolean good = false;
			// The row counts as lauded when uid appears in the log's laud users; a null list means
			// not lauded.
			if (laud != null) {
				for (String u : laud)
					if (u.equals(uid))
						good = true;
			}

			if (good) {
				mHolder.bt_good.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favor_highlight, 0, 0, 0);
				// goodType keeps the shown state in the holder, so the click handler toggles from
				// what is on screen rather than re-scanning the laud list.
				mHolder.goodType = 1;
			} else {
				mHolder.bt_good.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favor, 0, 0, 0);
				mHolder.goodType = 0;
			}
			final Blog log = commentList.get(position).getLog();
			// A final copy of the holder lets the listener and the network callbacks reach this
			// row's views.
			final ViewHolder holder = mHolder;
			mHolder.bt_good.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(!UserService.getInstance(getApplicationContext()).isLogin()){
						Intent intent = new Intent(getApplicationContext(),LogActivity.class);
						startActivity(intent);
					}else{

					// The icon and goodType flip at once, before the request; the response then
					// adjusts the count, for example "5" becomes "6" when adding or "4" when
					// removing.
					if (holder.goodType == 0) {
						holder.bt_good.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favor_highlight, 0, 0, 0);
						holder.goodType = 1;

						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", uid);
						map.put("id", id);
						map.put("add", "1");
						String url = "http://www.decorate.example/decorate/index.php/log/laud";
						HttpService.getInstance().post(PictureDetailActivity.this, url, map, new Listener<String>() {
							@Override
							public void onResponse(String response) {
								int g = Integer.parseInt((String) holder.bt_good.getText());
								holder.bt_good.setText((g + 1) + "");
								holder.goodType = 1;
								// Records the laud on the log object too, so a row rebuilt later
								// from commentList shows the same state.
								log.laud(uid, true);
							}
						});
					} else {
						holder.bt_good.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favor, 0, 0, 0);
						holder.goodType = 0;

						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", uid);
						map.put("id", id);
						map.put("add", "0");
						String url = "http://www.decorate.example/decorate/index.php/log/laud";
						HttpService.getInstance().post(PictureDetailActivity.this, url, map, new Listener<String>() {
							@Override
							public void onResponse(String response) {
								int g = Integer.parseInt((String) holder.bt_good.getText());
								holder.bt_good.setText((g - 1) + "");
								holder.goodType = 0;
								log.laud(uid, false);
							}
						});
					}
					
				}
				}
			});

			mHolder.bt_ly.setText(""+log.getCommentNum());
			mHolder.bt_ly.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!UserService.getInstance(getApplicationContext()).isLogin()){
						Intent intent = new Intent(PictureDetailActivity.this,LogActivity.class);
						startActivity(intent);
					}else{
					
					// Passes both the log id and the comment id, together with the log's display
					// fields, to the reply screen.
					Intent intents = new Intent(PictureDetailActivity.this,PictureDetailReplyActivity.class);
					
					intents.putExtra("title", log.getName());
					intents.putExtra("imgurl", log.getCover());
					intents.putExtra("id",id);//logid
					intents.putExtra("tid",tid);//commentid
					intents.putExtra("content",log.getInfo());
					intents.putExtra("date", log.getDate());
					intents.putExtra("xq",  log.getProject().getName());
					intents.putExtra("type",log.getProject().getUser().getTypeInfo());
					intents.putExtra("name", bundle.getString("name"));
					
					startActivity(intents);
					}
				}
			});
			
			
			return convertView;
	}
	
	}
	
	
	/**
	 * Per-row view cache; goodType is 0 when not lauded and 1 when lauded.
	 */
	private class ViewHolder {
		public Button bt_ly; // 评论
		public int goodType; // 赞
		public Button bt_good; // 赞
		public TextView tv_title; // 楼层
		public TextView tv_date; // 发布时间
		public TextView tv_content; // 评论内容
		public ImageView img_content;
		public GridView gridView;
	}

	/**
	 * Grid of a comment's extra pictures, holding the list built in getView.
	 */
	class GvAdapter extends BaseAdapter {
		private List<String> list;

		GvAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Caps the grid at three cells: a list of 5 shows 3, and a list of 2 shows 2.
			return (list.size() < 4) ? list.size() : 3;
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
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(PictureDetailActivity.this);
				WindowManager wm = PictureDetailActivity.this.getWindowManager();
				// 控件宽度
				int width = wm.getDefaultDisplay().getWidth();
				// 控件高度
				int height = wm.getDefaultDisplay().getHeight();
				// 设置控件布局
				imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height / 7));
				// 设置控件的scaletype为"centercrop"
				imageView.setScaleType(ScaleType.CENTER_CROP);
			} else {
				// A recycled cell keeps its size and scale type and only gets a new image below.
				imageView = (ImageView) convertView;
			}

			// 加载图片
			ImageLoader.getInstance().displayImage(list.get(position), imageView, options);

			return imageView;
		}
	}

}
