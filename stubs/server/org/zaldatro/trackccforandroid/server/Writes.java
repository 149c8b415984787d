/*
 * Part of the replacement of the app's own web service (see WebServiceReplacement): the posts that
 * change the stored data, each write stamped with the server clock.
 */
package org.zaldatro.trackccforandroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.*;

abstract class Writes extends Updates {

	final SecureRandom random = new SecureRandom();

	String randomText(int n) {
		String chars = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < n; k++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	static String change(JsonObject item) {
		String c = s(item, "Change");
		return c == null ? "W" : c.toUpperCase(Locale.ROOT);
	}

	static JsonObject ok() {
		return obj("Status", 0);
	}

	/**
	 * The stamp part of a post answer. When the client must resync (new ids, or others' changes
	 * after its UpMs) it gets its own UpMs back, so that its next update request still covers them.
	 */
	/** Answers of side posts (invitations, questions): the client keeps its UpMs and needs no resync. */
	static JsonObject withText(JsonObject o, String text) {
		o.addProperty("StatusDescription", text);
		o.addProperty("SyncRequired", false);
		return o;
	}

	static JsonObject stamped(int status, JsonObject b, long now, boolean sync) {
		long up = sync ? l(b, "UpMs") : now;
		return obj("Status", status, "SyncRequired", sync, "UpMs", up, "Updated", ts(up), "Upsecs", up / 1000);
	}

	static final Map<String, String> LEGEND_KEY = new HashMap<>();

	static {
		String[] m = {"proplg", "PropNumber", "gradelv", "Position", "attlg", "Value", "chklg", "Value", "aikalg", "Index",
				"behlg", "Letter", "grdlg", "Letter", "sym", "UUID"};
		for (int n = 0; n < m.length; n += 2)
			LEGEND_KEY.put(m[n], m[n + 1]);
	}

	/** Legends, grading symbols and periods of an owner (cls 0) or of a class. */
	void legendLists(JsonObject src, String own, int cls, long now) {
		for (String[] p : TEACHER_LEGENDS)
			for (JsonObject it : a(src, p[0])) {
				JsonObject d = o(it, "Data");
				if (d == null)
					continue;
				String k = p[1].equals("period") ? s(d, "Name") + "|" + (empty(s(d, "SchoolTermUUID")) ? s(d, "SchoolYear")
						: s(d, "SchoolTermUUID")) : s(d, LEGEND_KEY.get(p[1]));
				String key = own + "|" + cls + "|" + k;
				if (change(it).equals("D")) {
					tomb(get(p[1], key), now);
					continue;
				}
				Row r = put(p[1], key, now);
				r.own = own;
				r.cls = cls;
				merge(r, d);
				if (p[1].equals("sym"))
					withId(r, "GradingSymbolId");
				if (p[1].equals("period")) {
					withId(r, "PeriodId");
					Row t = get("term", s(d, "SchoolTermUUID"));
					if (empty(s(r.d, "SchoolYear")) && t != null)
						r.d.addProperty("SchoolYear", s(t.d, "Name"));
				}
			}
	}

	/** A tracking or class record keyed by its natural key; "D" leaves a tombstone. */
	Row record(String t, String key, int cls, int stu, String own, JsonObject item, long now) {
		JsonObject d = o(item, "Data");
		if (d == null || key == null)
			return null;
		Row r = get(t, key);
		if (change(item).equals("D")) {
			tomb(r, now);
			return null;
		}
		if ((t.equals("att") || t.equals("chk")) && r != null && !r.del
				&& parseTs(s(r.d, "Updated")) > parseTs(s(d, "Updated")))
			return null;
		r = put(t, key, now);
		r.cls = cls;
		r.stu = stu;
		r.own = own;
		JsonObject keep = r.d;
		r.d = d.deepCopy();
		for (String k : new String[]{"HasImage", "ImageUpsecs", "ImageUpdated"})
			if (keep.has(k) && !r.d.has(k))
				r.d.add(k, keep.get(k));
		switch (t) {
			case "att":
			case "chk":
				r.d.addProperty("AttendanceDate", nd(s(d, "AttendanceDate")));
				if (!r.d.has("CreatedMs"))
					r.d.addProperty("CreatedMs", s(d, "Created") != null ? parseTs(s(d, "Created")) : now);
				if (!r.d.has("Answers"))
					r.d.add("Answers", new JsonArray());
				break;
			case "aika":
				r.d.addProperty("StartTime", hms(s(d, "StartTime")));
				r.d.addProperty("EndTime", hms(s(d, "EndTime")));
				break;
			case "beh":
			case "grd":
				if (o(d, "Values") == null)
					r.d.add("Values", new JsonObject());
				break;
			case "gdate":
				if (o(d, "Values") == null)
					r.d.add("Values", new JsonObject());
				if (o(d, "Descs") == null)
					r.d.add("Descs", new JsonObject());
				r.d.remove("Notes");
				break;
			case "cnote":
			case "snote":
			case "pnote":
				withId(r, "NoteId");
				break;
			case "adate":
			case "cdate":
				if (!r.d.has("CreatedMs"))
					r.d.addProperty("CreatedMs", now);
				break;
			case "event":
				withId(r, "EventId");
				JsonObject rep = o(r.d, "Repeat");
				if (rep == null)
					r.d.add("Repeat", rep = obj("Frequency", 0, "Interval", 0, "WeekNumber", 0));
				for (String k : new String[]{"WeekDays", "ExDates"})
					if (raw(rep, k) == null)
						rep.add(k, new JsonArray());
				break;
		}
		return r;
	}

	Row event(String own, int cls, JsonObject item, long now) {
		return record("event", s(o(item, "Data"), "UUID"), cls, 0, own, item, now);
	}

	static final String[][] CLASS_RECORDS = {{"AttendanceDates", "adate", "AttendanceDate"}, {"CheckoutDates", "cdate",
			"AttendanceDate"}, {"BehaviorDates", "bdate", "BehaviorDate"}, {"GradingDates", "gdate", "GradingDate"},
			{"ClassNotes", "cnote", "NoteDate"}, {"AttendanceQuestions", "aq", "Index"}};
	static final String[][] STUDENT_RECORDS = {{"Attendances", "att", "AttendanceDate"}, {"Checkouts", "chk", "AttendanceDate"},
			{"Activities", "aika", "UUID"}, {"Behaviors", "beh", "UUID"}, {"Gradings", "grd", "GradingDate"},
			{"StudentNotes", "snote", "NoteDate"}, {"PrivateNotes", "pnote", "NoteDate"}};

	/** The key part of a record: a date as MM/dd/yyyy, a number or a UUID as posted. */
	static String k(JsonObject item, String field) {
		return nd(s(o(item, "Data"), field));
	}

	/** The class records of a ClassScores entry (PostTeacherData). */
	void classRecords(JsonObject cs, Row c, long now) {
		for (String[] p : CLASS_RECORDS)
			for (JsonObject it : a(cs, p[0]))
				record(p[1], c.id + "|" + k(it, p[2]), c.id, 0, null, it, now);
		for (JsonObject it : a(cs, "Events"))
			event(c.own, c.id, it, now);
	}

	void studentRecords(JsonObject sd, Row c, Row s, long now) {
		for (JsonObject it : a(sd, "StudentProps"))
			record("prop", s.id + "|" + k(it, "PropNumber"), 0, s.id, null, it, now);
		for (String[] p : STUDENT_RECORDS)
			for (JsonObject it : a(sd, p[0]))
				record(p[1], p[2].equals("UUID") ? k(it, "UUID") : c.id + "|" + s.id + "|" + k(it, p[2]), c.id, s.id, null, it, now);
	}

	/** Deletes a class, student or school teacher with its enrolments and teacher assignments. */
	void drop(Row r, long now) {
		tomb(r, now);
		for (Row e : rows("enrol"))
			if (r.t.equals("class") ? e.cls == r.id : e.stu == r.id)
				tomb(e, now);
		for (Row t : rows("tclass"))
			if (r.t.equals("class") ? t.cls == r.id : t.ref == r.id)
				tomb(t, now);
	}

	/** A roster item of PostSchoolData (Students, Classes, Teachers): upserted by id or UUID, or deleted. */
	Row roster(JsonObject it, String t, String dataField, String idField, String own, long now, boolean[] fresh) {
		JsonObject d = o(it, dataField);
		Row r = find(t, i(d, idField), s(d, "UUID"));
		if (r != null && !own.equals(r.own))
			return null;
		if (change(it).equals("D")) {
			if (r != null)
				drop(r, now);
			return null;
		}
		if (r == null) {
			if (empty(s(d, "UUID")))
				return null;
			r = newRow(t, s(d, "UUID"), own, idField, now);
			fresh[0] = true;
		}
		r.up = now;
		merge(r, d, idField, "Deactivated", "TeacherId", "TeacherUserId", "Expiration", "IsSchool", "SchoolId", "SchoolName",
				"ImageUpdated");
		return r;
	}

	void assign(int stid, int cls, long now) {
		Row t = put("tclass", stid + "/" + cls, now);
		t.cls = cls;
		t.ref = stid;
	}

	void enrol(Row c, Row s, String deactivated, long now) {
		Row e = put("enrol", c.id + "/" + s.id, now);
		e.cls = c.id;
		e.stu = s.id;
		e.d.addProperty("Deactivated", deactivated);
	}

	Row newRow(String t, String uuid, String own, String idField, long now) {
		Row r = put(t, uuid, now);
		r.own = own;
		withId(r, idField);
		if (t.equals("class"))
			r.cls = r.id;
		if (t.equals("student"))
			r.stu = r.id;
		return r;
	}

	void place(Row c, JsonObject sd, long now) {
		String name = s(sd, "SchoolName");
		if (empty(name))
			return;
		Row p = liveId("place", i(sd, "SchoolId"));
		if (p == null)
			p = put("place", c.own + "|" + name.trim(), now);
		p.own = c.own;
		merge(p, sd, "SchoolId");
		withId(p, "SchoolId");
		c.d.addProperty("_place", p.id);
	}

	// ---------------------------------------------------------------- PostTeacherData

	Ctx postCtx(User u, JsonObject b) {
		if (raw(b, "AdminAsTeacher") != null) {
			Row st = liveId("steacher", i(b, "AdminAsTeacher"));
			if (st == null || sidOf(st) != u.id)
				throw new Fail(403, "Not the admin of this teacher");
			return schoolCtx(u, st);
		}
		if (b(b, "IsSchool"))
			return ctxFor(u, "SCHOOL", i(o(o(o(b, "TeacherData"), "TeacherInfo"), "Data"), "TeacherId"));
		return ownCtx(u);
	}

	JsonObject postTeacherData(User u, JsonObject b) {
		Ctx c = postCtx(u, b);
		Scope sc = scope(c);
		long prior = Math.max(stamp(sc, false), stamp(sc, true)), now = tick();
		boolean fresh = false;
		JsonObject td = o(b, "TeacherData");
		JsonObject ti = o(td, "TeacherInfo");
		if (ti != null && change(ti).equals("W")) {
			Row p = put("profile", c.key, now);
			p.own = c.key;
			JsonObject d = o(ti, "Data");
			merge(p, d, "TeacherId", "IsSchool", "HasImage", "ImageUpdated");
			if (c.st == null && !empty(s(d, "FirstName"))) {
				u.first = s(d, "FirstName");
				u.last = s(d, "LastName");
			}
		}
		for (JsonObject it : a(td, "SchoolTerms"))
			fresh |= term(c.own, it, now, -1);
		legendLists(td, c.own, 0, now);
		for (JsonObject it : a(o(td, "NoClassDatas"), "Events"))
			event(c.key, 0, it, now);
		for (JsonObject cs : a(td, "ClassScores")) {
			JsonObject ci = o(cs, "ClassInfo"), d = o(ci, "Data");
			String uuid = d != null && !empty(s(d, "UUID")) ? s(d, "UUID") : s(o(ci, "IdData"), "UUID");
			Row cl = find("class", i(d, "ClassId"), uuid);
			if (cl != null && !c.own.equals(cl.own))
				throw new Fail(403, "The class belongs to another teacher");
			if (change(ci).equals("D")) {
				if (cl != null)
					drop(cl, now);
				continue;
			}
			if (cl == null) {
				if (empty(uuid))
					continue;
				cl = newRow("class", uuid, c.own, "ClassId", now);
				fresh = true;
				if (c.st != null)
					assign(c.st.id, cl.id, now);
				ci.addProperty("Change", "W");
			}
			if (change(ci).equals("W")) {
				cl.up = now;
				merge(cl, d, "ClassId", "IsSchool", "SchoolId", "SchoolName", "ImageUpdated");
				cl.d.addProperty("UUID", uuid);
				place(cl, o(cs, "SchoolData"), now);
			}
			legendLists(cs, c.own, cl.id, now);
			classRecords(cs, cl, now);
			for (JsonObject sd : a(cs, "Students")) {
				JsonObject si = o(sd, "StudentInfo"), sdd = o(si, "Data");
				String su = sdd != null && !empty(s(sdd, "UUID")) ? s(sdd, "UUID") : s(o(si, "IdData"), "UUID");
				Row s = find("student", i(sdd, "StudentId"), su);
				if (s != null && !c.own.equals(s.own))
					throw new Fail(403, "The student belongs to another teacher");
				if (change(si).equals("D")) {
					if (s != null) {
						tomb(get("enrol", cl.id + "/" + s.id), now);
						if (s.own.startsWith("T") && classesOfStudent(s.id).isEmpty())
							tomb(s, now);
					}
					continue;
				}
				if (s == null) {
					if (empty(su))
						continue;
					s = newRow("student", su, c.own, "StudentId", now);
					fresh = true;
					si.addProperty("Change", "W");
				}
				Row e = live("enrol", cl.id + "/" + s.id);
				if (change(si).equals("W")) {
					s.up = now;
					merge(s, sdd, "StudentId", "Deactivated", "TeacherId", "IsSchool", "ImageUpdated");
					s.d.addProperty("UUID", su);
					if (e == null || !Objects.equals(s(e.d, "Deactivated"), s(sdd, "Deactivated")))
						enrol(cl, s, s(sdd, "Deactivated"), now);
				} else if (e == null)
					enrol(cl, s, null, now);
				studentRecords(sd, cl, s, now);
			}
		}
		JsonObject r = stamped(0, b, now, fresh || prior > l(b, "UpMs"));
		r.addProperty("Id", c.tid);
		return r;
	}

	/** A term of an owner; isSchool >= 0 forces IsSchoolVal. Returns true when it got a new id. */
	boolean term(String own, JsonObject it, long now, int isSchool) {
		JsonObject d = o(it, "Data");
		String uuid = s(d, "SchoolTermUUID");
		if (empty(uuid))
			return false;
		Row t = get("term", uuid);
		if (t != null && t.own != null && !own.equals(t.own))
			return false;
		if (change(it).equals("D")) {
			tomb(t, now);
			return false;
		}
		boolean fresh = t == null || t.id == 0;
		t = put("term", uuid, now);
		t.own = own;
		merge(t, d, "SchoolTermId", "NumStudents");
		withId(t, "SchoolTermId");
		if (isSchool >= 0)
			t.d.addProperty("IsSchoolVal", isSchool);
		return fresh;
	}

	// ---------------------------------------------------------------- school administration

	Row adminSchool(User u) {
		Row s = schoolOf(u);
		if (s == null)
			throw new Fail(403, "No school for this account");
		return s;
	}

	JsonObject license(int sid) {
		JsonObject o = obj("LicenseId", sid, "LicenseType", 14, "NumTeacherLicenses", freeTeacherLicenses,
				"NumStudentLicenses", freeStudentLicenses, "ExpirationDate", null, "PurchaseDate", null);
		JsonObject over = licenseOverrides.get(sid);
		if (over != null)
			for (String k : over.keySet())
				o.add(k, over.get(k));
		return o;
	}

	JsonObject postSchoolData(User u, JsonObject b) {
		adminSchool(u);
		int sid = u.id;
		String own = "S" + sid, term = s(b, "SchoolTermUUID");
		Scope sc = adminScope(u);
		long prior = Math.max(stamp(sc, false), stamp(sc, true)), now = tick();
		int status = 0;
		JsonObject sd = o(b, "SchoolData");
		boolean[] nid = {false};
		for (JsonObject it : a(sd, "Students")) {
			Row s = roster(it, "student", "Data", "StudentId", own, now, nid);
			if (s != null && empty(s(s.d, "SchoolTermUUID")) && term != null)
				s.d.addProperty("SchoolTermUUID", term);
			Row t = s == null ? null : get("term", s(s.d, "SchoolTermUUID"));
			if (t != null && empty(s(s.d, "SchoolYear")))
				s.d.addProperty("SchoolYear", s(t.d, "Name")); // the term's name, as teachers' students carry it
		}
		for (JsonObject sp : a(sd, "StudentProperties")) {
			Row s = find("student", i(sp, "StudentId"), s(sp, "StudentUUID"));
			if (s != null)
				for (JsonObject it : a(sp, "Properties"))
					record("prop", s.id + "|" + k(it, "PropNumber"), 0, s.id, null, it, now);
		}
		for (JsonObject it : a(sd, "Classes")) {
			Row c = roster(it, "class", "Data", "ClassId", own, now, nid);
			if (c != null && empty(s(c.d, "SchoolTermUUID")) && term != null)
				c.d.addProperty("SchoolTermUUID", term);
		}
		for (JsonObject it : a(sd, "Teachers")) {
			Row st = get("steacher", s(o(it, "TeacherData"), "UUID"));
			String oldEmail = st == null ? null : s(st.d, "Email");
			st = roster(it, "steacher", "TeacherData", "SchoolTeacherId", own, now, nid);
			if (st == null)
				continue;
			if (empty(s(st.d, "FullName")))
				st.d.addProperty("FullName", (s(st.d, "FirstName") + " " + s(st.d, "LastName")).replace("null", "").trim());
			if (oldEmail != null && !oldEmail.equalsIgnoreCase(String.valueOf(s(st.d, "Email"))))
				st.d.addProperty("TeacherUserId", 0);
			linkTeacher(st);
		}
		for (JsonObject it : a(sd, "StudentClasses")) {
			JsonObject d = o(it, "AssignmentData");
			Row s = find("student", i(d, "StudentId"), s(d, "StudentUUID")), c = find("class", i(d, "ClassId"), s(d, "ClassUUID"));
			if (s == null || c == null || !own.equals(c.own))
				continue;
			if (change(it).equals("D"))
				tomb(get("enrol", c.id + "/" + s.id), now);
			else
				enrol(c, s, s(d, "Deactivated"), now);
		}
		for (JsonObject it : a(sd, "TeacherClasses")) {
			JsonObject d = o(it, "AssignmentData");
			Row st = find("steacher", i(d, "SchoolTeacherId"), s(d, "SchoolTeacherUUID"));
			Row c = find("class", i(d, "ClassId"), s(d, "ClassUUID"));
			if (st == null || c == null || !own.equals(c.own) || !own.equals(st.own))
				continue;
			if (change(it).equals("D"))
				tomb(get("tclass", st.id + "/" + c.id), now);
			else
				assign(st.id, c.id, now);
		}
		for (JsonObject it : a(sd, "TeacherLicenses")) {
			JsonObject d = o(it, "AssignmentData");
			Row st = find("steacher", i(d, "SchoolTeacherId"), s(d, "SchoolTeacherUUID"));
			if (st == null || !own.equals(st.own))
				continue;
			if (change(it).equals("D")) {
				st.d.addProperty("_lic", false);
				st.up = now;
				continue;
			}
			int limit = i(license(sid), "NumTeacherLicenses");
			if (!b(st.d, "_lic") && limit > 0 && schoolTeachers(sid, true).size() >= limit) {
				status = 1;
				continue;
			}
			st.d.addProperty("_lic", true);
			st.up = now;
			String email = s(st.d, "Email");
			if (i(st.d, "TeacherUserId") == 0 && !empty(email) && userByEmail(email) == null) {
				String pwd = s(settings(sid), "DefaultTeacherPwd");
				if (empty(pwd))
					pwd = randomText(8);
				User nu = newUser(email, pwd, s(st.d, "FirstName"), s(st.d, "LastName"), now);
				nu.verified = 1;
				nu.needPwd = true;
				outbox.add("To " + email + ": a teacher account was created for you by " + u.email + "; password " + pwd);
			}
			linkTeacher(st);
			if (b(it, "SendAssignEmail"))
				outbox.add("To " + email + ": you have been given a teacher licence for " + schoolName(sid));
		}
		legendLists(sd, own, 0, now);
		for (JsonObject it : a(b, "CalendarEvents")) {
			JsonObject d = o(it, "Data");
			Row c = i(d, "ClassId") != 0 ? liveId("class", i(d, "ClassId")) : null;
			JsonObject item = obj("Change", change(it), "Data", o(d, "Data"));
			event(c != null ? c.own : i(d, "TeacherId") != 0 ? "ST" + i(d, "TeacherId") : own, c != null ? c.id : 0, item, now);
		}
		JsonObject r = stamped(status, b, now, nid[0] || prior > l(b, "UpMs"));
		r.addProperty("Id", sid);
		return r;
	}

	JsonObject postSchoolTerms(User u, JsonObject b) {
		adminSchool(u);
		long now = tick();
		for (JsonObject it : a(b, "SchoolTerms"))
			term("S" + u.id, it, now, 1);
		return ok();
	}

	JsonObject postSchoolSettings(User u, JsonObject b) {
		Row s = adminSchool(u);
		s.up = tick();
		merge(s, o(b, "Settings"));
		return ok();
	}

	JsonObject postMakeSchoolFree(User u) {
		if (schoolOf(u) == null) {
			Row s = put("school", "" + u.id, tick());
			s.id = u.id;
			s.own = "S" + u.id;
			s.d = obj("SchoolName", "", "Features", 0, "Features2", 0, "Features3", 0, "Features4", 0);
		}
		return ok();
	}

	JsonObject postAttendanceQuestions(User u, JsonObject b) {
		adminSchool(u);
		long now = tick();
		for (JsonObject cc : a(b, "ClassCustomize")) {
			Row c = find("class", i(cc, "ClassId"), s(cc, "ClassUUID"));
			if (c != null && ("S" + u.id).equals(c.own))
				for (JsonObject it : a(cc, "AttendanceQuestions"))
					record("aq", c.id + "|" + k(it, "Index"), c.id, 0, null, it, now);
		}
		JsonObject r = withText(stamped(0, b, now, true), null);
		r.addProperty("Id", u.id);
		return r;
	}

	// ---------------------------------------------------------------- parents and students

	/** The students an account may act for: linked as student or parent, or in its teacher data sets. */
	boolean mayActFor(User u, int studentId) {
		for (Row s : linkedStudents(u, "S", 0))
			if (s.id == studentId)
				return true;
		for (Row s : linkedStudents(u, "P", 0))
			if (s.id == studentId)
				return true;
		return teaches(u, studentId);
	}

	boolean teaches(User u, int studentId) {
		List<Ctx> ctxs = new ArrayList<>();
		ctxs.add(ownCtx(u));
		for (Row st : teacherRecords(u, false))
			ctxs.add(schoolCtx(u, st));
		for (Ctx c : ctxs)
			for (Row cl : ctxClasses(c))
				if (live("enrol", cl.id + "/" + studentId) != null)
					return true;
		Row s = liveId("student", studentId);
		return s != null && ("S" + u.id).equals(s.own) && schoolOf(u) != null;
	}

	JsonObject postStudentData(User u, JsonObject b) {
		Scope sc = userScope(u, linkedStudents(u, "S", 0), "P" + u.id);
		long prior = Math.max(stamp(sc, false), stamp(sc, true)), now = tick();
		for (JsonObject it : a(b, "MyEvents"))
			event("P" + u.id, 0, it, now);
		for (JsonObject it : a(b, "EventRegs")) {
			JsonObject d = o(it, "Data");
			int stu = i(d, "StudentId");
			if (!mayActFor(u, stu))
				continue;
			Row ev = live("event", s(d, "EventUUID"));
			record("reg", stu + "|" + s(d, "EventUUID") + "|" + s(d, "InstanceDate"), ev == null ? 0 : ev.cls, stu, null, it, now);
		}
		return stamped(0, b, now, prior > l(b, "UpMs"));
	}

	JsonObject postAttendance(User u, JsonObject b) {
		int stu = i(b, "StudentId"), cls = i(b, "ClassId");
		if (!mayActFor(u, stu) || live("enrol", cls + "/" + stu) == null)
			throw new Fail(403, "Not allowed for this student");
		String t = b(b, "CheckOut") ? "chk" : "att", key = cls + "|" + stu + "|" + nd(s(b, "AttendanceDate"));
		Row r = live(t, key);
		if (r != null && i(r.d, "Value") != 0)
			return obj("Status", -3);
		JsonObject d = obj("AttendanceDate", s(b, "AttendanceDate"), "Value", i(b, "Value"), "Notes", s(b, "Notes"),
				"Answers", raw(b, "Answers") != null ? b.get("Answers") : new JsonArray(), "Created", s(b, "Created"),
				"Updated", s(b, "Updated"), "SelfReported", "Student".equalsIgnoreCase(s(b, "Role")),
				"GuardianReported", "Parent".equalsIgnoreCase(s(b, "Role")));
		if (r != null)
			r.d.remove("Updated");
		long now = tick();
		record(t, key, cls, stu, null, obj("Change", "W", "Data", d), now);
		// the class's record of the day, as the app makes it, so that the teacher loads the student's value, and
		// NotRecorded for the class's other students without a record (a later post of theirs is taken)
		String ct = t.equals("chk") ? "cdate" : "adate", ck = cls + "|" + nd(s(b, "AttendanceDate"));
		if (live(ct, ck) == null) {
			record(ct, ck, cls, 0, null, obj("Change", "W", "Data", obj("AttendanceDate", s(b, "AttendanceDate"),
					"MarkAllNotRecorded", true, "Updated", s(b, "Updated"))), now);
			for (Row st : enrolled(cls)) {
				String sk = cls + "|" + st.id + "|" + nd(s(b, "AttendanceDate"));
				if (live(t, sk) == null)
					record(t, sk, cls, st.id, null, obj("Change", "W", "Data",
							obj("AttendanceDate", s(b, "AttendanceDate"), "Value", 0, "Updated", s(b, "Updated"))), now);
			}
		}
		return ok();
	}

	// ---------------------------------------------------------------- contacts and student logins

	/** The newest stamp of the teacher and admin data sets of an account. */
	long ownStamp(User u) {
		List<Scope> l = new ArrayList<>();
		l.add(scope(ownCtx(u)));
		for (Row st : teacherRecords(u, true))
			l.add(scope(schoolCtx(u, st)));
		if (schoolOf(u) != null)
			l.add(adminScope(u));
		long m = 0;
		for (Scope sc : l)
			m = Math.max(m, Math.max(stamp(sc, false), stamp(sc, true)));
		return m;
	}

	JsonObject postInvitation(User u, JsonObject b, String type) {
		long prior = ownStamp(u), now = tick();
		String op = String.valueOf(s(b, "Operation")).toUpperCase(Locale.ROOT);
		String suuid = s(o(b, "Student"), "UUID");
		Row stu = find("student", i(b, "StudentId"), suuid);
		Row cls = type.equals("C") ? find("class", i(b, "ClassId"), s(o(b, "ClassData"), "UUID")) : null;
		if (stu != null && !teaches(u, stu.id) && classesOfStudent(stu.id).size() > 0)
			throw new Fail(403, "Not allowed for this student");
		Row c = i(b, "ContactId") != 0 ? liveId("contact", i(b, "ContactId")) : null;
		if (c == null)
			for (Row r : rows("contact"))
				if (type.equals(s(r.d, "_type")) && (type.equals("S") ? stu != null && contactStudent(r) == stu.id
						|| suuid != null && suuid.equalsIgnoreCase(s(r.d, "_suuid"))
						: (type.equals("P") ? stu != null && contactStudent(r) == stu.id : cls != null && r.cls == cls.id)
						&& String.valueOf(s(b, "ContactEmail")).equalsIgnoreCase(s(r.d, "ContactEmail"))))
					c = r;
		boolean create = op.equals("C") || op.equals("M") || c == null && op.equals("I") && !empty(s(b, "ContactEmail"));
		if (create) {
			if (c == null) {
				int id = newId();
				c = put("contact", "" + id, now);
				c.id = id;
				byId.put(id, c);
				c.d.addProperty("_type", type);
				c.d.addProperty("_suuid", stu != null ? s(stu.d, "UUID") : suuid);
				c.stu = stu == null ? 0 : stu.id;
				c.cls = cls == null ? 0 : cls.id;
				c.own = "U" + u.id;
			}
			String old = s(c.d, "ContactEmail");
			for (String k : new String[]{"ContactEmail", "FirstName", "LastName", "Phone1", "Phone2"})
				if (raw(b, k) != null)
					c.d.add(k, b.get(k));
			if (old != null && !old.equalsIgnoreCase(String.valueOf(s(c.d, "ContactEmail")))) {
				c.d.addProperty("HasAccess", false);
				c.d.addProperty("UserId", 0);
			}
			if (type.equals("C") && userByEmail(s(c.d, "ContactEmail")) != null)
				c.d.addProperty("UserId", userByEmail(s(c.d, "ContactEmail")).id);
		}
		if (c == null)
			return withText(stamped(1, b, now, true), "There is no such contact");
		if (op.equals("D"))
			tomb(c, now);
		else if (op.equals("I")) {
			if (empty(s(c.d, "ContactEmail")))
				return withText(stamped(2, b, now, true), "The contact has no e-mail address");
			c.d.addProperty("Invited", true);
			outbox.add("To " + s(c.d, "ContactEmail") + ": " + u.full() + " invites you to follow "
					+ (stu != null ? s(stu.d, "FullName") : cls != null ? s(cls.d, "ClassName") : "a student"));
		} else if (op.equals("U"))
			c.d.addProperty("Invited", false);
		else if (op.equals("R")) {
			c.d.addProperty("Invited", false);
			c.d.addProperty("HasAccess", false);
			c.d.addProperty("UserId", 0);
		}
		c.up = now;
		// the poster's own change moves its stamp on, unless others changed its data meanwhile
		return withText(stamped(0, b, now, prior > l(b, "UpMs")), null);
	}

	Row createNonEmail(Row s, String pwd, long now) {
		String base = (String.valueOf(s(s.d, "FirstName")) + String.valueOf(s(s.d, "LastName"))).replace("null", "")
				.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		if (base.isEmpty())
			base = "student";
		String login = base + ".cc";
		for (int n = 2; userByEmail(login) != null; n++)
			login = base + n + ".cc";
		if (empty(pwd)) {
			pwd = randomText(8);
			outbox.add("Password of " + login + ": " + pwd);
		}
		User nu = newUser(login, pwd, s(s.d, "FirstName"), s(s.d, "LastName"), now);
		nu.nonEmail = true;
		nu.studentId = s.id;
		nu.verified = 1;
		Row r = put("acct", "" + nu.id, now);
		r.id = nu.id;
		r.stu = s.id;
		r.d = obj("StudentAccountId", nu.id, "StudentId", s.id, "Email", login, "ContactEmail", null, "NonemailAccount", 1,
				"Invited", false);
		return r;
	}

	void removeNonEmail(Row acct, long now) {
		tomb(acct, now);
		users.remove(acct.id);
	}

	Row acctOf(int studentId) {
		for (Row r : rows("acct"))
			if (r.stu == studentId)
				return r;
		return null;
	}

	JsonObject postNonEmailAccount(User u, JsonObject b) {
		long now = tick();
		Row s = find("student", i(b, "StudentId"), s(b, "UUID"));
		if (s == null || !teaches(u, s.id))
			return withText(stamped(1, b, now, true), "Unknown student");
		Row acct = acctOf(s.id);
		if ("D".equalsIgnoreCase(s(b, "Action"))) {
			User login = userByEmail(s(b, "AccountEmail"));
			if (login != null && login.nonEmail && live("acct", "" + login.id) != null)
				acct = live("acct", "" + login.id);
			if (acct != null)
				removeNonEmail(acct, now);
		} else if (acct == null)
			createNonEmail(s, s(b, "AccountPassword"), now);
		return stamped(0, b, now, true);
	}

	JsonObject postStudentAccount(User u, JsonObject b) {
		Ctx c = ctxFor(u, null, i(b, "TeacherId"));
		long now = tick();
		String action = String.valueOf(s(b, "Action")).toUpperCase(Locale.ROOT);
		String term = !empty(s(b, "SchoolTermUUID")) ? s(b, "SchoolTermUUID") : s(b, "SchoolYear");
		Row p = put("profile", c.key, now);
		p.own = c.key;
		p.d.addProperty("_studentAccounts", action);
		if (!empty(s(b, "DefaultPassword")))
			p.d.addProperty("DefaultPassword", s(b, "DefaultPassword"));
		for (Row cl : ctxClasses(c))
			if (inTerm(cl, term))
				for (Row s : enrolled(cl.id)) {
					Row acct = acctOf(s.id);
					if ((action.equals("B") || action.equals("N")) && acct == null)
						createNonEmail(s, s(b, "DefaultPassword"), now);
					else if (action.equals("O") && acct != null)
						removeNonEmail(acct, now);
				}
		return ok();
	}

	JsonObject deletePermitStudent(User u, JsonObject b) {
		long now = tick();
		int stu = i(b, "StudentId");
		String type = i(b, "RequestorType") == 1 ? "S" : "P";
		for (Row c : rows("contact"))
			if (type.equals(s(c.d, "_type")) && contactStudent(c) == stu && (i(c.d, "UserId") == u.id
					|| u.email.equalsIgnoreCase(String.valueOf(s(c.d, "ContactEmail"))))) {
				c.d.addProperty("HasAccess", false);
				c.d.addProperty("Invited", false);
				c.d.addProperty("UserId", 0);
				c.up = now;
			}
		return ok();
	}

	JsonObject removeTeacherFromSchool(User u, JsonObject b) {
		Row st = liveId("steacher", i(b, "SchoolAdminId"));
		if (st == null || i(st.d, "TeacherUserId") != u.id)
			throw new Fail(403, "Not a teacher of this school");
		st.d.addProperty("_lic", false);
		st.d.addProperty("TeacherUserId", 0);
		st.d.addProperty("_left", true);
		st.up = tick();
		return ok();
	}

	// ---------------------------------------------------------------- messages and images

	JsonObject postMessages(User u, JsonObject b) {
		long now = tick();
		for (JsonObject it : a(b, "Messages")) {
			JsonObject d = o(it, "Data");
			String uuid = s(d, "UUID");
			if (empty(uuid))
				continue;
			Row m = msgs.get(uuid.toLowerCase(Locale.ROOT));
			if (change(it).equals("D")) {
				if (m != null) {
					m.del = true;
					m.up = now;
				}
				continue;
			}
			if (m == null) {
				msgs.put(uuid.toLowerCase(Locale.ROOT), m = new Row("msg", uuid));
				m.id = newId();
				m.d.addProperty("_created", s(d, "Created") != null ? parseTs(s(d, "Created")) : now);
				if (l(m.d, "_created") == 0)
					m.d.addProperty("_created", now);
			}
			merge(m, d, "MessageId");
			m.d.addProperty("MessageId", m.id);
			m.d.addProperty("_term", s(b, "SchoolTermUUID"));
			m.up = now;
		}
		return ok();
	}

	JsonObject getMessages(User u, long since, int asUser) {
		Set<Integer> ids = new HashSet<>(Collections.singleton(u.id));
		List<Row> teachers = schoolTeachers(u.id, false);
		if (asUser != 0)
			for (Row st : teachers)
				if (i(st.d, "TeacherUserId") == asUser || st.id == asUser)
					ids.add(i(st.d, "TeacherUserId"));
		// a message to the admin names a teacher of the school (own id of a teacher, class teacher of a student)
		Set<Integer> staff = new HashSet<>();
		teachers.forEach(st -> staff.add(st.id));
		// the admin's message to a teacher names the admin by the teacher's own id in that school, as the teacher's does
		Map<Integer, Integer> mySchools = new HashMap<>();
		teacherRecords(u, false).forEach(st -> mySchools.put(sidOf(st), st.id));
		JsonArray a = new JsonArray();
		for (Row m : msgs.values())
			if (!m.del && m.up > since && (ids.contains(i(m.d, "SenderId")) || ids.contains(i(m.d, "RecipId"))
					|| ids.contains(i(m.d, "NonemailRecipID")) || "SchoolAdmin".equals(s(m.d, "RecipRole")) && staff.contains(i(m.d, "RecipId")))) {
				JsonObject o = obj("CreatSecs", l(m.d, "_created") / 1000, "UpSecs", m.up / 1000);
				for (String k : new String[]{"UUID", "MessageId", "AdminId", "StudentId", "SenderId", "SenderRole", "RecipId",
						"RecipRole", "ClassId", "Kind", "Content", "IsRead"})
					o.add(k, raw(m.d, k) == null ? el(k.equals("IsRead") ? false : k.endsWith("Role") || k.equals("UUID")
							|| k.equals("Content") ? null : 0) : m.d.get(k));
				if ("SchoolAdmin".equals(s(m.d, "SenderRole")) && i(m.d, "RecipId") == u.id && mySchools.containsKey(i(m.d, "SenderId")))
					o.addProperty("SenderId", mySchools.get(i(m.d, "SenderId")));
				a.add(o);
			}
		return obj("UpMs", tick(), "Messages", a);
	}

	JsonObject postReadMessages(User u, JsonObject b) {
		long now = tick();
		JsonArray ids = raw(b, "MessageIds") != null && b.get("MessageIds").isJsonArray() ? b.getAsJsonArray("MessageIds") : new JsonArray();
		Set<Long> set = new HashSet<>();
		ids.forEach(e -> set.add(e.getAsLong()));
		// the admin reads the messages to SchoolAdmin that name a teacher of the school, as getMessages hands them
		Set<Integer> staff = new HashSet<>();
		schoolTeachers(u.id, false).forEach(st -> staff.add(st.id));
		for (Row m : msgs.values())
			if (set.contains((long) m.id) && (i(m.d, "RecipId") == u.id || i(m.d, "NonemailRecipID") == u.id
					|| "SchoolAdmin".equals(s(m.d, "RecipRole")) && staff.contains(i(m.d, "RecipId")))) {
				m.d.addProperty("IsRead", true);
				m.up = now;
			}
		return ok();
	}

	/** The stored image key and owner row of an image request (PostImage body or GetImage query). */
	Object[] imageTarget(User u, java.util.function.Function<String, String> p) {
		String type = p.apply("ImageType_2") != null ? p.apply("ImageType_2") : p.apply("ImageType");
		type = type == null ? "" : type.toUpperCase(Locale.ROOT);
		String id = p.apply("ImageId"), date = nd(p.apply("ImageDate"));
		int n = 0;
		try {
			n = id == null ? 0 : Integer.parseInt(id.trim());
		} catch (NumberFormatException ex) {
			n = -1;
		}
		String suuid = p.apply("StudentUUID"), cuuid = p.apply("ClassUUID");
		Row owner = null;
		switch (type) {
			case "TEACHER":
			case "ADMINTEACHER":
			case "USER":
			case "PARENT":
				owner = liveId("steacher", n);
				if (owner == null) {
					User o = userById(n != 0 ? n : u.id);
					if (o == null)
						return null;
					return new Object[]{"USER|" + o.id, null, o};
				}
				break;
			case "STUDENT":
				owner = find("student", n, suuid);
				break;
			case "CLASS":
			case "CLASSNOTE": {
				Row c = find("class", n, cuuid);
				owner = c == null || type.equals("CLASS") ? c : live("cnote", c.id + "|" + date);
				break;
			}
			case "STUDENTNOTE":
			case "STUDENTNOTEPRIV": {
				Row c, s;
				if (id != null && id.contains("_")) {
					c = liveId("class", Integer.parseInt(id.split("_")[0]));
					s = liveId("student", Integer.parseInt(id.split("_")[1]));
				} else {
					c = live("class", cuuid);
					s = live("student", suuid);
				}
				if (c != null && s != null)
					owner = live(type.equals("STUDENTNOTE") ? "snote" : "pnote", c.id + "|" + s.id + "|" + date);
				break;
			}
			case "CALEVENT":
				owner = n > 0 ? liveId("event", n) : live("event", p.apply("UUID"));
				break;
			case "SCHOOL":
				owner = schoolOf(u);
				break;
		}
		return owner == null ? null : new Object[]{owner.t + "|" + owner.key, owner, null};
	}

	/** The scope of the data set a post names by its role (UserRole of PostImage) and TeacherId. */
	Scope roleScope(User u, String role, int teacherId) {
		String r = role == null ? "" : role.toLowerCase(Locale.ROOT);
		if (r.equals("parent") || r.equals("student"))
			return userScope(u, linkedStudents(u, r.equals("parent") ? "P" : "S", 0), r.equals("student") ? "P" + u.id : null);
		if (r.equals("schooladmin") && schoolOf(u) != null)
			return adminScope(u);
		return scope(ctxFor(u, r.equals("teacher") ? null : role, teacherId));
	}

	JsonObject postImage(User u, JsonObject b) {
		Scope sc = roleScope(u, s(b, "UserRole"), i(b, "TeacherId"));
		long prior = Math.max(stamp(sc, false), stamp(sc, true)), now = tick();
		Object[] t = imageTarget(u, k -> k.equals("StudentUUID") ? s(o(b, "StudentData"), "UUID")
				: k.equals("ClassUUID") ? s(o(b, "ClassData"), "UUID") : s(b, k));
		if (t == null)
			return obj("Status", 1, "ImageType", s(b, "ImageType_2"), "ImageId", s(b, "ImageId"), "UpMs", now, "Updated", ts(now));
		String b64 = s(b, "ImageB64");
		if (b64 == null)
			images.remove((String) t[0]);
		else
			images.put((String) t[0], new String[]{b64.replaceAll("\\s", ""), "" + now});
		if (t[1] != null) {
			Row r = (Row) t[1];
			r.d.addProperty("HasImage", b64 != null);
			r.d.addProperty("ImageUpsecs", now / 1000);
			r.d.addProperty("ImageUpdated", ts(now));
			r.up = now;
		} else {
			User o = (User) t[2];
			o.hasImage = b64 != null;
			o.imageUp = now;
			o.up = now;
		}
		String imageId = t[1] != null && ((Row) t[1]).id != 0 ? "" + ((Row) t[1]).id : t[2] != null ? "" + ((User) t[2]).id : s(b, "ImageId");
		JsonObject r = stamped(0, b, now, prior > l(b, "UpMs"));
		r.addProperty("ImageType", s(b, "ImageType_2"));
		r.addProperty("ImageId", imageId);
		r.addProperty("ImageDate", s(b, "ImageDate"));
		return r;
	}

	JsonObject getImage(User u, java.util.function.Function<String, String> q) {
		Object[] t = imageTarget(u, q);
		String[] img = t == null ? null : images.get((String) t[0]);
		if (img == null)
			return obj("Status", 1, "ImageId", q.apply("ImageId"), "ImageType", q.apply("ImageType"));
		long up = Math.max(Long.parseLong(img[1]), t[1] != null ? ((Row) t[1]).up : 0);
		return obj("Status", 0, "ImageId", q.apply("ImageId"), "ImageDate", q.apply("ImageDate"), "UpMs", up, "ImageB64",
				img[0], "ImageType", q.apply("ImageType") != null ? q.apply("ImageType") : q.apply("ImageType_2"), "Updated", ts(up));
	}
}
