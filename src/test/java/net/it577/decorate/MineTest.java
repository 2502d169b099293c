/*
 * Robolectric tests for the personal-centre screens. Each test logs in, builds a screen with
 * start, drives its views by clicks, and polls with waitFor until the asynchronous answers arrive.
 * It then checks toasts, the intents the screen started, result codes, and the backend's data read
 * back through ask. Robolectric does not pass results between the activities built here, so every
 * picker is run as its own activity and its result is handed back with receiveResult. Toasts,
 * popups and dialogs are read as the latest ones of the whole application, so each check must
 * follow the action that produced them.
 */
package net.it577.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.activity.CreateDiaryActivity;
import net.it577.decorate.activity.CreatePoetryActivity;
import net.it577.decorate.activity.CreateProjectActivity;
import net.it577.decorate.activity.HomeDetailActivity;
import net.it577.decorate.activity.MyDiaryActivity;
import net.it577.decorate.activity.MyPoetryActivity;
import net.it577.decorate.activity.PictureDetailYLActivity;
import net.it577.decorate.activity.TypeListActivity;
import net.it577.decorate.entity.Blog;
import net.it577.decorate.entity.Poetry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Personal centre: my diaries, my poems, the poem, project and diary forms, the type picker. */
public class MineTest extends AppTest {

	@Test
	public void myDiary() throws Exception {
		login(102);
		MyDiaryActivity own = start(MyDiaryActivity.class, new Intent());
		ListView lv = (ListView) own.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		// Position 0 is the list's header, so position 1 holds the first diary.
		assertEquals("阳光花园·软装进场", ((Blog) lv.getItemAtPosition(1)).getName());
		// In normal mode the popup's pop_qr button opens the detail screen with the row's diary
		// id.
		tapRow(lv, 1).findViewById(R.id.pop_qr).performClick(); // 查看分享
		assertEquals("118", started(own, HomeDetailActivity.class).getStringExtra("id"));
		tapRow(lv, 2).findViewById(R.id.pop_yl).performClick();
		Intent edit = started(own, CreateDiaryActivity.class);
		// Both extras are joined into one string so that a single assertion reports the id and
		// toType together.
		assertEquals("151 1", edit.getStringExtra("id") + " " + edit.getIntExtra("toType", 0));
		// deleted with page 2 shown: page 1 again, without it
		more(lv, 12);
		// Row 1 is deleted while 12 rows show. The list must drop back to page 1 with 10 rows, and
		// the old row 2 (151) must now sit at position 1.
		tapRow(lv, 1).findViewById(R.id.pop_qx).performClick();
		waitFor(() -> "删除成功".equals(toast()) && rows(lv) == 10 && "151".equals(((Blog) lv.getItemAtPosition(1)).getId()));
		assertEquals(0, ask("log/info", "id", "152").getInt("code"));

		// pick mode, as PictureDetailActivity starts it; the system tab: everyone's diaries with 4+ images
		Bundle caseInfo = new Bundle();
		caseInfo.putString("name", "北欧两居");
		// The type extra 1 together with a bundle puts the screen in pick mode, and the bundle is
		// passed on to the preview.
		MyDiaryActivity pick = start(MyDiaryActivity.class, new Intent().putExtra("type", 1).putExtra("bundle", caseInfo));
		ListView plv = (ListView) pick.findViewById(R.id.lv);
		waitFor(() -> rows(plv) == 10);
		// Waits a fixed second, so that a late page-1 answer cannot overwrite the system tab's
		// rows after the switch.
		settle();
		((RadioGroup) pick.findViewById(R.id.rg_defailt)).getChildAt(1).performClick(); // 系统
		waitFor(() -> "160".equals(((Blog) plv.getItemAtPosition(1)).getId()));
		// Each answer installs a new item-click listener. A different listener therefore shows
		// that the refresh was answered, even when the rows look the same.
		Object answered = plv.getOnItemClickListener();
		pullDown(plv); // a refresh there stays on the system's diaries
		idle(2000);
		waitFor(() -> plv.getOnItemClickListener() != answered);
		assertEquals("160", ((Blog) plv.getItemAtPosition(1)).getId());
		tapRow(plv, 1).findViewById(R.id.pop_yl).performClick();
		Intent preview = started(pick, PictureDetailYLActivity.class);
		assertEquals("北欧两居", preview.getBundleExtra("bundle").getString("name"));
		assertEquals(5, preview.getStringArrayExtra("images").length);
		tapRow(plv, 1).findViewById(R.id.pop_qr).performClick();
		// In pick mode pop_qr finishes the screen with result code 1003 and sends back the row's
		// id and name.
		assertEquals(1003, shadowOf(pick).getResultCode());
		assertEquals("160 " + ((Blog) plv.getItemAtPosition(1)).getName(),
				result(pick).getStringExtra("id") + " " + result(pick).getStringExtra("name"));
		assertTrue(pick.isFinishing());
	}

