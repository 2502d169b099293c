/*
 * Shows the signed-in user's collected projects in a pull-to-refresh list that loads more rows
 * page by page. init posts the user id and current page to the server, and FetchData parses the
 * JSON reply into Collection rows. A page-1 reply replaces the list and builds a fresh adapter,
 * while any later page is appended. The page and pullType fields are shared by the refresh and
 * load callbacks and the reply handler, and tapping a row opens that project's detail screen.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Collection;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.LoadReflashView;
import net.it577.decorate.util.UserService;

/**
 * 我的收藏列表
 *
 */
public class CollectionListActivity extends Activity implements LoadReflashView.ILoadListener,LoadReflashView.IReflashListener {

	/**
	 * Page number sent with the next request; starts at 1, is reset to 1 on refresh and is
	 * incremented before each load-more request.
	 */
	private int page=1;
	/**
	 * True while more pages may exist; cleared when a later page comes back empty, which stops
	 * load-more requests until a refresh.
	 */
	private boolean pullType=true;
	
	
	String id,name;
	/**
	 * Rows shown by the adapter; null until the first reply arrives, replaced on page 1 and
	 * appended to on later pages.
	 */
	List<Collection> data;
	LoadReflashView lv;
	private ProjectListViewAdapter projectListViewAdapter;
	Gson gson;
	private PopupWindow pop = null;
	
	 // 图片读取类
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	private View parentView;
	private LinearLayout ll_popup;
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt
		// called after it, or the title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        parentView = getLayoutInflater().inflate(R.layout.default_listview, null);  
		setContentView(parentView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);  
        lv=(LoadReflashView) findViewById(R.id.lv);
        TextView title_name = (TextView)findViewById(R.id.title_name);
        title_name.setText("我的收藏");
        ImageView imageView_back = (ImageView)findViewById(R.id.back);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		init();
	}

	
	/**
	 * 初始化数据
	 *
	 */
	@SuppressWarnings("unchecked")
	public void init(){
		gson =new Gson();
		HttpService service = HttpService.getInstance();
		Map<String, String> param = new HashMap<String, String>();
		UserService userService=UserService.getInstance(this.getApplicationContext());
		
		param.put("uid",userService.getUid()+"");
		// FetchData reads this same field when the reply arrives to choose between replacing and
		// appending rows.
		param.put("page", page+"");
		service.post(this.getApplicationContext(),"http://www.decorate-app.example/decorate/index.php/collection/list",
                param, new FetchData());
		
	}
	
	
	@Override  
    public void onReflash() {  
        //下拉刷新要执行的方法  
        Handler handler=new Handler();  
        // The refresh work runs 2000 ms later on the calling thread's looper.
        handler.postDelayed(new Runnable(){  
            @Override  
            public void run() {  
            	// Resetting paging makes the reply count as page 1, which replaces the list and
            	// allows load-more again.
            	pullType=true;
            	page=1;
            	init();
            	// The header is closed right after the request is posted, not when the reply
            	// arrives.
            	lv.reflashComplete();
            }  
        }, 2000);  
    }  
	
	
	 @Override  
	    public void onLoad() {  
	        //上拉加载要执行的方法  
	        if(pullType==false){
	        	// No more pages: the footer is closed at once and no request is sent.
	        	lv.loadComplete();
	        	Toast.makeText(CollectionListActivity.this, "已经全部加载完毕", Toast.LENGTH_SHORT).show();
	             
	        }else{
	        	  Handler handler=new Handler();  
	              handler.postDelayed(new Runnable(){  
	                  @Override  
	                  public void run() {  
	                      // Example: with pages 1 and 2 shown, page becomes 3; if page 3 comes
	                      // back empty, pullType turns false and the next pull only shows the
	                      // toast.
	                      page++;  
	                      init();
	                      lv.loadComplete();  
	                  }  
	              }, 2000);
	        }
	        
	       
	    }  
	 
	
	 /**
     * 获取网页数据
     *
     */
    public class FetchData implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
        	 ResultList<Collection> resultlist=gson.fromJson(response, new TypeToken<ResultList<Collection>>() {
             }.getType());
        	 // page is read at reply time, so it must still hold the value that was sent with this
        	 // request.
        	 if(page!=1){
        		 List<Collection> newData=resultlist.getData();
        		 if (newData.size()==0){
        			 pullType=false;
        		 }
        		 for(Collection collection:newData){
        			 data.add(collection);
        		 }
        		 projectListViewAdapter.notifyDataSetChanged();
        	 }else{
        		 // The first page replaces the rows and gets a new adapter, with the load and
        		 // refresh listeners attached to the list.
        		 data=resultlist.getData();
        		
        		 projectListViewAdapter =new ProjectListViewAdapter();
            	 lv.setAdapter(projectListViewAdapter);
            	 lv.setLoadInterface(CollectionListActivity.this);
            	 lv.setReflashInterface(CollectionListActivity.this);
        	 } 
        	
             // The click listener is set again on every reply and reads whichever list data holds
             // when the tap happens.
             lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// 列表带有头部视图，位置需减一
					Intent intent = new Intent(getApplicationContext(),HomeDetailActivity.class);
					// Example: a tap on list position 1, the first row below the header, opens the
					// project at data index 0.
					intent.putExtra("id", String.valueOf(data.get(arg2-1).getProject().getId()));
					startActivity(intent);
				}
			});
             
       
        }
    }
	
	
	class ProjectListViewAdapter extends BaseAdapter{
		
		
		@Override
		public int getCount() {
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
			
			ViewHolder mHolder;
			
			// A row view is inflated only when none is passed in for reuse; its child views are
			// kept in a ViewHolder tag so reuse skips the lookups.
			if(convertView == null){				
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.home_list, null);
				mHolder = new ViewHolder();
				mHolder.contentImg = (ImageView)convertView.findViewById(R.id.img_home_list_content);
				mHolder.txImg = (ImageView)convertView.findViewById(R.id.img_home_list_tx);
				mHolder.fgTV=(TextView) convertView.findViewById(R.id.tv_home_list_fg);
				mHolder.hxTV=(TextView) convertView.findViewById(R.id.tv_home_list_hx);
				mHolder.contentTV=(TextView) convertView.findViewById(R.id.tv_home_list_content);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			
			// Built per row: failed loads show the launcher icon, images are cached on disk but
			// not in memory and decoded as RGB_565.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	         	.showImageOnFail(R.drawable.ic_launcher)
	         	.cacheInMemory(false)
	            .cacheOnDisc(true)
	            .bitmapConfig(Bitmap.Config.RGB_565)
	            .build();
			
			ImageLoader.getInstance().displayImage(data.get(position).getProject().getCover(), mHolder.contentImg,options);
			ImageLoader.getInstance().displayImage(data.get(position).getProject().getUser().getHeaderImageUrl(), mHolder.txImg,options);
			mHolder.fgTV.setText("风格："+data.get(position).getProject().getStyleInfo());
			mHolder.hxTV.setText("户型:"+data.get(position).getProject().getHouseTypeInfo());
			mHolder.contentTV.setText(data.get(position).getProject().getInfo());
			
			return convertView;
		}
		
	}

	/**
	 * Holds the views of one row layout, stored as the row's tag.
	 */
	private class ViewHolder {
		ImageView contentImg, txImg;
		TextView fgTV,hxTV,contentTV;
	}

}
