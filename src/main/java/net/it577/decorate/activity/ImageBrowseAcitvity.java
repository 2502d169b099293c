/*
 * Shows a swipeable full-screen gallery of image URLs passed in the launching intent's extras,
 * with a title, description, comment count and like toggle, and lets the user share the current
 * image to WeChat, QQ, Qzone or Weibo from a popup. onCreate registers the share SDKs and the
 * image loader, then init() reads the extras, calls goReply() to wire the comment and like
 * buttons, and builds one PhotoView per URL for the ViewPager. The fields i and imgNum together
 * track which page is showing, and every share handler except the WeChat Moments one reads imgNum
 * to pick its image. Weibo share results come back through onNewIntent or through onCreate on
 * recreation, and both paths end in onResponse. QQ results come back through onActivityResult.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.king.photo.zoom.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Cases;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;
import net.it577.decorate.wxapi.WXEntryActivity;

public class ImageBrowseAcitvity extends Activity implements IWeiboHandler.Response{
	/**
	 * Index of the page to open, from the "i" extra. It is reset to 0 on the first page change, so
	 * a nonzero value means the user has not swiped yet.
	 */
	private int i;
	/**
	 * Index of the page currently shown. It stays at its default of 0 until init or a page change
	 * sets it.
	 */
	private int imgNum;
	private Tencent mTencent;
	private final String APP_ID = "YOUR_WX_APP_ID";// 微信appid
	private final String WB_APP_KEY = "YOUR_WB_APP_KEY";
	public static IWXAPI api;
	String shareUrl;
	String info;
	String name;
	String proId;
	private int type;
	TextView title;
	private String[] imgs;
	ViewPager myViewPager;
	ArrayList<View> imagelist = null;
	// 微博
	private IWeiboShareAPI mWeiboShareAPI;
	public static boolean is_share = false;
	
	private Button bt_ly;
	private Button bt_good;
	/**
	 * 1 when the current user has liked the item and 0 when not. goReply sets it from the
	 * laudUsers extra, and the like button flips it.
	 */
	private int goodType;
	String id;
	Cases data;
	Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView. setFeatureInt then
		// installs the title layout that holds right_title, title_name and back.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_browser);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		TextView right = (TextView) findViewById(R.id.right_title);
		// 朋友圈
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		// 微博
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WB_APP_KEY);
		mWeiboShareAPI.registerApp();
		// On recreation, a Weibo share response may still be in the launching intent, so it is
		// routed to onResponse here.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}

		// QQ

		String mAppid = "YOUR_QQ_APP_ID";
		mTencent = Tencent.createInstance(mAppid, getApplicationContext());

		// 右上 分享
		right.setText("     ");
		right.setBackgroundResource(R.drawable.share_icon);
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindow_init(v);
			}
		});

		// 绑定viewpager
		myViewPager = (ViewPager) findViewById(R.id.autoviewpager);
		// 名称
		title = (TextView) findViewById(R.id.title_name);
		// The ImageLoader singleton must be initialised before init() calls displayImage on it.
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(getApplicationContext());
		ImageLoader.getInstance().init(configuration);
		// 返回
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 处理显示图片数据
		init();
	}

	/**
	 * Reads every extra with getExtras(), so launching this activity without extras fails at the
	 * first bundle read.
	 */
	public void init() {
		// 接受数据
		Bundle bundle = getIntent().getExtras();
		imgs = bundle.getStringArray("imgs");
		i = bundle.getInt("i");
		name = bundle.getString("name");
		info = bundle.getString("info");
		proId = bundle.getString("proId");
		type = bundle.getInt("type");
		shareUrl = bundle.getString("shareUrl");

		goReply();

		TextView tv_title = (TextView) findViewById(R.id.tv_image_title);
		tv_title.setText(name);
		TextView tv_info = (TextView) findViewById(R.id.tv_image_info);
		tv_info.setText(info);
		tv_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageBrowseAcitvity.this,
						HomeDetailActivity.class);// 跳转到界面要加.this
				intent.putExtra("id", proId);
				intent.putExtra("type", type);
				startActivity(intent);
				ImageBrowseAcitvity.this.finish();
			}
		});
		title.setText(name);
		// 加载添加imageview进list里
		if (imagelist == null) {
			imagelist = new ArrayList<View>();
		}

		// One PhotoView is built per URL up front, and all of them stay in imagelist for the
		// adapter to reuse. The images load asynchronously.
		for (String imgUrl : imgs) {
			PhotoView img = new PhotoView(getApplicationContext());
			img.setLayoutParams((new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT)));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Images are cached on disc only, not in memory, and decoded as RGB_565 at 2 bytes per
			// pixel instead of 4. For example, a 1000x1000 image takes about 2 MB instead of 4 MB.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.ic_launcher)
					.imageScaleType(ImageScaleType.NONE).cacheInMemory(false)
					.cacheOnDisc(true).bitmapConfig(Config.RGB_565).build();

			ImageLoader.getInstance().displayImage(imgUrl, img, options);
			// 添加进list
			imagelist.add(img);
		}

		myViewPager.setAdapter(new ImageAdapter());
		// 绑定当前item
		myViewPager.setCurrentItem(i);
		// 当前显示的图片即为分享的图片
		if (i > 0 && i < imgs.length) {
			imgNum = i;
		}
		myViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				imgNum = arg0;
				// Clearing i makes getImageObj fall back to imgNum once the user has swiped.
				i = 0;// 去除上一个点击图片的影响
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	public void go_order(View v) {

		Intent intent = new Intent(this, OrderActivity.class);
		startActivity(intent);
	}

	// 分享弹出窗口
	public void popWindow_init(View v) {
		View view = LayoutInflater.from(this).inflate(R.layout.pop_share, null);

		// The fourth argument makes the popup focusable. Together with the background drawable set
		// below, this lets a touch outside the popup dismiss it.
		final PopupWindow pop = new PopupWindow(view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		pop.setTouchable(true);
		// 点击空白处关闭
		pop.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		// 分享按钮

		Button bt_wx = (Button) view.findViewById(R.id.bt_share_wx);
		Button bt_qq = (Button) view.findViewById(R.id.bt_share_qq);
		Button bt_qzone = (Button) view.findViewById(R.id.bt_share_qzone);
		Button bt_wb = (Button) view.findViewById(R.id.bt_share_wb);
		Button bt_wxCircle = (Button) view.findViewById(R.id.bt_share_wxcircle);
		pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		// 朋友圈
		bt_wxCircle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The WeChat Moments share sends type 2 and always uses the first image as the
				// cover, whatever page is showing.
				Intent intent = new Intent(getApplicationContext(),
						WXEntryActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("shareUrl", shareUrl);
				intent.putExtra("name", name);
				intent.putExtra("cover", imgs[0]);
				startActivity(intent);
			}
		});
		// 微信
		bt_wx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The WeChat chat share sends type 1 and the image of the current page.
				// WXEntryActivity reads these extras.
				Intent intent = new Intent(getApplicationContext(),
						WXEntryActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("shareUrl", shareUrl);
				intent.putExtra("name", name);
				intent.putExtra("cover", imgs[imgNum]);
				startActivity(intent);
			}
		});
		// qq
		bt_qq.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the QQ share bundle from the current page's image URL. It differs from
				// the Qzone handler below only in the cflag value.
				Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("title", name);
				params.putString("summary", info);
				params.putString("targetUrl", shareUrl);
				params.putString("imageUrl", imgs[imgNum]);
				params.putString("appName", "测试应用222222");
				params.putInt("cflag", 0x02);
				mTencent.shareToQQ(ImageBrowseAcitvity.this, params,
						new BaseUiListener());
			}
		});
		// qqzone
		bt_qzone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("title", name);
				params.putString("summary", info);
				params.putString("targetUrl", shareUrl);
				params.putString("imageUrl", imgs[imgNum]);
				params.putString("appName", "测试应用222222");
				params.putInt("cflag", 0x01);
				mTencent.shareToQQ(ImageBrowseAcitvity.this, params,
						new BaseUiListener());
			}
		});
		// wb
		bt_wb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only hasImage and hasWebpage are read by sendMultiMessage. The message therefore
				// carries the current page's bitmap plus a webpage card.
				boolean hasText = true;
				boolean hasImage = true;
				boolean hasWebpage = true;
				boolean hasMusic = false;
				boolean hasVideo = false;
				boolean hasVoice = false;

				sendMultiMessage(hasText, hasImage, hasWebpage, hasMusic,
						hasVideo, hasVoice);
			}
		});

	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Forwarding the result lets the Tencent SDK deliver the QQ or Qzone share outcome to the
		// BaseUiListener that was passed to shareToQQ.
		if (mTencent != null) {

			mTencent.onActivityResult(requestCode, resultCode, data);

		}
	}

	/**
	 * Receives the QQ share callbacks. Only a completed share produces a visible toast, and cancel
	 * and error are silent.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {

		}

		@Override
		public void onComplete(Object arg0) {
			Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError arg0) {

		}

	}

	/* 实现评论跳转和点赞 */
	public void goReply() {
		// This is the launching intent itself. Reusing it below carries every extra (id, counts,
		// laudUsers, goto) on to the reply screen.
		final Intent intent = getIntent();

		bt_ly = (Button) findViewById(R.id.bt_img_browser_ly);
		// The count buttons show the lyNum and goodNum extras, defaulting to 0. The like handlers
		// later parse this text back as the current count.
		bt_ly.setText(intent.getIntExtra("lyNum", 0) + "");

		bt_good = (Button) findViewById(R.id.bt_img_browser_good);
		bt_good.setText(intent.getIntExtra("goodNum", 0) + "");

		bt_ly.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A goto extra of 1 opens HomeDetailReplyActivity. Any other value, including a
				// missing one, opens PictureDetailReplyActivity.
				if (intent.getIntExtra("goto", 0) == 1) {
					intent.setClass(ImageBrowseAcitvity.this, HomeDetailReplyActivity.class);
					startActivity(intent);
				} else {
					intent.setClass(ImageBrowseAcitvity.this, PictureDetailReplyActivity.class);
					startActivity(intent);
				}
			}
		});
		Boolean good = false;
		// 判断是否已点赞
		UserService user = UserService.getInstance(getApplicationContext());
		// The uid is turned into a String so that it can be compared with the String entries of
		// laudUsers. When the array is null, the item counts as not liked.
		final String uid = user.getUid() + "";
		String[] laudUsers = intent.getStringArrayExtra("laudUsers");
		if (laudUsers != null) {
			for (String u : laudUsers) {
				if (u.equals(uid)) {
					good = true;
					break;
				}
			}
		}
		if (good) {
			bt_good.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_favor_highlight, 0, 0, 0);
			goodType = 1;
		} else {
			bt_good.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favor, 0,
					0, 0);
			goodType = 0;
		}
		bt_good.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while logged out only opens the login screen and changes neither the icon
				// nor goodType.
				if (!UserService.getInstance(getApplicationContext()).isLogin()) {
					Intent intent = new Intent(getApplicationContext(), LogActivity.class);
					startActivity(intent);
				} else {
					// The icon and goodType switch at once, so a second tap takes the like back; the
					// count changes when the server answers.
					if (goodType == 0) {// 点赞
						bt_good.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_favor_highlight, 0, 0, 0);
						goodType = 1;
						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", uid);
						map.put("id", intent.getStringExtra("id"));
						map.put("add", "1");
						String url = "http://www.app.example/decorate/index.php/log/laud";
						HttpService.getInstance().post(ImageBrowseAcitvity.this, url,
								map, new Response.Listener<String>() {

									@Override
									public void onResponse(String response) {
										// The count is read back from the button text and adjusted
										// by one when the server answers. For example, text "5"
										// becomes "6" after a like succeeds.
										int g = Integer.parseInt((String) bt_good
												.getText());
										bt_good.setText((g + 1) + "");
										goodType = 1;
									}
								});
					} else {// 取消赞
						bt_good.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_favor, 0, 0, 0);
						goodType = 0;
						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", uid);
						map.put("id", intent.getStringExtra("id"));
						map.put("add", "0");
						String url = "http://www.app.example/decorate/index.php/log/laud";
						HttpService.getInstance().post(ImageBrowseAcitvity.this, url,
								map, new Response.Listener<String>() {

									@Override
									public void onResponse(String response) {
										// The count is reduced from the displayed text when the
										// server confirms the unlike. For example, text "6"
										// becomes "5".
										int g = Integer.parseInt((String) bt_good
												.getText());
										bt_good.setText((g - 1) + "");
										goodType = 0;
									}
								});
					}
				}
			}
		});

	}

	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj() {
		// The card's title is read from the title TextView, which init() set to the name extra.
		// The launcher icon is decoded again on each call to serve as the thumbnail.
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.title = title.getText().toString();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.description = info;
		mediaObject.actionUrl = shareUrl;
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_launcher);
		mediaObject.setThumbImage(bitmap);

		mediaObject.defaultText = "Webpage 默认文案";

		return mediaObject;
	}

	/**
	 * 创建图片消息对象。
	 * 
	 * @return 图片消息对象。
	 */
	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();

		// A nonzero i means no swipe has happened since opening, so the opening index is used.
		// After a swipe, imgNum from onPageSelected is used instead.
		if (i != 0) {
			imgNum = i;
		}
		// The bitmap comes from the PhotoView already displayed for that page, so nothing is
		// downloaded again. The cast assumes the loaded drawable is a BitmapDrawable.
		BitmapDrawable bmpDrawable = (BitmapDrawable) ((ImageView) imagelist
				.get(imgNum)).getDrawable();
		// While the page's image is still loading there is no bitmap yet; the share goes without it.
		if (bmpDrawable != null) {
			Bitmap bmp = bmpDrawable.getBitmap();

			imageObject.setImageObject(bmp);
		}
		return imageObject;
	}

	// 微博回调
	@Override
	public void onResponse(BaseResponse baseResp) {
		// The toasts show 0 as success, 1 as cancelled and 2 as failed. Any other code shows
		// nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A Weibo share result delivered to the running instance arrives here and is passed on to
		// onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	private void sendMultiMessage(boolean hasText, boolean hasImage,
			boolean hasWebpage, boolean hasMusic, boolean hasVideo,
			boolean hasVoice) {
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		if (hasImage) {
			weiboMessage.imageObject = getImageObj();
		}

		if (hasWebpage) {
			weiboMessage.mediaObject = getWebpageObj();
		}

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(this, request);
	}

	/**
	 * Serves the prebuilt views in imagelist by position, so the page count always equals
	 * imgs.length.
	 */
	public class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgs.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so a plain identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// The view is only detached from the pager. It stays in imagelist so that a later
			// instantiateItem can add it again.
			container.removeView(imagelist.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A View can have only one parent, so any old parent is emptied before the view is
			// added to the pager.
			ViewGroup parent = (ViewGroup) imagelist.get(position).getParent();
			if (parent != null) {
				parent.removeAllViews();// 删除该组件内的所有子View
			}
			// 页卡添加
			container.addView(imagelist.get(position));
			return imagelist.get(position);
		}

	}
}