	@Test
	public void myPoetry() throws Exception {
		login(102);
		ActivityController<MyPoetryActivity> screen = Robolectric.buildActivity(MyPoetryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyPoetryActivity.class)).setup();
		MyPoetryActivity a = screen.get();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		settle();
		assertEquals("旧屋新颜，一如初见。", ((Poetry) lv.getItemAtPosition(1)).getInfo());
		// Rows come fresh from the adapter. The my marker shows on row 1 and is gone on row 5.
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.my).getVisibility());
		assertEquals(View.GONE, row(lv, 5).findViewById(R.id.my).getVisibility());
		// with page 2 shown, coming back from another screen and a delete each show page 1 again
		more(lv, 13);
		// Pause and resume count as coming back from another screen, and the list must reload page
		// 1 with 10 rows.
		screen.pause().resume();
		waitFor(() -> rows(lv) == 10);
		more(lv, 13);
		tapRow(lv, 1).findViewById(R.id.edit_project).performClick();
		// Deleting goes through a confirmation dialog, and its positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(toast()) && rows(lv) == 10);
		// 13 rows minus the deleted poem leaves 12 once page 2 is loaded again.
		more(lv, 12); // and another type starts at its page 1
		// tab 美国 (type 2): the user's poem and the system's, not another user's
		((RadioGroup) a.findViewById(R.id.rg_defailt)).getChildAt(1).performClick();
		waitFor(() -> rows(lv) == 4 && ((Poetry) lv.getItemAtPosition(1)).getId() == 249);
		// The item is clicked directly, with no popup, on the system's poem, and the only effect
		// is the refusal toast.
		lv.performItemClick(row(lv, 2), 2, 0);
		assertEquals("系统诗歌无法操作", toast());
		tapRow(lv, 1).findViewById(R.id.view_project).performClick();
		Intent edit = started(a, CreatePoetryActivity.class);
		// The edit intent carries update type 2, the poem id, its type_id and its text, the same
		// extras that createPoetry uses to open the form in edit mode.
		assertEquals("2 249 2 装修虽累，心里甜。", edit.getIntExtra("type", 0) + " " + edit.getIntExtra("id", 0) + " "
				+ edit.getIntExtra("type_id", 0) + " " + edit.getStringExtra("info"));
		tapRow(lv, 1).findViewById(R.id.edit_project).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(toast()) && rows(lv) == 3);
		// The backend's list for this user and type now holds 3 poems, matching the 3 rows left.
		assertEquals(3, ask("poetry/list", "uid", "102", "type", "2").getJSONArray("data").length());

		// pick mode, as the home feed starts it: the poem goes back with the row's item
		MyPoetryActivity pick = start(MyPoetryActivity.class, new Intent().putExtra("code", 1).putExtra("item", 3));
		ListView plv = (ListView) pick.findViewById(R.id.lv);
		waitFor(() -> rows(plv) == 10);
		plv.performItemClick(row(plv, 1), 1, 0);
		assertEquals(1005, shadowOf(pick).getResultCode());
		assertEquals("3 慢慢来，比较快。", result(pick).getIntExtra("item", -1) + " " + result(pick).getStringExtra("info"));
		assertTrue(pick.isFinishing());
	}

	@Test
	public void createPoetry() throws Exception {
		login(102);
		// Type 1 opens an empty form for a new poem.
		CreatePoetryActivity a = start(CreatePoetryActivity.class, new Intent().putExtra("type", 1));
		assertEquals("新建诗歌", text(a, R.id.title_name));
		// The form checks the type first and the content second, and each check refuses with its
		// own toast.
		submit(a, "请选择诗歌类型!");
		a.findViewById(R.id.typelist).performClick();
		// Opens the poem-type picker (type 7) with nothing marked (id 0).
		pick(a, 7, 0, "欧洲");
		assertEquals("欧洲", text(a, R.id.type));
		submit(a, "请填写诗歌内容!");
		type(a, R.id.info, "窗明几净，心也亮堂。");
		sent(a);
		// The new poem is the first entry in the type 3 list.
		JSONObject made = ask("poetry/list", "uid", "102", "type", "3").getJSONArray("data").getJSONObject(0);
		assertEquals("102 窗明几净，心也亮堂。", fields(made, "uid", "info"));

		// update, with the extras of MyPoetryActivity's edit button
		Intent edit = new Intent().putExtra("type", 2).putExtra("id", 250).putExtra("type_id", 3).putExtra("info", "慢慢来，比较快。");
		CreatePoetryActivity b = start(CreatePoetryActivity.class, edit);
		assertEquals("修改诗歌 慢慢来，比较快。", text(b, R.id.title_name) + " " + text(b, R.id.info));
		type(b, R.id.info, "慢慢来，才更快。");
		sent(b);
		// Poem 250 follows the poem just made at index 0.
		JSONObject updated = ask("poetry/list", "uid", "102", "type", "3").getJSONArray("data").getJSONObject(1);
		assertEquals("250 慢慢来，才更快。", fields(updated, "id", "info"));

		// another user's poem: the backend refuses, the form stays
		CreatePoetryActivity c = start(CreatePoetryActivity.class, edit.putExtra("id", 252).putExtra("type_id", 1));
		c.findViewById(R.id.right_title).performClick();
		waitFor(() -> "只能操作自己的诗歌".equals(toast()));
		assertFalse(c.isFinishing());
	}

	@Test
	public void createProject() throws Exception {
		// Mounted external storage lets the camera output be placed there, as camera() checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under the media authority so that the screen's file-to-Uri
		// request gets an answer.
		MediaScanner media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		login(114);
		CreateProjectActivity a = start(CreateProjectActivity.class, new Intent().putExtra("type", 1));
		assertEquals("新建项目", text(a, R.id.title_name));
		fill(a, true);
		assertEquals("北欧", text(a, R.id.style_info));
		submit(a, "请输入描述");
		// the description from a poem
		a.findViewById(R.id.poetry).performClick();
		// The poetry button starts the poem list for a result with request code 1005.
		IntentForResult poems = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1005, poems.requestCode);
		// The picker runs on the exact intent the form started, so it sees the form's pick-mode
		// extras.
		MyPoetryActivity poetry = start(MyPoetryActivity.class, poems.intent);
		ListView plv = (ListView) poetry.findViewById(R.id.lv);
		waitFor(() -> rows(plv) == 9);
		plv.performItemClick(row(plv, 1), 1, 0);
		// Robolectric does not route results between built activities, so the picker's code and
		// intent are delivered by hand.
		shadowOf(a).receiveResult(poems.intent, shadowOf(poetry).getResultCode(), result(poetry));
		assertEquals("炉火正旺，岁月安然。", text(a, R.id.info));
		submit(a, "请上传照片!");
		// the cover from the gallery
		a.findViewById(R.id.img_create_project).performClick();
		// Item 0 of the cover dialog is the gallery, and item 1 is the camera (see camera()).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		gallery(a);
		sent(a);
		// The id of the new project is read from the user's projectId.
		String id = ask("user/info", "uid", "114").getJSONObject("data").getString("projectId");
		JSONObject made = ask("project/info", "id", id).getJSONObject("data");
		assertEquals("翠湖小区 水电 北欧 两室 2010年以后 半包 工长钱 炉火正旺，岁月安然。", fields(made, "name", "typeInfo",
				"styleInfo", "houseTypeInfo", "yearInfo", "methodInfo", "manager", "info"));
		// The cover is the 40x30 gallery image, uploaded at its own width.
		assertEquals(40, served(made.getString("cover")).getWidth());
		// a new form starts without that picture
		long threads = volleyThreads();
		CreateProjectActivity n = start(CreateProjectActivity.class, new Intent().putExtra("type", 1));
		fill(n, false);
		type(n, R.id.info, "新家");
		// The photo refusal shows that the new form did not inherit the previous cover.
		submit(n, "请上传照片!");

		// edit: the form comes filled, the picker marks the current style; a cancelled camera keeps the
		// cover, which goes up as loaded (320 wide)
		login(102);
		CreateProjectActivity b = start(CreateProjectActivity.class, new Intent().putExtra("id", "118"));
		ImageView cover = (ImageView) b.findViewById(R.id.img_create_project);
		// Waits both for the loaded name and for the old cover to be drawn 320 wide.
		waitFor(() -> "阳光花园".equals(text(b, R.id.project_name))
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 320);
		assertEquals("软装 工长赵", text(b, R.id.type_info) + " " + text(b, R.id.manager));
		b.findViewById(R.id.style).performClick();
		// The style picker is type 3 and is opened with the current style id 1, so row 0 must be
		// marked and row 1 not.
		TypeListActivity styles = pick(b, 3, 1, "中式");
		assertTrue(marked(styles, 0) && !marked(styles, 1));
		// A cancelled camera result must leave the loaded cover in place.
		shadowOf(b).receiveResult(camera(b, media).intent, Activity.RESULT_CANCELED, null);
		sent(b);
		JSONObject updated = ask("project/info", "id", "118").getJSONObject("data");
		assertEquals("阳光花园 中式", fields(updated, "name", "styleInfo"));
		assertEquals(320, served(updated.getString("cover")).getWidth());
		assertEquals(threads, volleyThreads()); // uploads share one queue too
		// the cover from the camera
		CreateProjectActivity c = start(CreateProjectActivity.class, new Intent().putExtra("id", "118"));
		IntentForResult camera = camera(c, media);
		// Writes a JPEG where the camera would, to the file that MediaScanner mapped the
		// EXTRA_OUTPUT Uri to.
		FileOutputStream out = new FileOutputStream(media.files.get(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		out.write(image(Bitmap.CompressFormat.JPEG));
		out.close();
		shadowOf(c).receiveResult(camera.intent, Activity.RESULT_OK, null);
		sent(c);
		updated = ask("project/info", "id", "118").getJSONObject("data");
		// The file holds a 40x30 JPEG, yet the served cover is 400 high, so the form uploads its
		// own scaled image rather than the raw file.
		assertEquals(400, served(updated.getString("cover")).getHeight()); // the camera's, as a thumbnail
	}

	/** The diary form, and the type picker that it shares with the project and poem forms. */
	@Test
	public void createDiary() throws Exception {
		login(102);
		CreateDiaryActivity a = start(CreateDiaryActivity.class, new Intent());
		assertEquals("写日记", text(a, R.id.title_name));
		submit(a, "请输入标题");
		type(a, R.id.diary_name, "阳光花园·灯具安装");
		submit(a, "请输入内容");
		type(a, R.id.diary_info, "吊灯终于挂上了。");
		// The refusals come in form order: title, content, stage, then photo.
		submit(a, "请选择装修阶段");
		a.findViewById(R.id.diary_type).performClick();
		// Opens the stage picker (type 2) with nothing marked. 水电 comes back with id 3.
		TypeListActivity stages = pick(a, 2, 0, "水电");
		assertEquals("装修阶段", text(stages, R.id.title_name));
		assertEquals(7, ((ListView) stages.findViewById(R.id.lv_listview)).getCount());
		assertEquals(3, result(stages).getIntExtra("id", 0));
		assertEquals("水电", text(a, R.id.diary_type_info));
		submit(a, "请上传照片!");
		a.findViewById(R.id.img_diary).performClick();
		gallery(a);
		sent(a);
		JSONObject made = ask("log/list", "uid", "102", "owner", "0").getJSONArray("data").getJSONObject(0);
		assertEquals("阳光花园·灯具安装 3", fields(made, "name", "type"));
		// 30 is the height of the gallery test image.
		assertEquals(30, served(made.getJSONArray("images").getString(0)).getHeight());

		// edit, as MyDiaryActivity starts it: filled from log/info, the picker marks its stage
		CreateDiaryActivity b = start(CreateDiaryActivity.class, new Intent().putExtra("id", "152").putExtra("toType", 1));
		waitFor(() -> "阳光花园·软装进场".equals(text(b, R.id.diary_name)));
		assertEquals("修改日记 软装", text(b, R.id.title_name) + " " + text(b, R.id.diary_type_info));
		b.findViewById(R.id.diary_type).performClick();
		// Opened with stage id 7, the picker marks row 6, not row 5.
		TypeListActivity marked = pick(b, 2, 7, "软装");
		assertTrue(marked(marked, 6) && !marked(marked, 5));
		type(b, R.id.diary_info, "窗帘和沙发都到了。");
		sent(b);
		JSONObject log = ask("log/info", "id", "152").getJSONObject("data");
		// Only the text changed, and the diary keeps its 4 images.
		assertEquals("窗帘和沙发都到了。 4", fields(log, "info") + " " + log.getJSONArray("images").length());

		// a user without a project: the backend's message, the form stays
		login(114);
		CreateDiaryActivity c = start(CreateDiaryActivity.class, new Intent());
		type(c, R.id.diary_name, "新家");
		type(c, R.id.diary_info, "开工了");
		c.findViewById(R.id.diary_type).performClick();
		pick(c, 2, 0, "准备");
		c.findViewById(R.id.img_diary).performClick();
		gallery(c);
		c.findViewById(R.id.right_title).performClick();
		waitFor(() -> "请先创建项目".equals(toast()));
		assertFalse(c.isFinishing());
	}


	/** 1001, 1005 and 1003 come only from a pick: a picker left by back leaves the caller as it was. */
	@Test
	public void pickResultsOnlyOnAPick() throws Exception {
		login(102);
		CreateProjectActivity project = start(CreateProjectActivity.class, new Intent().putExtra("id", "118"));
		// The loaded style must show before the picker starts, or the check at 311 would prove
		// nothing.
		waitFor(() -> "现代简约".equals(text(project, R.id.style_info)));
		project.findViewById(R.id.style).performClick();
		back(project, TypeListActivity.class);
		assertEquals("现代简约", text(project, R.id.style_info));
		project.findViewById(R.id.poetry).performClick();
		back(project, MyPoetryActivity.class);
		// Leaving the poem picker by back keeps the description loaded with the project.
		assertEquals("一砖一瓦，都是家的模样。", text(project, R.id.info));
		CreatePoetryActivity create = start(CreatePoetryActivity.class, new Intent().putExtra("type", 1));
		create.findViewById(R.id.typelist).performClick();
		pick(create, 7, 0, "美国");
		create.findViewById(R.id.typelist).performClick();
		back(create, TypeListActivity.class);
		assertEquals("美国", text(create, R.id.type));
		// the pick popup's 取消 closes only the popup, without a diary
		MyDiaryActivity diary = start(MyDiaryActivity.class, new Intent().putExtra("type", 1).putExtra("bundle", new Bundle()));
		ListView lv = (ListView) diary.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		tapRow(lv, 1).findViewById(R.id.pop_qx).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertFalse(diary.isFinishing());
		// Nothing was picked, so the result stays at the default RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(diary).getResultCode());
	}

	/** Page 1 (first load, refresh) replaces the list, later pages append; row position n is item n-1 (the header). */
	@Test
	public void listPagesAndRowPositions() throws Exception {
		login(102);
		MyDiaryActivity diary = start(MyDiaryActivity.class, new Intent());
		ListView dlv = (ListView) diary.findViewById(R.id.lv);
		// Diaries: 10 rows on page 1, 12 after page 2.
		pages(dlv, 12);
		tapRow(dlv, 10).findViewById(R.id.pop_yl).performClick();
		// Row position 10 is the tenth diary, id 143.
		assertEquals("143", started(diary, CreateDiaryActivity.class).getStringExtra("id"));
		MyPoetryActivity poetry = start(MyPoetryActivity.class, new Intent().putExtra("code", 1));
		ListView plv = (ListView) poetry.findViewById(R.id.lv);
		pages(plv, 13);
		plv.performItemClick(row(plv, 10), 10, 0);
		// Row 10 of the poem list is the tenth poem, and its text comes back through the pick
		// result.
		assertEquals("家是你最想回去的地方。", result(poetry).getStringExtra("info"));
	}

	// ---------------------------------------------------------------- helpers

	/** The media store that Robolectric lacks: Android (target < 30) asks it for the content Uri of a file:// camera output. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Maps each content Uri handed out to the file whose path was asked for.
		 */
		final Map<Uri, File> files = new HashMap<Uri, File>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Uris are numbered size+1, so the first call gets .../media/1 and the next
			// .../media/2, and each camera() call gets its own entry.
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, new File(path));
			Bundle out = new Bundle();
			// The Uri goes back in the Bundle under Intent.EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		/**
		 * onCreate returns true so the provider counts as ready. The other operations answer
		 * nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setClass aims tests' bare intents and forwarded intents at the screen. setup() runs it
		// through to resumed and visible.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private static Intent started(Activity a, Class<?> screen) {
		// Takes the next queued start, so repeated calls check starts in order. No start means a
		// NullPointerException on getComponent.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Intent result(Activity a) {
		// The intent the screen passed to setResult, or null if it passed none.
		return shadowOf(a).getResultIntent();
	}


	private static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a fresh row for that position, whether or not
		// the row is laid out on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Taps a row as a finger would and answers the popup that it opens. */
	private static View tapRow(ListView lv, int position) {
		// setSelection scrolls the row into view, and idle lets a layout pass run so it has a
		// child view.
		lv.setSelection(position);
		idle(100); // a frame: the rows laid out
		// getChildAt counts from the first visible row. For example, row 10 with row 3 first
		// visible is child 7.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, 0);
		// The popup that the tap opened is the application's latest one, and its content view
		// holds the buttons.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static String text(Object in, int id) {
		// Accepts a screen or a row view, such as the ones row() builds.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps 提交 and expects that refusal. */
	private static void submit(Activity a, String refusal) {
		a.findViewById(R.id.right_title).performClick();
		// The toast checked is the latest one, and the form must still be open.
		assertEquals(refusal, toast());
		assertFalse(a.isFinishing());
	}

	/** Taps 提交 and waits until the backend took it and the form closed. */
	private static void sent(Activity a) throws Exception {
		a.findViewById(R.id.right_title).performClick();
		// Succeeds only once the success toast has shown and the form is finishing.
		waitFor(() -> "提交成功".equals(toast()) && a.isFinishing());
	}

	/** Lets the answers to requests sent together (onCreate and onResume) all arrive. */
	private static void settle() throws Exception {
		// Polls through waitFor until one second of wall-clock time has passed.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the TypeListActivity that the caller started, taps the named row and hands its result back. */
	private static TypeListActivity pick(Activity caller, int type, int marked, String name) throws Exception {
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// The caller must open the picker with this type and marked id. A missing id reads -1. For
		// example, pick(a, 7, 0, ...) expects "7 0".
		assertEquals(type + " " + marked, started.intent.getIntExtra("type", 0) + " " + started.intent.getIntExtra("id", -1));
		TypeListActivity picker = start(TypeListActivity.class, started.intent);
		ListView lv = (ListView) picker.findViewById(R.id.lv_listview);
		waitFor(() -> lv.getCount() > 0);
		int i = 0;
		// Scans the rows from index 0 until a row's text equals the name.
		while (!name.equals(text(row(lv, i), R.id.tv_textlist_content))) {
			i++;
		}
		lv.performItemClick(row(lv, i), i, 0);
		assertEquals(1001, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		// Delivers the picker's 1001 result to the caller as Android would.
		shadowOf(caller).receiveResult(started.intent, 1001, result(picker));
		return picker;
	}

	private static boolean marked(TypeListActivity picker, int i) {
		View row = row((ListView) picker.findViewById(R.id.lv_listview), i);
		// A row counts as marked when its check image has a drawable.
		return ((ImageView) row.findViewById(R.id.img_textlist_checked)).getDrawable() != null;
	}

	/** Runs the picker that the caller started, leaves it by its back button and hands what it set back. */
	private static void back(Activity caller, Class<? extends Activity> screen) {
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		Activity picker = start(screen, started.intent);
		picker.findViewById(R.id.back).performClick();
		assertTrue(picker.isFinishing());
		// Forwards whatever the picker set, often RESULT_CANCELED with a null intent, so the
		// caller's handling of an unpicked return is exercised.
		shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), result(picker));
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs the tasks due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Scrolls to the end and waits for the next page: all rows then. */
	private static void more(ListView lv, int all) throws Exception {
		scrollToEnd(lv);
		// Two seconds let the load-more request run before polling for the full row count.
		idle(2000);
		waitFor(() -> rows(lv) == all);
	}

	private static void pages(ListView lv, int all) throws Exception {
		waitFor(() -> rows(lv) == 10);
		settle();
		Object first = lv.getItemAtPosition(1);
		more(lv, all);
		assertSame(first, lv.getItemAtPosition(1));
		// an empty page ends loading: the next pull up only says so (each answer sets a new row listener)
		Object answered = lv.getOnItemClickListener();
		scrollToEnd(lv);
		idle(2000);
		// The empty answer changes no rows, so the new listener is the only sign that it arrived.
		waitFor(() -> lv.getOnItemClickListener() != answered);
		assertEquals(all, rows(lv));
		scrollToEnd(lv);
		assertEquals("已经全部加载完毕", toast());
		// A pull-down refresh reloads page 1 with new item objects, so position 1 stops being the
		// same object.
		pullDown(lv);
		idle(2000);
		waitFor(() -> rows(lv) == 10 && lv.getItemAtPosition(1) != first);
	}

	/** Fills the project form in field order; with refusals, a submit before each field is refused. */
	private static void fill(Activity a, boolean refusals) throws Exception {
		// Indexes 3 to 7 are pickers of type i-1: type 2, style 3, house type 4, year 5, method 6.
		// The rest are typed in.
		int[] views = { R.id.project_name, R.id.project_address, R.id.project_size, R.id.type, R.id.style, R.id.housetype,
				R.id.year, R.id.method, R.id.company, R.id.designer, R.id.manager };
		String[] refused = ("请输入小区名称,请输入小区地址,请输入建筑面积,请选择装修阶段,请选择装设计风格,请选择房屋户型,请选择建筑年代,"
				+ "请选择承包方式,请输入装修公司,请输入设计师名字 ,请输入工长").split(",");
		// The values match views by index. For example, index 4 picks 北欧 in picker type 3.
		String[] values = "翠湖小区 翠湖路1号 88 水电 北欧 两室 2010年以后 半包 翠湖装饰 设计师乙 工长钱".split(" ");
		for (int i = 0; i < views.length; i++) {
			if (refusals) {
				// Each refusal names the first empty field, so the submit must come before that
				// field is filled.
				submit(a, refused[i]);
			}
			if (i >= 3 && i <= 7) {
				a.findViewById(views[i]).performClick();
				pick(a, i - 1, 0, values[i]);
			} else {
				type(a, views[i], values[i]);
			}
		}
	}

	/** Taps the cover, picks 拍照 and answers the camera intent it starts, which writes myproject.jpg. */
	private static IntentForResult camera(Activity a, MediaScanner media) {
		a.findViewById(R.id.img_create_project).performClick();
		// Item 1 of the cover dialog is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The EXTRA_OUTPUT Uri must be the one MediaScanner handed out for myproject.jpg on
		// external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "myproject.jpg"),
				media.files.get(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		return camera;
	}

	/** Answers the gallery that the screen opened with a picture (40x30). */
	private static void gallery(Activity a) {
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		// nanoTime makes each call's Uri distinct, so streams registered by earlier calls are not
		// reused.
		Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		// The resolver serves the PNG bytes when the screen opens this Uri.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image(Bitmap.CompressFormat.PNG)));
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static byte[] image(Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality of 90, and JPEG uses it.
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** The uploaded image that the backend serves at that URL. */
	private static Bitmap served(String url) throws Exception {
		// The URL itself is the failure message, so a wrong path is shown.
		assertTrue(url, url.contains("/decorate/upload/"));
		// Only the path is kept and asked of the local test server on its port. NO_PROXY bypasses
		// any system proxy.
		return BitmapFactory.decodeStream(new URL("http://127.0.0.1:" + server.port() + new URL(url).getPath())
				.openConnection(Proxy.NO_PROXY).getInputStream());
	}

	private static String fields(JSONObject o, String... keys) throws Exception {
		StringBuilder out = new StringBuilder();
		for (String key : keys) {
			// Joins the values with single spaces. For example, uid 102 and its info give "102
			// 窗明几净，心也亮堂。". A missing key throws JSONException.
			out.append(out.length() == 0 ? "" : " ").append(o.get(key));
		}
		return out.toString();
	}
}
