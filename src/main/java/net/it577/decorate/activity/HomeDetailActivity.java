/*
 * Shows one decoration project's detail screen: the project header, a per-stage count row, a group
 * of seven stage tabs, and a list of log entries for the chosen stage. onCreate reads the project
 * id and starting stage from the intent and builds the custom title bar, whose favourite icon is
 * loaded and toggled against the server. infoDetail then selects the starting tab and fills the
 * header, and infoType fetches that stage's log list into blogList and sets a DetailAdapter on it.
 * Each list row gives its GridView a GvAdapter with up to three images, and tapping an image opens
 * a browser screen through ImgContentOnClick. The fields are shared by these callbacks, so
 * onCreate must look up views and read proId before any method that uses them runs.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import net.it577.decorate.entity.Blog;
import net.it577.decorate.entity.DetailType;
import net.it577.decorate.entity.IsCollectioned;
import net.it577.decorate.entity.Project;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.gson.ResultList;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.MyListView;
import net.it577.decorate.util.RoundAngleImageView;
import net.it577.decorate.util.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeDetailActivity extends Activity {
    /**
     * Loaded from an asset in onCreate and applied to the project description, style and
     * house-type text.
     */
    private Typeface fontFace;
    private TextView tv_title;
    private RadioGroup radioGroup;
    private MyListView myListView;
    private ImageLoaderConfiguration configuration;
    private ImageLoader imageLoader;
    /**
     * Replaced on every accepted log-list response; DetailAdapter, GvAdapter and ImgContentOnClick
     * all read it by index when they run, not when they are created.
     */
    private List<Blog> blogList;
    private Gson gson;
    /**
     * Project id from the intent extra "id"; it is sent with the info, log-list, favourite-check
     * and favourite-toggle requests.
     */
    private String proId;
    /**
     * Radio button id chosen by infoDetail's switch for the starting stage.
     */
    private int i;
    /**
     * Last favourite state the server reported; 1 means the project is collected.
     */
    private int coll;
    private TextView title;
    /**
     * String form of the current user's uid; set in title() and read again on each favourite
     * click.
     */
    private String uid;
    /**
     * Stage number 1 to 7 currently shown; infoType overwrites it, and log-list responses are
     * compared against it.
     */
    private int type;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title feature must be requested before setContentView; title() later installs
        // the layout with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.homedetail);
        Intent intent = getIntent();
        // Read before title() runs, because title() sends proId in the favourite-check request.
        proId = intent.getStringExtra("id");
        title(); //标题
        // With no "type" extra the screen opens on stage 1, 准备.
        type = intent.getIntExtra("type",1);
        radioGroup = (RadioGroup) findViewById(R.id.rg_homedetail);
        tv_title = (TextView) findViewById(R.id.tv_homedetail_title);
        // Runs before the listener is registered on the next line, so radioGroup.check inside it
        // does not reach RadioListener; infoDetail calls infoType itself, so only one log-list
        // request goes out.
        infoDetail(proId);
        // Assigned after infoDetail has issued its request, while the response handler for that
        // request applies fontFace.
        fontFace = Typeface.createFromAsset(getAssets(), "fonts/fzglj.ttf");
        radioGroup.setOnCheckedChangeListener(new RadioListener());
        // Looked up after infoDetail has started the log-list request whose response sets an
        // adapter on this view.
        myListView = (MyListView) findViewById(R.id.lv_homedetail);

        //初始化异步加载图片的类
        configuration = ImageLoaderConfiguration.createDefault(HomeDetailActivity.this);
        // ImageLoader is a process-wide singleton, so the init and the cache clearing in onDestroy
        // act on that shared instance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
    }
    /**
     * Selects the starting tab and heading from the type field, starts the log-list load for that
     * stage, then fetches the project's info and fills the header views and images.
     */
    public void infoDetail(String id){

        // Maps the stage number to its radio button and heading; for example type 3 gives
        // rbt_homedetail_sd and 水电. A value outside 1 to 7 matches no case and leaves i and the
        // heading unchanged.
        switch (type){
            case 1:
                i = R.id.rbt_homedetail_zb;
                tv_title.setText("准备");
                break;
            case 2:
                i = R.id.rbt_homedetail_cg;
                tv_title.setText("拆改");
                break;
            case 3:
                i =  R.id.rbt_homedetail_sd;
                tv_title.setText("水电");
                break;
            case 4:
                i =  R.id.rbt_homedetail_nm;
                tv_title.setText("泥木");
                break;
            case 5:
                i = R.id.rbt_homedetail_yq;
                tv_title.setText("油漆");
                break;
            case 6:
                i = R.id.rbt_homedetail_jg;
                tv_title.setText("竣工");
                break;
            case 7:
                i = R.id.rbt_homedetail_rz;
                tv_title.setText("软装");
                break;

        }
        radioGroup.check(i);
        // Passes the stage as a string, for example 3 becomes "3", which is the form infoType
        // sends and compares.
        infoType(type+"");

        Map<String, String> map = new HashMap<>();
        map.put("id",id);
        String url="http://www.homeapp.example/decorate/index.php/project/info";
        HttpService.getInstance().post(HomeDetailActivity.this, url, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic ResultBean<Project> type so
                // Gson can build the nested Project.
                ResultBean<Project> json = gson.fromJson(response, new TypeToken<ResultBean<Project>>() {
                }.getType());
                Project project = json.getData();
                TextView tv_zb=(TextView)findViewById(R.id.tv_homedetail_zb);
                // Counts are read by position, index 0 for 准备 through index 6 for 软装, so typeList
                // must hold seven entries in tab order.
                tv_zb.setText(project.getTypeList().get(0).getNum() + "篇");
                TextView tv_cg=(TextView)findViewById(R.id.tv_homedetail_cg);
                tv_cg.setText(project.getTypeList().get(1).getNum() + "篇");
                TextView tv_sd=(TextView)findViewById(R.id.tv_homedetail_sd);
                tv_sd.setText(project.getTypeList().get(2).getNum() + "篇");
                TextView tv_nm=(TextView)findViewById(R.id.tv_homedetail_nm);
                tv_nm.setText(project.getTypeList().get(3).getNum() + "篇");
                TextView tv_yq=(TextView)findViewById(R.id.tv_homedetail_yq);
                tv_yq.setText(project.getTypeList().get(4).getNum() + "篇");
                TextView tv_jg=(TextView)findViewById(R.id.tv_homedetail_jg);
                tv_jg.setText(project.getTypeList().get(5).getNum() + "篇");
                TextView tv_rz=(TextView)findViewById(R.id.tv_homedetail_rz);
                tv_rz.setText(project.getTypeList().get(6).getNum() + "篇");
                // title is the text view in the custom title bar, found in title().
                title.setText(project.getName());
                TextView tv_content=(TextView)findViewById(R.id.tv_homedetail_content);
                tv_content.setText(project.getInfo());
                tv_content.setTypeface(fontFace);
                TextView tv_fg=(TextView)findViewById(R.id.tv_homedetail_fg);
                tv_fg.setText("风格："+project.getStyleInfo());
                tv_fg.setTypeface(fontFace);
                TextView tv_hx=(TextView)findViewById(R.id.tv_homedetail_hx);
                tv_hx.setText("户型:"+project.getHouseTypeInfo());
                tv_hx.setTypeface(fontFace);
                TextView tv_gsname=(TextView)findViewById(R.id.tv_homedetail_gsname);
                tv_gsname.setText(project.getCompany());
                TextView tv_gzuser=(TextView)findViewById(R.id.tv_homedetail_gzuser);
                tv_gzuser.setText(project.getManager());
                TextView tv_sjuesr=(TextView)findViewById(R.id.tv_homedetail_sjuser);
                tv_sjuesr.setText(project.getDesigner());

                // Failed loads show the launcher icon, and images are cached on disk but not in
                // memory; RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
                DisplayImageOptions options = new DisplayImageOptions
                        .Builder()
                        .showImageOnFail(R.drawable.ic_launcher)
                        .cacheInMemory(false)
                        .cacheOnDisc(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                RoundAngleImageView img_content = (RoundAngleImageView) findViewById(R.id.img_homedetail_content);
                imageLoader.displayImage(project.getCover(), img_content, options);
                CircleImageView img_tx=(CircleImageView)findViewById(R.id.img_homedetail_tx);
                // The avatar URL comes from the project's user object, so project.getUser() must
                // be present in the response.
                imageLoader.displayImage(project.getUser().getHeaderImageUrl(), img_tx, options);
            }
        });


    }

    /**
     * 类别日志请求
     * @param type
     */
    public void infoType(final String type){
        // the stage shown: an answer for a tab left before it came is dropped
        this.type = Integer.parseInt(type);
        // The parameter type is the stage as a string and shadows the int field of the same name,
        // so the field is always reached through this or HomeDetailActivity.this.
        Map<String,String> map=new HashMap<>();
        map.put("type",type);
        map.put("projectId",proId);
        String url="http://www.homeapp.example/decorate/index.php/log/listByLog";
        HttpService.getInstance().post(HomeDetailActivity.this, url, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Worked case: the user taps stage 3 and then stage 5, so the field becomes 5;
                // when the answer for "3" arrives, "3" differs from "5" and the method returns.
                if (!type.equals(HomeDetailActivity.this.type + "")) {
                    return;
                }
                gson=new Gson();
                // The list is parsed as ResultList<Blog>; its data becomes the new blogList.
                ResultList<Blog> result=gson.fromJson(response,new TypeToken<ResultList<Blog>>(){}.getType());
                blogList=result.getData();
                // A fresh adapter is set with each new list because the adapters read blogList by
                // index, and their counts must match the list now stored.
                myListView.setAdapter(new DetailAdapter());
            }
        });

    }

    /**
     * 标题
     */
    public void title(){
        // Must run after setContentView, and the custom title feature must already be requested in
        // onCreate.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
        title=(TextView)findViewById(R.id.title_name);
        ImageView back =(ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The uid is turned into a string with "" + value because the request map holds only
        // strings.
        uid=UserService.getInstance(HomeDetailActivity.this).getUid()+"";
        // Final so that the response and click handlers below can change its background; the text
        // is a single space and the icon comes from the background.
        final TextView right=(TextView)findViewById(R.id.right_title);
        right.setBackgroundResource(R.drawable.favor_icon);
        right.setText(" ");
        Map<String,String> map=new HashMap<>();
        map.put("id",proId);
        map.put("uid",uid);
        // Asks whether this user has collected proId; the icon starts as the plain favour_icon and
        // turns highlighted only on a response with code 1 and isCollectioned 1.
        HttpService.getInstance().post(HomeDetailActivity.this,"http://www.homeapp.example/decorate/index.php/project/isCollectioned", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The raw JSON is read first for its code, and the Gson parse runs only when
                    // code is 1; a body that is not JSON is caught and its stack trace printed.
                    JSONObject obj=new JSONObject(response);
                    int code=obj.getInt("code");
                    if(code==1) {
                        gson = new Gson();
                        ResultBean<IsCollectioned> resultBean = gson.fromJson(response, new TypeToken<ResultBean<IsCollectioned>>(){}.getType());
                        IsCollectioned isCollectioned = resultBean.getData();
                        coll = isCollectioned.getIsCollectioned();
                        if (isCollectioned.getIsCollectioned() == 1) {
                            right.setBackgroundResource(R.drawable.favor_icon_highlight);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A user who is not logged in is sent to the login screen and no request is made.
                if (!UserService.getInstance(getApplicationContext()).isLogin()) {
                    startActivity(new Intent(getApplicationContext(), LogActivity.class));
                    return;
                }
                // Read again at click time so a login that happened after the screen opened is
                // used.
                uid = UserService.getInstance(HomeDetailActivity.this).getUid() + "";
                Map<String, String> map = new HashMap<>();
                map.put("projectId", proId);
                map.put("uid", uid);
                // The same addCollection call serves both adding and removing; the client sends no
                // current state, and the isCollectioned value the server returns picks the icon
                // and the toast.
                HttpService.getInstance().post(HomeDetailActivity.this, "http://www.homeapp.example/decorate/index.php/project/addCollection", map, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            int code = obj.getInt("code");
                            if (code == 1) {
                                gson = new Gson();
                                ResultBean<IsCollectioned> resultBean = gson.fromJson(response, new TypeToken<ResultBean<IsCollectioned>>() {
                                }.getType());
                                IsCollectioned isCollectioned = resultBean.getData();
                                coll = isCollectioned.getIsCollectioned();
                                // 1 means now collected (highlighted icon, 成功收藏); any other value
                                // means removed (plain icon, 取消收藏).
                                if (coll == 1) {
                                    right.setBackgroundResource(R.drawable.favor_icon_highlight);
                                    Toast.makeText(HomeDetailActivity.this, "成功收藏", Toast.LENGTH_SHORT).show();
                                } else {
                                    right.setBackgroundResource(R.drawable.favor_icon);
                                    Toast.makeText(HomeDetailActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    /**
     * RadioGroup监听器
     */
    class RadioListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Each case sets the heading and calls infoType with the same stage number that
         * infoDetail's switch uses, for example rbt_homedetail_yq gives 油漆 and "5".
         */
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId){
                case R.id.rbt_homedetail_zb:
                    tv_title.setText("准备");
                    infoType("1");
                    break;
                case R.id.rbt_homedetail_cg:
                    tv_title.setText("拆改");
                    infoType("2");
                    break;
                case R.id.rbt_homedetail_sd:
                    tv_title.setText("水电");
                    infoType("3");
                    break;
                case R.id.rbt_homedetail_nm:
                    tv_title.setText("泥木");
                    infoType("4");
                    break;
                case R.id.rbt_homedetail_yq:
                    tv_title.setText("油漆");
                    infoType("5");
                    break;
                case R.id.rbt_homedetail_jg:
                    tv_title.setText("竣工");
                    infoType("6");
                    break;
                case R.id.rbt_homedetail_rz:
                    tv_title.setText("软装");
                    infoType("7");
                    break;
            }
        }
    }
    /**
     * Binds one row per Blog in blogList: the title, date, text, comment and like counts, up to
     * three images, and like and comment buttons.
     */
    class DetailAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return blogList.size();
        }

        @Override
        public Object getItem(int position) {
            return blogList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;//用来装载item中的控件
            // New rows inflate the layout and cache their views in a ViewHolder stored as the tag;
            // recycled rows reuse that holder, and every field below is set again.
            if (convertView==null){
                mHolder=new ViewHolder();
                convertView=View.inflate(HomeDetailActivity.this, R.layout.homedetail_list, null);
                mHolder.gv_img=(GridView)convertView.findViewById(R.id.gv_homedetail_list_content);
                mHolder.tv_title=(TextView)convertView.findViewById(R.id.tv_homedetail_list_title);
                mHolder.tv_date=(TextView)convertView.findViewById(R.id.tv_homedetail_list_date);
                mHolder.tv_content=(TextView)convertView.findViewById(R.id.tv_homedetail_list_content);
                mHolder.bt_ly=(Button)convertView.findViewById(R.id.bt_homedetail_list_ly);
                mHolder.bt_good=(Button)convertView.findViewById(R.id.bt_homedetail_list_good);
                // goodType records the like state the row shows: 1 liked, 0 not; it is reset from
                // the data on every bind below.
                mHolder.goodType = 0;
                convertView.setTag(mHolder);
            }else {
                mHolder = (ViewHolder) convertView.getTag();
            }

           // A new GvAdapter is made on every bind because a recycled row may now show a different
           // position.
           mHolder.gv_img.setAdapter(new GvAdapter(position));
            mHolder.tv_content.setText(blogList.get(position).getInfo());
            mHolder.tv_date.setText(blogList.get(position).getDate());
            mHolder.tv_title.setText(blogList.get(position).getName());
            mHolder.bt_ly.setText(""+blogList.get(position).getCommentNum());
            // The count is written as plain digits; the like handlers later parse this text back
            // into an int.
            mHolder.bt_good.setText("" + blogList.get(position).getLaudNum());
            UserService user = UserService.getInstance(getApplicationContext());
            final String uid=""+user.getUid();
            final String id=blogList.get(position).getId();
            Boolean good = false;
            // The row counts as liked when the current uid appears in the entry's laudUsers; a
            // null list counts as not liked.
            if (blogList.get(position).getLaudUsers()!=null){
                for (String u : blogList.get(position).getLaudUsers()) {
                    if(u.equals(uid)){
                        good = true;
                        break;
                    }
                }
            }
            if(good){
                mHolder.bt_good.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_favor_highlight,0,0,0);
                mHolder.goodType = 1;
            }else {
                mHolder.bt_good.setCompoundDrawablesWithIntrinsicBounds( R.drawable.icon_favor,0,0,0);
                mHolder.goodType = 0;
            }

            // The final copies let the click handlers reach this row's Blog and holder after
            // getView returns.
            final Blog blog=blogList.get(position);
            final ViewHolder holder = mHolder;
            mHolder.bt_good.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Not logged in opens the login screen; otherwise goodType chooses whether to
                    // add or remove the like.
                    if (!UserService.getInstance(getApplicationContext()).isLogin()) {
                        Intent intent = new Intent(getApplicationContext(), LogActivity.class);
                        startActivity(intent);
                    }else {
                        // The icon and goodType flip at once, but the number changes only when the
                        // response arrives.
                        if (holder.goodType == 0) {
                            holder.bt_good.setCompoundDrawablesWithIntrinsicBounds( R.drawable.icon_favor_highlight,0,0,0);
                            holder.goodType = 1;
                            Map<String,String> map=new HashMap<>();
                            map.put("uid",uid);
                            map.put("id",id);
                            // "add" is "1" to add a like; the other branch sends "0" to remove it.
                            map.put("add","1");
                            String url="http://www.homeapp.example/decorate/index.php/log/laud";
                            HttpService.getInstance().post(HomeDetailActivity.this, url, map, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Takes the count from the button text, for example "12"
                                    // becomes 13; this needs the text to stay the plain number set
                                    // in getView.
                                    int g = Integer.parseInt((String) holder.bt_good.getText());
                                    holder.bt_good.setText("" + (g + 1));
                                    holder.goodType = 1;
                                    blog.laud(uid, true);

                                }
                            });
                        } else {
                            holder.bt_good.setCompoundDrawablesWithIntrinsicBounds( R.drawable.icon_favor,0,0,0);
                            holder.goodType = 0;
                            Map<String,String> map=new HashMap<>();
                            map.put("uid",uid);
                            map.put("id",id);
                            map.put("add","0");
                            String url="http://www.homeapp.example/decorate/index.php/log/laud";
                            HttpService.getInstance().post(HomeDetailActivity.this, url, map, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The same parse in reverse, for example "13" becomes 12.
                                    int g = Integer.parseInt((String) holder.bt_good.getText());
                                    holder.bt_good.setText("" + (g - 1));
                                    holder.goodType = 0;
                                    blog.laud(uid, false);

                                }
                            });

                        }
                    }

                }
            });
            mHolder.bt_ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment button also requires a login and then opens the reply screen
                    // with this entry's id, text, title, date and cover URL.
                    if (!UserService.getInstance(getApplicationContext()).isLogin()) {
                        Intent intent = new Intent(getApplicationContext(), LogActivity.class);
                        startActivity(intent);
                    }else {
                        Intent intent=new Intent();
                        intent.setClass(HomeDetailActivity.this,HomeDetailReplyActivity.class);
                        intent.putExtra("id", id);
                        intent.putExtra("content",blog.getInfo());
                        intent.putExtra("title",blog.getName());
                        intent.putExtra("date",blog.getDate());
                        intent.putExtra("imgurl",blog.getCover());
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Supplies the images of one log entry, held by its index positions in blogList, to that row's
     * GridView.
     */
    class GvAdapter extends BaseAdapter {
        private int positions;
        GvAdapter(int positions){
            this.positions=positions;
        }
        @Override
        public int getCount() {

            // At most three images are shown: 5 images give 3 cells, 2 images give 2, and 0 gives
            // an empty grid.
            return blogList.get(positions).getImages().length < 4 ? blogList.get(positions).getImages().length : 3;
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
            ImageView imageView=null;
            // New cells get a height of one eighth of the display height, for example 1920 px
            // gives 240 px, fill the cell's width, and are centre-cropped.
            if(convertView==null){

                imageView=new ImageView(HomeDetailActivity.this);
                WindowManager wm = getWindowManager();
                int width =wm.getDefaultDisplay().getWidth();
                int height=wm.getDefaultDisplay().getHeight();
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, height/8));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }else {
                imageView=(ImageView)convertView;
            }
            DisplayImageOptions options = new DisplayImageOptions
                    .Builder()
                    .showImageOnFail(R.drawable.ic_launcher)
                    .cacheInMemory(false)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // Loads image number position of this entry with the same display options as the
            // project cover.
            imageLoader.displayImage(blogList.get(positions).getImages()[position],imageView,options);

            // The listener carries both the entry's index and the tapped image's index.
            imageView.setOnClickListener(new ImgContentOnClick(positions,position));
            return imageView;
        }
    }

    /**
     * Opens the image browser for one log entry; i is the entry's index in blogList and p the
     * index of the tapped image.
     */
    class ImgContentOnClick implements View.OnClickListener {

        private int i;
        private int p;

        private ImgContentOnClick(int i,int p) {
            this.i = i;
            this.p = p;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HomeDetailActivity.this, ImageBrowseAcitvity.class);
            // The entry is looked up from blogList at click time, so it reflects the list that is
            // current when the user taps.
            Blog blog = blogList.get(i);
            intent.putExtra("id", blog.getId());
            intent.putExtra("content", blog.getInfo());
            intent.putExtra("title", blog.getName());
            intent.putExtra("date", blog.getDate());
            intent.putExtra("imgurl", blog.getCover());
            intent.putExtra("lyNum", blog.getCommentNum());
            intent.putExtra("goodNum", blog.getLaudNum());
            intent.putExtra("goto", 1);
            // The intent carries the entry's details and counts as extras, and the bundle below
            // adds the image array with the tapped index under the key "i".
            intent.putExtra("laudUsers", blog.getLaudUsers());

            Bundle bundle = new Bundle();
            bundle.putString("name",blogList.get(i).getName());
            bundle.putString("info",blogList.get(i).getInfo());
            bundle.putString("proId",blogList.get(i).getProjectId());
            // Reads the stage type from the entry's nested project, so getProject() must be
            // present.
            bundle.putInt("type",blogList.get(i).getProject().getType());
            bundle.putInt("i",p);
            bundle.putStringArray("imgs",blogList.get(i).getImages());
            bundle.putString("shareUrl",blogList.get(i).getShareUrl());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    /**
     * Caches one row's views; goodType is 1 when the like button shows the liked state and 0 when
     * it does not.
     */
    private class ViewHolder{
        GridView gv_img;//九宫格图片
        TextView tv_title;//主标题
        TextView tv_date;//副标题
        TextView tv_content;//内容
        Button bt_ly;
        Button bt_good;
        int goodType;

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the memory and disk caches of the shared loader, so the disk-cached images here
        // are downloaded again the next time they are shown.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
    }
}
