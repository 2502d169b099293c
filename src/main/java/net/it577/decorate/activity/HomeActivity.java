/*
 * Hosts the main screen, where a radio group switches a home fragment and a personal fragment
 * within one container. The title bar's right-hand button and heading change with the selected
 * tab. onCreate initialises the image loader, wires the title and bottom-button popups, requests
 * app settings from the server and may show a one-time help prompt. init saves the server's
 * service uid into the user-details preferences, and pop compares the logged-in user with
 * UserService's service uid before opening a chat with that account. The bottom button's popup
 * offers complaint, theme, diary and picture shortcuts, the first three gated on login.
 */
package net.it577.decorate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Type;

import net.it577.decorate.R;
import net.it577.decorate.entity.Setting;
import net.it577.decorate.fragment.HomeFragment;
import net.it577.decorate.fragment.PersonalFragment;
import net.it577.decorate.fragment.PictureActivity;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;

public class HomeActivity extends FragmentActivity {

	/**
	 * Home is created in onCreate and personal on first selection; after that, tabs switch with
	 * hide and show, so each fragment instance is kept.
	 */
	private HomeFragment homeFragment;
	private PersonalFragment personalFragment;
	private RadioGroup radioGroup;
	private TextView tv_titlerl;
	private TextView tv_titlename;
	private ImageView img_dds;
	private ImageLoaderConfiguration configuration;
	/**
	 * Settings parsed by init; set only once the response arrives.
	 */
	Setting data;
	Gson gson;

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// 图片下载配置
		configuration = ImageLoaderConfiguration
				.createDefault(getApplicationContext());
		// ImageLoader is a process-wide singleton and must be initialised before any image is
		// displayed through it.
		ImageLoader.getInstance().init(configuration);
		tv_titlename = (TextView) findViewById(R.id.tv_titlehome_name);
		tv_titlerl = (TextView) findViewById(R.id.tv_titlehome_rl);
		tv_titlerl.setText("     ");
		tv_titlerl.setBackgroundResource(R.drawable.smile);
		tv_titlerl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until a tab change rewires it, the title button opens the supervision popup with
				// no login check.
				pop(v);
			}
		});

		img_dds = (ImageView) findViewById(R.id.img_home_dds);
		img_dds.setOnClickListener(new DDSOnClick());

		tv_titlename.setText("爱家日记");
		radioGroup = (RadioGroup) findViewById(R.id.rg_home);
		// check() runs before the listener is attached, so the initial selection triggers no
		// transaction; the home fragment is placed directly below instead.
		radioGroup.check(R.id.rbt_home);
		initFragment(homeFragment = new HomeFragment());
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each change builds one transaction that hides the other tab's fragment and shows
				// or adds the selected one, committed at the end.
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				switch (checkedId) {
				case R.id.rbt_home:
					if (homeFragment != null) {
						transaction.hide(personalFragment);
						transaction.show(homeFragment);
					} else {
						homeFragment = new HomeFragment();
						transaction.add(R.id.home_fl_content, homeFragment);
					}
					tv_titlerl.setText("     ");
					tv_titlerl.setBackgroundResource(R.drawable.icon_mic);
					// On the home tab the title button requires login before opening the
					// supervision popup.
					tv_titlerl.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!UserService.getInstance(getApplicationContext()).isLogin()) {
								Intent intent = new Intent(HomeActivity.this,
										LogActivity.class);
								startActivity(intent);
							} else {
								pop(v);
							}
						}
					});
					tv_titlename.setText("爱家日记");
					break;
				case R.id.rbt_personal:
					if (personalFragment != null) {
						transaction.hide(homeFragment);
						transaction.show(personalFragment);
					} else {
						personalFragment = new PersonalFragment();
						transaction.hide(homeFragment);
						transaction.add(R.id.home_fl_content, personalFragment);
					}
					tv_titlerl.setText("  预约 ");
					// On the personal tab the title button opens the booking screen instead.
					tv_titlerl.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(HomeActivity.this,
									OrderActivity.class);
							startActivity(intent);
						}
					});
					tv_titlename.setText("个人中心");
					// Clears the icon background set for the home tab, so only the text shows.
					tv_titlerl.setBackgroundResource(0);
					break;
				}
				transaction.commit();
			}

		});
		init();
		// aler writes only=1 to the user-details preferences, so this prompt appears when
		// UserService reports 0.
		if (UserService.getInstance(this).getOnly() == 0) {
			aler();
		}
	}
	
	/**
	 * Uses replace, so the container holds only f; later tab switches add the second fragment
	 * alongside it.
	 */
	public void initFragment(Fragment f) {
		// 获得Fragment处理者
				FragmentManager fm = getSupportFragmentManager();
				// 开启事务
				FragmentTransaction transaction = fm.beginTransaction();
				// 添加初始化Fragment
				transaction.replace(R.id.home_fl_content, f);
				// 提交事务
				transaction.commit();
	}

	/**
	 * Shows a bottom popup with online supervision, hotline and cancel buttons, dimming the window
	 * to 70% opacity until it is dismissed.
	 */
	public void pop(View v) {
		View contentView = LayoutInflater.from(HomeActivity.this).inflate(
				R.layout.pop_my_diary, null);

		Button qr = (Button) contentView.findViewById(R.id.pop_qr);
		qr.setText("在线监理");
		Button yl = (Button) contentView.findViewById(R.id.pop_yl);
		yl.setText("400监理热线");
		Button qx = (Button) contentView.findViewById(R.id.pop_qx);

		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// A background drawable is set so the focusable popup is dismissed by outside touches and
		// the back key.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Restores full opacity, undoing the dim applied when the popup opened.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});

		popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		qr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserService user = net.it577.decorate.util.UserService
						.getInstance(getApplicationContext());
				// empty until setting/appData has answered: no user is the service account then
				int uid = user.getServiceUid().equals("") ? 0 : Integer.parseInt(user.getServiceUid());
				// Login is checked first; the service account itself is refused, and a chat also
				// needs the chat SDK's login, otherwise the login screen opens.
				if (!user.isLogin()) {
					Intent intent = new Intent(getApplicationContext(),
							LogActivity.class);
					startActivity(intent);
				} else {
				
					// Example: if the service uid is "25" and the user's uid is 25, the toast
					// shows and no chat starts.
					if(user.getUid()==uid){
						Toast.makeText(getApplicationContext(), "不能和自己沟通", Toast.LENGTH_SHORT).show();
					}else{
						if (!DemoHXSDKHelper.getInstance().isLogined()) {
							Intent intent = new Intent(getApplicationContext(),
									LogActivity.class);
							startActivity(intent);
							return;
						} else {
							// Opens the chat with the service account, passing its uid as userId
							// and a fixed display name.
							startActivity(new Intent().setClass(
									HomeActivity.this, ChatActivity.class)
									.putExtra("username", "客服")
									.putExtra("userId", user.getServiceUid()));
						}
						
					}
					
					// Reached after the self-check or after starting the chat; the early return
					// for a missing chat login leaves the popup open.
					popupWindow.dismiss();
				}
			}
		});

		yl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL dials straight away rather than opening the dialer, and it needs the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:4000000000"));
				startActivity(intent);

				popupWindow.dismiss();
			}
		});

		qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Requests app settings with no parameters and keeps the parsed result in data.
	 */
	public void init() {
		gson = new Gson();
		HttpService service = HttpService.getInstance();
		service.post(getApplicationContext(),
				"http://www.decorate.example/decorate/index.php/setting/appData",
				null, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Type jsonType = new TypeToken<ResultBean<Setting>>() {
						}.getType();
						ResultBean<Setting> resultBean = gson.fromJson(
								response, jsonType);
						data = resultBean.getData();
						SharedPreferences settings = getSharedPreferences(
								Constants.USER_DETAILS, 0);
						SharedPreferences.Editor editor = settings.edit();
						// commit writes synchronously, so the uid is persisted before onResponse
						// returns.
						editor.putString("serviceUid", data.getServiceUid());
						editor.commit();

					}
				});
	}

	/**
	 * 弹出用户第一次进入应用框
	 */
	private void aler() {
		// Marks the prompt as shown before displaying it, so it is not repeated even if the user
		// leaves without choosing.
		SharedPreferences settings = getSharedPreferences(Constants.USER_DETAILS,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("only", 1);
		editor.commit();
		// The positive button opens HelpActivity; the negative button only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新手必读");
		builder.setMessage("您也可以稍后从个人中心->新手必读查看");
		builder.setPositiveButton("立即查看",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(HomeActivity.this,
								HelpActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("跳过", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Opens a small popup centred above the bottom button and swaps the button image while the
	 * popup is open.
	 */
	@SuppressWarnings("deprecation")
	class DDSOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {

			View contentView = LayoutInflater.from(HomeActivity.this).inflate(
					R.layout.home_pop, null);

			final PopupWindow popupWindow = new PopupWindow(contentView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

			// measure(0, 0) passes UNSPECIFIED specs for both axes, giving the content's natural
			// size before it is shown; the position math below needs that size.
			contentView.measure(0, 0);
			popupWindow.setTouchable(true);

			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.color.transparent));
			int popupWidth = contentView.getMeasuredWidth();
			int popupHeight = contentView.getMeasuredHeight();
			int[] location = new int[2];

			v.getLocationOnScreen(location);

			img_dds.setImageDrawable(getResources().getDrawable(
					R.drawable.dds_l));
			// Centres the popup horizontally on v with its bottom edge at v's top; e.g. v at
			// x=300, 100 wide, and a popup 200 wide gives x = 300 + 50 - 100 = 250.
			popupWindow
					.showAtLocation(v, Gravity.NO_GRAVITY, location[0]
							+ v.getWidth() / 2 - popupWidth / 2, location[1]
							- popupHeight);
			popupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					// Restores the normal button image when the popup closes.
					img_dds.setImageDrawable(getResources().getDrawable(
							R.drawable.dds_b));
				}
			});

			TextView tv_qbz = (TextView) contentView
					.findViewById(R.id.tv_home_pop_qbz);
			tv_qbz.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The complaint option requires login; otherwise the login screen opens.
					if (!UserService.getInstance(HomeActivity.this)
							.isLogin()) {
						Intent intent = new Intent(HomeActivity.this,
								LogActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(HomeActivity.this,
								ComplainActivity.class);
						startActivity(intent);
					}
				}
			});

			TextView tv_hzt = (TextView) contentView
					.findViewById(R.id.tv_home_pop_hzt);
			tv_hzt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
						if (!UserService.getInstance(
								HomeActivity.this).isLogin()) {
							Intent intent = new Intent(HomeActivity.this,
									LogActivity.class);
							// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
							// LogActivity in the task rather than stacking another copy.
							intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(HomeActivity.this,
									ThemeActivity.class);
							// The theme screen is started for a result with request code 1002.
							startActivityForResult(intent, 1002);
						}
				
				}
			});

			TextView tv_xrj = (TextView) contentView
					.findViewById(R.id.tv_home_pop_xrj);
			tv_xrj.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!UserService.getInstance(HomeActivity.this)
							.isLogin()) {
						Intent intent = new Intent(HomeActivity.this,
								LogActivity.class);
						intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {						
						Intent intent = new Intent(HomeActivity.this,
								CreateDiaryActivity.class);
						startActivity(intent);
					}
				}
			});

			TextView tv_asp = (TextView) contentView
					.findViewById(R.id.tv_home_pop_asp);
			tv_asp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this,
							PictureActivity.class);
					startActivity(intent);
					// Of the four options, only the picture shortcut dismisses the popup itself.
					popupWindow.dismiss();
				}
			});

		}
	}
}
