/*
 * Runs a form that creates a new decoration project or edits an existing one, depending on the
 * "type" extra that init reads. In edit mode init posts the project id, and FetchData fills the
 * text fields, the five category ids and the cover image. Each of the five category rows opens
 * TypeListActivity for a result, and onActivityResult stores the returned id and label. The cover
 * comes from the gallery or the camera into the static bimap. Submit checks the fields in a fixed
 * order, uploads the compressed cover plus the shared params map to the create or update URL, and
 * fetchCode closes the screen when the server reports success.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.king.photo.util.PublicWay;
import com.king.photo.util.Res;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xzw.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Project;
import net.it577.decorate.gson.Result;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.MyUtil;
import net.it577.decorate.util.UserService;

/**
 * All state lives in fields written by click handlers, onActivityResult and the two response
 * listeners, and all of them run on the main thread.
 */
public class CreateProjectActivity extends Activity {
	private ImageLoaderConfiguration configuration;
	/**
	 * Set up again with a default configuration on every onCreate; used to load the stored cover
	 * in edit mode and cancelled when the user picks a new picture.
	 */
	private ImageLoader imageLoader;
	Project project;
	EditText info, project_address, project_name, project_size,
			company, designer, manager;
	Gson gson;
	RelativeLayout type, style, housetype, year, method;
	TextView type_info, style_info, housetype_info, year_info, method_info;
	private View parentView;
	private PopupWindow pop = null;
	private LinearLayout ll_popup;
	/**
	 * Fixed file name in the external storage root; the camera intent is told to write there, and
	 * the camera branch of onActivityResult reads the same path back.
	 */
	private static final String IMAGE_FILE_NAME = "myproject.jpg";
	/**
	 * Values 2 to 6 have two roles: each is sent as the "type" extra so TypeListActivity knows
	 * which list to show, and each is the request code that onActivityResult routes on.
	 */
	private static final int Get_TYPE = 2;
	private static final int GET_STYLE = 3;
	private static final int GET_HOUSETYPE = 4;
	private static final int GET_YEAR = 5;
	private static final int GET_METHOD = 6;
	/**
	 * Used only by photo(); its value is 1, the same as CAMERA_REQUEST_CODE, so a result from
	 * photo() lands in the camera branch of onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0x000001;

	private ImageView img_cover;
	private TextView title;
	/**
	 * The order matters: showDialog maps index 0 to the gallery and index 1 to the camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;

	/**
	 * 1 means create; any other value, including 0 when the extra is missing, means edit.
	 */
	int type_status = 0;
	UserService user;
	/**
	 * Static, so one bitmap is shared by every instance of this activity; onCreate clears it, so a
	 * new form starts without the last one's picture.
	 */
	public static Bitmap bimap = null;
	String name;

	/**
	 * One map is reused across submit taps, so each tap overwrites keys that an earlier, partly
	 * validated tap already put.
	 */
	Map<String, String> params = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView; its layout is attached
		// later with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		bimap = null;
		Res.init(this);
		PublicWay.activityList.add(this);

		parentView = getLayoutInflater().inflate(R.layout.create_project, null);
		setContentView(parentView);

		project_address = (EditText) this.findViewById(R.id.project_address);
		project_name = (EditText) this.findViewById(R.id.project_name);
		project_size = (EditText) this.findViewById(R.id.project_size);

