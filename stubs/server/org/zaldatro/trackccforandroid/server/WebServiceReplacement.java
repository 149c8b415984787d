/*
 * Stands in for the app's own web service, which cannot be had: a small replacement for the tests
 * and the start command, written from the app's requests and response classes. It keeps
 * everything in memory, listens on 127.0.0.1 at a free port and serves
 * <base>classapi/<RequestType>?productversion=...; the app reaches it through its WsDomain
 * preference (the base URL that start() returns). Only the four sample accounts of
 * sample_accounts.txt (beside this file) are seeded; every other answer is computed from what was
 * posted. Licences stay unpaid: a free product with the free limits, no trials.
 */
package org.zaldatro.trackccforandroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebServiceReplacement extends Writes {

	private static final String SAMPLES = "sample_accounts.txt";
	private HttpServer server;
	private ExecutorService pool;
	private boolean versionSet;

	public WebServiceReplacement() {
		seed();
	}

	/** Starts on 127.0.0.1 at a free port and returns the base URL (the app's WsDomain). */
	public synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			server.createContext("/", this::handle);
			pool = Executors.newCachedThreadPool();
			server.setExecutor(pool);
			server.start();
		}
		return baseUrl();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	public synchronized int port() {
		return server == null ? 0 : server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public static void main(String[] args) throws Exception {
		WebServiceReplacement s = new WebServiceReplacement();
		System.out.println("WsDomain=" + s.start());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- for tests only

	/** The LatestAppVersion answered from now on (by default the client's own version). */
	public synchronized void setLatestAppVersion(String version) {
		latestVersion = version;
		versionSet = true;
	}

	/** Fields laid over the account answers (Login, GetAccountInfo) of one account. */
	public synchronized void setAccountFields(String email, JsonObject fields) {
		User u = userByEmail(email);
		if (u == null)
			throw new IllegalArgumentException(email);
		u.overrides = fields;
	}

	/** Fields laid over the licence of the school of an admin account. */
	public synchronized void setSchoolLicense(String adminEmail, JsonObject fields) {
		User u = userByEmail(adminEmail);
		if (u == null)
			throw new IllegalArgumentException(adminEmail);
		licenseOverrides.put(u.id, fields);
	}

	/** The free TeacherLimits and the free school's licence counts. */
	public synchronized void setFreeLimits(JsonObject teacherLimits, int teacherLicenses, int studentLicenses) {
		freeLimits = teacherLimits;
		freeTeacherLicenses = teacherLicenses;
		freeStudentLicenses = studentLicenses;
	}

	/** Mails the server would have sent (verification codes, passwords, invitations, notices). */
	public synchronized List<String> outbox() {
		return new ArrayList<>(outbox);
	}

	/** The devices registered for an account (UDID to push token), or null for no such account. */
	public synchronized Map<String, String> devices(String email) {
		User u = userByEmail(email);
		return u == null ? null : new LinkedHashMap<>(u.devices);
	}

	public synchronized List<JsonObject> exceptionLogs() {
		return new ArrayList<>(logs);
	}

	public synchronized List<JsonObject> feedback() {
		return new ArrayList<>(feedback);
	}

	/** What is stored (wire fields) in a table such as "student", "class", "steacher" or "term", for checks. */
	public synchronized List<JsonObject> stored(String table) {
		List<JsonObject> l = new ArrayList<>();
		for (Row r : rows(table))
			l.add(out(r));
		return l;
	}

	// ---------------------------------------------------------------- transport

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String text;
		try {
			String path = ex.getRequestURI().getRawPath();
			int k = path.indexOf("/classapi/");
			if (k < 0)
				throw new Fail(404, "This page is not available here");
			String name = path.substring(k + 10).replaceAll("/+$", "");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			JsonObject b = null;
			if ("POST".equalsIgnoreCase(ex.getRequestMethod()) || "PUT".equalsIgnoreCase(ex.getRequestMethod())) {
				String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				b = in.isBlank() ? new JsonObject() : JsonParser.parseString(in).getAsJsonObject();
			}
			JsonObject res;
			synchronized (this) {
				res = dispatch(name, q, b);
			}
			text = res.toString();
		} catch (Fail f) {
			code = f.code;
			text = f.getMessage();
		} catch (Exception e) {
			code = 500;
			text = "Server error: " + e;
			e.printStackTrace();
		}
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int e = p.indexOf('=');
				String k = e < 0 ? p : p.substring(0, e), v = e < 0 ? "" : p.substring(e + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		return m;
	}

	private static int qi(Map<String, String> q, String k) {
		try {
			return (int) Double.parseDouble(q.getOrDefault(k, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long ql(Map<String, String> q, String k) {
		try {
			return (long) Double.parseDouble(q.getOrDefault(k, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String term(Map<String, String> q) {
		for (String k : new String[]{"term", "schooltermuuid", "schoolterm", "schoolyear"})
			if (!empty(q.get(k)))
				return q.get(k);
		return null;
	}

	/** Five wrong passwords in a row lock the account (409, an HTML page) until a new password is issued. */
	private User check(String email, String pwd) {
		User u = userByEmail(email);
		if (u != null && u.failures >= 5)
			throw new Fail(409, "<p>This account is locked</p>");
		if (u == null || pwd == null || !u.pwd.equals(pwd)) {
			if (u != null)
				u.failures++;
			throw new Fail(401, "Incorrect e-mail address or password");
		}
		u.failures = 0;
		return u;
	}

	private JsonObject dispatch(String name, Map<String, String> q, JsonObject b) {
		String n = name.toLowerCase(Locale.ROOT);
		if (b != null) {
			switch (n) {
				case "postbugreport":
				case "postfeaturerequest": {
					JsonObject f = b.deepCopy();
					f.remove("Password");
					f.addProperty("_type", n);
					feedback.add(f);
					int id = newId();
					return obj("Status", 0, "BugId", n.equals("postbugreport") ? id : 0, "FeatureId", n.equals("postbugreport") ? 0 : id);
				}
				case "postlogexception":
					logs.add(b);
					return new JsonObject();
				case "resetpassword": {
					User u = userByEmail(s(b, "EmailAddress"));
					if (u == null)
						throw new Fail(403, "There is no account with this e-mail address");
					u.pwd = randomText(8);
					u.needPwd = true;
					u.failures = 0;
					outbox.add("To " + u.email + ": your new password is " + u.pwd);
					return ok();
				}
			}
			if (!empty(s(b, "EmailAddress")))
				return post(n, check(s(b, "EmailAddress"), s(b, "Password")), b, q);
		}
		switch (n) {
			case "getappversion":
				return obj("LatestAppVersion", latest(q.getOrDefault("appversion", q.get("productversion"))), "ShowPromo", 0);
			case "createaccount":
				return createAccount(q);
		}
		User u = check(q.get("emailaddress"), q.get("password"));
		if (n.equals("deleteaccount"))
			return deleteAccount(u);
		return get(n, u, q);
	}

	// ---------------------------------------------------------------- accounts

	private void seed() {
		String text;
		try (InputStream in = WebServiceReplacement.class.getResourceAsStream(SAMPLES)) {
			text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			text = null;
		}
		for (Path dir = Paths.get("").toAbsolutePath(); text == null && dir != null; dir = dir.getParent()) {
			Path f = dir.resolve("stubs/server/org/zaldatro/trackccforandroid/server/" + SAMPLES);
			try {
				if (Files.exists(f))
					text = Files.readString(f);
			} catch (IOException ignored) {
			}
		}
		if (text == null)
			throw new IllegalStateException(SAMPLES + " not found");
		long now = tick();
		for (String line : text.split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 5 || f[0].startsWith("#"))
				continue;
			User u = newUser(f[0], f[1], f[3], f[4], now);
			u.verified = 1;
			u.indep = f[2].equalsIgnoreCase("Teacher");
		}
	}

	private static int[] version(String v) {
		String[] p = v == null ? new String[0] : v.replaceAll("[^0-9.]", "").split("\\.");
		int[] r = new int[4];
		for (int k = 0; k < Math.min(4, p.length); k++)
			r[k] = p[k].isEmpty() ? 0 : Integer.parseInt(p[k]);
		return r;
	}

	private String latest(String client) {
		if (versionSet || client == null)
			return latestVersion;
		return Arrays.compare(version(client), version(latestVersion)) > 0 ? client : latestVersion;
	}

	private long userStamp(User u, String role) {
		String r = role == null ? "" : role.toLowerCase(Locale.ROOT);
		long m = u.up;
		if (r.equals("teacher")) {
			List<Scope> l = new ArrayList<>();
			l.add(scope(ownCtx(u)));
			for (Row st : teacherRecords(u, true))
				l.add(scope(schoolCtx(u, st)));
			for (Scope s : l)
				m = Math.max(m, Math.max(stamp(s, false), stamp(s, true)));
		} else if (r.equals("parent") || r.equals("student")) {
			Scope s = userScope(u, linkedStudents(u, r.equals("parent") ? "P" : "S", 0), r.equals("student") ? "P" + u.id : null);
			m = Math.max(stamp(s, false), stamp(s, true));
		} else if (r.equals("schooladmin") && schoolOf(u) != null) {
			Scope s = adminScope(u);
			m = Math.max(stamp(s, false), stamp(s, true));
		}
		return m;
	}

	private JsonObject account(User u, Map<String, String> q) {
		long up = userStamp(u, q.get("role"));
		boolean teacher = u.indep || !teacherRecords(u, true).isEmpty() || !ctxClasses(ownCtx(u)).isEmpty();
		JsonObject o = obj("Status", 0, "AccountRequired", 0, "ProductType", 1, "AssignedLicenses", false, "FreeDeviceInuse", false,
				"FreeDeviceUser", null, "UpMs", up, "Expired", 0, "NeedChangePwd", u.needPwd, "Updated", ts(up), "Verified", u.verified,
				"DeviceCount", u.devices.size(), "DeviceLimit", 100, "MaxDevices", i(freeLimits, "MaxDevices"), "UserId", u.id,
				"SelfAssessOnly", u.nonEmail ? 1 : 0, "FreeUpgrade", 0, "ShowPromo", 0, "LatestAppVersion",
				latest(q.getOrDefault("appversion", q.get("productversion"))), "FirstName", u.first, "LastName", u.last,
				"TimeOfDay", null, "IsTeacher", teacher, "HasImage", u.hasImage, "NoAsserts", 0, "IsSchoolAdmin", schoolOf(u) != null,
				"Expiration", null, "IsTrial", false, "AllowTrial", false, "AllowTeacherPro", false, "TeacherSub", 0, "PrincipalSub", 0,
				"PrincipalExpiration", null, "SyncRequired", up > ql(q, "lastupms"), "SmsSubscription", null, "TeacherLimits",
				freeLimits.deepCopy(), "NewDevice", 0);
		if (u.overrides != null)
			for (String k : u.overrides.keySet())
				o.add(k, u.overrides.get(k));
		return o;
	}

	private void device(User u, Map<String, String> q) {
		String udid = q.get("udid");
		if (!empty(udid))
			u.devices.putIfAbsent(udid, "");
	}

	private JsonObject createAccount(Map<String, String> q) {
		String email = q.get("emailaddress"), pwd = q.get("password");
		if (empty(email) || empty(pwd))
			throw new Fail(400, "E-mail address and password are required");
		if (userByEmail(email) != null)
			throw new Fail(409, "An account with this e-mail address already exists");
		User u = newUser(email, pwd, q.get("firstname"), q.get("lastname"), tick());
		u.indep = "teacher".equalsIgnoreCase(q.get("role"));
		u.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		outbox.add("To " + u.email + ": your verification code is " + u.code);
		device(u, q);
		return account(u, q);
	}

	private JsonObject deleteAccount(User u) {
		long now = tick();
		users.remove(u.id);
		for (Row c : rows("contact"))
			if (i(c.d, "UserId") == u.id) {
				c.d.addProperty("UserId", 0);
				c.d.addProperty("HasAccess", false);
				c.up = now;
			}
		for (Row st : rows("steacher"))
			if (i(st.d, "TeacherUserId") == u.id) {
				st.d.addProperty("TeacherUserId", 0);
				st.up = now;
			}
		for (Row r : rows("class"))
			if (("T" + u.id).equals(r.own))
				drop(r, now);
		for (Row r : rows("student"))
			if (("T" + u.id).equals(r.own))
				tomb(r, now);
		tomb(live("acct", "" + u.id), now);
		tomb(live("school", "" + u.id), now);
		msgs.values().removeIf(m -> i(m.d, "SenderId") == u.id || i(m.d, "RecipId") == u.id);
		return ok();
	}

	// ---------------------------------------------------------------- GET requests

	private JsonObject get(String n, User u, Map<String, String> q) {
		String role = q.get("role"), term = term(q);
		long since = ql(q, "lastupms");
		switch (n) {
			case "login":
			case "getaccountinfo":
				if (q.containsKey("firstname") || q.containsKey("lastname")) {
					u.first = q.getOrDefault("firstname", u.first);
					u.last = q.getOrDefault("lastname", u.last);
					u.up = tick();
				}
				device(u, q);
				return account(u, q);
			case "senddevicetoken":
				u.devices.put(q.getOrDefault("udid", ""), q.getOrDefault("devicetoken", q.getOrDefault("token", "")));
				return ok();
			case "deletedevicetoken":
				if (q.containsKey("udid"))
					u.devices.remove(q.get("udid"));
				else
					u.devices.replaceAll((k, v) -> "");
				return ok();
			case "getusertoken":
				return obj("Token", u.token = randomText(24));
			case "getprotrial":
				throw new Fail(403, "Trials are not available");
			case "getteacherdataupdates": {
				Ctx c = ctxFor(u, role, qi(q, "teacherid"));
				return update(c.tid, scope(c), since, () -> teacherFull(c, term), false);
			}
			case "getschooldataupdates":
				if (schoolOf(u) == null)
					return obj("id", 0, "UpMs", 0);
				return update(u.id, adminScope(u), since, () -> schoolFull(u.id, term), true);
			case "getparentdataupdates": {
				List<Row> st = linkedStudents(u, "P", tick());
				return update(u.id, userScope(u, st, null), since, () -> parentFull(u, st, term), false);
			}
			case "getselfdataupdates": {
				List<Row> st = linkedStudents(u, "S", tick());
				return update(u.id, userScope(u, st, "P" + u.id), since, () -> selfFull(u, st, term), false);
			}
			case "getallteachersdata":
				return allTeachers(u);
			case "getschoolterms":
				return schoolTerms(u);
			case "getschoolteachers":
				return schoolTeachersAnswer(u);
			case "getclassteachers": {
				Row c = liveId("class", qi(q, "classid"));
				JsonArray a = new JsonArray();
				if (c != null) {
					if (sidOf(c) != 0)
						for (Row st : classTeachers(c.id))
							a.add(obj("TeacherId", st.id, "TeacherUserId", i(st.d, "TeacherUserId"), "FirstName", s(st.d, "FirstName"),
									"LastName", s(st.d, "LastName"), "Email", s(st.d, "Email")));
					else {
						User t = userById(Integer.parseInt(c.own.substring(1)));
						a.add(obj("TeacherId", t.id, "TeacherUserId", t.id, "FirstName", t.first, "LastName", t.last, "Email", t.email));
					}
					for (Row r : rows("contact"))
						if ("C".equals(s(r.d, "_type")) && r.cls == c.id && i(r.d, "UserId") != 0)
							a.add(obj("TeacherId", 0, "TeacherUserId", i(r.d, "UserId"), "FirstName", s(r.d, "FirstName"), "LastName",
									s(r.d, "LastName"), "Email", s(r.d, "ContactEmail")));
				}
				return obj("ClassId", qi(q, "classid"), "Teachers", a);
			}
			case "getteacherclasses": {
				Ctx c = ctxFor(u, role, qi(q, "teacherid"));
				JsonArray a = new JsonArray();
				for (Row cl : ctxClasses(c))
					a.add(obj("ClassId", cl.id, "ClassName", s(cl.d, "ClassName"), "SchoolYear", s(cl.d, "SchoolYear"), "Grade",
							s(cl.d, "Grade"), "Students", enrolled(cl.id).size(), "Updated", ts(cl.up)));
				return obj("TeacherId", c.tid, "Classes", a);
			}
			case "getclassstudents": {
				Row c = liveId("class", qi(q, "classid"));
				JsonArray a = new JsonArray();
				if (c != null)
					for (Row s : enrolled(c.id))
						a.add(obj("StudentId", s.id, "FirstName", s(s.d, "FirstName"), "LastName", s(s.d, "LastName")));
				return obj("TeacherId", qi(q, "teacherid"), "ClassId", qi(q, "classid"), "Students", a);
			}
			case "getschoolstudents":
			case "getallschoolstudents": {
				int sid = schoolFor(u, role, qi(q, "teacherid"));
				JsonObject w = schoolFull(sid, n.equals("getschoolstudents") ? term : null);
				return obj("id", sid, "Students", w.get("Students"));
			}
			case "getschoolstudentreportdata": {
				JsonArray a = new JsonArray();
				for (String id : q.getOrDefault("studentids", "").split(",")) {
					Row s = liveId("student", id.trim().matches("\\d+") ? Integer.parseInt(id.trim()) : 0);
					if (s != null && teaches(u, s.id))
						for (Row c : classesOfStudent(s.id))
							if (inTerm(c, term))
								a.add(shared(s, c));
				}
				return obj("StudentClasses", a);
			}
			case "getallschoolevents":
			case "getteacherstudentevents": {
				// A teacher in no school has no other classes or teachers: the same reply with empty lists (school 0 owns nothing).
				int tid = qi(q, "teacherid"), sid = tid == 0 && schoolOf(u) == null && teacherRecords(u, true).isEmpty() ? 0 : schoolFor(u, role, tid);
				return schoolEvents(sid, tid, "SCHOOL".equalsIgnoreCase(role), term, since,
						n.equals("getteacherstudentevents"), qi(q, "studentid"));
			}
			case "getattendancequestions": {
				adminSchool(u);
				JsonArray a = new JsonArray();
				for (Row c : rows("class"))
					if (("S" + u.id).equals(c.own) && inTerm(c, term))
						a.add(obj("ClassId", c.id, "ClassUUID", s(c.d, "UUID"), "AttendanceQuestions", outAll(of("aq", c.id, 0))));
				Row t = term == null ? null : live("term", term);
				return obj("id", u.id, "SchoolTermId", t == null ? 0 : t.id, "Classes", a);
			}
			case "getcontactnotify":
				return obj("Status", 0, "NotifySetting", u.notify);
			case "getimage":
				return getImage(u, k -> q.get(k.toLowerCase(Locale.ROOT)));
			case "getmessages":
				return getMessages(u, since, Math.max(qi(q, "adminasteacher"), qi(q, "userid")));
			case "getmessagefile": {
				String uuid = q.get("uuid"), f = uuid == null ? null : files.get(uuid.toLowerCase(Locale.ROOT));
				return f == null ? obj("Status", 1, "UUID", uuid) : obj("Status", 0, "UUID", uuid, "ContentB64", f);
			}
			case "getnonemailaccount": {
				Row s = find("student", qi(q, "studentid"), q.get("uuid"));
				Row acct = s == null ? null : acctOf(s.id);
				return obj("NonEmail", acct == null ? null : s(acct.d, "Email"));
			}
			case "getstudentinvitation":
			case "getparentinvitation": {
				Row s = find("student", qi(q, "studentid"), q.get("uuid"));
				JsonArray col = new JsonArray();
				for (Row r : rows("contact"))
					if ("C".equals(s(r.d, "_type")) && r.cls != 0 && r.cls == qi(q, "classid"))
						col.add(obj("ClassId", r.cls, "UserId", i(r.d, "UserId"), "ContactId", r.id, "FirstName", s(r.d, "FirstName"),
								"LastName", s(r.d, "LastName"), "ContactEmail", s(r.d, "ContactEmail")));
				return obj("TeacherId", qi(q, "teacherid"), "ClassId", qi(q, "classid"), "StudentId", s == null ? 0 : s.id, "Contacts",
						s == null ? new JsonArray() : contactsOf(s, n.equals("getstudentinvitation") ? "S" : "P"), "Colleagues", col);
			}
			case "getallstudentinvitations":
			case "getallparentinvitations": {
				Set<Row> students = new LinkedHashSet<>();
				boolean admin = ("SCHOOL".equalsIgnoreCase(role) || "SchoolAdmin".equalsIgnoreCase(role)) && schoolOf(u) != null;
				Ctx c = admin ? null : ctxFor(u, role, qi(q, "teacherid"));
				if (admin) {
					for (Row s : rows("student"))
						if (("S" + u.id).equals(s.own))
							students.add(s);
				} else
					for (Row cl : ctxClasses(c))
						if (inTerm(cl, term))
							students.addAll(enrolled(cl.id));
				JsonArray a = new JsonArray();
				for (Row s : students)
					a.addAll(contactsOf(s, n.equals("getallstudentinvitations") ? "S" : "P"));
				return obj("Contacts", a, "TeacherId", admin ? u.id : c.tid, "Role", admin ? 4 : 3);
			}
		}
		throw new Fail(404, "Unknown request " + n);
	}

	/** The school a request is about: the admin's own, or that of the caller's school-teacher record. */
	private int schoolFor(User u, String role, int teacherId) {
		if (teacherId != 0) {
			Row st = liveId("steacher", teacherId);
			if (st != null && (i(st.d, "TeacherUserId") == u.id || sidOf(st) == u.id))
				return sidOf(st);
		}
		if (schoolOf(u) != null)
			return u.id;
		List<Row> sts = teacherRecords(u, true);
		if (sts.isEmpty())
			throw new Fail(403, "Not a member of a school");
		return sidOf(sts.get(0));
	}

	private JsonObject otherTeacher(int id, String role, String first, String last, String full, Collection<Row> classes,
			String termOwner, int sid) {
		return obj("TeacherId", id, "Role", role, "FirstName", first, "LastName", last, "FullName", full, "HasImage", false,
				"ImageUpsecs", 0, "Classes", classList(classes, id), "AllSchoolYears", years(classes), "AllSchoolTerms",
				terms(termOwner), "Subscription", "FREE", "Expiration", dateIn(365), "Limits", freeLimits, "SchoolName",
				sid == 0 ? null : schoolName(sid), "AdminEmail", sid == 0 || userById(sid) == null ? null : userById(sid).email);
	}

	private JsonObject allTeachers(User u) {
		JsonArray a = new JsonArray();
		Ctx own = ownCtx(u);
		List<Row> ownClasses = ctxClasses(own);
		if (u.indep || !ownClasses.isEmpty()) {
			JsonObject o = otherTeacher(u.id, "User", u.first, u.last, u.full(), ownClasses, own.own, 0);
			o.addProperty("HasImage", u.hasImage);
			o.addProperty("ImageUpsecs", u.imageUp / 1000);
			a.add(o);
		}
		for (Row st : teacherRecords(u, true)) {
			Ctx c = schoolCtx(u, st);
			JsonObject o = otherTeacher(st.id, "School", s(st.d, "FirstName"), s(st.d, "LastName"), s(st.d, "FullName"),
					ctxClasses(c), c.own, c.sid);
			o.addProperty("HasImage", b(st.d, "HasImage"));
			o.addProperty("ImageUpsecs", l(st.d, "ImageUpsecs"));
			a.add(o);
		}
		return obj("id", u.id, "Teachers", a.size() == 0 ? null : a);
	}

	private JsonObject schoolTerms(User u) {
		Row school = schoolOf(u);
		if (school == null)
			return obj("id", 0);
		JsonObject set = new JsonObject();
		for (String k : new String[]{"Features", "Features2", "Features3", "Features4", "DefaultTeacherPwd", "SchoolName", "ThirdGender"})
			set.add(k, el(raw(school.d, k)));
		Row cur = currentTerm("S" + u.id);
		return obj("id", u.id, "SchoolTerms", terms("S" + u.id), "CurrentSchoolTerm", cur == null ? 0 : cur.id, "AdminInfo",
				obj("SchoolAdminId", u.id, "FullName", u.full(), "FirstName", u.first, "LastName", u.last, "Email", u.email,
						"HasImage", u.hasImage, "ImageUpsecs", u.imageUp / 1000), "Settings", set, "License", license(u.id));
	}

	private JsonObject schoolTeachersAnswer(User u) {
		int sid = schoolFor(u, null, 0);
		User admin = userById(sid);
		JsonObject set = settings(sid);
		Row cur = currentTerm("S" + sid);
		JsonArray assignments = new JsonArray();
		for (Row t : rows("term"))
			if (("S" + sid).equals(t.own)) {
				JsonArray ts = new JsonArray();
				for (Row st : schoolTeachers(sid, true))
					ts.add(schoolTeacher(st, sid, t.key));
				JsonObject term = out(t);
				term.addProperty("NumStudents", numStudents(t));
				assignments.add(obj("SchoolTerm", term, "Teachers", ts));
			}
		JsonObject sa = obj("TeacherId", sid, "TeacherUserId", sid, "FullName", admin == null ? null : admin.full(), "FirstName",
				admin == null ? null : admin.first, "LastName", admin == null ? null : admin.last, "Email", admin == null ? null : admin.email,
				"Subscription", "FREE", "Expiration", dateIn(365), "Role", "SchoolAdmin", "SchoolName", schoolName(sid), "Limits",
				freeLimits, "HasImage", admin != null && admin.hasImage, "Classes", new JsonArray());
		return obj("id", sid, "Features", i(set, "Features"), "Features2", i(set, "Features2"), "Features3", i(set, "Features3"),
				"Features4", i(set, "Features4"), "CurrentSchoolTerm", cur == null ? 0 : cur.id, "SchoolAdmin", sa,
				"SchoolTermAssignments", assignments);
	}

	// ---------------------------------------------------------------- POST requests

	private JsonObject post(String n, User u, JsonObject b, Map<String, String> q) {
		switch (n) {
			case "verify":
				if (u.code != null && u.code.equals(s(b, "Code"))) {
					u.verified = 1;
					u.code = null;
				}
				return obj("Verified", u.verified);
			case "sendverify":
				u.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
				outbox.add("To " + u.email + ": your verification code is " + u.code);
				return obj("EmailSent", 1);
			case "contactteacher":
				outbox.add("To teacher " + i(b, "TeacherId") + " from " + u.email + " about student " + i(b, "StudentId") + ": "
						+ s(b, "Regarding") + " - " + s(b, "Message"));
				return ok();
			case "suggestapp":
				outbox.add("To " + s(b, "ContactEmail") + ": " + u.full() + " suggests this app");
				return ok();
			case "maketeacherfree":
				return ok();
			case "changeemail": {
				User other = userByEmail(s(b, "NewEmailAddress"));
				if (other != null && other != u)
					throw new Fail(409, "An account with this e-mail address already exists");
				if (empty(s(b, "NewEmailAddress")))
					throw new Fail(400, "The new e-mail address is missing");
				u.email = s(b, "NewEmailAddress").trim();
				return ok();
			}
			case "changepassword": {
				if (empty(s(b, "NewPassword")))
					return obj("Status", 1);
				if (i(b, "UseNonemail") == 1) {
					User t = userByEmail(s(b, "NonemailAccount"));
					if (t == null || !t.nonEmail || !teaches(u, t.studentId))
						return obj("Status", 1);
					t.pwd = s(b, "NewPassword");
				} else {
					u.pwd = s(b, "NewPassword");
					u.needPwd = false;
				}
				return ok();
			}
			case "postcontactnotify":
				u.notify = o(b, "NotifySetting");
				return ok();
			case "postmessagefile":
				if (!empty(s(b, "UUID")))
					files.put(s(b, "UUID").toLowerCase(Locale.ROOT), String.valueOf(s(b, "ContentB64")).replaceAll("\\s", ""));
				return obj("Status", 0, "UUID", s(b, "UUID"));
			case "postschooldata":
				return postSchoolData(u, b);
			case "postteacherdata":
				return postTeacherData(u, b);
			case "poststudentdata":
				return postStudentData(u, b);
			case "postmessages":
				return postMessages(u, b);
			case "postreadmessages":
				return postReadMessages(u, b);
			case "postimage":
				return postImage(u, b);
			case "postparentinvitation":
				return postInvitation(u, b, "P");
			case "poststudentinvitation":
				return postInvitation(u, b, "S");
			case "postcolleagueinvitation":
				return postInvitation(u, b, "C");
			case "deletepermitstudent":
				return deletePermitStudent(u, b);
			case "removeteacherfromschool":
				return removeTeacherFromSchool(u, b);
			case "postmakeschoolfree":
				return postMakeSchoolFree(u);
			case "poststudentaccount":
				return postStudentAccount(u, b);
			case "postattendance":
				return postAttendance(u, b);
			case "postschoolterms":
				return postSchoolTerms(u, b);
			case "postschoolsettings":
				return postSchoolSettings(u, b);
			case "postnonemailaccount":
				return postNonEmailAccount(u, b);
			case "postattendancequestions":
				return postAttendanceQuestions(u, b);
		}
		return get(n, u, q);
	}
}
