/*
 * Screen for writing a diary entry with a title, text, stage type and one photo, or for editing an
 * existing entry when started with toType 1 and an id. The photo comes from a content picker and
 * the stage from TypeListActivity; both return through onActivityResult into bimap and type_id. In
 * edit mode, fetch first fills the form from the server. submit then checks the fields and uploads
 * the form, plus the photo if one was picked, to either the create or the update endpoint.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Blog;
import net.it577.decorate.gson.Result;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.MyUtil;
import net.it577.decorate.util.UserService;

/**
 * 写日记；extra id 与 toType 1 时修改该日记
 */
public class CreateDiaryActivity extends Activity {
	/**
	 * Request code for the image picker. onActivityResult compares against it.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * Serves both as the request code and as the type extra, which makes TypeListActivity list
	 * stages (type 2).
	 */
	private static final int GET_TYPE = 2;
	private EditText et_name;
	private EditText et_info;
	private TextView tv_type;
	private ImageView img;
	/**
	 * Bitmap picked in this session. It stays null until a pick decodes, and it is the only image
	 * that gets uploaded.
	 */
	private Bitmap bimap;
	/**
	 * Id of the entry being edited. A null id means a new entry, which sends submit to the create
	 * URL and makes a photo required.
	 */
	private String id;
	/**
	 * Selected stage id. A value of 0 means none has been chosen and blocks submit.
	 */
	private int type_id = 0;
	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.create_diary);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_name = (EditText) findViewById(R.id.diary_name);
		et_info = (EditText) findViewById(R.id.diary_info);
		tv_type = (TextView) findViewById(R.id.diary_type_info);
		img = (ImageView) findViewById(R.id.img_diary);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
			}
		});
		RelativeLayout rl_type = (RelativeLayout) findViewById(R.id.diary_type);
		rl_type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", GET_TYPE);
				// The current selection is sent so the list can tick it.
				bundle.putInt("id", type_id);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_TYPE);
			}
		});
		TextView submit = (TextView) findViewById(R.id.right_title);
		submit.setText("提交");
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// toType 1 turns on edit mode. Any other value, or no extra at all, starts a new entry.
		if (getIntent().getIntExtra("toType", 0) == 1) {
			id = getIntent().getStringExtra("id");
			title.setText("修改日记");
			fetch();
		} else {
			title.setText("写日记");
		}
	}

	// 修改时先读出日记
	private void fetch() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		HttpService.getInstance().post(this, Constants.LOG_INFO, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The JSON is read into a ResultBean wrapping a Blog, whose fields fill the form
				// and set type_id.
				ResultBean<Blog> result = gson.fromJson(response, new TypeToken<ResultBean<Blog>>() {}.getType());
				Blog blog = result.getData();
				et_name.setText(blog.getName());
				et_info.setText(blog.getInfo());
				type_id = blog.getType();
				tv_type.setText(blog.getTypeInfo());
				// ImageLoader is initialised here, before its first use on this screen. It then
				// loads the cover URL into the photo view.
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
				ImageLoader.getInstance().displayImage(blog.getCover(), img);
			}
		});
	}

	private void submit() {
		// Inputs are trimmed, so a title or text made only of spaces counts as empty.
		String name = et_name.getText().toString().trim();
		String info = et_info.getText().toString().trim();
		if (name.equals("")) {
			Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT).show();
		} else if (info.equals("")) {
			Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT).show();
		} else if (type_id == 0) {
			Toast.makeText(getApplicationContext(), "请选择装修阶段", Toast.LENGTH_SHORT).show();
		} else if (bimap == null && id == null) {
			Toast.makeText(getApplicationContext(), "请上传照片!", Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// The numeric uid and type are sent as decimal text, because every parameter is a
			// string.
			params.put("uid", UserService.getInstance(getApplicationContext()).getUid() + "");
			params.put("name", name);
			params.put("info", info);
			params.put("type", type_id + "");
			Map<String, File> files = new HashMap<String, File>();
			if (bimap != null) {
				try {
					// The picked bitmap goes through compressBitmap with 400, 400 and is written
					// to diary.jpg, then uploaded under the key images[0]. If writing fails,
					// submit stops after a toast.
					files.put("images[0]", MyUtil.saveFile(MyUtil.compressBitmap(bimap, 400, 400), "diary.jpg"));
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			String url = Constants.LOG_CREATE;
			// With an id, the request goes to the update URL and carries the id. Otherwise it goes
			// to the create URL.
			if (id != null) {
				params.put("id", id);
				url = Constants.LOG_UPDATE;
			}
			HttpService.getInstance().addPutUploadFileRequest(this, url, files, params,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Result result = gson.fromJson(response, new TypeToken<Result>() {}.getType());
							// Code 1 means success and closes the screen. Any other code shows the
							// server's message.
							if (result.getCode() == 1) {
								Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}, null, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			// The chosen content URI is opened and decoded into bimap, which also becomes the
			// preview. An exception is only logged. If decoding returns null, bimap is null and
			// submit treats it as no photo.
			try (InputStream in = getContentResolver().openInputStream(data.getData())) {
				bimap = BitmapFactory.decodeStream(in);
				img.setImageBitmap(bimap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == GET_TYPE && resultCode == 1001) {
			type_id = data.getExtras().getInt("id");
			tv_type.setText(data.getExtras().getString("name"));
		}
	}
}
