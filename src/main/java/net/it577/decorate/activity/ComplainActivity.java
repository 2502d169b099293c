/*
 * Shows a paged list of comments for the "commentBar" table, each with its nested replies, and
 * lets the user post a new comment or reply from a bottom popup. onCreate builds the title bar,
 * calls init() to request the current page, then builds the popup with jumpPop(). fetchData turns
 * each response into the shared replylist, replacing it for page 1 and appending for later pages.
 * Taps on the title button, a comment row or a reply row set the shared uid, pid and foruid fields
 * that the popup's send actions post. fetchCode then reloads page 1 after a successful post.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Reply;
import net.it577.decorate.gson.Result;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.MyListView;
import net.it577.decorate.util.UserService;

public class ComplainActivity extends Activity implements LoadReflashView.ILoadListener,LoadReflashView.IReflashListener{
	Gson gson;
	LoadReflashView lv;
	private List<Reply> replylist;
	/**
	 * One-based page number that init() sends; 1 replaces the list and any larger value appends to
	 * it.
	 */
	private int page = 1;
	/**
	 * Becomes false once a later page comes back empty, which makes onLoad stop requesting; a
	 * refresh or a successful post sets it back to true.
	 */
	private boolean pullType = true; 
	private PopupWindow pop = null;
	private ReplyListAdapter replyListAdapter;
	private View parentView;
	EditText reply_content;
	/**
	 * uid, pid and foruid are the sender, parent comment id and addressed user id posted with the
	 * next comment; pid 0 and foruid 0 make it a new top-level comment.
	 */
	int uid;
	int pid = 0;
	int foruid = 0;
	UserService userService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Kept in a field because every popup show anchors to this root view.
		parentView = getLayoutInflater().inflate(R.layout.default_listview, null); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(parentView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);		
		lv = (LoadReflashView) findViewById(R.id.lv);
		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText("板砖吧");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getApplicationContext());
		// The image loader is set up here, before any row's getView calls displayImage.
		ImageLoader.getInstance().init(config);
		TextView right = (TextView) findViewById(R.id.right_title);
		right.setText("抢板砖");
		right.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// The popup exists by now, because jumpPop runs at the end of onCreate and clicks
				// arrive only after it returns.
				pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
				reply_content.setText("");
				reply_content.setHint("评论:");
				// pid and foruid are reset to 0, so a reply target left over from an earlier row
				// tap is not reused.
				uid = userService.getUid();
				pid = 0;
				foruid = 0;
				reply_content.requestFocus(); 
				// The keyboard is forced open because the popup's EditText has only just become
				// visible.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.showSoftInput(reply_content, InputMethodManager.SHOW_FORCED);
			}
		});
		init();
		jumpPop();
	}
	/**
	 * Creates gson and userService, which the response listeners and popup handlers rely on, then
	 * posts table_name and the current page; refresh, load-more and a successful post call it
	 * again.
	 */
	public void init(){
		gson = new Gson();
		Map<String, String> params = new HashMap<String, String>();
		userService = UserService.getInstance(getApplicationContext());
		params.put("table_name", "commentBar");
		params.put("page", page +"");
		HttpService httpService = HttpService.getInstance();
        httpService.post(getApplicationContext(),"http://www.backend.example/decorate/index.php/comment/list",params,new fetchData());
	}
	/**
	 * Builds the reply popup once; the keyboard send action and the send button post the same
	 * fields, taken from uid, pid and foruid at send time.
	 */
	public void jumpPop() {

		pop = new PopupWindow(getApplicationContext());
		View view = getLayoutInflater().inflate(R.layout.reply, null);
		pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a background drawable before outside touches and the back key can
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
		reply_content = (EditText) view.findViewById(R.id.et_reply_content);
		reply_content.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the send action posts; every other action still returns true, and empty
				// text returns false after the toast.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					Map<String, String> params = new HashMap<String, String>();
					HttpService httpService = HttpService.getInstance();
					if(reply_content.getText().toString().equals("")){
						Toast.makeText(getApplicationContext(), "评论内容不能为空!", Toast.LENGTH_SHORT).show();
						return false;
					}else{
						params.put("info", reply_content.getText().toString().trim());
						// The tid value is fixed at "1", and the info text is trimmed before it is
						// sent.
						params.put("tid", "1");
						params.put("table_name", "commentBar");
						params.put("pid", pid+"");
						params.put("uid", uid+"");
						params.put("forUid", foruid+"");				
						httpService.post(getApplicationContext(),"http://www.backend.example/decorate/index.php/comment/create",params,new fetchCode());
					}
				}
				return true;
			}
		});
		Button button_send = (Button) view.findViewById(R.id.bt_reply_confirm);
		button_send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Map<String, String> params = new HashMap<String, String>();
				HttpService httpService = HttpService.getInstance();
				if(reply_content.getText().toString().equals("")){
					Toast.makeText(getApplicationContext(), "评论内容不能为空!", Toast.LENGTH_SHORT).show();
				}else{
					params.put("info", reply_content.getText().toString().trim());
					params.put("tid", "1");
					params.put("table_name", "commentBar");
					params.put("pid", pid+"");
					params.put("uid", uid+"");
					params.put("forUid", foruid+"");				
					httpService.post(getApplicationContext(),"http://www.backend.example/decorate/index.php/comment/create",params,new fetchCode());
				}
			}
		});
		Button button_cancel = (Button) view.findViewById(R.id.bt_reply_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Tapping the popup's root layout, outside its inner controls, closes it.
		parent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}
	/**
	 * Parses a page of comments into ResultList<Reply> and merges it into replylist according to
	 * page.
	 */
	public class fetchData implements Response.Listener<String>{

		
		public void onResponse(String response) {
					ResultList<Reply> results= gson.fromJson(response, new TypeToken<ResultList<Reply>>(){}.getType());
					// On a later page the rows are appended; an empty page sets pullType to false,
					// so the next onLoad only reports that everything is loaded.
					if(page != 1 ){
						List<Reply> lists = results.getData();
						if (lists.size() == 0) {
							pullType = false;
							
						}
						for(Reply list: lists){
							replylist.add(list);
						}
						replyListAdapter.notifyDataSetChanged();
					}else{
						// Page 1 replaces the list with a fresh adapter and registers this
						// activity for load-more and refresh, so onLoad and onReflash can only
						// fire after the first page has arrived.
						replylist = results.getData();
						replyListAdapter = new ReplyListAdapter();
						lv.setAdapter(replyListAdapter);
					   	lv.setLoadInterface(ComplainActivity.this);  
					    lv.setReflashInterface(ComplainActivity.this);  
					}
					// The row click listener is set again on every response; each time it reads
					// the current replylist.
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
							// list positions are offset by one for the header view
							toReply(replylist.get(arg2-1));
						}
					}); 
		}
	}
	/**
	 * On code 1, confirms the post, closes the popup and reloads from page 1; any other code is
	 * ignored without a message.
	 */
	public class fetchCode implements Response.Listener<String>{
		
		public void onResponse(String response) {
			Result result = gson.fromJson(response, new TypeToken<Result>(){}.getType());
			if(result.getCode() == 1){
				Toast.makeText(getApplicationContext(), "发送成功!", Toast.LENGTH_SHORT).show();
				pop.dismiss();
				// page 1 again, so the new comment shows at the top
				pullType = true;
				page = 1;
				init();
			}
		}
		
	}
	/**
	 * Tapping your own comment makes a plain comment under it (foruid 0, hint "评论:"), while
	 * tapping someone else's addresses the reply to that author; in both cases pid is the tapped
	 * comment's id.
	 */
	public void toReply(final Reply reply){
		if(userService.getUid() == reply.getUid()){
			uid = userService.getUid();
			foruid = 0;
			pid = reply.getId();
			reply_content.setText("");
			reply_content.setHint("评论:");
		}else{
			uid = userService.getUid();
			foruid = reply.getUid();
			pid = reply.getId();
			reply_content.setText("");
			reply_content.setHint("回复:"+reply.getUsername());
		}
	}
	public class ReplyListAdapter extends BaseAdapter {

		
		public int getCount() {
			return replylist.size();
		}

		
		public Object getItem(int position) {
			return replylist.get(position);
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		/**
		 * Rebinds every field on each call, including recycled convertViews, and gives each row's
		 * nested list a new adapter.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView ==null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.complain_view, null);
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnFail(R.drawable.ic_launcher)
						.imageScaleType(ImageScaleType.NONE)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
			ImageView imageView = (ImageView) convertView.findViewById(R.id.head_image);
			ImageLoader.getInstance().displayImage(replylist.get(position).getUserheaderImageUrl(), imageView, options);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(replylist.get(position).getUsername());
			// background colour is picked from the author's user id
			int modul = replylist.get(position).getUid() % 3; 
			TextView complain_tv = (TextView) convertView.findViewById(R.id.complain);
			complain_tv.setText(replylist.get(position).getInfo());
			switch (modul) {
			case 0:
				complain_tv.setBackgroundResource(R.color.mediumpurple);
				break;
			case 1:
				complain_tv.setBackgroundResource(R.color.blue);
				break;
			case 2:
				complain_tv.setBackgroundResource(R.color.red);
				break;
			case 3:
				complain_tv.setBackgroundResource(R.color.blue);
				break;
			default:
				break;
			}
			MyListView child_lv = (MyListView) convertView.findViewById(R.id.child_lv);
			child_lv.setDividerHeight(0);
			child_lv.setAdapter(new ChlidListAdapter(position));
			child_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Toast.makeText(getApplicationContext(), "child", Toast.LENGTH_SHORT).show();
					pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
					// pid comes from the tapped reply's own pid and not its id, so the new reply
					// attaches to the same parent comment; foruid follows the same
					// own-versus-other rule as toReply.
					if(userService.getUid() == replylist.get(position).getReplyList().get(arg2).getUid()){
						uid = userService.getUid();
						foruid = 0;
						pid = replylist.get(position).getReplyList().get(arg2).getPid();
						reply_content.setText("");
						reply_content.setHint("评论:");
					}else{
						uid = userService.getUid();
						foruid = replylist.get(position).getReplyList().get(arg2).getUid();
						pid = replylist.get(position).getReplyList().get(arg2).getPid();
						reply_content.setText("");
						reply_content.setHint("回复:"+replylist.get(position).getReplyList().get(arg2).getUsername());
					}
				}
			});
			return convertView;
		}
		
	}
	/**
	 * Lists the replies of the top-level comment at index i, reading replylist live on every call,
	 * so it reflects whatever list fetchData last stored.
	 */
	public class ChlidListAdapter extends BaseAdapter{
		private int i;
		public  ChlidListAdapter(int i){
			this.i = i;
		}
		
		public int getCount() {
			return replylist.get(i).getReplyList().size();
		}

		
		public Object getItem(int position) {
			return replylist.get(i).getReplyList().get(position);
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView ==null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.replay_view, null);
			}
			Reply reply = replylist.get(i).getReplyList().get(position);
			TextView textView = (TextView) convertView.findViewById(R.id.replay);
			// An empty forUserName gives "name 说: info"; otherwise the line becomes "name 对
			// forUserName 说: info".
			if(reply.getForUserName().equals("")){
				textView.setText(reply.getUsername()+" 说: "+reply.getInfo());
			}else{
				textView.setText(reply.getUsername()+" 对 "+reply.getForUserName()+" 说: "+reply.getInfo());
			}
			return convertView;
		}
		
	}
	
	/**
	 * After 2000 ms, resets to page 1 with paging re-enabled and requests again; the refresh
	 * indicator is ended right after the request is sent, without waiting for the response.
	 */
	public void onReflash() {
		Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        public void run() {
	           pullType = true;
	           page = 1;
	           init();
	           lv.reflashComplete();    
	        }  
	    }, 2000);
	}
	/**
	 * When pullType is false, ends loading at once with a toast; otherwise, after 2000 ms, it
	 * moves page forward by one and fetches that page.
	 */
	public void onLoad() {
		if (!pullType) {
			
			lv.loadComplete();
			Toast.makeText(this, "已经全部加载完毕", Toast.LENGTH_SHORT).show();
		}else {
			
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {			          
					page +=1;
					init();
		            lv.loadComplete();
		        }  
		    }, 2000);
		}
	}

}
