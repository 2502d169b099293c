/*
 * Displays a decoration case passed entirely through Intent extras, with no network request: a
 * cover, avatar, style, layout and description from the "bundle" extra, plus an image array and
 * text fields. onCreate prepares the shared ImageLoader and display options before info() binds
 * the views and attaches a one-row PictureDetailAdapter. That row shows the first image large and
 * the rest in a grid capped at three cells, leaving out copies of the first. Tapping either one
 * opens ImageBrowseAcitvity with the full array and a start index.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.it577.custom.CircleImageView;
import net.it577.decorate.R;
import net.it577.decorate.entity.CasesComment;
import net.it577.decorate.util.MyListView;

public class PictureDetailYLActivity extends Activity {
	private MyListView myListView;
	private DisplayImageOptions options;
	private ImageLoaderConfiguration configuration;
	/**
	 * The "bundle" extra, read in both info() and title(), so info() must run first.
	 */
	private Bundle bundle;
	private List<CasesComment> commentList;
	private String[] images;
	private String name,info,proId;
	/**
	 * Passed through to the image browser; defaults to 1 when the extra is absent.
	 */
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.picture_details);
		myListView = (MyListView) findViewById(R.id.lv_picturedetail);
		configuration = ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(configuration);
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_launcher).cacheInMemory(false)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// info() sets bundle, which title() then reads.
		info();
		title();
	}

	// 获取intent数据
	public void info() {
		Intent intent = getIntent();
		bundle = intent.getBundleExtra("bundle");
		images = intent.getStringArrayExtra("images");
		name = intent.getStringExtra("name");
		info = intent.getStringExtra("info");
		proId = intent.getStringExtra("proId");
		type = intent.getIntExtra("type", 1);
		ImageView img_content= (ImageView) findViewById(R.id.img_picturedetail_content);
		ImageLoader.getInstance().displayImage(bundle.getString("cover"), img_content,options);
		
		//头像
		CircleImageView img_tx = (CircleImageView) findViewById(R.id.img_picturedetail_tx);
		ImageLoader.getInstance().displayImage(bundle.getString("tx"), img_tx,options);
		// 装修风格
		TextView tv_fg = (TextView) findViewById(R.id.tv_picturedetail_fg);
		tv_fg.setText(bundle.getString("style"));
		// 户型
		TextView tv_hx = (TextView) findViewById(R.id.tv_picturedetail_hx);
		tv_hx.setText(bundle.getString("house"));
		// 信息
		TextView tv_info = (TextView) findViewById(R.id.tv_picturedetail_info);
		tv_info.setText(bundle.getString("info"));
		myListView.setAdapter(new PictureDetailAdapter());

	}

	// 标题栏方法
	public void title() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(bundle.getString("name"));
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	class PictureDetailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A single row that describes the whole case.
			return 1;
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
				convertView = View.inflate(PictureDetailYLActivity.this, R.layout.picture_detail_list, null);
				mHolder.bt_ly = (Button) convertView.findViewById(R.id.bt_picturedetail_list_ly);
				mHolder.bt_good = (Button) convertView.findViewById(R.id.bt_picturedetail_list_good);
				mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_picturedetail_list_title);
				mHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_picturedetail_list_date);
				mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_picturedetail_list_content);
				mHolder.img_content = (ImageView) convertView.findViewById(R.id.img_picturedetail_list_content);
				mHolder.gridView = (GridView) convertView.findViewById(R.id.gv_picturedetail_list);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// The label is position plus one, so the only row reads 1楼.
			mHolder.tv_title.setText((position+1)+"楼");
			mHolder.tv_content.setText(info);
			mHolder.tv_date.setText("时间");
			mHolder.bt_ly.setVisibility(View.GONE);
			mHolder.bt_good.setVisibility(View.GONE);
			
			final List<String> listImgs = new ArrayList<String>();
			
			// Collects the images after the cover for the grid. Entries are compared by value, so
			// any entry equal to images[0] is left out: with {a, b, a, c} the grid gets {b, c}.
			if (images != null) {
				for (String s : images) {
					if(!s.equals(images[0])){
						listImgs.add(s);
					}
				}
			}
			if (images != null) {
				ImageLoader.getInstance().displayImage(images[0], mHolder.img_content, options);				
				// When nothing remains after the cover, the grid gets no adapter and shows
				// nothing.
				if (listImgs.size() != 0) {
					mHolder.gridView.setAdapter(new GvAdapter(listImgs));
				}
				mHolder.gridView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						Intent intents = new Intent(PictureDetailYLActivity.this, ImageBrowseAcitvity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArray("imgs", images);
						// The grid lists the images after the cover, so grid position 0 is sent as
						// index 1 of the full array.
						bundle.putInt("i", arg2+1);
						bundle.putString("name", name);
						bundle.putString("info", info);
						bundle.putString("proId", proId);
						bundle.putInt("type", type);
						intents.putExtras(bundle);
						startActivity(intents);
					}
				});
				mHolder.img_content.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intents = new Intent(PictureDetailYLActivity.this, ImageBrowseAcitvity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArray("imgs", images);
						// The large image is images[0], hence start index 0.
						bundle.putInt("i", 0);
						bundle.putString("name", name);
						bundle.putString("info", info);
						bundle.putString("proId", proId);
						bundle.putInt("type", type);
						intents.putExtras(bundle);
						startActivity(intents);
					}
				});
			}
			return convertView;
		}

	}

	class GvAdapter extends BaseAdapter {
		private List<String> list;

		GvAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// Caps the grid at three cells: 2 entries give 2, 5 entries give 3.
			return list.size() < 4 ? list.size() : 3;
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
			// Recycles the ImageView itself; no holder is needed because the cell is a single
			// view.
			if (convertView == null) {
				imageView = new ImageView(PictureDetailYLActivity.this);
				// Fixed 150-pixel cell height with centre crop, so thumbnails of any size fill
				// cells of equal size.
				imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 150));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			} else {
				imageView = (ImageView) convertView;
			}

			ImageLoader.getInstance().displayImage(list.get(position), imageView, options);
			return imageView;
		}
	}

	/**
	 * Caches the view lookups of picture_detail_list for recycled rows.
	 */
	private class ViewHolder {
		Button bt_ly;
		Button bt_good;
		TextView tv_title;
		TextView tv_date;
		TextView tv_content;
		ImageView img_content;
		GridView gridView;
	}
}
