/*
 * Part of the replacement of the app's own web service (see WebServiceReplacement): the in-memory
 * state, the stamps, JSON and date helpers, and who may see what.
 */
package org.zaldatro.trackccforandroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.*;

abstract class Store {

	/** An HTTP error answered as a short plain-text body. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	static final class User {
		int id, verified, studentId, failures;
		String email, pwd, first, last, code, token;
		boolean needPwd, nonEmail, indep, hasImage;
		long imageUp, up;
		JsonObject notify, overrides;
		final Map<String, String> devices = new LinkedHashMap<>();

		String full() {
			return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		}
	}

	/** One stored record: d holds the wire fields, keys starting with '_' stay on the server. */
	static final class Row {
		final String t, key;
		int id, cls, stu, ref;
		String own;
		JsonObject d = new JsonObject();
		long up;
		boolean del;

		Row(String t, String key) {
			this.t = t;
			this.key = key;
		}
	}

	/** Which rows a client may see: classes, students and owners (T<user>, S<school>, ST<school teacher>, P<user>). */
	static final class Scope {
		final Set<Integer> cls = new HashSet<>(), stu = new HashSet<>();
		final Set<String> own = new HashSet<>();
		boolean priv = true, schoolEvents;
		long base;
	}

	/** A teacher data set: own classes (st == null) or a school teacher's classes. */
	static final class Ctx {
		User u;
		Row st;
		int sid, tid;
		String own, key;
	}

	static final Set<String> TRACK = new HashSet<>(Arrays.asList("att", "chk", "aika", "beh", "grd", "snote",
			"pnote", "adate", "cdate", "gdate", "cnote", "bdate", "event", "reg"));

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, LinkedHashMap<String, Row>> tables = new HashMap<>();
	final Map<Integer, Row> byId = new HashMap<>();
	final Map<String, Row> msgs = new LinkedHashMap<>();
	final Map<String, String> files = new HashMap<>();
	final Map<String, String[]> images = new HashMap<>();
	final List<String> outbox = new ArrayList<>();
	final List<JsonObject> logs = new ArrayList<>();
	final List<JsonObject> feedback = new ArrayList<>();

	String latestVersion = "7.7";
	JsonObject freeLimits = obj("MaxClasses", 5, "MaxStudents", 50, "MaxDevices", 2, "NonemailAccounts", true,
			"ShareColleague", false);
	int freeTeacherLicenses = 3, freeStudentLicenses = 50;
	final Map<Integer, JsonObject> licenseOverrides = new HashMap<>();

	private long lastMs;
	private int nextId = 1000;

	long tick() {
		lastMs = Math.max(System.currentTimeMillis(), lastMs + 1);
		return lastMs;
	}

	int newId() {
		return ++nextId;
	}

	// ---------------------------------------------------------------- rows

	LinkedHashMap<String, Row> table(String t) {
		return tables.computeIfAbsent(t, k -> new LinkedHashMap<>());
	}

	Row get(String t, String key) {
		return key == null ? null : table(t).get(key.toLowerCase(Locale.ROOT));
	}

	Row live(String t, String key) {
		Row r = get(t, key);
		return r == null || r.del ? null : r;
	}

	/** Gets or creates a row and stamps it. */
	Row put(String t, String key, long now) {
		String k = key.toLowerCase(Locale.ROOT);
		Row r = table(t).get(k);
		if (r == null)
			table(t).put(k, r = new Row(t, k));
		r.del = false;
		r.up = now;
		return r;
	}

	Row withId(Row r, String idField) {
		if (r.id == 0) {
			r.id = newId();
			byId.put(r.id, r);
		}
		if (idField != null)
			r.d.addProperty(idField, r.id);
		return r;
	}

	void tomb(Row r, long now) {
		if (r != null && !r.del) {
			r.del = true;
			r.up = now;
		}
	}

	List<Row> rows(String t) {
		List<Row> l = new ArrayList<>();
		for (Row r : table(t).values())
			if (!r.del)
				l.add(r);
		return l;
	}

	Row liveId(String t, int id) {
		Row r = byId.get(id);
		return r != null && !r.del && r.t.equals(t) ? r : null;
	}

	/** A class or student by id, or else by UUID. */
	Row find(String t, int id, String uuid) {
		Row r = id != 0 ? liveId(t, id) : null;
		return r != null ? r : live(t, uuid);
	}

