/*
 * Shows one picture post passed in through the launching Intent, together with its comment thread,
 * and lets the user add a comment or answer an existing one. onCreate binds the header views in
 * info(), which also sets tid, logId and uid. inData then posts tid to the comment list endpoint
 * and, once Gson parses the reply, installs ReplyListAdapter on the list. Each top-level comment
 * row nests a ToReplyListAdapter over that comment's own replies, and both adapters read the
 * shared replylist field by index. Every new comment goes through the popup built in reply(),
 * which posts to the create endpoint and reloads the whole list on success.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.custom.CircleImageView;
import net.it577.decorate.R;
import net.it577.decorate.entity.Reply;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.MyListView;
import net.it577.decorate.util.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureDetailReplyActivity extends Activity {
	private MyListView myListView;
	private DisplayImageOptions options;
	private ImageLoaderConfiguration configuration;
	/**
	 * Replaced as a whole by each successful list response; both adapters read it on every call,
	 * so it must be set before either adapter is attached.
	 */
	private List<Reply> replylist;
	private Intent intents;
	private Gson gson;
	/**
	 * Copied from the Intent extras in info(); sent with every comment created from this screen,
	 * and tid also keys the list request.
	 */
	private String logId;
	private String tid;
	/**
	 * Current user's id turned into a String, sent as uid when posting.
	 */
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView; title() then installs its layout
		// once the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.picturedetail_reply);
		intents = getIntent();
		// info() must run first because it is what assigns tid; calling inData before it would
		// send a null tid.
		info();
		inData(tid);
		title();
	}

	public void info() {
		// 设置imageload
		configuration = ImageLoaderConfiguration.createDefault(this);
		// Initialises the shared ImageLoader with default settings before any displayImage call
		// here or in the adapters.
		ImageLoader.getInstance().init(configuration);

		TextView tv_title = (TextView) findViewById(R.id.tv_picturedetail_reply_title);
		tv_title.setText(intents.getStringExtra("title"));

		TextView tv_content = (TextView) findViewById(R.id.tv_picturedetail_reply_content);
		tv_content.setText(intents.getStringExtra("content"));

		TextView tv_date = (TextView) findViewById(R.id.tv_picturedetail_reply_date);
		tv_date.setText(intents.getStringExtra("date"));

		TextView tv_xq = (TextView) findViewById(R.id.tv_picturedetail_reply_xq);
		tv_xq.setText(intents.getStringExtra("xq"));

		// Shared with the adapter avatars: disk cache only, RGB_565 to use half the memory of
		// ARGB_8888, and the launcher icon when loading fails.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_launcher).cacheInMemory(false)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageView img_content = (ImageView) findViewById(R.id.img_picturedetail_reply_content);
		ImageLoader.getInstance().displayImage(intents.getStringExtra("imgurl"), img_content, options);

		myListView = (MyListView) findViewById(R.id.lv_picturedetail_reply);

		UserService user = UserService.getInstance(getApplicationContext());
		uid = user.getUid() + "";

		logId = intents.getStringExtra("id");
		tid = intents.getStringExtra("tid");

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_picturedetail_reply);
		rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the bottom bar starts a top-level comment: pid 0 and forUid 0 mean it
				// answers no existing comment or user.
				reply(v, 0, 0);
			}
		});

	}

	/**
	 * Fetches all comments for the given topic id and rebuilds the list. It runs once at start and
	 * again after each successful post, and each time the adapter is replaced rather than updated.
	 */
	public void inData(String id) {
		// 请求网络获取数据
		String url = "http://www.app.example/decorate/index.php/comment/list"; // 要请求的url
		Map<String, String> map = new HashMap<String, String>();
		map.put("tid", id);
		map.put("table_name", "comment");
		HttpService.getInstance().post(this, url, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				gson = new Gson();
				// The TypeToken keeps the generic Reply type so Gson can fill the list inside
				// ResultList.
				ResultList<Reply> resultList = gson.fromJson(response, new TypeToken<ResultList<Reply>>() {
				}.getType());
				replylist = resultList.getData();
				myListView.setAdapter(new ReplyListAdapter());
			}
		});

	}

	/**
	 * Opens a bottom popup for typing a comment. pid and fid are sent as pid and forUid: 0 and 0
	 * from the bottom bar, a comment's id and author uid from a row tap, or a nested reply's own
	 * pid and uid from a nested tap, so an answer inside a nested list stays under the same
	 * parent.
	 */
	public void reply(View v, final int pid, final int fid) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.reply, null);
		final EditText ed_content = (EditText) contentView.findViewById(R.id.et_reply_content);
		// The final true makes the popup focusable, so the EditText can take keyboard input.
		final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true); // 设置popupwindow可点击
		// ADJUST_RESIZE lets the popup move above the soft keyboard instead of being covered by
		// it.
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent)); // 为popupwindow设置背景

		// 设置背景窗口透明度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity to 70% while the popup is open; the dismiss listener below sets it
		// back to 1.
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);

		// Runs whenever the popup is dismissed, whichever path closes it, so the window alpha
		// returns to 1.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);

			}
		});

		Button bt_cancel = (Button) contentView.findViewById(R.id.bt_reply_cancel);
		bt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		Button bt_confirm = (Button) contentView.findViewById(R.id.bt_reply_confirm);
		bt_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = ed_content.getText().toString().trim();
				// Text made only of whitespace trims to empty and just closes the popup without
				// any request.
				if (TextUtils.isEmpty(content)) {
					popupWindow.dismiss();
				} else {
					String url = "http://www.app.example/decorate/index.php/comment/create";
					Map<String, String> map = new HashMap<String, String>();
					map.put("table_name", "comment");
					map.put("tid", tid);
					map.put("logId", logId);
					map.put("uid", uid);
					// Numbers are sent as decimal strings, e.g. pid 0 becomes "0".
					map.put("pid", pid + "");
					map.put("info", content);
					map.put("forUid", fid + "");

					HttpService.getInstance().post(PictureDetailReplyActivity.this, url, map,
							new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {
									try {
										JSONObject object = new JSONObject(response);
										// Code 1 marks success: the list is reloaded from the
										// server and the popup closed. Any other code keeps the
										// popup and its text open so the user can retry.
										if (object.getInt("code") == 1) {
											inData(tid);
											popupWindow.dismiss();
											Toast.makeText(PictureDetailReplyActivity.this, "评论成功", Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast.makeText(PictureDetailReplyActivity.this, "网络繁忙请稍后再试",
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										// A body that is not JSON or has no integer code is only
										// logged, and the popup stays open.
										e.printStackTrace();
									}
								}
							});
				}
			}
		});

		// 显示popupwindow
		popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

	}

	// 标题栏方法
	public void title() {
		// Fills the custom title requested in onCreate with the "name" extra and a back arrow that
		// finishes the activity.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(intents.getStringExtra("name"));
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * One row per top-level comment, each holding its own nested list of replies.
	 */
	class ReplyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Safe to read here only because this adapter is attached after replylist is set in
			// inData's callback.
			return replylist.size();
		}

		/**
		 * Clicks are handled by listeners bound in getView, so item lookup by position and id is
		 * not used.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			// Inflates the row and caches its view references once; later binds reuse the holder
			// stored in the tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(PictureDetailReplyActivity.this, R.layout.homedetail_reply_into, null);
				mHolder.img_tx = (CircleImageView) convertView.findViewById(R.id.img_homedetail_reply_into_tx);
				mHolder.lv_reply = (MyListView) convertView.findViewById(R.id.lv_homedetail_reply_info);
				mHolder.tv_user = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_uesr);
				mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_content);
				mHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_date);
				mHolder.rl_reply = (RelativeLayout) convertView.findViewById(R.id.rl_homedetail_reply_info);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			final Reply reply = replylist.get(position);
			// 设置评论头像
			ImageLoader.getInstance().displayImage(reply.getUserheaderImageUrl(), mHolder.img_tx, options);

			// Rebound on every call because a recycled row may now show a different comment.
			mHolder.rl_reply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					reply(v, reply.getId(), reply.getUid());
				}
			});
			mHolder.tv_user.setText(reply.getUsername());
			mHolder.tv_date.setText(reply.getTimeAgo());
			mHolder.tv_content.setText(reply.getInfo());

			// 设置回复
			mHolder.lv_reply.setAdapter(new ToReplyListAdapter(position));
			mHolder.lv_reply.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					// arg2 indexes the comment's own reply list, in the same order that
					// ToReplyListAdapter draws it.
					reply(arg1, reply.getReplyList().get(arg2).getPid(), reply.getReplyList().get(arg2).getUid());
				}
			});
			return convertView;
		}
	}

	/**
	 * Lists the replies under the comment at replyIndex, looking them up in replylist on each call
	 * instead of holding a copy.
	 */
	class ToReplyListAdapter extends BaseAdapter {
		private int replyIndex;

		ToReplyListAdapter(int index) {
			replyIndex = index;
		}

		@Override
		public int getCount() {
			return replylist.get(replyIndex).getReplyList().size();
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
			ViewHolder mHolder = null;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(PictureDetailReplyActivity.this, R.layout.homedetail_reply_into_list, null);
				mHolder.tv_touser = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_list_touser);
				mHolder.tv_user = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_list_user);
				mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_list_content);
				mHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_homedetail_reply_into_list_date);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			Reply toreply = replylist.get(replyIndex).getReplyList().get(position);
			mHolder.tv_touser.setText(toreply.getForUserName());
			mHolder.tv_user.setText(toreply.getUsername());
			mHolder.tv_date.setText(toreply.getTimeAgo());
			mHolder.tv_content.setText(toreply.getInfo());

			return convertView;
		}

	}

	/**
	 * Shared by both adapters; each fills only the fields its layout has and leaves the rest null.
	 */
	private class ViewHolder {
		CircleImageView img_tx;
		MyListView lv_reply;
		RelativeLayout rl_reply;
		TextView tv_user;
		TextView tv_touser;
		TextView tv_date;
		TextView tv_content;
	}
}
