/*
 * Form for creating a poem or editing an existing one; init() reads the "type" extra, and the
 * value 2 switches to edit mode with the text, type_id and id prefilled. The poem type is picked
 * in TypeListActivity, which sends its choice back through onActivityResult. Submit posts uid,
 * type and info to the update endpoint, with id when editing, or to the create endpoint otherwise.
 * fetchCode closes the screen on code 1 and otherwise shows the server's message.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.gson.Result;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;

public class CreatePoetryActivity extends Activity{
	EditText info;
	String content;
	TextView type_info;
	/**
	 * 0 means no type has been chosen; the create path refuses to submit in that state.
	 */
	int type_id = 0;
	UserService user;
	/**
	 * Launch mode taken from the "type" extra; 2 edits an existing poem and any other value
	 * creates one.
	 */
	int type;
	TextView title;
	int id;
	Gson gson;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.create_poetry);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		title = (TextView) findViewById(R.id.title_name);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		info = (EditText) findViewById(R.id.info);
		type_info = (TextView) findViewById(R.id.type);
		RelativeLayout type_list = (RelativeLayout) findViewById(R.id.typelist);
		type_list.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TypeListActivity.class);
				intent.putExtra("type", 7);
				// Passes the current type_id, so the list screen receives the existing selection.
				intent.putExtra("id", type_id); 
				startActivityForResult(intent,1001);
			}
		});
		TextView select = (TextView) findViewById(R.id.right_title);
		select.setText("提交");
		select.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The edit path skips the type_id check, because init() has already loaded type_id
				// from the extras.
				if(type == 2){
					Map<String, String> params = new HashMap<String, String>();
					HttpService httpService = HttpService.getInstance();
					params.put("uid", user.getUid()+"");
					params.put("type", type_id +"");
					System.out.println("type_id"+type_id);
					params.put("id", id+"");
					if(info.getText().toString().trim().equals("")){
						Toast.makeText(getApplicationContext(), "请填写诗歌内容!", Toast.LENGTH_SHORT).show();
					}else{
						params.put("info", info.getText().toString().trim());
						httpService.post(getApplicationContext(),"http://www.backend.example/decorate/index.php/poetry/update",params,new fetchCode());
					}
					
				}else{
					Map<String, String> params = new HashMap<String, String>();
					HttpService httpService = HttpService.getInstance();
					params.put("uid", user.getUid()+"");
					if(type_id == 0){
						Toast.makeText(getApplicationContext(), "请选择诗歌类型!", Toast.LENGTH_SHORT).show();
					}else{
						params.put("type", type_id+"");
						if(info.getText().toString().trim().equals("")){
							Toast.makeText(getApplicationContext(), "请填写诗歌内容!", Toast.LENGTH_SHORT).show();
						}else{
							params.put("info", info.getText().toString().trim());
							httpService.post(getApplicationContext(),"http://www.backend.example/decorate/index.php/poetry/create",params,new fetchCode());
						}
					}
				}
			}
		});
		// Runs after the listeners are set, since it fills the title and prefilled text that those
		// views show.
		init();
	}
	public void init(){
		Bundle bundle = getIntent().getExtras();
		gson = new Gson();
		// getInt returns 0 when "type" is absent, so that case takes the create branch.
		type = bundle.getInt("type");
		user = UserService.getInstance(getApplicationContext());
		// type 2 means editing an existing poem
		if(type == 2){
			title.setText("修改诗歌");
			content = bundle.getString("info");
			type_id = bundle.getInt("type_id");
			id = bundle.getInt("id");
			info.setText(content);
		}else{
			title.setText("新建诗歌");
			
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of 1001 changes the selection; any other result leaves type_id and
		// the label as they were.
		if(resultCode == 1001){
			type_id = data.getExtras().getInt("id");
			type_info.setText(data.getExtras().getString("name"));
		}
	}
	/**
	 * Parses the server reply; code 1 confirms and closes the form, and any other code keeps the
	 * form open and shows result.getMessage().
	 */
	public class fetchCode implements Response.Listener<String>{

		
		public void onResponse(String response) {
			Result result = gson.fromJson(response, new TypeToken<Result>(){}.getType());
			if(result.getCode() == 1){
				Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
}
