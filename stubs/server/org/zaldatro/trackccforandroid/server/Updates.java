/*
 * Part of the replacement of the app's own web service (see WebServiceReplacement): the answers
 * that read the stored data (data updates, teacher lists, events, invitations).
 */
package org.zaldatro.trackccforandroid.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Supplier;

abstract class Updates extends Store {

	static final String[][] TEACHER_LEGENDS = {{"StudentPropLegends", "proplg"}, {"GradeLevels", "gradelv"},
			{"AttendanceLegends", "attlg"}, {"CheckoutLegends", "chklg"}, {"ActivityLegends", "aikalg"},
			{"BehaviorLegends", "behlg"}, {"GradingLegends", "grdlg"}, {"GradingSymbols", "sym"}, {"Periods", "period"}};
	static final String[][] STUDENT_LISTS = {{"Properties", "prop"}, {"Attendances", "att"}, {"Checkouts", "chk"},
			{"Activities", "aika"}, {"Behaviors", "beh"}, {"Gradings", "grd"}, {"StudentNotes", "snote"}};
	static final String[][] CLASS_LISTS = {{"AttendanceQuestions", "aq"}, {"AttendanceDates", "adate"},
			{"CheckoutDates", "cdate"}, {"BehaviorDates", "bdate"}, {"GradingDates", "gdate"}, {"ClassNotes", "cnote"},
			{"Events", "event"}};
	static final Map<String, String> TRACK_LIST = new HashMap<>();

	static {
		String[] m = {"adate", "AttendanceDates", "cdate", "CheckoutDates", "gdate", "GradingDates", "bdate", "BehaviorDates",
				"att", "Attendances", "chk", "Checkouts", "aika", "Activities", "beh", "Behaviors", "grd", "Gradings",
				"snote", "StudentNotes", "pnote", "PrivateNotes", "cnote", "ClassNotes", "event", "Events", "reg",
				"CalendarEventReg"};
		for (int n = 0; n < m.length; n += 2)
			TRACK_LIST.put(m[n], m[n + 1]);
	}

	// ---------------------------------------------------------------- small lists