		img_cover = (ImageView) this.findViewById(R.id.img_create_project);
		img_cover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}
		});

		configuration = ImageLoaderConfiguration.createDefault(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);

		// Opens MyPoetryActivity with code 1 under request 1005; a result code of 1005 copies its
		// "info" text into the description field.
		RelativeLayout rl_poetry=(RelativeLayout) this.findViewById(R.id.poetry);
		rl_poetry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it=new Intent(CreateProjectActivity.this, MyPoetryActivity.class);
				it.putExtra("code", 1);
				startActivityForResult(it, 1005);
			}
		});
		
		company = (EditText) this.findViewById(R.id.company);
		designer = (EditText) this.findViewById(R.id.designer);
		manager = (EditText) this.findViewById(R.id.manager);
		info = (EditText) this.findViewById(R.id.info);

		type_info = (TextView) this.findViewById(R.id.type_info);
		style_info = (TextView) this.findViewById(R.id.style_info);
		housetype_info = (TextView) this.findViewById(R.id.housetype_info);
		year_info = (TextView) this.findViewById(R.id.year_info);
		method_info = (TextView) this.findViewById(R.id.method_info);

		// Must run after setContentView, and title_name can only be found once the title layout is
		// attached.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);
		title = (TextView) findViewById(R.id.title_name);

		type = (RelativeLayout) this.findViewById(R.id.type);
		type.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						TypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", Get_TYPE);
				// Passes the currently chosen id, which is 0 when nothing is chosen yet; the other
				// four rows follow the same pattern with their own id field.
				bundle.putInt("id", type_id);
				intent.putExtras(bundle);
				startActivityForResult(intent, Get_TYPE);
			}
		});

		style = (RelativeLayout) this.findViewById(R.id.style);
		style.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						TypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", GET_STYLE);
				bundle.putInt("id", style_id);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_STYLE);
			}
		});

		housetype = (RelativeLayout) this.findViewById(R.id.housetype);
		housetype.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						TypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", GET_HOUSETYPE);
				bundle.putInt("id", house_id);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_HOUSETYPE);
			}
		});

		year = (RelativeLayout) this.findViewById(R.id.year);
		year.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						TypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", GET_YEAR);
				bundle.putInt("id", year_id);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_YEAR);
			}
		});

		method = (RelativeLayout) this.findViewById(R.id.method);
		method.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						TypeListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", GET_METHOD);
				bundle.putInt("id", method_id);
				intent.putExtras(bundle);
				startActivityForResult(intent, GET_METHOD);
			}
		});

		ImageView back = (ImageView) this.findViewById(R.id.back);
		user = UserService.getInstance(getApplicationContext());
		// 点击退出
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateProjectActivity.this.finish();
			}
		});

		TextView select = (TextView) this.findViewById(R.id.right_title);
		select.setText("提交");
		// Checks run in a fixed order, and the first one that fails shows a toast and stops. Only
		// when every check passes is a request sent.
		select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gson = new Gson();
				// The test compares the untrimmed text, so a field of only spaces passes and is
				// then stored trimmed, as an empty string.
				if (project_name.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入小区名称",
							Toast.LENGTH_SHORT).show();
				} else {
					params.put("name", project_name.getText().toString().trim());
					if (project_address.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), "请输入小区地址",
								Toast.LENGTH_SHORT).show();
					} else {
						params.put("address", project_address.getText()
								.toString().trim());
						if (project_size.getText().toString().equals("")) {
							Toast.makeText(getApplicationContext(), "请输入建筑面积",
									Toast.LENGTH_SHORT).show();
						} else {
							params.put("size", project_size.getText()
									.toString().trim());
							// An id of 0 means no choice was made; ids come from TypeListActivity
							// results or, in edit mode, from FetchData.
							if (type_id == 0) {
								Toast.makeText(getApplicationContext(),
										"请选择装修阶段", Toast.LENGTH_SHORT).show();
							} else {
								params.put("type", type_id + "");
								if (style_id == 0) {
									Toast.makeText(getApplicationContext(),
											"请选择装设计风格", Toast.LENGTH_SHORT)
											.show();
								} else {
									params.put("styleId", style_id + "");
									if (house_id == 0) {
										Toast.makeText(getApplicationContext(),
												"请选择房屋户型", Toast.LENGTH_SHORT)
												.show();
									} else {
										params.put("houseType", house_id + "");
										if (year_id == 0) {
											Toast.makeText(
													getApplicationContext(),
													"请选择建筑年代",
													Toast.LENGTH_SHORT).show();
										} else {
											params.put("yearId", year_id + "");
											if (method_id == 0) {
												Toast.makeText(
														getApplicationContext(),
														"请选择承包方式",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												params.put("method", method_id
														+ "");
												if (company.getText()
														.toString().equals("")) {
													Toast.makeText(
															getApplicationContext(),
															"请输入装修公司",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													params.put("company",
															company.getText()
																	.toString()
																	.trim());
													if (designer.getText()
															.toString()
															.equals("")) {
														Toast.makeText(
																getApplicationContext(),
																"请输入设计师名字 ",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														params.put(
																"designer",
																designer.getText()
																		.toString()
																		.trim());
														if (manager.getText()
																.toString()
																.equals("")) {
															Toast.makeText(
																	getApplicationContext(),
																	"请输入工长",
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															params.put(
																	"manager",
																	manager.getText()
																			.toString()
																			.trim());
															if (info.getText()
																	.toString()
																	.equals("")) {
																Toast.makeText(
																		getApplicationContext(),
																		"请输入描述",
																		Toast.LENGTH_SHORT)
																		.show();
															} else {
																params.put(
																		"info",
																		info.getText()
																				.toString()
																				.trim());
																// In edit mode bimap is filled only once the stored
																// cover has finished loading, so an early tap asks
																// for a photo.
																if (bimap == null) {
																	Toast.makeText(
																			getApplicationContext(),
																			"请上传照片!",
																			Toast.LENGTH_SHORT)
																			.show();
																} else {

																	Map<String, File> files = new HashMap<String, File>();
																	// bimap itself is replaced by the compressed copy,
																	// so a second submit compresses the already reduced
																	// bitmap again.
																	bimap = MyUtil
																			.compressBitmap(
																					bimap,
																					400,
																					400);
																	try {
																		File file = MyUtil
																				.saveFile(
																						bimap,
																						"cover.jpg");
																		// The server receives the saved cover under the
																		// field name "images[0]".
																		files.put(
																				"images[0]",
																				file);

																	} catch (IOException e) {
																		e.printStackTrace();
																		Toast.makeText(getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
																		// Returning here means no request is sent if the
																		// cover could not be written to a file.
																		return;
																	}

																	// Create sends only uid with the form fields. Update
																	// also sends productId, the id received through the
																	// intent, and goes to the update URL.
																	if (type_status == 1) {
																		UserService user = UserService
																				.getInstance(getApplicationContext());
																		params.put(
																				"uid",
																				user.getUid()
																						+ "");
																		HttpService service = HttpService
																				.getInstance();
																		// Only a success listener is passed; both trailing
																		// arguments are null.
																		service.addPutUploadFileRequest(
																				CreateProjectActivity.this,
																				"http://www.app-host.example/decorate/index.php/project/create",
																				files,
																				params,
																				new fetchCode(),
																				null,
																				null);
																	} else {
																		HttpService service = HttpService
																				.getInstance();
																		UserService user = UserService
																				.getInstance(getApplicationContext());
																		params.put(
																				"uid",
																				user.getUid()
																						+ "");
																		params.put(
																				"productId",
																				id);
																		service.addPutUploadFileRequest(
																				CreateProjectActivity.this,
																				"http://www.app-host.example/decorate/index.php/project/update",
																				files,
																				params,
																				new fetchCode(),
																				null,
																				null);
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}

						}
					}
				}
			}
		});
		// Must come after every view is found, because init sets the title and FetchData writes
		// into the form fields.
		init();
	}

	String id;
	/**
	 * These five fields hold the chosen category ids; 0 means unset, and the submit checks rely on
	 * that.
	 */
	int type_id = 0;
	int style_id = 0;
	int house_id = 0;
	int year_id = 0;
	int method_id = 0;

	/**
	 * Needs the launching intent to carry extras; getExtras returns null when it has none, and the
	 * getInt call would then fail.
	 */
	public void init() {
		Bundle bundle = getIntent().getExtras();
		type_status = bundle.getInt("type");
		if (type_status == 1) {
			title.setText("新建项目");

		} else {
			id = bundle.getString("id");
			// gson has to be set here, because FetchData parses with this field and the submit
			// handler has not run yet.
			gson = new Gson();
			HttpService service = HttpService.getInstance();
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", id);
			// The response comes back to FetchData, which fills the form; until then the fields
			// stay empty.
			service.post(getApplicationContext(),
					"http://www.app-host.example/decorate/index.php/project/info",
					param, new FetchData());

		}
	}

	/**
	 * Each choice starts a separate activity for a result, and onActivityResult tells them apart
	 * by IMAGE_REQUEST_CODE or CAMERA_REQUEST_CODE.
	 */
	private void showDialog() {

		new AlertDialog.Builder(this).setTitle("选择图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
						}
							break;
						case 1: {

							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可以用，可用进行存储
							if (Tools.hasSdcard()) {

								// Without external storage no output file is given, and the camera
								// branch of onActivityResult then shows a toast instead of
								// decoding a picture.
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												IMAGE_FILE_NAME)));
							}

							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
						}
							break;
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	public String getString(String url) {
		String finalString = null;

		if (url == null) {
			finalString = "";
		}

		else {
			for (int i = url.length() - 1; i > 0; i--) {
				char part = url.charAt(i);
			}

		}

		return finalString;
	}

	/**
	 * Starts the camera without EXTRA_OUTPUT, so the camera branch decodes whatever file is
	 * already at IMAGE_FILE_NAME.
	 */
	public void photo() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes 0 and 1 are for images, 2 to 6 for category lists, and 1005 for the
		// description text; any other code is ignored.
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// the picked image wins over a cover still loading
				imageLoader.cancelDisplayTask(img_cover);
				Uri uri = data.getData();
				Log.e("uri", uri.toString());
				ContentResolver cr = this.getContentResolver();
				try (InputStream in = cr.openInputStream(uri)) {
					// Keeps the full decoded bitmap; submit scales it down only when the form is
					// sent.
					bimap = BitmapFactory.decodeStream(in);
					img_cover.setImageBitmap(bimap);
				} catch (Exception e) {
					Log.e("Exception", e.getMessage(), e);
				}
			}
			break;
		// Once the camera reports RESULT_OK, this branch decodes the fixed file on external storage,
		// which is where the camera was told to write. A cancelled camera leaves the cover as it was.
		case CAMERA_REQUEST_CODE:
			if (resultCode != RESULT_OK) {
				break;
			}
			imageLoader.cancelDisplayTask(img_cover);
			if (Tools.hasSdcard()) {
				File tempFile = new File(
						Environment.getExternalStorageDirectory() + "/"
								+ IMAGE_FILE_NAME);
				Bitmap bm = BitmapFactory.decodeFile(tempFile.toString());
				// Unlike a gallery pick, the camera picture is reduced through
				// MyUtil.thumbnailBitmap right away.
				bimap = MyUtil.thumbnailBitmap(bm);
				img_cover.setImageBitmap(bimap);
			} else {
				Toast.makeText(getApplicationContext(), "未找到存储卡，无法存储照片！",
						Toast.LENGTH_LONG).show();
			}
			break;
		case Get_TYPE:
			// TypeListActivity reports a choice with result code 1001; any other code, such as a
			// cancel, keeps the earlier id and label.
			if (resultCode == 1001) {
				type_id = data.getExtras().getInt("id");
				name = data.getExtras().getString("name");
				type_info.setText(name);
			}
			break;
		case GET_STYLE:
			if (resultCode == 1001) {
				style_id = data.getExtras().getInt("id");
				name = data.getExtras().getString("name");
				style_info.setText(name);
			}
			break;
		case GET_HOUSETYPE:
			if (resultCode == 1001) {
				house_id = data.getExtras().getInt("id");
				name = data.getExtras().getString("name");
				housetype_info.setText(name);
			}
			break;
		case GET_YEAR:
			if (resultCode == 1001) {
				year_id = data.getExtras().getInt("id");
				name = data.getExtras().getString("name");
				year_info.setText(name);
			}
			break;
		case GET_METHOD:
			if (resultCode == 1001) {
				method_id = data.getExtras().getInt("id");
				name = data.getExtras().getString("name");
				method_info.setText(name);
			}
			break;
		case 1005:
			if (resultCode == 1005) {
				// The description field is overwritten with the returned text rather than appended
				// to.
				info.setText(data.getStringExtra("info"));
			}
			break;
		default:
			break;
		}
	}

	// 初始化获取产品详情
	public class FetchData implements Listener<String> {
		@Override
		public void onResponse(String response) {
			// Reads the response as a ResultBean wrapping one Project and fills each field from
			// it.
			ResultBean<Project> resultBean = gson.fromJson(response,
					new TypeToken<ResultBean<Project>>() {
					}.getType());
			project = resultBean.getData();
			title.setText(project.getName());
			project_name.setText(project.getName());
			project_address.setText(project.getAddress());
			project_size.setText(project.getSize());
			company.setText(project.getCompany());
			designer.setText(project.getDesigner());
			manager.setText(project.getManager());

			type_info.setText(project.getTypeInfo());
			style_info.setText(project.getStyleInfo());
			housetype_info.setText(project.getHouseTypeInfo());
			year_info.setText(project.getYearInfo());
			method_info.setText(project.getMethodInfo());
			info.setText(project.getInfo());

			// Restoring the ids lets an edit pass the submit checks without choosing each category
			// again.
			type_id = project.getType();
			style_id = project.getStyleId();
			house_id = project.getHouseType();
			year_id = project.getYearId();
			method_id = project.getMethod();
			// An empty cover URL or a failed load shows the launcher icon; the result is cached on
			// disc but not in memory.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.ic_launcher)
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.cacheInMemory(false).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader.displayImage(project.getCover(), img_cover, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Once the cover has loaded, this copies it into bimap, so an edit without picking
					// a new image still passes the null check in submit.
					BitmapDrawable drawable = (BitmapDrawable) img_cover.getDrawable();
					bimap = drawable.getBitmap();
				}
			});

		}
	}

	/**
	 * Only code 1 shows the success toast and finishes the activity; any other code leaves the
	 * form open with no message.
	 */
	public class fetchCode implements Listener<String> {
		@Override
		public void onResponse(String response) {
			// Uses the gson created in the submit handler, which always runs before this request
			// is sent.
			Result result = gson.fromJson(response, new TypeToken<Result>() {
			}.getType());
			if (result.getCode() == 1) {
				Toast.makeText(getApplicationContext(), "提交成功",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
