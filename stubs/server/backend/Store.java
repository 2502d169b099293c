/*
 * Stand-in of the app's PHP backend (its database and its index.php/<controller>/<action> calls), for the
 * tests and for a device that uses BackendServer as its HTTP proxy. Written from the app's callers.
 * Everything lives in memory: reset() reloads /backend/seed.json from the class path.
 *
 * Ids: users, themes, projects, logs, comments, cases, match comments, poems, help pages, collections and
 * bookings take their ids from one counter, which goes on after the seed's largest id (the seed's begin at
 * 101), so a tid never means two things. The fixed lookup lists (cities, stages 1-7, styles, house types,
 * years, methods, poetry types) keep their own small ids outside that counter.
 * A parameter sent empty or not at all does not filter.
 */
package backend;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Store {

	static final String BASE = "http://www.app.example/decorate/";

	/** A file: a part of a multipart body, or one that a GET is answered with. */
	static final class FileBody {
		final String filename;
		final String type;
		final byte[] bytes;

		FileBody(String filename, String type, byte[] bytes) {
			this.filename = filename;
			this.type = type;
			this.bytes = bytes;
		}
	}

	/* The records, with the seed's field names. A seed's `ago` is minutes before loading; reset() makes it `time`. */
	static class Named { int id; String name; }
	static class Setting { int serviceUid; int showImage; }
	static class Theme { int id; String imgUrl; }
	static class User { int uid; String phone; String username; String headerImageUrl; int themeId; }
	static class Project {
		int id, uid, cityId, type, styleId, houseType, yearId, method;
		String name, address, size, company, designer, manager, info, cover;
	}
	static class Log { int id, projectId, type, ago; long time; String name, info; List<String> images, laudUsers; }
	static class Comment { int id, pid, uid, forUid, logId, ago; long time; String table, tid, info; }
	static class Case { int id, styleId, houseType, logId; double imageWidth, imageHeight; String name, info; List<String> images; }
	static class CaseComment { int id, caseId, uid, logId, ago; long time; String info; }
	static class Poem { int id, uid, type; String info; }
	static class HelpPage { int id, type; String name, html; }
	static class Collection { int id, uid, projectId, ago; long time; }
	static class Booking { int id, uid, cityId; long time; String name, phone; }

	static class Seed {
		Setting setting;
		List<Named> cities, stages, styles, houseTypes, years, methods, poetryTypes;
		List<Theme> themes;
		List<User> users;
		List<Project> projects;
		List<Log> logs;
		List<Comment> comments;
		List<Case> cases;
		List<CaseComment> caseComments;
		List<Poem> poems;
		List<HelpPage> helpPages;
		List<Collection> collections;
	}

	private Seed d;
	private final List<Booking> bookings = new ArrayList<Booking>();
	private final Map<String, FileBody> uploads = new HashMap<String, FileBody>();
	private final Map<String, String> pending = new HashMap<String, String>();
	private final Map<String, String> outbox = new HashMap<String, String>();
	private final Random random = new Random();
	private int counter;

	Store() {
		reset();
	}

	synchronized void reset() {
		InputStream in = Store.class.getResourceAsStream("/backend/seed.json");
		if (in == null) {
			throw new IllegalStateException("/backend/seed.json is not on the class path");
		}
		d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		bookings.clear();
		uploads.clear();
		pending.clear();
		outbox.clear();
		long now = System.currentTimeMillis();
		int max = 100;
		for (User u : d.users) max = Math.max(max, u.uid);
		for (Theme t : d.themes) max = Math.max(max, t.id);
		for (Project p : d.projects) max = Math.max(max, p.id);
		for (Log l : d.logs) {
			l.time = now - l.ago * 60000L;
			max = Math.max(max, l.id);
		}
		for (Comment c : d.comments) {
			c.time = now - c.ago * 60000L;
			if ("comment".equals(c.table) && log(num(c.tid, 0)) != null) c.logId = num(c.tid, 0);
			max = Math.max(max, c.id);
		}
		for (Case c : d.cases) max = Math.max(max, c.id);
		for (CaseComment c : d.caseComments) {
			c.time = now - c.ago * 60000L;
			max = Math.max(max, c.id);
		}
		for (Poem p : d.poems) max = Math.max(max, p.id);
		for (HelpPage h : d.helpPages) max = Math.max(max, h.id);
		for (Collection c : d.collections) {
			c.time = now - c.ago * 60000L;
			max = Math.max(max, c.id);
		}
		counter = max + 1;
	}

	synchronized String smsCode(String phone) {
		return outbox.get(phone);
	}

	synchronized List<String> bookings() {
		List<String> out = new ArrayList<String>();
		for (Booking b : bookings) out.add(b.uid + " " + b.name + " " + b.phone + " " + b.cityId);
		return out;
	}

	/* ---------------------------------------------------------------- calls */

	/** Answers one call: "controller/action" with its string parameters and uploaded files. */
	synchronized Map<String, Object> call(String name, Map<String, String> p, Map<String, FileBody> files) {
		switch (name) {
		case "setting/appData":
			return ok(obj("serviceUid", "" + d.setting.serviceUid, "showImage", d.setting.showImage));
		case "city/list":
			return ok(d.cities);
		case "project/typeList":
			return ok(d.stages);
		case "project/styleList":
			return ok(d.styles);
		case "project/houseTypeList":
			return ok(d.houseTypes);
		case "project/yearList":
			return ok(d.years);
		case "project/methodList":
			return ok(d.methods);
		case "poetry/typeList":
			return ok(d.poetryTypes);
		case "user/regist":
			return regist(p.get("phone"), p.get("code"));
		case "user/info": {
			User u = user(num(p.get("uid"), 0));
			return u == null ? refuse("用户不存在") : ok(login(u));
		}
		case "log/list":
			return logList(p);
		case "log/listByLog": {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			int projectId = num(p.get("projectId"), 0);
			Integer type = filter(p, "type");
			for (Log l : newestLogs()) {
				if (l.projectId == projectId && (type == null || l.type == type)) out.add(blog(l));
			}
			return ok(out);
		}
		case "log/info": {
			Log l = log(num(p.get("id"), 0));
			return l == null ? refuse("日记不存在") : ok(blog(l));
		}
		case "log/create":
			return logSave(null, p, files);
		case "log/update": {
			Log l = log(num(p.get("id"), 0));
			return l == null ? refuse("日记不存在") : logSave(l, p, files);
		}
		case "log/delete":
			return logDelete(num(p.get("id"), 0));
		case "log/laud":
			return laud(p);
		case "comment/list":
			return commentList(p);
		case "comment/create":
			return commentCreate(p);
		case "helpPage/list": {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			Integer type = filter(p, "type");
			for (HelpPage h : d.helpPages) {
				if (type == null || h.type == type) out.add(obj("name", h.name, "webUrl", BASE + "help/" + h.id + ".html"));
			}
			return ok(page(out, p));
		}
		case "project/info": {
			Project pr = project(num(p.get("id"), 0));
			return pr == null ? refuse("项目不存在") : ok(projectJson(pr, true));
		}
		case "project/create":
			return projectSave(null, p, files);
		case "project/update": {
			Project pr = project(num(p.get("productId"), 0));
			return pr == null ? refuse("项目不存在") : projectSave(pr, p, files);
		}
		case "project/isCollectioned":
		case "project/addCollection":
			return collect(name.endsWith("addCollection"), p);
		case "collection/list": {
			List<Collection> mine = new ArrayList<Collection>();
			int uid = num(p.get("uid"), 0);
			for (Collection c : d.collections) {
				if (c.uid == uid) mine.add(c);
			}
			Collections.sort(mine, new Comparator<Collection>() {
				public int compare(Collection a, Collection b) {
					return a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id;
				}
			});
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Collection c : page(mine, p)) {
				Project pr = project(c.projectId);
				out.add(obj("project", projectJson(pr, false), "user", login(user(pr.uid))));
			}
			return ok(out);
		}
		case "cases/list": {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			Integer styleId = filter(p, "styleId"), houseType = filter(p, "houseType");
			for (int i = d.cases.size() - 1; i >= 0; i--) {
				Case c = d.cases.get(i);
				if ((styleId == null || c.styleId == styleId) && (houseType == null || c.houseType == houseType)) out.add(caseJson(c));
			}
			return ok(page(out, p));
		}
		case "cases/info": {
			Case c = findCase(num(p.get("id"), 0));
			return c == null ? refuse("案例不存在") : ok(caseJson(c));
		}
		case "cases/commentList":
		case "cases/myCommentList": {
			boolean mine = name.endsWith("myCommentList");
			int key = num(p.get(mine ? "uid" : "id"), 0);
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (CaseComment c : newest(d.caseComments)) {
				if ((mine ? c.uid : c.caseId) == key) out.add(caseCommentJson(c));
			}
			return ok(mine ? page(out, p) : out);
		}
		case "cases/addComment":
			return caseComment(p);
		case "poetry/list": {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			int uid = num(p.get("uid"), 0);
			Integer type = filter(p, "type");
			for (int i = d.poems.size() - 1; i >= 0; i--) {
				Poem po = d.poems.get(i);
				if ((po.uid == 0 || po.uid == uid) && (type == null || po.type == type)) out.add(poemJson(po));
			}
			return ok(page(out, p));
		}
		case "poetry/create":
		case "poetry/update":
		case "poetry/delete":
			return poem(name.substring(7), p);
		case "userTheme/list":
			return ok(d.themes);
		case "userTheme/update": {
			User u = user(num(p.get("uid"), 0));
			Theme t = theme(num(p.get("id"), 0));
			if (u == null) return refuse("请先登录");
			if (t == null) return refuse("主题不存在");
			u.themeId = t.id;
			return ok(t);
		}
		case "appointment/create":
			return book(p);
		default:
			return refuse("unknown call");
		}
	}

	private Map<String, Object> regist(String phone, String code) {
		if (empty(phone)) return refuse("请输入手机号");
		phone = phone.trim();
		if (empty(code)) {
			String made = String.format("%04d", random.nextInt(10000));
			pending.put(phone, made);
			outbox.put(phone, made);
			System.out.println("[backend] SMS to " + phone + ": verification code " + made);
			return ok(obj("phone", phone));
		}
		if (!code.trim().equals(pending.get(phone))) return refuse("验证码错误");
		pending.remove(phone);
		User u = null;
		for (User x : d.users) {
			if (phone.equals(x.phone)) u = x;
		}
		if (u == null) {
			u = new User();
			u.uid = counter++;
			u.phone = phone;
			u.username = "用户" + phone.substring(Math.max(0, phone.length() - 4));
			u.headerImageUrl = BASE + "img/head" + (u.uid % 4 + 1) + ".png";
			u.themeId = d.themes.get(0).id;
			d.users.add(u);
		}
		return ok(login(u));
	}

	private Map<String, Object> logList(Map<String, String> p) {
		Integer type = filter(p, "type"), cityId = filter(p, "cityId");
		// owner 1 asks for everyone's logs; otherwise a uid asks for that user's own.
		Integer uid = "1".equals(p.get("owner")) ? null : filter(p, "uid");
		int minImages = num(p.get("minImageNum"), 0);
		String keyword = text(p, "keyword");
		List<Log> hits = new ArrayList<Log>();
		for (Log l : newestLogs()) {
			Project pr = project(l.projectId);
			if (type != null && l.type != type) continue;
			if (cityId != null && pr.cityId != cityId) continue;
			if (uid != null && pr.uid != uid) continue;
			if (l.images.size() < minImages) continue;
			if (keyword.length() > 0 && !(l.name + "\n" + l.info + "\n" + pr.name + "\n" + pr.info).contains(keyword)) continue;
			hits.add(l);
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Log l : page(hits, p)) out.add(blog(l));
		return ok(out);
	}

	private Map<String, Object> logSave(Log l, Map<String, String> p, Map<String, FileBody> files) {
		User u = user(num(p.get("uid"), 0));
		if (u == null) return refuse("请先登录");
		Project pr = l == null ? projectOf(u.uid) : project(l.projectId);
		if (pr == null) return refuse("请先创建项目");
		if (pr.uid != u.uid) return refuse("只能修改自己的日记");
		if (empty(p.get("name"))) return refuse("请输入日记标题");
		int type = num(p.get("type"), 0);
		if (type != 0 && named(d.stages, type) == null) return refuse("装修阶段不存在");
		List<String> images = saveUploads(files);
		if (l == null) {
			l = new Log();
			l.id = counter++;
			l.projectId = pr.id;
			l.time = System.currentTimeMillis();
			l.laudUsers = new ArrayList<String>();
			l.images = images;
			l.type = type != 0 ? type : pr.type;
			d.logs.add(l);
		} else {
			if (!images.isEmpty()) l.images = images;
			if (type != 0) l.type = type;
		}
		l.name = p.get("name").trim();
		l.info = p.get("info") == null ? "" : p.get("info").trim();
		return ok(blog(l));
	}

	private Map<String, Object> logDelete(int id) {
		Log l = log(id);
		if (l == null) return refuse("日记不存在");
		d.logs.remove(l);
		// What hangs on the log goes with it: its thread, the match comments made with it; a case shown with it keeps none.
		List<Comment> comments = new ArrayList<Comment>();
		for (Comment c : d.comments) {
			if (c.logId == id) comments.add(c);
		}
		d.comments.removeAll(comments);
		List<CaseComment> matches = new ArrayList<CaseComment>();
		for (CaseComment c : d.caseComments) {
			if (c.logId == id) matches.add(c);
		}
		d.caseComments.removeAll(matches);
		for (Case c : d.cases) {
			if (c.logId == id) c.logId = 0;
		}
		return ok(obj("id", "" + id));
	}

	private Map<String, Object> laud(Map<String, String> p) {
		User u = user(num(p.get("uid"), 0));
		Log l = log(num(p.get("id"), 0));
		if (u == null) return refuse("请先登录");
		if (l == null) return refuse("日记不存在");
		String uid = "" + u.uid;
		l.laudUsers.remove(uid);
		if (!"0".equals(p.get("add"))) l.laudUsers.add(uid);
		return ok(blog(l));
	}

	private Map<String, Object> commentList(Map<String, String> p) {
		String table = p.get("table_name"), tid = p.get("tid");
		List<Comment> top = new ArrayList<Comment>();
		for (Comment c : newest(d.comments)) {
			if (c.pid == 0 && (empty(table) || table.equals(c.table)) && (empty(tid) || tid.trim().equals(c.tid))) top.add(c);
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Comment c : page(top, p)) {
			Map<String, Object> r = reply(c);
			List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
			for (Comment x : d.comments) {
				if (x.pid == c.id) replies.add(reply(x));
			}
			r.put("replyList", replies);
			out.add(r);
		}
		return ok(out);
	}

	private Map<String, Object> commentCreate(Map<String, String> p) {
		User u = user(num(p.get("uid"), 0));
		if (u == null) return refuse("请先登录");
		if (empty(p.get("info"))) return refuse("评论内容不能为空");
		if (empty(p.get("table_name")) || empty(p.get("tid"))) return refuse("评论对象不存在");
		int pid = num(p.get("pid"), 0);
		if (pid != 0) {
			Comment parent = comment(pid);
			if (parent == null) return refuse("评论不存在");
			// A reply to a reply joins the same top-level comment.
			if (parent.pid != 0) pid = parent.pid;
		}
		Comment c = new Comment();
		c.id = counter++;
		c.table = p.get("table_name").trim();
		c.tid = p.get("tid").trim();
		c.pid = pid;
		c.uid = u.uid;
		c.forUid = num(p.get("forUid"), 0);
		c.info = p.get("info").trim();
		c.time = System.currentTimeMillis();
		int logId = num(p.get("logId"), 0);
		if (logId == 0 && "comment".equals(c.table) && log(num(c.tid, 0)) != null) logId = num(c.tid, 0);
		c.logId = logId;
		d.comments.add(c);
		return ok(reply(c));
	}

	private Map<String, Object> projectSave(Project pr, Map<String, String> p, Map<String, FileBody> files) {
		User u = user(num(p.get("uid"), 0));
		if (u == null) return refuse("请先登录");
		if (pr == null && projectOf(u.uid) != null) return refuse("您已经创建了项目");
		if (pr != null && pr.uid != u.uid) return refuse("只能修改自己的项目");
		if (empty(p.get("name"))) return refuse("请输入小区名称");
		if (pr == null) {
			pr = new Project();
			pr.id = counter++;
			pr.uid = u.uid;
			pr.cover = "";
			d.projects.add(pr);
		}
		pr.name = text(p, "name");
		pr.address = text(p, "address");
		pr.size = text(p, "size");
		pr.type = num(p.get("type"), 0);
		pr.styleId = num(p.get("styleId"), 0);
		pr.houseType = num(p.get("houseType"), 0);
		pr.yearId = num(p.get("yearId"), 0);
		pr.method = num(p.get("method"), 0);
		pr.company = text(p, "company");
		pr.designer = text(p, "designer");
		pr.manager = text(p, "manager");
		pr.info = text(p, "info");
		if (p.get("cityId") != null) pr.cityId = num(p.get("cityId"), 0);
		List<String> images = saveUploads(files);
		if (!images.isEmpty()) pr.cover = images.get(0);
		return ok(projectJson(pr, true));
	}

	private Map<String, Object> collect(boolean toggle, Map<String, String> p) {
		User u = user(num(p.get("uid"), 0));
		Project pr = project(num(p.get(toggle ? "projectId" : "id"), 0));
		if (u == null) return refuse("请先登录");
		if (pr == null) return refuse("项目不存在");
		Collection found = null;
		for (Collection c : d.collections) {
			if (c.uid == u.uid && c.projectId == pr.id) found = c;
		}
		if (toggle) {
			if (found != null) {
				d.collections.remove(found);
				found = null;
			} else {
				found = new Collection();
				found.id = counter++;
				found.uid = u.uid;
				found.projectId = pr.id;
				found.time = System.currentTimeMillis();
				d.collections.add(found);
			}
		}
		return ok(obj("isCollectioned", found == null ? 0 : 1));
	}

	private Map<String, Object> caseComment(Map<String, String> p) {
		User u = user(num(p.get("uid"), 0));
		Case c = findCase(num(p.get("id"), 0));
		Log l = log(num(p.get("logId"), 0));
		if (u == null) return refuse("请先登录");
		if (c == null) return refuse("案例不存在");
		if (empty(p.get("info"))) return refuse("请输入评论");
		if (l == null) return refuse("请选择日记");
		CaseComment cc = new CaseComment();
		cc.id = counter++;
		cc.caseId = c.id;
		cc.uid = u.uid;
		cc.logId = l.id;
		cc.info = p.get("info").trim();
		cc.time = System.currentTimeMillis();
		d.caseComments.add(cc);
		return ok(caseCommentJson(cc));
	}

	private Map<String, Object> poem(String action, Map<String, String> p) {
		User u = user(num(p.get("uid"), 0));
		if (u == null) return refuse("请先登录");
		Poem po = null;
		if (!action.equals("create")) {
			po = poem(num(p.get("id"), 0));
			if (po == null) return refuse("诗歌不存在");
			if (po.uid != u.uid) return refuse("只能操作自己的诗歌");
			if (action.equals("delete")) {
				d.poems.remove(po);
				return ok(poemJson(po));
			}
		}
		if (empty(p.get("info"))) return refuse("请填写诗歌内容");
		int type = num(p.get("type"), 0);
		if (named(d.poetryTypes, type) == null) return refuse("请选择诗歌类型");
		if (po == null) {
			po = new Poem();
			po.id = counter++;
			po.uid = u.uid;
			d.poems.add(po);
		}
		po.type = type;
		po.info = p.get("info").trim();
		return ok(poemJson(po));
	}

	private Map<String, Object> book(Map<String, String> p) {
		if (empty(p.get("name"))) return refuse("请输入姓名");
		if (empty(p.get("phone"))) return refuse("请输入电话");
		Booking b = new Booking();
		b.id = counter++;
		b.uid = num(p.get("uid"), 0);
		b.name = p.get("name").trim();
		b.phone = p.get("phone").trim();
		b.cityId = num(p.get("cityId"), 0);
		b.time = System.currentTimeMillis();
		bookings.add(b);
		Named city = named(d.cities, b.cityId);
		return ok(obj("id", b.id, "uid", b.uid, "name", b.name, "phone", b.phone, "cityId", "" + b.cityId,
				"cityName", city == null ? "" : city.name));
	}

	/* ---------------------------------------------------------------- files */

	/** The file for a GET of that path, or null. */
	synchronized FileBody file(String path) {
		int i = path.indexOf("/decorate/");
		if (i < 0) return null;
		String rest = path.substring(i + "/decorate/".length());
		if (rest.matches("img/[A-Za-z0-9_-]+\\.png")) {
			InputStream in = Store.class.getResourceAsStream("/backend/" + rest);
			return in == null ? null : new FileBody(rest, "image/png", BackendServer.readAll(in));
		}
		if (rest.startsWith("upload/")) {
			return uploads.get(rest.substring(7));
		}
		if (rest.matches("help/\\d+\\.html")) {
			int id = num(rest.substring(5, rest.length() - 5), 0);
			for (HelpPage h : d.helpPages) {
				if (h.id == id) return html(h.name, h.html);
			}
		}
		if (rest.matches("share/\\d+\\.html")) {
			Log l = log(num(rest.substring(6, rest.length() - 5), 0));
			if (l == null) return null;
			StringBuilder body = new StringBuilder("<h3>" + esc(l.name) + "</h3><p>" + esc(l.info) + "</p>");
			for (String img : l.images) body.append("<img src=\"").append(esc(img)).append("\" width=\"100%\">");
			return html(l.name, body.toString());
		}
		return null;
	}

	private static FileBody html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
				+ body + "</body></html>";
		return new FileBody(title, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Keeps the uploaded images (images[0], images[1], ...) and answers their URLs in that order. */
	private List<String> saveUploads(Map<String, FileBody> files) {
		List<String> urls = new ArrayList<String>();
		for (Map.Entry<String, FileBody> e : files.entrySet()) {
			if (!e.getKey().startsWith("images")) continue;
			FileBody u = e.getValue();
			String name = (uploads.size() + 1) + "_" + u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
			uploads.put(name, u);
			urls.add(BASE + "upload/" + name);
		}
		return urls;
	}

	/* ---------------------------------------------------------------- answers */

	private Map<String, Object> login(User u) {
		Project pr = projectOf(u.uid);
		Theme t = theme(u.themeId);
		return obj("uid", u.uid, "username", u.username, "headerImageUrl", u.headerImageUrl,
				"themeName", t == null ? "" : t.imgUrl, "typeInfo", pr == null ? "" : nameOf(d.stages, pr.type),
				"projectId", pr == null ? "" : "" + pr.id);
	}

	private Map<String, Object> projectJson(Project pr, boolean withCounts) {
		Map<String, Object> m = obj("id", pr.id, "name", pr.name, "info", pr.info, "address", pr.address, "size", pr.size,
				"type", pr.type, "typeInfo", nameOf(d.stages, pr.type), "styleId", pr.styleId,
				"styleInfo", nameOf(d.styles, pr.styleId), "houseType", pr.houseType,
				"houseTypeInfo", nameOf(d.houseTypes, pr.houseType), "yearId", pr.yearId,
				"yearInfo", nameOf(d.years, pr.yearId), "method", pr.method, "methodInfo", nameOf(d.methods, pr.method),
				"company", pr.company, "designer", pr.designer, "manager", pr.manager, "cover", pr.cover,
				"user", login(user(pr.uid)));
		if (withCounts) {
			List<Map<String, Object>> typeList = new ArrayList<Map<String, Object>>();
			for (Named stage : d.stages) {
				int n = 0;
				for (Log l : d.logs) {
					if (l.projectId == pr.id && l.type == stage.id) n++;
				}
				typeList.add(obj("num", n));
			}
			m.put("typeList", typeList);
		}
		return m;
	}

	private Map<String, Object> blog(Log l) {
		Project pr = project(l.projectId);
		int comments = 0;
		for (Comment c : d.comments) {
			if (c.logId == l.id) comments++;
		}
		String cover = l.images.isEmpty() ? pr.cover : l.images.get(0);
		return obj("id", "" + l.id, "projectId", "" + l.projectId, "type", l.type, "typeInfo", nameOf(d.stages, l.type),
				"name", l.name, "info", l.info, "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(l.time)),
				"cover", cover, "commentNum", comments, "laudNum", l.laudUsers.size(),
				"laudUsers", l.laudUsers.toArray(new String[0]), "images", l.images.toArray(new String[0]),
				"shareUrl", BASE + "share/" + l.id + ".html", "project", projectJson(pr, false), "user", login(user(pr.uid)));
	}

	private Map<String, Object> reply(Comment c) {
		User u = user(c.uid), to = user(c.forUid);
		return obj("id", c.id, "uid", c.uid, "pid", c.pid, "username", u == null ? "" : u.username,
				"userheaderImageUrl", u == null ? "" : u.headerImageUrl, "info", c.info,
				"forUserName", to == null ? "" : to.username, "timeAgo", timeAgo(c.time),
				"replyList", new ArrayList<Object>());
	}

	private Map<String, Object> caseJson(Case c) {
		Log l = log(c.logId);
		return obj("id", "" + c.id, "name", c.name, "cover", c.images.isEmpty() ? "" : c.images.get(0), "info", c.info,
				"imageWidth", c.imageWidth, "imageHeight", c.imageHeight, "images", c.images.toArray(new String[0]),
				"log", l == null ? null : blog(l));
	}

	private Map<String, Object> caseCommentJson(CaseComment c) {
		Case k = findCase(c.caseId);
		return obj("id", "" + c.id, "tid", "" + c.caseId, "caseName", k == null ? "" : k.name, "info", c.info,
				"timeAgo", timeAgo(c.time), "log", blog(log(c.logId)));
	}

	private static Map<String, Object> poemJson(Poem p) {
		return obj("id", p.id, "uid", p.uid, "type", p.type, "info", p.info);
	}

	static String timeAgo(long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000L;
		if (minutes < 1) return "刚刚";
		if (minutes < 60) return minutes + "分钟前";
		if (minutes < 24 * 60) return minutes / 60 + "小时前";
		if (minutes < 30 * 24 * 60) return minutes / (24 * 60) + "天前";
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/* ---------------------------------------------------------------- look-ups */

	private User user(int uid) {
		for (User u : d.users) {
			if (u.uid == uid) return u;
		}
		return null;
	}

	private Project project(int id) {
		for (Project p : d.projects) {
			if (p.id == id) return p;
		}
		return null;
	}

	private Project projectOf(int uid) {
		for (Project p : d.projects) {
			if (p.uid == uid) return p;
		}
		return null;
	}

	private Log log(int id) {
		for (Log l : d.logs) {
			if (l.id == id) return l;
		}
		return null;
	}

	private Comment comment(int id) {
		for (Comment c : d.comments) {
			if (c.id == id) return c;
		}
		return null;
	}

	private Case findCase(int id) {
		for (Case c : d.cases) {
			if (c.id == id) return c;
		}
		return null;
	}

	private Poem poem(int id) {
		for (Poem p : d.poems) {
			if (p.id == id) return p;
		}
		return null;
	}

	private Theme theme(int id) {
		for (Theme t : d.themes) {
			if (t.id == id) return t;
		}
		return null;
	}

	private static Named named(List<Named> list, int id) {
		for (Named n : list) {
			if (n.id == id) return n;
		}
		return null;
	}

	private static String nameOf(List<Named> list, int id) {
		Named n = named(list, id);
		return n == null ? "" : n.name;
	}

	private List<Log> newestLogs() {
		List<Log> logs = new ArrayList<Log>(d.logs);
		Collections.sort(logs, new Comparator<Log>() {
			public int compare(Log a, Log b) {
				return a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id;
			}
		});
		return logs;
	}

	/** Comments or match comments, newest first. */
	private static <T> List<T> newest(List<T> list) {
		List<T> out = new ArrayList<T>(list);
		// Reversed first, so that of two made in the same millisecond the later one comes first.
		Collections.reverse(out);
		Collections.sort(out, new Comparator<T>() {
			public int compare(T a, T b) {
				long ta = a instanceof Comment ? ((Comment) a).time : ((CaseComment) a).time;
				long tb = b instanceof Comment ? ((Comment) b).time : ((CaseComment) b).time;
				return Long.compare(tb, ta);
			}
		});
		return out;
	}

	/* ---------------------------------------------------------------- helpers */

	/** One page: `page` is 1-based (1 when not sent), `pageSize` 10 when not sent. */
	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int size = num(p.get("pageSize"), 10), page = num(p.get("page"), 1);
		if (size < 1) size = 10;
		if (page < 1) page = 1;
		long from = (long) (page - 1) * size;
		if (from >= all.size()) return new ArrayList<T>();
		return new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
	}

	static int num(String s, int fallback) {
		if (s == null) return fallback;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The number a filter asks for, or null when the parameter is empty or not sent (no filter). */
	private static Integer filter(Map<String, String> p, String key) {
		return empty(p.get(key)) ? null : num(p.get(key), -1);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String text(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key).trim();
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static Map<String, Object> ok(Object data) {
		return obj("code", 1, "message", "成功", "data", data);
	}

	private static Map<String, Object> refuse(String message) {
		return obj("code", 0, "message", message, "data", null);
	}
}