	List<Row> of(String t, int cls, int stu) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows(t))
			if (r.cls == cls && (stu < 0 || r.stu == stu))
				l.add(r);
		return l;
	}

	/** Teacher-level (cls 0, by owner) or class-level legends; a class without its own gives null. */
	JsonArray legends(String t, String own, int cls) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows(t))
			if (r.cls == cls && (cls != 0 || own.equals(r.own)))
				l.add(r);
		return cls != 0 && l.isEmpty() ? null : outAll(l);
	}

	JsonArray regs(Collection<Row> events, int stu) {
		Set<String> ids = new HashSet<>();
		for (Row e : events)
			ids.add(e.key);
		List<Row> l = new ArrayList<>();
		for (Row r : rows("reg"))
			if (ids.contains(String.valueOf(s(r.d, "EventUUID")).toLowerCase(Locale.ROOT)) && (stu == 0 || r.stu == stu))
				l.add(r);
		return outAll(l);
	}

	List<Row> eventRows(String own, int cls) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows("event"))
			if (r.cls == cls && (cls != 0 || own.equals(r.own)))
				l.add(r);
		return l;
	}

	boolean inTerm(Row c, String term) {
		if (empty(term))
			return true;
		String u = s(c.d, "SchoolTermUUID"), y = s(c.d, "SchoolYear");
		if (u != null && u.equalsIgnoreCase(term))
			return true;
		Row t = get("term", term);
		if (t != null)
			return empty(u) && y != null && y.equals(s(t.d, "Name"));
		return term.equals(y);
	}

	JsonArray terms(String own) {
		JsonArray a = new JsonArray();
		for (Row t : rows("term"))
			if (own.equals(t.own)) {
				JsonObject o = out(t);
				o.addProperty("SchoolTermId", t.id);
				o.addProperty("NumStudents", numStudents(t));
				a.add(o);
			}
		return a;
	}

	int numStudents(Row term) {
		Set<Integer> s = new HashSet<>();
		for (Row c : rows("class"))
			if (term.key.equalsIgnoreCase(String.valueOf(s(c.d, "SchoolTermUUID"))))
				for (Row st : enrolled(c.id))
					s.add(st.id);
		for (Row st : rows("student"))
			if (term.key.equalsIgnoreCase(String.valueOf(s(st.d, "SchoolTermUUID"))))
				s.add(st.id);
		return s.size();
	}

	JsonArray years(Collection<Row> classes) {
		Set<String> y = new LinkedHashSet<>();
		for (Row c : classes)
			if (empty(s(c.d, "SchoolTermUUID")) && !empty(s(c.d, "SchoolYear")))
				y.add(s(c.d, "SchoolYear"));
		return (JsonArray) el(y);
	}

	Row currentTerm(String own) {
		Row best = null;
		long now = System.currentTimeMillis();
		for (Row t : rows("term"))
			if (own.equals(t.own)) {
				long b = parseTs(s(t.d, "BeginDate")), e = parseTs(s(t.d, "EndDate"));
				if (b <= now && now <= e + 86400000L)
					return t;
				if (best == null || b > parseTs(s(best.d, "BeginDate")))
					best = t;
			}
		return best;
	}

	// ---------------------------------------------------------------- teachers, classes and students

	JsonObject settings(int sid) {
		Row r = live("school", "" + sid);
		return r == null ? new JsonObject() : r.d;
	}

	String schoolName(int sid) {
		String n = s(settings(sid), "SchoolName");
		return n == null ? "" : n;
	}

	/** The school teachers of a school (licensed only if asked). */
	List<Row> schoolTeachers(int sid, boolean licensed) {
		List<Row> l = new ArrayList<>();
		for (Row st : rows("steacher"))
			if (sidOf(st) == sid && (!licensed || b(st.d, "_lic"))) {
				linkTeacher(st);
				l.add(st);
			}
		return l;
	}

	List<Row> classTeachers(int cls) {
		List<Row> l = new ArrayList<>();
		for (Row t : rows("tclass"))
			if (t.cls == cls) {
				Row st = liveId("steacher", t.ref);
				if (st != null)
					l.add(st);
			}
		return l;
	}

	JsonObject profileRow(String key) {
		Row p = live("profile", key);
		return p == null ? new JsonObject() : p.d;
	}

	/** FullTeacherData of a data set. */
	JsonObject profile(Ctx c) {
		Row p = live("profile", c.key);
		JsonObject o = p == null ? new JsonObject() : out(p);
		o.addProperty("TeacherId", c.tid);
		if (c.st == null) {
			o.addProperty("FirstName", c.u.first);
			o.addProperty("LastName", c.u.last);
			o.addProperty("FullName", c.u.full());
			o.addProperty("HasImage", c.u.hasImage);
			o.addProperty("ImageUpsecs", c.u.imageUp / 1000);
		} else {
			for (String k : new String[]{"FirstName", "LastName", "FullName", "HasImage", "ImageUpsecs"})
				if (c.st.d.has(k))
					o.add(k, c.st.d.get(k));
			JsonObject set = settings(c.sid);
			for (String k : new String[]{"Features", "Features2", "Features3", "Features4"})
				if (i(o, k) == 0)
					o.addProperty(k, i(set, k));
			if (empty(s(o, "ThirdGender")))
				o.addProperty("ThirdGender", s(set, "ThirdGender"));
			o.addProperty("SchoolId", c.sid);
		}
		List<Row> cl = ctxClasses(c);
		Set<Integer> st = new HashSet<>();
		for (Row r : cl)
			for (Row s : enrolled(r.id))
				st.add(s.id);
		o.addProperty("Classes", cl.size());
		o.addProperty("Students", st.size());
		if (p == null) {
			o.addProperty("Upsecs", c.u.up / 1000);
			o.addProperty("Updated", ts(c.u.up));
		}
		return o;
	}

	JsonObject classInfo(Row c) {
		JsonObject o = out(c);
		o.addProperty("ClassId", c.id);
		int sid = sidOf(c);
		o.addProperty("IsSchool", sid != 0);
		if (sid != 0) {
			o.addProperty("SchoolId", sid);
			o.addProperty("SchoolName", schoolName(sid));
		} else {
			Row place = liveId("place", i(c.d, "_place"));
			o.addProperty("SchoolId", place == null ? 0 : place.id);
			o.addProperty("SchoolName", place == null ? null : s(place.d, "SchoolName"));
		}
		return o;
	}

	JsonObject schoolInfo(Row c) {
		int sid = sidOf(c);
		if (sid != 0) {
			Row r = live("school", "" + sid);
			long up = r == null ? 0 : r.up;
			return obj("SchoolId", sid, "SchoolName", schoolName(sid), "Teachers", schoolTeachers(sid, true).size(), "HasImage",
					r != null && b(r.d, "HasImage"), "ImageUpsecs", r == null ? 0 : l(r.d, "ImageUpsecs"), "Updated", ts(up), "Upsecs", up / 1000);
		}
		Row place = liveId("place", i(c.d, "_place"));
		return place == null ? null : out(place);
	}

	JsonObject studentInfo(Row s, int cls, int tid) {
		JsonObject o = out(s);
		if (empty(s(o, "FullName")))
			o.addProperty("FullName", (s(o, "FirstName") + " " + s(o, "LastName")).replace("null", "").trim());
		o.addProperty("StudentId", s.id);
		o.addProperty("TeacherId", tid);
		o.remove("Deactivated");
		Row e = cls == 0 ? null : live("enrol", cls + "/" + s.id);
		if (e != null && s(e.d, "Deactivated") != null)
			o.addProperty("Deactivated", s(e.d, "Deactivated"));
		return o;
	}

	JsonObject teacherSimple(Row st) {
		JsonObject o = out(st);
		o.addProperty("SchoolTeacherId", st.id);
		o.addProperty("TeacherUserId", i(st.d, "TeacherUserId"));
		o.addProperty("Expiration", dateIn(365));
		return o;
	}

	/** ClassStudentsData of one class for a teacher data set. */
	JsonObject classData(Row c, Ctx ctx) {
		JsonObject o = obj("ClassInfo", classInfo(c), "SchoolInfo", schoolInfo(c), "StandardIds", new JsonArray());
		for (String[] p : CLASS_LISTS)
			o.add(p[0], outAll(of(p[1], c.id, 0)));
		o.add("CalendarEventReg", regs(of("event", c.id, 0), 0));
		o.add("GradingLegends", legends("grdlg", null, c.id));
		o.add("GradingSymbols", legends("sym", null, c.id));
		o.add("BehaviorLegends", legends("behlg", null, c.id));
		o.add("ActivityLegends", legends("aikalg", null, c.id));
		JsonArray students = new JsonArray();
		for (Row s : enrolled(c.id)) {
			JsonObject so = obj("StudentInfo", studentInfo(s, c.id, ctx.tid), "Scores", new JsonArray());
			so.add("Properties", outAll(of("prop", 0, s.id)));
			for (String[] p : STUDENT_LISTS)
				if (!p[1].equals("prop"))
					so.add(p[0], outAll(of(p[1], c.id, s.id)));
			so.add("PrivateNotes", outAll(of("pnote", c.id, s.id)));
			students.add(so);
		}
		o.add("Students", students);
		return o;
	}

	JsonArray studentAccounts(Collection<Integer> studentIds) {
		JsonArray a = new JsonArray();
		for (Row r : rows("acct"))
			if (studentIds.contains(r.stu))
				a.add(out(r));
		for (Row r : rows("contact"))
			if ("S".equals(s(r.d, "_type")) && studentIds.contains(contactStudent(r)))
				a.add(obj("StudentAccountId", i(r.d, "UserId"), "StudentId", r.stu, "Email", s(r.d, "ContactEmail"),
						"ContactEmail", s(r.d, "ContactEmail"), "NonemailAccount", 0, "Invited", b(r.d, "Invited"),
						"Updated", ts(r.up), "Upsecs", r.up / 1000));
		return a;
	}

	/** WebTeacherData: the whole data set for a term. */
	JsonObject teacherFull(Ctx c, String term) {
		JsonObject w = obj("id", c.tid, "Upsecs", c.u.up / 1000, "Updated", ts(c.u.up));
		w.add("TeacherInfo", profile(c));
		if (c.st != null)
			w.add("SchoolInfo", obj("SchoolId", c.sid, "SchoolName", schoolName(c.sid), "Teachers",
					schoolTeachers(c.sid, true).size(), "Upsecs", c.u.up / 1000));
		for (String[] p : TEACHER_LEGENDS)
			w.add(p[0], legends(p[1], c.own, 0));
		w.add("Legends", new JsonArray());
		w.add("AllSchoolTerms", terms(c.own));
		List<Row> classes = new ArrayList<>();
		for (Row r : ctxClasses(c))
			if (inTerm(r, term))
				classes.add(r);
		w.add("AllSchoolYears", years(ctxClasses(c)));
		JsonArray ca = new JsonArray();
		Set<Integer> studentIds = new HashSet<>();
		for (Row r : classes) {
			ca.add(classData(r, c));
			for (Row s : enrolled(r.id))
				studentIds.add(s.id);
		}
		w.add("Classes", ca);
		w.add("StudentAccounts", studentAccounts(studentIds));
		List<Row> ev = eventRows(c.key, 0);
		w.add("NoClassEvents", outAll(ev));
		w.add("NoClassEventReg", regs(ev, 0));
		return w;
	}

	/** WebSchoolData: the school roster of a term. */
	JsonObject schoolFull(int sid, String term) {
		String own = "S" + sid;
		JsonObject w = obj("id", sid, "PerClassCustom", 0);
		Row school = live("school", "" + sid);
		w.addProperty("Upsecs", school == null ? 0 : school.up / 1000);
		JsonArray ts = new JsonArray(), lic = new JsonArray();
		Set<Integer> teacherIds = new HashSet<>();
		for (Row st : schoolTeachers(sid, false)) {
			ts.add(teacherSimple(st));
			teacherIds.add(st.id);
			if (b(st.d, "_lic"))
				lic.add(teacherSimple(st));
		}
		w.add("Teachers", ts);
		w.add("LicensedTeachers", lic);
		JsonArray ca = new JsonArray(), sa = new JsonArray(), props = new JsonArray(), tc = new JsonArray(), sc = new JsonArray();
		Set<Integer> classIds = new HashSet<>();
		for (Row c : rows("class"))
			if (own.equals(c.own) && inTerm(c, term)) {
				ca.add(classInfo(c));
				classIds.add(c.id);
			}
		Set<Integer> studentIds = new HashSet<>();
		for (Row e : rows("enrol"))
			if (classIds.contains(e.cls))
				studentIds.add(e.stu);
		for (Row s : rows("student"))
			if (own.equals(s.own) && (studentIds.contains(s.id) || empty(term) || empty(s(s.d, "SchoolTermUUID"))
					|| term.equalsIgnoreCase(s(s.d, "SchoolTermUUID")))) {
				studentIds.add(s.id);
				sa.add(studentInfo(s, 0, 0));
				List<Row> p = of("prop", 0, s.id);
				if (!p.isEmpty())
					props.add(obj("StudentId", s.id, "Properties", outAll(p)));
			}
		for (Row t : rows("tclass"))
			if (classIds.contains(t.cls) && teacherIds.contains(t.ref))
				tc.add(obj("SchoolTeacherId", t.ref, "SchoolTeacherUUID", s(liveId("steacher", t.ref).d, "UUID"), "ClassId", t.cls,
						"ClassUUID", s(liveId("class", t.cls).d, "UUID")));
		for (Row e : rows("enrol"))
			if (classIds.contains(e.cls) && studentIds.contains(e.stu) && liveId("student", e.stu) != null)
				sc.add(obj("StudentId", e.stu, "StudentUUID", s(liveId("student", e.stu).d, "UUID"), "ClassId", e.cls,
						"ClassUUID", s(liveId("class", e.cls).d, "UUID"), "Deactivated", s(e.d, "Deactivated")));
		w.add("Classes", ca);
		w.add("Students", sa);
		w.add("StudentProperties", props);
		w.add("TeacherClasses", tc);
		w.add("StudentClasses", sc);
		for (String[] p : TEACHER_LEGENDS)
			w.add(p[0], legends(p[1], own, 0));
		return w;
	}

	// ---------------------------------------------------------------- parents and students

	int contactStudent(Row contact) {
		if (contact.stu == 0) {
			Row s = live("student", s(contact.d, "_suuid"));
			if (s != null) {
				contact.stu = s.id;
				contact.d.addProperty("StudentId", s.id);
			}
		}
		return contact.stu;
	}

	/** Students a parent (P) or student (S) account may see; links the contacts on first fetch. */
	List<Row> linkedStudents(User u, String type, long now) {
		Map<Integer, Row> l = new LinkedHashMap<>();
		if (type.equals("S") && u.nonEmail && liveId("student", u.studentId) != null)
			l.put(u.studentId, liveId("student", u.studentId));
		for (Row c : rows("contact")) {
			if (!type.equals(s(c.d, "_type")) || contactStudent(c) == 0 || liveId("student", c.stu) == null)
				continue;
			boolean mine = i(c.d, "UserId") == u.id && b(c.d, "HasAccess");
			boolean invited = u.email.equalsIgnoreCase(String.valueOf(s(c.d, "ContactEmail")))
					&& (b(c.d, "Invited") || b(c.d, "HasAccess"));
			if (mine || invited) {
				if (!mine && now != 0) {
					c.d.addProperty("HasAccess", true);
					c.d.addProperty("UserId", u.id);
					c.d.addProperty("LastViewed", ts(now));
					c.up = now;
				}
				l.put(c.stu, liveId("student", c.stu));
			}
		}
		return new ArrayList<>(l.values());
	}

	Scope userScope(User u, List<Row> students, String privateOwn) {
		Scope s = new Scope();
		s.priv = false;
		s.base = u.up;
		if (privateOwn != null)
			s.own.add(privateOwn);
		for (Row st : students)
			s.stu.add(st.id);
		for (Row e : table("enrol").values())
			if (s.stu.contains(e.stu))
				s.cls.add(e.cls);
		for (int cid : s.cls) {
			Row c = byId.get(cid);
			if (c != null && c.own != null)
				s.own.add(c.own);
			for (Row st : classTeachers(cid))
				s.own.add("ST" + st.id);
		}
		return s;
	}

	/** ClassRollupData: the teacher shown for a class. */
	JsonObject rollup(Row c) {
		int sid = sidOf(c);
		JsonObject o;
		if (sid == 0) {
			User t = userById(Integer.parseInt(c.own.substring(1)));
			JsonObject p = profileRow(c.own);
			o = obj("TeacherId", t.id, "FirstName", t.first, "LastName", t.last, "FullName", t.full());
			for (String k : new String[]{"Features", "Features2", "Features3", "Features4", "ScoreType", "DefaultPassword", "ThirdGender"})
				if (p.has(k))
					o.add(k, p.get(k));
			Row place = liveId("place", i(c.d, "_place"));
			o.addProperty("SchoolId", place == null ? 0 : place.id);
			o.addProperty("SchoolName", place == null ? "" : s(place.d, "SchoolName"));
			return o;
		}
		List<Row> ts = classTeachers(c.id);
		JsonObject set = settings(sid), p;
		if (ts.isEmpty()) {
			User a = userById(sid);
			o = obj("TeacherId", sid, "FirstName", a == null ? null : a.first, "LastName", a == null ? null : a.last, "FullName",
					a == null ? null : a.full());
			p = new JsonObject();
		} else {
			Row st = ts.get(0);
			o = obj("TeacherId", st.id, "FirstName", s(st.d, "FirstName"), "LastName", s(st.d, "LastName"), "FullName",
					s(st.d, "FullName"));
			p = profileRow("ST" + st.id);
		}
		for (String k : new String[]{"Features", "Features2", "Features3", "Features4"})
			o.addProperty(k, i(p, k) != 0 ? i(p, k) : i(set, k));
		o.addProperty("ScoreType", i(p, "ScoreType"));
		o.addProperty("DefaultPassword", s(p, "DefaultPassword"));
		o.addProperty("ThirdGender", s(p, "ThirdGender") != null ? s(p, "ThirdGender") : s(set, "ThirdGender"));
		o.addProperty("SchoolId", sid);
		o.addProperty("SchoolName", schoolName(sid));
		return o;
	}

	/** SharedStudentClassData: one student in one class, without private notes. */
	JsonObject shared(Row s, Row c) {
		JsonObject st = studentInfo(s, c.id, 0);
		st.addProperty("IsSchool", sidOf(c) != 0);
		JsonObject ro = rollup(c);
		st.addProperty("TeacherId", i(ro, "TeacherId"));
		JsonObject o = obj("Student", st, "TeacherInfo", ro, "ClassInfo", classInfo(c), "Legends", new JsonArray(),
				"Scores", new JsonArray());
		for (String[] p : TEACHER_LEGENDS) {
			JsonArray a = legends(p[1], null, c.id);
			o.add(p[0], a != null ? a : legends(p[1], c.own, 0));
		}
		for (String[] p : CLASS_LISTS)
			o.add(p[0], outAll(of(p[1], c.id, 0)));
		o.add("CalendarEventReg", regs(of("event", c.id, 0), s.id));
		o.add("Properties", outAll(of("prop", 0, s.id)));
		for (String[] p : STUDENT_LISTS)
			if (!p[1].equals("prop"))
				o.add(p[0], outAll(of(p[1], c.id, s.id)));
		return o;
	}

	/** StudentClasses, AllSchoolYears, AllSchoolTerms and NoClassDatas shared by WebParentData and WebSelfData. */
	void sharedLists(JsonObject w, List<Row> students, String listName, String term) {
		JsonArray sc = new JsonArray(), nc = new JsonArray();
		Set<String> owners = new LinkedHashSet<>(), teachers = new LinkedHashSet<>();
		List<Row> classes = new ArrayList<>();
		for (Row s : students)
			for (Row c : classesOfStudent(s.id)) {
				sc.add(shared(s, c));
				classes.add(c);
				owners.add(c.own);
				teachers.add(sidOf(c) == 0 ? c.own : "");
				for (Row st : classTeachers(c.id))
					teachers.add("ST" + st.id);
			}
		JsonArray terms = new JsonArray();
		for (String own : owners)
			terms.addAll(terms(own));
		for (String t : teachers) {
			List<Row> ev = t.isEmpty() ? Collections.emptyList() : eventRows(t, 0);
			if (ev.isEmpty())
				continue;
			int tid = Integer.parseInt(t.replaceAll("[^0-9]", ""));
			User tu = t.startsWith("T") ? userById(tid) : null;
			Row st = tu == null ? liveId("steacher", tid) : null;
			if (tu == null && st == null)
				continue;
			JsonObject teacher = obj("SchoolAdminId", st == null ? 0 : sidOf(st), "TeacherId", tid, "FirstName",
					tu != null ? tu.first : s(st.d, "FirstName"), "LastName", tu != null ? tu.last : s(st.d, "LastName"));
			JsonArray regs = new JsonArray();
			for (Row s : students)
				regs.addAll(regs(ev, s.id));
			nc.add(obj("Teacher", teacher, "Events", outAll(ev), "CalendarEventReg", regs));
		}
		w.add(listName, sc);
		w.add("AllSchoolYears", years(classes));
		w.add("AllSchoolTerms", terms);
		w.add("NoClassDatas", nc);
	}

	JsonObject parentFull(User u, List<Row> students, String term) {
		JsonObject w = obj("id", u.id, "Upsecs", u.up / 1000, "Updated", ts(u.up));
		sharedLists(w, students, "StudentClasses", term);
		w.add("ParentInfo", obj("ParentId", u.id, "FirstName", u.first, "LastName", u.last, "FullName", u.full(),
				"StudentClasses", w.getAsJsonArray("StudentClasses").size(), "HasImage", u.hasImage, "ImageUpsecs",
				u.imageUp / 1000, "Updated", ts(u.up), "Upsecs", u.up / 1000));
		return w;
	}

	JsonObject selfFull(User u, List<Row> students, String term) {
		JsonObject w = obj("id", u.id, "UpSecs", u.up / 1000, "Updated", ts(u.up));
		sharedLists(w, students, "TeacherClasses", term);
		Row s = students.isEmpty() ? null : students.get(0);
		List<Row> cl = s == null ? Collections.emptyList() : classesOfStudent(s.id);
		Row c = cl.isEmpty() ? null : cl.get(0);
		JsonObject ro = c == null ? new JsonObject() : rollup(c);
		JsonObject info = obj("SchoolId", i(ro, "SchoolId"), "TeacherId", i(ro, "TeacherId"), "CurrentClassId",
				c == null ? 0 : c.id, "CurrentGrade", s == null ? null : s(s.d, "Grade"),
				"FirstName", u.nonEmail && s != null ? s(s.d, "FirstName") : u.first,
				"LastName", u.nonEmail && s != null ? s(s.d, "LastName") : u.last, "HasImage", u.hasImage, "ImageUpsecs",
				u.imageUp / 1000, "DefaultPassword", s(ro, "DefaultPassword"), "Features", i(ro, "Features"), "Features2",
				i(ro, "Features2"), "Features3", i(ro, "Features3"), "ScoreType", i(ro, "ScoreType"), "Updated", ts(u.up),
				"Upsecs", u.up / 1000);
		info.addProperty("FullName", (s(info, "FirstName") + " " + s(info, "LastName")).replace("null", "").trim());
		w.add("SelfData", obj("SelfInfo", info, "ClassScores", new JsonArray(), "Legends", new JsonArray()));
		w.add("MyEvents", outAll(eventRows("P" + u.id, 0)));
		return w;
	}

	// ---------------------------------------------------------------- sync answers

	/** Deletes and Writes of the tracking rows a scope sees, changed after since. */
	JsonObject tracking(Scope s, long since, boolean eventsOnly) {
		JsonObject del = new JsonObject(), wr = new JsonObject();
		for (String t : TRACK) {
			if (eventsOnly && !t.equals("event"))
				continue;
			for (Row r : table(t).values()) {
				if (r.up <= since || !sees(s, r) || (r.del && since == 0)
						|| t.equals("event") && r.cls == 0 && !s.schoolEvents && r.own.matches("S\\d+"))
					continue;
				if (r.cls != 0 && liveId("class", r.cls) == null || r.stu != 0 && !t.equals("reg") && liveId("student", r.stu) == null)
					continue;
				JsonObject target = r.del ? del : wr;
				String list = t.equals("event") && r.own != null && r.own.startsWith("P") ? "StudentEvents" : TRACK_LIST.get(t);
				JsonObject item;
				if (t.equals("reg"))
					item = out(r);
				else {
					item = obj("Data", out(r));
					if (!list.equals("StudentEvents"))
						item.addProperty("ClassId", r.cls);
					if (r.stu != 0)
						item.addProperty("StudentId", r.stu);
					if (t.equals("event"))
						item.addProperty("TeacherId", r.cls != 0 || r.own == null || r.own.matches("S\\d+") ? 0
								: Integer.parseInt(r.own.replaceAll("[^0-9]", "")));
				}
				if (!target.has(list))
					target.add(list, new JsonArray());
				target.getAsJsonArray(list).add(item);
			}
		}
		JsonArray cr = new JsonArray(), sr = new JsonArray();
		for (int c : s.cls)
			if (liveId("class", c) != null)
				cr.add(obj("UUID", s(liveId("class", c).d, "UUID"), "ClassId", c));
		for (int c : s.stu)
			if (liveId("student", c) != null)
				sr.add(obj("UUID", s(liveId("student", c).d, "UUID"), "StudentId", c));
		return obj("ClassRefs", cr, "StudentRefs", sr, "Deletes", del.size() == 0 ? null : del, "Writes", wr);
	}

	/** A Get*DataUpdates answer: a full snapshot, the tracking changes since LastUpMs, or neither. */
	JsonObject update(int id, Scope s, long since, Supplier<JsonObject> full, boolean eventsWithFull) {
		long st = stamp(s, false), tr = stamp(s, true), up = Math.max(st, tr);
		JsonObject r = obj("id", id, "UpMs", up, "Updated", ts(up), "UpdateDetails",
				obj("All", up, "Tracking", tr, "Periods", st, "Legends", st, "Other", st));
		if (since <= 0 || since < st) {
			r.add("FullUpdate", full.get());
			if (eventsWithFull)
				r.add("TrackingUpdates", tracking(s, 0, true));
		} else if (since < tr)
			r.add("TrackingUpdates", tracking(s, since, false));
		return r;
	}

	// ---------------------------------------------------------------- lists for teacher screens

	JsonArray classList(Collection<Row> classes, int tid) {
		JsonArray a = new JsonArray();
		for (Row c : classes) {
			long recent = c.up;
			for (String t : TRACK)
				for (Row r : table(t).values())
					if (r.cls == c.id && r.up > recent)
						recent = r.up;
			a.add(obj("TeacherId", tid, "ClassId", c.id, "ClassName", s(c.d, "ClassName"), "SchoolYear", s(c.d, "SchoolYear"),
					"Grade", s(c.d, "Grade"), "UUID", s(c.d, "UUID"), "SchoolTermUUID", s(c.d, "SchoolTermUUID"), "RecentMs",
					recent, "HasImage", b(c.d, "HasImage"), "IsSchool", sidOf(c) != 0));
		}
		return a;
	}

	JsonObject contactData(Row c) {
		JsonObject o = obj("ContactId", c.id, "StudentId", contactStudent(c), "ClassId", c.cls, "Updated", ts(c.up));
		for (String k : new String[]{"UserId", "FirstName", "LastName", "ContactEmail", "Phone1", "Phone2", "Invited",
				"LastViewed", "HasAccess"})
			if (c.d.has(k))
				o.add(k, c.d.get(k));
		o.addProperty("Invited", b(c.d, "Invited"));
		o.addProperty("HasAccess", b(c.d, "HasAccess"));
		o.addProperty("UserId", i(c.d, "UserId"));
		return o;
	}

	/** The contacts of a student: parents (P) or its e-mail and non-e-mail logins (S). */
	JsonArray contactsOf(Row student, String type) {
		JsonArray a = new JsonArray();
		for (Row c : rows("contact"))
			if (type.equals(s(c.d, "_type")) && contactStudent(c) == student.id) {
				JsonObject o = contactData(c);
				// a student's own contact is the student: the app matches it by name while the
				// student has no web id on the device yet
				if (type.equals("S") && !o.has("FirstName")) {
					o.addProperty("FirstName", s(student.d, "FirstName"));
					o.addProperty("LastName", s(student.d, "LastName"));
				}
				a.add(o);
			}
		if (type.equals("S"))
			for (Row r : rows("acct"))
				if (r.stu == student.id)
					a.add(obj("ContactId", 0, "UserId", r.id, "ClassId", 0, "ContactEmail", s(r.d, "Email"), "FirstName",
							s(student.d, "FirstName"), "LastName", s(student.d, "LastName"), "Invited", false, "HasAccess",
							true, "StudentId", student.id, "Updated", ts(r.up)));
		return a;
	}

	/** SchoolTeacher of GetSchoolTeachers. */
	JsonObject schoolTeacher(Row st, int sid, String term) {
		JsonObject o = obj("TeacherId", st.id, "TeacherUserId", i(st.d, "TeacherUserId"), "FullName", s(st.d, "FullName"),
				"FirstName", s(st.d, "FirstName"), "LastName", s(st.d, "LastName"), "Email", s(st.d, "Email"),
				"Subscription", "FREE", "Expiration", dateIn(365), "Role", "Teacher", "SchoolName", schoolName(sid),
				"Limits", freeLimits, "HasImage", b(st.d, "HasImage"), "ImageUpsecs", l(st.d, "ImageUpsecs"));
		List<Row> cl = new ArrayList<>();
		for (Row t : rows("tclass"))
			if (t.ref == st.id && liveId("class", t.cls) != null && inTerm(liveId("class", t.cls), term))
				cl.add(liveId("class", t.cls));
		o.add("Classes", classList(cl, st.id));
		return o;
	}

	/** GetAllSchoolEvents / GetTeacherStudentEvents: the events of the school, without the caller's own. */
	JsonObject schoolEvents(int sid, int teacherId, boolean school, String term, long since, boolean withRegs, int studentId) {
		String own = "S" + sid;
		Set<Integer> mine = new HashSet<>();
		for (Row t : rows("tclass"))
			if (t.ref == teacherId)
				mine.add(t.cls);
		Map<Integer, Row> teachers = new LinkedHashMap<>(), classes = new LinkedHashMap<>();
		for (Row st : schoolTeachers(sid, false))
			teachers.put(st.id, st);
		JsonArray ev = new JsonArray(), gone = new JsonArray();
		List<Row> evRows = new ArrayList<>();
		for (Row e : table("event").values()) {
			Row c = e.cls == 0 ? null : byId.get(e.cls);
			int stid;
			if (c != null) {
				if (!own.equals(c.own) || mine.contains(c.id) || c.del || !inTerm(c, term))
					continue;
				List<Row> ct = classTeachers(c.id);
				stid = ct.isEmpty() ? 0 : ct.get(0).id;
				classes.put(c.id, c);
			} else if (e.own != null && e.own.startsWith("ST") && teachers.containsKey(Integer.parseInt(e.own.substring(2))))
				stid = Integer.parseInt(e.own.substring(2));
			else if (own.equals(e.own) && !school)
				stid = 0;
			else
				continue;
			if (stid == teacherId && teacherId != 0 || e.up <= since)
				continue;
			JsonObject item = obj("SchoolTeacherId", stid, "ClassId", c == null ? 0 : c.id, "Data", out(e));
			(e.del ? gone : ev).add(item);
			if (!e.del)
				evRows.add(e);
		}
		JsonArray ta = new JsonArray(), ca = new JsonArray();
		for (Row st : teachers.values())
			ta.add(obj("SchoolTeacherId", st.id, "FirstName", s(st.d, "FirstName"), "LastName", s(st.d, "LastName")));
		for (Row c : classes.values())
			ca.add(obj("ClassId", c.id, "ClassName", s(c.d, "ClassName")));
		JsonObject r = obj("UpMs", tick(), "Events", ev, "DeletedEvents", gone, "Teachers", ta, "Classes", ca);
		if (withRegs) {
			r.add("EventRegs", regs(evRows, studentId));
			r.add("DeletedEventRegs", new JsonArray());
		}
		return r;
	}
}