	JsonObject out(Row r) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> e : r.d.entrySet())
			if (!e.getKey().startsWith("_"))
				o.add(e.getKey(), e.getValue().deepCopy());
		o.addProperty("Upsecs", r.up / 1000);
		if (!o.has("Updated") || o.get("Updated").isJsonNull())
			o.addProperty("Updated", ts(r.up));
		return o;
	}

	JsonArray outAll(Collection<Row> rs) {
		JsonArray a = new JsonArray();
		for (Row r : rs)
			a.add(out(r));
		return a;
	}

	/** Copies the posted fields into the row, except the given ones. */
	static void merge(Row r, JsonObject data, String... skip) {
		if (data == null)
			return;
		Set<String> s = new HashSet<>(Arrays.asList(skip));
		for (Map.Entry<String, JsonElement> e : data.entrySet())
			if (!s.contains(e.getKey()) && !e.getKey().startsWith("_"))
				r.d.add(e.getKey(), e.getValue().deepCopy());
	}

	// ---------------------------------------------------------------- users and schools

	User userByEmail(String email) {
		if (email == null)
			return null;
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	User newUser(String email, String pwd, String first, String last, long now) {
		User u = new User();
		u.id = newId();
		u.email = email.trim();
		u.pwd = pwd;
		u.first = first;
		u.last = last;
		u.up = now;
		users.put(u.id, u);
		for (Row st : rows("steacher"))
			linkTeacher(st);
		return u;
	}

	Row schoolOf(User u) {
		return u == null ? null : live("school", "" + u.id);
	}

	int sidOf(Row r) {
		return r.own != null && r.own.startsWith("S") && !r.own.startsWith("ST") ? Integer.parseInt(r.own.substring(1)) : 0;
	}

	/** Links a school teacher record to the account with its e-mail. */
	void linkTeacher(Row st) {
		if (i(st.d, "TeacherUserId") == 0 && !b(st.d, "_left")) {
			User u = userByEmail(s(st.d, "Email"));
			if (u != null)
				st.d.addProperty("TeacherUserId", u.id);
		}
	}

	/** The school teacher records of an account; only licensed ones if asked. */
	List<Row> teacherRecords(User u, boolean licensed) {
		List<Row> l = new ArrayList<>();
		for (Row st : rows("steacher")) {
			linkTeacher(st);
			if (i(st.d, "TeacherUserId") == u.id && (!licensed || b(st.d, "_lic")) && live("school", "" + sidOf(st)) != null)
				l.add(st);
		}
		return l;
	}

	User userById(int id) {
		return users.get(id);
	}

	// ---------------------------------------------------------------- teacher data sets

	Ctx ownCtx(User u) {
		Ctx c = new Ctx();
		c.u = u;
		c.tid = u.id;
		c.own = "T" + u.id;
		c.key = c.own;
		return c;
	}

	Ctx schoolCtx(User u, Row st) {
		Ctx c = new Ctx();
		c.u = u;
		c.st = st;
		c.tid = st.id;
		c.sid = sidOf(st);
		c.own = "S" + c.sid;
		c.key = "ST" + st.id;
		return c;
	}

	/** The data set a request names (Role, TeacherId) for this account. */
	Ctx ctxFor(User u, String role, int teacherId) {
		if (teacherId != 0 && teacherId != u.id) {
			Row st = liveId("steacher", teacherId);
			if (st != null) {
				linkTeacher(st);
				Row school = live("school", "" + sidOf(st));
				boolean admin = school != null && sidOf(st) == u.id;
				if (i(st.d, "TeacherUserId") == u.id || admin)
					return schoolCtx(u, st);
			}
			throw new Fail(403, "Not allowed for this teacher");
		}
		if ("SCHOOL".equalsIgnoreCase(role)) {
			List<Row> sts = teacherRecords(u, true);
			if (sts.size() == 1)
				return schoolCtx(u, sts.get(0));
		}
		return ownCtx(u);
	}

	boolean assigned(int stid, int cls) {
		return live("tclass", stid + "/" + cls) != null;
	}

	List<Row> ctxClasses(Ctx c) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows("class"))
			if (c.st == null ? c.own.equals(r.own) : assigned(c.st.id, r.id))
				l.add(r);
		return l;
	}

	List<Row> enrolled(int cls) {
		List<Row> l = new ArrayList<>();
		for (Row e : rows("enrol"))
			if (e.cls == cls) {
				Row s = liveId("student", e.stu);
				if (s != null)
					l.add(s);
			}
		return l;
	}

	List<Row> classesOfStudent(int stu) {
		List<Row> l = new ArrayList<>();
		for (Row e : rows("enrol"))
			if (e.stu == stu) {
				Row c = liveId("class", e.cls);
				if (c != null)
					l.add(c);
			}
		return l;
	}

	Scope scope(Ctx c) {
		Scope s = new Scope();
		s.own.add(c.own);
		s.own.add(c.key);
		s.base = c.u.up;
		for (Row r : table("class").values())
			if (c.st == null ? c.own.equals(r.own) : get("tclass", c.st.id + "/" + r.id) != null)
				s.cls.add(r.id);
		addStudents(s);
		return s;
	}

	void addStudents(Scope s) {
		for (Row e : table("enrol").values())
			if (s.cls.contains(e.cls))
				s.stu.add(e.stu);
	}

	Scope adminScope(User u) {
		Scope s = new Scope();
		String own = "S" + u.id;
		s.own.add(own);
		s.base = u.up;
		s.schoolEvents = true;
		for (Row r : table("class").values())
			if (own.equals(r.own))
				s.cls.add(r.id);
		for (Row r : table("student").values())
			if (own.equals(r.own))
				s.stu.add(r.id);
		for (Row r : rows("steacher"))
			if (own.equals(r.own))
				s.own.add("ST" + r.id); // the events the admin gave one teacher
		return s;
	}

	boolean sees(Scope s, Row r) {
		if (!s.priv && r.t.equals("pnote"))
			return false;
		if (r.cls != 0)
			return s.cls.contains(r.cls) && (r.stu == 0 || s.stu.contains(r.stu));
		if (r.stu != 0)
			return s.stu.contains(r.stu);
		return r.own != null && s.own.contains(r.own);
	}

	/**
	 * The newest stamp of the structure (tracking false) or tracking rows a scope sees. A guardian's
	 * contact is no part of a teacher's or admin's data set (scopes with private notes): they fetch
	 * it with Get*Invitation, so its change asks them for no full update.
	 */
	long stamp(Scope s, boolean tracking) {
		long m = tracking ? 0 : s.base;
		for (Map.Entry<String, LinkedHashMap<String, Row>> e : tables.entrySet())
			if (TRACK.contains(e.getKey()) == tracking)
				for (Row r : e.getValue().values())
					if (r.up > m && sees(s, r) && !(s.priv && r.t.equals("contact") && "P".equals(s(r.d, "_type"))))
						m = r.up;
		return m;
	}

	// ---------------------------------------------------------------- JSON helpers

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int n = 0; n + 1 < kv.length; n += 2)
			o.add((String) kv[n], el(kv[n + 1]));
		return o;
	}

	static JsonElement el(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v)
				a.add(el(x));
			return a;
		}
		return new JsonPrimitive(v.toString());
	}

	static JsonElement raw(JsonObject o, String k) {
		if (o == null)
			return null;
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e;
	}

	static String s(JsonObject o, String k) {
		JsonElement e = raw(o, k);
		return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long l(JsonObject o, String k) {
		try {
			String v = s(o, k);
			return v == null || v.isEmpty() ? 0 : (long) Double.parseDouble(v);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static int i(JsonObject o, String k) {
		return (int) l(o, k);
	}

	static boolean b(JsonObject o, String k) {
		String v = s(o, k);
		return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
	}

	static JsonObject o(JsonObject o, String k) {
		JsonElement e = raw(o, k);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static List<JsonObject> a(JsonObject o, String k) {
		List<JsonObject> l = new ArrayList<>();
		JsonElement e = raw(o, k);
		if (e != null && e.isJsonArray())
			for (JsonElement x : e.getAsJsonArray())
				if (x.isJsonObject())
					l.add(x.getAsJsonObject());
		return l;
	}

	static boolean empty(String v) {
		return v == null || v.trim().isEmpty();
	}

	// ---------------------------------------------------------------- dates

	static final String TS = "MM/dd/yyyy hh:mm:ss a Z";

	static String ts(long ms) {
		return new SimpleDateFormat(TS, Locale.US).format(new Date(ms));
	}

	static long parseTs(String v) {
		if (v == null)
			return 0;
		try {
			return new SimpleDateFormat(TS, Locale.US).parse(v).getTime();
		} catch (Exception ex) {
			GregorianCalendar g = toDate(v);
			return g == null ? 0 : g.getTimeInMillis();
		}
	}

	static GregorianCalendar toDate(String v) {
		try {
			String[] f = v.trim().split("/");
			return new GregorianCalendar(Integer.parseInt(f[2].substring(0, 4)), Integer.parseInt(f[0]) - 1,
					Integer.parseInt(f[1]));
		} catch (Exception ex) {
			return null;
		}
	}

	/** A date as "MM/dd/yyyy" (the key of date-keyed records). */
	static String nd(String v) {
		GregorianCalendar g = v == null ? null : toDate(v);
		return g == null ? v : new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(g.getTime());
	}

	static String dateIn(int days) {
		return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** A time in any of the client's forms ("4:00 PM", "16:00", "16:00:00") as "HH:mm:ss". */
	static String hms(String v) {
		if (v == null)
			return null;
		String t = v.trim().toUpperCase(Locale.ROOT).replace('\u202F', ' ').replace('\u00A0', ' ');
		boolean pm = t.contains("PM") || t.contains("P.M."), am = t.contains("AM") || t.contains("A.M.");
		String[] f = t.replaceAll("[^0-9:]", "").split(":");
		try {
			int h = Integer.parseInt(f[0]), m = f.length > 1 ? Integer.parseInt(f[1]) : 0, sec = f.length > 2 ? Integer.parseInt(f[2]) : 0;
			if (pm && h < 12)
				h += 12;
			if (am && h == 12)
				h = 0;
			return String.format(Locale.US, "%02d:%02d:%02d", h, m, sec);
		} catch (Exception ex) {
			return v;
		}
	}
}
