/*
 * Stands in for the course web service that the app (edu.branetro.e3) talks to through HttpHelper:
 * a small HTTP server on 127.0.0.1 that answers the methods of shared/SERVICE.md from a seed data
 * file, keeps what the app adds or deletes in memory, and logs the mail and help messages it sends.
 *
 * Run alone: java stubs/coursestub/CourseServiceStub.java [port] [dataFile]
 * (defaults 8080 and stubs/seed-data.xml, relative to the working directory).
 */
package coursestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class CourseServiceStub {

	public static final int DEFAULT_PORT = 8080;
	public static final String DEFAULT_DATA = "stubs/seed-data.xml";

	/** Methods that need no loginTicket (SERVICE.md). */
	static final Set<String> NO_TICKET = Set.of("Login", "ForgotPassword", "GetHelpClassList",
			"RegistryHelpMessage", "GetE3News", "GetE3NewsFileList", "UploadFile");

	// ---------------------------------------------------------------- data

	static final class Account {
		String id, login, password, name, email, depart, msn, mobile, tel, url, office, nick, intro;
	}

	static final class Member {
		String accountId, role; // role: tea, ta, stu
		boolean audit;
	}

	static final class Slot {
		String weekDay, section, room;
	}

	static final class Unit {
		String id, name;
	}

	static final class Course {
		String id, no, name, year, semester;
		final List<Member> members = new ArrayList<>();
		final List<Slot> slots = new ArrayList<>();
		final List<Unit> units = new ArrayList<>();
	}

	static final class Bulletin {
		String id, courseId, caption, content;
		int kind; // 1 newest, 2 important
		LocalDate begin, end;
		long seq;
	}

	static final class Doc {
		String id, courseId, name;
		int type; // 1 lecture, 2 reference
		LocalDate begin, end;
		boolean open;
	}

	static final class Homework {
		String id, courseId, unitId, name, submitType, content;
		LocalDate begin, end;
		boolean peer, published;
	}

	static final class Submission {
		String id, hwkId, accountId;
		LocalDate date;
	}

	static final class Forum {
		String id, courseId, caption;
	}

	static final class Topic {
		String id, replyId, courseId, forumId, unitId, caption, content, posterId;
		LocalDate begin, end, posted;
	}

	static final class Reply {
		String id, topicId, parentReplyId, caption, content, posterId, smiley;
		LocalDate posted;
		boolean deleted;
	}

	static final class StoredFile {
		String id, resId, metaType, name, mime;
		byte[] data;
	}

	static final class Grade {
		String courseId, name;
		final Map<String, String> scores = new LinkedHashMap<>(); // accountId -> score
	}

	static final class News {
		String id, title, content;
		LocalDate date;
		StoredFile direct; // direct attachment, or null
		final List<String[]> files = new ArrayList<>(); // {title, fileId}
		int order;
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Course> courses = new LinkedHashMap<>();
	final Map<String, Bulletin> bulletins = new LinkedHashMap<>();
	final Map<String, Doc> docs = new LinkedHashMap<>();
	final Map<String, Homework> homeworks = new LinkedHashMap<>();
	final Map<String, Submission> submissions = new LinkedHashMap<>();
	final Map<String, Forum> forums = new LinkedHashMap<>();
	final Map<String, Topic> topics = new LinkedHashMap<>();
	final Map<String, Reply> replies = new LinkedHashMap<>();
	final Map<String, StoredFile> files = new LinkedHashMap<>();
	final List<Grade> grades = new ArrayList<>();
	final Map<String, String> helpClasses = new LinkedHashMap<>(); // id -> caption
	final Map<String, News> news = new LinkedHashMap<>();

	final Map<String, String> tickets = new HashMap<>(); // ticket -> accountId
	final List<String> log = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	long seq;
	int fileCounter;
	int helpCounter;

	private HttpServer server;
	private ExecutorService executor;

	// ---------------------------------------------------------------- public API

	/** Binds 127.0.0.1:port (0 = any free port), loads the seed data and starts serving. */
	public static CourseServiceStub start(int port, Path dataFile) throws IOException {
		CourseServiceStub stub = new CourseServiceStub();
		stub.load(dataFile);
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "course-stub");
			t.setDaemon(true);
			return t;
		});
		stub.server.setExecutor(stub.executor);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Every mail and help message logged so far, one string each, oldest first. */
	public List<String> log() {
		synchronized (log) {
			return List.copyOf(log);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
		CourseServiceStub stub = start(port, data);
		System.out.println("CourseServiceStub listening on " + stub.baseUrl() + " (data "
				+ data.toAbsolutePath() + ")");
	}

	// ---------------------------------------------------------------- HTTP

	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final class Req {
		Map<String, String> p;
		String account; // from the ticket, or null
		String host;

		String get(String name) {
			String v = p.get(name);
			return v == null ? "" : v;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String verb = ex.getRequestMethod();
			if (verb.equals("GET") && path.startsWith("/file/")) {
				serveFile(ex, path);
				return;
			}
			String method = path.substring(1);
			while (method.endsWith("/"))
				method = method.substring(0, method.length() - 1);
			if (!verb.equals("POST")) {
				send(ex, verb.equals("GET") ? 404 : 405, "text/plain; charset=utf-8",
						"POST a form to /<Method>; GET only serves /file/ addresses\n");
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Req req = new Req();
			req.p = parseForm(new String(body, StandardCharsets.UTF_8));
			String host = ex.getRequestHeaders().getFirst("Host");
			req.host = host == null || host.isBlank() ? "127.0.0.1:" + port() : host.trim();
			String xml;
			synchronized (this) {
				Function<Req, String> m = methods().get(method);
				if (m == null)
					throw new Fail(500, "unknown method " + method);
				if (!NO_TICKET.contains(method)) {
					String acc = tickets.get(req.get("loginTicket"));
					if (acc == null)
						throw new Fail(500, method + ": no valid loginTicket");
					req.account = acc;
				}
				xml = m.apply(req);
			}
			send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml);
		} catch (Fail f) {
			send(ex, f.status, "text/plain; charset=utf-8", f.getMessage() + "\n");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", "error: " + e + "\n");
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		String rest = path.substring("/file/".length());
		int slash = rest.indexOf('/');
		String id = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), StandardCharsets.UTF_8);
		StoredFile f;
		synchronized (this) {
			f = files.get(id);
		}
		if (f == null) {
			send(ex, 404, "text/plain; charset=utf-8", "no such file\n");
			return;
		}
		ex.getResponseHeaders().set("Content-Disposition",
				"attachment; filename*=UTF-8''" + pathEncode(f.name));
		send(ex, 200, f.mime, f.data);
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> p = new LinkedHashMap<>();
		if (body.isEmpty())
			return p;
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.put(name, value);
		}
		return p;
	}

	// ---------------------------------------------------------------- XML replies

	static String esc(String s) {
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '&' -> b.append("&amp;");
			default -> {
				if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t')
					b.append(c);
			}
			}
		}
		return b.toString();
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	static String fields(Map<String, String> m) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet())
			b.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</")
					.append(e.getKey()).append('>');
		return b.toString();
	}

	/** A map reply: root element holding one leaf per field. */
	static String map(String root, String... kv) {
		return "<" + root + ">" + fields(row(kv)) + "</" + root + ">";
	}

	/** A list reply: ArrayOfTag holding one Tag element per row. */
	static String list(String tag, List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder("<ArrayOf" + tag + ">");
		for (Map<String, String> r : rows)
			b.append('\n').append('<').append(tag).append('>').append(fields(r)).append("</").append(tag)
					.append('>');
		return b.append("\n</ArrayOf").append(tag).append('>').toString();
	}

	static String bool(boolean v) {
		return "<boolean>" + v + "</boolean>";
	}

	// ---------------------------------------------------------------- dates

	static String ymd(LocalDate d) {
		return d == null ? "" : d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	static String slashed(LocalDate d) {
		return d == null ? "" : d.getYear() + "/" + d.getMonthValue() + "/" + d.getDayOfMonth();
	}

	static final Pattern DATE = Pattern.compile("\\s*(\\d{1,4})\\s*[-/]\\s*(\\d{1,2})\\s*[-/]\\s*(\\d{1,2}).*");
	static final Pattern RELATIVE = Pattern.compile("\\s*today\\s*(?:([+-])\\s*(\\d+))?\\s*");

	/** y-m-d or y/m/d (a time after it is ignored); a month or day past its end rolls over. Null if unreadable. */
	static LocalDate parseDate(String s) {
		if (s == null)
			return null;
		Matcher m = RELATIVE.matcher(s);
		if (m.matches()) {
			LocalDate d = LocalDate.now();
			if (m.group(1) != null) {
				long n = Long.parseLong(m.group(2));
				d = m.group(1).equals("+") ? d.plusDays(n) : d.minusDays(n);
			}
			return d;
		}
		m = DATE.matcher(s);
		if (!m.matches())
			return null;
		int y = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(3));
		if (mo < 1 || d < 1)
			return null;
		return LocalDate.of(y, 1, 1).plusMonths(mo - 1).plusDays(d - 1);
	}

	static boolean ended(LocalDate end, LocalDate today) {
		return end != null && end.isBefore(today);
	}

	static boolean notBegun(LocalDate begin, LocalDate today) {
		return begin != null && begin.isAfter(today);
	}

	// ---------------------------------------------------------------- helpers

	String newId(String prefix) {
		return prefix + Long.toString(Math.abs(random.nextLong()), 36);
	}

	Account account(String id) {
		return accounts.get(id);
	}

	String nameOf(String accountId) {
		Account a = accounts.get(accountId);
		return a == null ? accountId : a.name;
	}

	/** accountId from the request, or the ticket's account when none is sent. */
	String acct(Req r) {
		String a = r.get("accountId");
		return a.isBlank() ? r.account : a.trim();
	}

	Course course(String id) {
		return courses.get(id);
	}

	List<Member> membersIn(Course c, String role) {
		List<Member> out = new ArrayList<>();
		if (c != null)
			for (Member m : c.members)
				if (m.role.equals(role))
					out.add(m);
		return out;
	}

	boolean holds(Course c, String accountId, String role) {
		for (Member m : membersIn(c, role))
			if (m.accountId.equals(accountId))
				return true;
		return false;
	}

	String unitName(String courseId, String unitId) {
		Course c = course(courseId);
		if (c != null)
			for (Unit u : c.units)
				if (u.id.equals(unitId))
					return u.name;
		return "";
	}

	Submission submissionOf(String hwkId, String accountId) {
		for (Submission s : submissions.values())
			if (s.hwkId.equals(hwkId) && s.accountId.equals(accountId))
				return s;
		return null;
	}

	String fileUrl(Req r, StoredFile f) {
		return "http://" + r.host + "/file/" + pathEncode(f.id) + "/" + pathEncode(f.name);
	}

	static String pathEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	void addLog(String line) {
		synchronized (log) {
			log.add(line);
		}
		System.out.println(line);
	}

	static final Map<String, String> MIME = Map.ofEntries(Map.entry("pdf", "application/pdf"),
			Map.entry("txt", "text/plain"), Map.entry("htm", "text/html"), Map.entry("html", "text/html"),
			Map.entry("zip", "application/zip"), Map.entry("rar", "application/x-rar-compressed"),
			Map.entry("doc", "application/msword"),
			Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
			Map.entry("ppt", "application/vnd.ms-powerpoint"),
			Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
			Map.entry("xls", "application/vnd.ms-excel"), Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
			Map.entry("c", "text/plain"), Map.entry("java", "text/plain"), Map.entry("mp3", "audio/mpeg"));

	static String mimeOf(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		return MIME.getOrDefault(ext, "application/octet-stream");
	}

	StoredFile storeFile(String id, String resId, String metaType, String name, String mime, byte[] data) {
		StoredFile f = new StoredFile();
		f.id = id != null && !id.isBlank() ? id : "f" + (++fileCounter);
		while (files.containsKey(f.id))
			f.id = "f" + (++fileCounter);
		f.resId = resId;
		f.metaType = metaType;
		f.name = name;
		f.mime = mime != null && !mime.isBlank() ? mime : mimeOf(name);
		f.data = data;
		files.put(f.id, f);
		return f;
	}

	List<StoredFile> filesOf(String resId, String metaType) {
		List<StoredFile> out = new ArrayList<>();
		for (StoredFile f : files.values())
			if (f.resId.equals(resId) && f.metaType.equals(metaType))
				out.add(f);
		return out;
	}

	/** Deterministic readable bytes of exactly the given size. */
	static byte[] generated(String name, int size) {
		byte[] out = new byte[size];
		StringBuilder b = new StringBuilder();
		int line = 0;
		int pos = 0;
		while (pos < size) {
			b.setLength(0);
			b.append(name).append(" line ").append(String.format("%06d", ++line))
					.append(" abcdefghijklmnopqrstuvwxyz0123456789\n");
			byte[] bytes = b.toString().getBytes(StandardCharsets.UTF_8);
			int n = Math.min(bytes.length, size - pos);
			System.arraycopy(bytes, 0, out, pos, n);
			pos += n;
		}
		return out;
	}

	static String fmtNumber(BigDecimal v) {
		BigDecimal s = v.stripTrailingZeros();
		if (s.scale() < 0)
			s = s.setScale(0);
		return s.toPlainString();
	}

	// ---------------------------------------------------------------- methods

	private Map<String, Function<Req, String>> methods;

	Map<String, Function<Req, String>> methods() {
		if (methods != null)
			return methods;
		Map<String, Function<Req, String>> m = new HashMap<>();
		m.put("Login", this::login);
		m.put("GetPersonalCoursePosition", this::personalCoursePosition);
		m.put("GetPersonalData", this::personalData);
		m.put("ForgotPassword", this::forgotPassword);
		m.put("GetCourseList", this::courseList);
		m.put("GetCourseTime", this::courseTime);
		m.put("GetStuAnnouncementList", this::announcementList);
		m.put("AddAnnouncement", this::addAnnouncement);
		m.put("GetAttachFileList", this::attachFileList);
		m.put("UploadFile", this::uploadFile);
		m.put("GetMaterialDocList", this::materialDocList);
		m.put("GetStuHomeworkList", this::stuHomeworkList);
		m.put("GetTeaHomeworkList", this::teaHomeworkList);
		m.put("GetHomeworkInfo", this::homeworkInfo);
		m.put("GetHwkSubmitList", this::hwkSubmitList);
		m.put("GetForumList", this::forumList);
		m.put("GetTopicForumList", this::topicForumList);
		m.put("GetTopicUnitList", this::topicUnitList);
		m.put("GetTopicList", this::topicList);
		m.put("GetTopicInfo", this::topicInfo);
		m.put("GetReplyList", this::replyList);
		m.put("AddDiscussTopic", this::addDiscussTopic);
		m.put("AddDiscussReply", this::addDiscussReply);
		m.put("DeleteDiscussReply", this::deleteDiscussReply);
		m.put("DeleteDiscussTopic", this::deleteDiscussTopic);
		m.put("GetMemberList", this::memberList);
		m.put("SendMail", this::sendMail);
		m.put("GetScoreData", this::scoreData);
		m.put("GetHelpClassList", this::helpClassList);
		m.put("RegistryHelpMessage", this::registryHelpMessage);
		m.put("GetE3News", this::e3News);
		m.put("GetE3NewsFileList", this::e3NewsFileList);
		methods = m;
		return m;
	}

	String login(Req r) {
		String login = r.get("account").trim();
		for (Account a : accounts.values())
			if (a.login.equals(login) && a.password.equals(r.get("password"))) {
				String ticket = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				tickets.put(ticket, a.id);
				return map("LoginResult", "LoginTicket", ticket, "AccountId", a.id);
			}
		return map("LoginResult", "Description", "Wrong account or password.");
	}

	String personalCoursePosition(Req r) {
		String acc = acct(r);
		boolean tea = false, ta = false, stu = false, audit = false;
		for (Course c : courses.values())
			for (Member m : c.members)
				if (m.accountId.equals(acc))
					switch (m.role) {
					case "tea" -> tea = true;
					case "ta" -> ta = true;
					default -> {
						if (m.audit)
							audit = true;
						else
							stu = true;
					}
					}
		List<Map<String, String>> rows = new ArrayList<>();
		if (tea)
			rows.add(row("Role", "教師"));
		if (ta)
			rows.add(row("Role", "助教"));
		if (stu)
			rows.add(row("Role", "修課生"));
		if (audit)
			rows.add(row("Role", "旁聽生"));
		return list("CoursePositionStatus", rows);
	}

	boolean teachesAny(String accountId) {
		for (Course c : courses.values())
			if (holds(c, accountId, "tea"))
				return true;
		return false;
	}

	String personalData(Req r) {
		Account a = account(acct(r));
		if (a == null)
			throw new Fail(500, "no such account");
		return map("PersonalData", "DisplayName", a.name, "Role", teachesAny(a.id) ? "教師" : "學生", "EMail",
				a.email);
	}

	String forgotPassword(Req r) {
		String login = r.get("account").trim();
		for (Account a : accounts.values())
			if (a.login.equals(login)) {
				String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
				StringBuilder pw = new StringBuilder();
				for (int i = 0; i < 8; i++)
					pw.append(chars.charAt(random.nextInt(chars.length())));
				a.password = pw.toString();
				addLog("MAIL to=" + a.email + " subject=E3 password reset content=Account " + a.login
						+ ": your new password is " + a.password);
				return map("ForgotPasswordResult", "Description",
						"A new password has been mailed to " + a.email + ".");
			}
		return map("ForgotPasswordResult", "Description",
				login.isEmpty() ? "No account given." : "There is no account " + login + ".");
	}

	String courseList(Req r) {
		String acc = acct(r);
		String role = r.get("role");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Course c : courses.values())
			for (Member m : c.members)
				if (m.accountId.equals(acc) && m.role.equals(role)) {
					List<String> teachers = new ArrayList<>();
					for (Member t : membersIn(c, "tea"))
						teachers.add(nameOf(t.accountId));
					rows.add(row("CourseId", c.id, "CourseNo", c.no, "CourseName", c.name, "CrsYear", c.year,
							"CrsSemester", c.semester, "TeacherName", String.join(", ", teachers), "UserRole", role,
							"PositionStatus", m.audit ? "1" : "0"));
					break;
				}
		return list("CourseData", rows);
	}

	String courseTime(Req r) {
		Course c = course(r.get("courseId"));
		List<Map<String, String>> rows = new ArrayList<>();
		if (c != null)
			for (Slot s : c.slots)
				rows.add(row("CourseId", c.id, "CourseName", c.name, "WeekDay", s.weekDay, "Section", s.section,
						"RoomNo", s.room));
		return list("CourseTimeData", rows);
	}

	String announcementList(Req r) {
		String courseId = r.get("courseId");
		String type = r.get("bulType").trim();
		LocalDate today = LocalDate.now();
		List<Bulletin> picked = new ArrayList<>();
		for (Bulletin b : bulletins.values())
			if (b.courseId.equals(courseId)) {
				boolean old = ended(b.end, today);
				if (type.equals("1") && !old || type.equals("2") && old)
					picked.add(b);
			}
		picked.sort(Comparator.comparing((Bulletin b) -> b.begin, Comparator.nullsLast(Comparator.reverseOrder()))
				.thenComparing(b -> -b.seq));
		List<Map<String, String>> rows = new ArrayList<>();
		for (Bulletin b : picked)
			rows.add(row("BulletinId", b.id, "Caption", b.caption, "Content", b.content, "BeginDate", ymd(b.begin),
					"EndDate", ymd(b.end), "BulType", String.valueOf(b.kind)));
		return list("BulletinData", rows);
	}

	String addAnnouncement(Req r) {
		Course c = course(r.get("courseId"));
		String acc = acct(r);
		LocalDate begin = parseDate(r.get("beginDate")), end = parseDate(r.get("endDate"));
		String type = r.get("bulType").trim();
		String caption = r.get("caption").trim();
		if (c == null || !(holds(c, acc, "tea") || holds(c, acc, "ta")) || begin == null || end == null
				|| end.isBefore(begin) || caption.isEmpty() || !(type.equals("1") || type.equals("2")))
			return map("AddAnnouncementResult", "Status", "1");
		Bulletin b = new Bulletin();
		b.id = newId("B");
		b.courseId = c.id;
		b.caption = caption;
		b.content = r.get("content");
		b.kind = Integer.parseInt(type);
		b.begin = begin;
		b.end = end;
		b.seq = ++seq;
		bulletins.put(b.id, b);
		String notify = r.get("notify").trim();
		if (notify.equals("1") || notify.equals("2")) {
			List<String> to = new ArrayList<>();
			for (Member m : membersIn(c, "stu"))
				to.add(account(m.accountId).email);
			addLog("MAIL to=" + String.join(";", to) + " subject=[" + c.name + "] " + b.caption
					+ (notify.equals("2") ? " when=" + ymd(begin) : " when=now") + " content=" + b.content);
		}
		return map("AddAnnouncementResult", "Status", "0");
	}

	String attachFileList(Req r) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (StoredFile f : filesOf(r.get("resId"), r.get("metaType").trim()))
			rows.add(row("DisplayFileName", f.name, "RealityFileName", fileUrl(r, f), "MimeType", f.mime,
					"FileSize", String.valueOf(f.data.length)));
		return list("AttachFileInfoData", rows);
	}

	String uploadFile(Req r) {
		String resId = r.get("resId").trim(), metaType = r.get("metaType").trim();
		String name = r.get("fileName").trim().replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		String ext = r.get("ext").trim();
		if (ext.startsWith("."))
			ext = ext.substring(1);
		if (resId.isEmpty() || !metaType.matches("\\d+") || !r.p.containsKey("base64"))
			return "<int>1</int>";
		if (name.isEmpty())
			name = "upload" + (ext.isEmpty() ? "" : "." + ext);
		else if (name.indexOf('.') < 0 && !ext.isEmpty())
			name = name + "." + ext;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(r.get("base64").replaceAll("\\s+", ""));
		} catch (IllegalArgumentException e) {
			return "<int>1</int>";
		}
		storeFile(null, resId, metaType, name, null, data);
		return "<int>0</int>";
	}

	String materialDocList(Req r) {
		String courseId = r.get("courseId");
		String type = r.get("docType").trim();
		List<Map<String, String>> rows = new ArrayList<>();
		for (Doc d : docs.values())
			if (d.courseId.equals(courseId) && String.valueOf(d.type).equals(type))
				rows.add(row("DocumentId", d.id, "DisplayName", d.name, "BeginDate", slashed(d.begin), "EndDate",
						slashed(d.end), "OpenState", d.open ? "1" : "0"));
		return list("MaterialDocData", rows);
	}

	/** 4 handed in; else, while open, 2 peer-assessed or 1 the rest; else once ended 3; not begun: none. */
	String stuHomeworkList(Req r) {
		String courseId = r.get("courseId"), acc = acct(r), type = r.get("listType").trim();
		LocalDate today = LocalDate.now();
		List<Map<String, String>> rows = new ArrayList<>();
		for (Homework h : homeworks.values()) {
			if (!h.courseId.equals(courseId))
				continue;
			Submission s = submissionOf(h.id, acc);
			String list;
			if (s != null)
				list = "4";
			else if (notBegun(h.begin, today))
				continue;
			else if (ended(h.end, today))
				list = "3";
			else
				list = h.peer ? "2" : "1";
			if (list.equals(type))
				rows.add(row("HomeworkId", h.id, "DisplayName", h.name, "BeginDate", ymd(h.begin), "EndDate",
						ymd(h.end), "SubmitType", h.submitType, "HwkSubmitId", s == null ? "" : s.id));
		}
		return list("HomeworkData", rows);
	}

	/** 1 open, 2 not begun, 3 ended (all of them), 4 scores published (whatever the dates). */
	String teaHomeworkList(Req r) {
		String courseId = r.get("courseId"), type = r.get("listType").trim();
		Course c = course(courseId);
		LocalDate today = LocalDate.now();
		List<Map<String, String>> rows = new ArrayList<>();
		for (Homework h : homeworks.values()) {
			if (!h.courseId.equals(courseId))
				continue;
			boolean in = switch (type) {
			case "1" -> !notBegun(h.begin, today) && !ended(h.end, today);
			case "2" -> notBegun(h.begin, today);
			case "3" -> ended(h.end, today);
			case "4" -> h.published;
			default -> false;
			};
			if (!in)
				continue;
			int done = 0, not = 0;
			for (Member m : membersIn(c, "stu"))
				if (submissionOf(h.id, m.accountId) != null)
					done++;
				else
					not++;
			rows.add(row("HomeworkId", h.id, "DisplayName", h.name, "BeginDate", ymd(h.begin), "EndDate",
					ymd(h.end), "SubmitCount", String.valueOf(done), "NoSubmitCount", String.valueOf(not)));
		}
		return list("HomeworkData", rows);
	}

	String homeworkInfo(Req r) {
		Homework h = homeworks.get(r.get("hwkId"));
		if (h == null)
			throw new Fail(500, "no such homework");
		return map("HomeworkInfo", "DisplayName", h.name, "UnitName", unitName(h.courseId, h.unitId), "BeginDate",
				ymd(h.begin), "EndDate", ymd(h.end), "SubmitType", h.submitType, "Content", h.content);
	}

	String hwkSubmitList(Req r) {
		Course c = course(r.get("courseId"));
		String hwkId = r.get("hwkId");
		boolean handedIn = r.get("listType").trim().equals("1");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Member m : membersIn(c, "stu")) {
			Submission s = submissionOf(hwkId, m.accountId);
			if (handedIn && s != null)
				rows.add(row("Submiter", nameOf(m.accountId), "SubmitTime", ymd(s.date), "HwkSubmitId", s.id));
			else if (!handedIn && s == null)
				rows.add(row("Submiter", nameOf(m.accountId), "SubmitTime", "", "HwkSubmitId", ""));
		}
		return list("SubmitData", rows);
	}

	String forumList(Req r) {
		String courseId = r.get("courseId");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Forum f : forums.values())
			if (f.courseId.equals(courseId)) {
				int n = 0;
				for (Topic t : topics.values())
					if (t.forumId.equals(f.id))
						n++;
				rows.add(row("ForumId", f.id, "Caption", f.caption, "TopicCount", String.valueOf(n)));
			}
		return list("DiscussForumData", rows);
	}

	String topicForumList(Req r) {
		String courseId = r.get("courseId");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Forum f : forums.values())
			if (f.courseId.equals(courseId))
				rows.add(row("ForumId", f.id, "Caption", f.caption));
		return list("TopicForumData", rows);
	}

	String topicUnitList(Req r) {
		Course c = course(r.get("courseId"));
		List<Map<String, String>> rows = new ArrayList<>();
		if (c != null)
			for (Unit u : c.units)
				rows.add(row("TreeNodeId", u.id, "UnitName", u.name));
		return list("TopicUnitData", rows);
	}

	String topicList(Req r) {
		String courseId = r.get("courseId"), forumId = r.get("forumId");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Topic t : topics.values())
			if (t.forumId.equals(forumId) && (courseId.isEmpty() || t.courseId.equals(courseId))) {
				Reply last = null;
				for (Reply p : replies.values())
					if (p.topicId.equals(t.id) && !p.deleted)
						last = p;
				rows.add(row("TopicId", t.id, "ReplyId", t.replyId, "TreeNodeId", t.unitId, "Caption", t.caption,
						"BeginDate", ymd(t.begin), "EndDate", ymd(t.end), "LastPostDate",
						last == null ? "" : ymd(last.posted), "LastPostName", last == null ? "" : nameOf(last.posterId)));
			}
		return list("DiscussTopicData", rows);
	}

	String topicInfo(Req r) {
		Topic t = topics.get(r.get("topicId"));
		if (t == null)
			throw new Fail(500, "no such topic");
		return map("TopicInfo", "TopicId", t.id, "Caption", t.caption, "PostDate", ymd(t.posted), "Poster",
				nameOf(t.posterId), "Content", t.content);
	}

	String replyList(Req r) {
		String topicId = r.get("topicId");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Reply p : replies.values())
			if (p.topicId.equals(topicId))
				rows.add(row("ReplyId", p.id, "Caption", p.caption, "PostDate", ymd(p.posted), "Poster",
						nameOf(p.posterId), "Content", p.content, "IsDeletedMark", String.valueOf(p.deleted)));
		return list("DiscussReplyData", rows);
	}

	String addDiscussTopic(Req r) {
		String id = r.get("newTopicId").trim();
		Forum f = forums.get(r.get("forumId"));
		Course c = course(r.get("courseId"));
		String acc = acct(r);
		LocalDate begin = parseDate(r.get("beginDate")), end = parseDate(r.get("endDate"));
		String caption = r.get("topicName").trim();
		if (id.isEmpty() || topics.containsKey(id) || c == null || f == null || !f.courseId.equals(c.id)
				|| account(acc) == null || begin == null || end == null || caption.isEmpty())
			return bool(false);
		Topic t = new Topic();
		t.id = id;
		t.replyId = id;
		t.courseId = c.id;
		t.forumId = f.id;
		t.unitId = r.get("unitId");
		t.caption = caption;
		t.content = r.get("content");
		t.posterId = acc;
		t.begin = begin;
		t.end = end;
		t.posted = LocalDate.now();
		topics.put(t.id, t);
		return bool(true);
	}

	String addDiscussReply(Req r) {
		String id = r.get("newTopicReplyId").trim();
		Topic t = topics.get(r.get("topicId"));
		String acc = acct(r);
		if (id.isEmpty() || replies.containsKey(id) || t == null || account(acc) == null)
			return bool(false);
		Reply p = new Reply();
		p.id = id;
		p.topicId = t.id;
		p.parentReplyId = r.get("replyId");
		p.caption = r.get("subject");
		p.content = r.get("content");
		p.smiley = r.get("smiley");
		p.posterId = acc;
		p.posted = LocalDate.now();
		replies.put(p.id, p);
		return bool(true);
	}

	boolean mayDelete(String caller, String posterId, String courseId) {
		return caller.equals(posterId) || holds(course(courseId), caller, "tea");
	}

	String deleteDiscussReply(Req r) {
		Reply p = replies.get(r.get("replyId"));
		if (p == null)
			throw new Fail(500, "no such reply");
		Topic t = topics.get(p.topicId);
		if (!mayDelete(r.account, p.posterId, t == null ? "" : t.courseId))
			throw new Fail(500, "only the poster or the course's teacher may delete this reply");
		p.deleted = true;
		return bool(true);
	}

	String deleteDiscussTopic(Req r) {
		Topic t = topics.get(r.get("topicId"));
		if (t == null || !mayDelete(r.account, t.posterId, t.courseId))
			return bool(false);
		topics.remove(t.id);
		replies.values().removeIf(p -> p.topicId.equals(t.id));
		return bool(true);
	}

	String memberList(Req r) {
		Course c = course(r.get("courseId"));
		String role = r.get("role").trim();
		List<Map<String, String>> rows = new ArrayList<>();
		for (Member m : membersIn(c, role)) {
			Account a = account(m.accountId);
			rows.add(row("Name", a.name, "DepartId", a.depart, "EMail", a.email, "MSNAccount", a.msn, "Mobile",
					a.mobile, "Tel", a.tel, "Url", a.url, "OfficeLab", a.office, "NickName", a.nick, "Introduce",
					a.intro, "UserRole", role.equals("tea") ? "mtea" : role));
		}
		return list("AccountData", rows);
	}

	static List<String> addresses(String s) {
		List<String> out = new ArrayList<>();
		for (String a : s.split("[;,\\s]+"))
			if (!a.isBlank())
				out.add(a.trim());
		return out;
	}

	String sendMail(Req r) {
		List<String> to = addresses(r.get("to"));
		to.addAll(addresses(r.get("other")));
		List<String> cc = addresses(r.get("cc"));
		String subject = r.get("subject").trim();
		if (to.isEmpty() && cc.isEmpty())
			return map("SendMailResult", "Description", "No recipient address given; nothing was sent.");
		if (subject.isEmpty())
			return map("SendMailResult", "Description", "No subject given; nothing was sent.");
		Set<String> all = new LinkedHashSet<>(to);
		all.addAll(cc);
		String from = r.get("from").trim();
		Account sender = account(from.isEmpty() ? r.account : from);
		addLog("MAIL from=" + (sender != null ? sender.email : from) + " to=" + String.join(";", to) + " cc="
				+ String.join(";", cc) + " subject=" + subject + " content=" + r.get("content"));
		return map("SendMailResult", "Description", "Mail sent to " + all.size() + " address"
				+ (all.size() == 1 ? "" : "es") + ".");
	}

	String scoreData(Req r) {
		String courseId = r.get("courseId"), acc = acct(r);
		List<Map<String, String>> rows = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		for (Grade g : grades)
			if (g.courseId.equals(courseId) && g.scores.containsKey(acc)) {
				String score = g.scores.get(acc);
				rows.add(row("DisplayName", g.name, "Score3", score));
				try {
					total = total.add(new BigDecimal(score.replaceAll("<[^>]*>", "").trim()));
				} catch (NumberFormatException e) {
					// a score that is not a number counts for nothing
				}
			}
		if (!rows.isEmpty())
			rows.add(row("DisplayName", "總分", "Score3", fmtNumber(total)));
		return list("ScoreItemData", rows);
	}

	String helpClassList(Req r) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map.Entry<String, String> e : helpClasses.entrySet())
			rows.add(row("ClassId", e.getKey(), "Caption", e.getValue()));
		return list("HelpClassData", rows);
	}

	String registryHelpMessage(Req r) {
		String classId = r.get("classId").trim();
		String caption = helpClasses.get(classId);
		if (caption == null)
			return map("RegistryHelpMessageResult", "Description",
					classId.isEmpty() ? "No help class given; the message was not registered."
							: "There is no help class " + classId + "; the message was not registered.");
		int n = ++helpCounter;
		addLog("HELP #" + n + " class=" + classId + " (" + caption + ") from=" + r.get("from") + " accountId="
				+ r.get("accountId") + " replyType=" + r.get("replyType") + " replyData=" + r.get("replyData")
				+ " content=" + r.get("content"));
		return map("RegistryHelpMessageResult", "Description",
				"Your message has been registered as number " + n + " (" + caption + ").");
	}

	String e3News(Req r) {
		List<News> all = new ArrayList<>(news.values());
		all.sort(Comparator.comparing((News n) -> n.date, Comparator.nullsLast(Comparator.reverseOrder()))
				.thenComparing(n -> n.order));
		List<Map<String, String>> rows = new ArrayList<>();
		for (News n : all)
			rows.add(row("NewsId", n.id, "標題", n.title, "內文", n.content, "athFileName",
					n.direct == null ? "" : n.direct.name, "athFileUrl", n.direct == null ? "" : fileUrl(r, n.direct),
					"AttachFileCount", String.valueOf(n.files.size())));
		return list("E3NewsData", rows);
	}

	String e3NewsFileList(Req r) {
		News n = news.get(r.get("newsId"));
		List<Map<String, String>> rows = new ArrayList<>();
		if (n != null)
			for (String[] tf : n.files) {
				StoredFile f = files.get(tf[1]);
				rows.add(row("Title", tf[0], "athFileName", f.name, "athFileUrl", fileUrl(r, f)));
			}
		return list("E3NewsFileData", rows);
	}

	// ---------------------------------------------------------------- seed data

	static List<Element> kids(Element e, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element k && (name == null || k.getTagName().equals(name)))
				out.add(k);
		return out;
	}

	/** The attribute, else the text of the child element of that name, else "". */
	static String val(Element e, String name) {
		if (e.hasAttribute(name))
			return e.getAttribute(name);
		for (Element k : kids(e, name))
			return k.getTextContent().strip();
		return "";
	}

	static LocalDate date(Element e, String name) throws IOException {
		String s = val(e, name);
		if (s.isEmpty())
			return null;
		LocalDate d = parseDate(s);
		if (d == null)
			throw new IOException("bad date " + name + "=\"" + s + "\" in <" + e.getTagName() + ">");
		return d;
	}

	static boolean flag(Element e, String name) {
		String v = val(e, name).trim();
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
	}

	static String need(Element e, String name) throws IOException {
		String v = val(e, name);
		if (v.isEmpty())
			throw new IOException("<" + e.getTagName() + "> needs " + name);
		return v;
	}

	void loadFiles(Element parent, String resId, String metaType) throws IOException {
		for (Element f : kids(parent, "file"))
			loadFile(f, resId, metaType);
	}

	StoredFile loadFile(Element f, String resId, String metaType) throws IOException {
		String name = need(f, "name");
		if (files.containsKey(val(f, "id")))
			throw new IOException("duplicate file id " + val(f, "id"));
		byte[] data;
		if (f.hasAttribute("size"))
			data = generated(name, Integer.parseInt(f.getAttribute("size").trim()));
		else
			data = f.getTextContent().strip().getBytes(StandardCharsets.UTF_8);
		return storeFile(val(f, "id"), resId, metaType, name, val(f, "mime"), data);
	}

	void load(Path dataFile) throws IOException {
		Document doc;
		try (InputStream in = java.nio.file.Files.newInputStream(dataFile)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringComments(true);
			dbf.setCoalescing(true);
			doc = dbf.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot read " + dataFile + ": " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		for (Element group : kids(root, "accounts"))
			for (Element e : kids(group, "account")) {
				Account a = new Account();
				a.id = need(e, "id");
				a.login = need(e, "login");
				a.password = need(e, "password");
				a.name = need(e, "name");
				a.email = val(e, "email");
				a.depart = val(e, "depart");
				a.msn = val(e, "msn");
				a.mobile = val(e, "mobile");
				a.tel = val(e, "tel");
				a.url = val(e, "url");
				a.office = val(e, "office");
				a.nick = val(e, "nick");
				a.intro = val(e, "introduce");
				accounts.put(a.id, a);
			}
		for (Element group : kids(root, "helpClasses"))
			for (Element e : kids(group, "helpClass"))
				helpClasses.put(need(e, "id"), need(e, "caption"));
		int newsOrder = 0;
		for (Element e : kids(root, "news")) {
			News n = new News();
			n.id = need(e, "id");
			n.title = need(e, "title");
			n.content = val(e, "content");
			n.date = date(e, "date");
			n.order = newsOrder++;
			for (Element d : kids(e, "directFile"))
				n.direct = loadFile(d, n.id, "news");
			for (Element f : kids(e, "file"))
				n.files.add(new String[] { need(f, "title"), loadFile(f, n.id, "newsfile").id });
			news.put(n.id, n);
		}
		for (Element ce : kids(root, "course")) {
			Course c = new Course();
			c.id = need(ce, "id");
			c.no = val(ce, "no");
			c.name = need(ce, "name");
			c.year = val(ce, "year");
			c.semester = val(ce, "semester");
			courses.put(c.id, c);
			for (Element e : kids(ce, "member")) {
				Member m = new Member();
				m.accountId = need(e, "account");
				if (!accounts.containsKey(m.accountId))
					throw new IOException("course " + c.id + ": unknown account " + m.accountId);
				m.role = need(e, "role");
				if (!Set.of("tea", "ta", "stu").contains(m.role))
					throw new IOException("course " + c.id + ": role must be tea, ta or stu");
				m.audit = flag(e, "audit");
				c.members.add(m);
			}
			for (Element e : kids(ce, "slot")) {
				Slot s = new Slot();
				s.weekDay = need(e, "weekDay");
				s.section = need(e, "section");
				s.room = val(e, "room");
				c.slots.add(s);
			}
			for (Element e : kids(ce, "unit")) {
				Unit u = new Unit();
				u.id = need(e, "id");
				u.name = need(e, "name");
				c.units.add(u);
			}
			for (Element e : kids(ce, "announcement")) {
				Bulletin b = new Bulletin();
				b.id = need(e, "id");
				b.courseId = c.id;
				b.kind = Integer.parseInt(need(e, "kind"));
				b.caption = need(e, "caption");
				b.content = val(e, "content");
				b.begin = date(e, "begin");
				b.end = date(e, "end");
				b.seq = ++seq;
				bulletins.put(b.id, b);
				loadFiles(e, b.id, "80");
			}
			for (Element e : kids(ce, "document")) {
				Doc d = new Doc();
				d.id = need(e, "id");
				d.courseId = c.id;
				d.type = Integer.parseInt(need(e, "type"));
				d.name = need(e, "name");
				d.begin = date(e, "begin");
				d.end = date(e, "end");
				d.open = !val(e, "open").equals("0");
				docs.put(d.id, d);
				loadFiles(e, d.id, "10");
			}
			for (Element e : kids(ce, "homework")) {
				Homework h = new Homework();
				h.id = need(e, "id");
				h.courseId = c.id;
				h.unitId = val(e, "unit");
				h.name = need(e, "name");
				h.submitType = val(e, "submitType");
				h.content = val(e, "content");
				h.begin = date(e, "begin");
				h.end = date(e, "end");
				h.peer = flag(e, "peer");
				h.published = flag(e, "published");
				homeworks.put(h.id, h);
				loadFiles(e, h.id, "20");
				for (Element se : kids(e, "submission")) {
					Submission s = new Submission();
					s.id = need(se, "id");
					s.hwkId = h.id;
					s.accountId = need(se, "account");
					s.date = date(se, "date");
					submissions.put(s.id, s);
					loadFiles(se, s.id, "21");
				}
			}
			for (Element fe : kids(ce, "forum")) {
				Forum f = new Forum();
				f.id = need(fe, "id");
				f.courseId = c.id;
				f.caption = need(fe, "caption");
				forums.put(f.id, f);
				for (Element te : kids(fe, "topic")) {
					Topic t = new Topic();
					t.id = need(te, "id");
					t.replyId = val(te, "replyId").isEmpty() ? t.id : val(te, "replyId");
					t.courseId = c.id;
					t.forumId = f.id;
					t.unitId = val(te, "unit");
					t.caption = need(te, "caption");
					t.content = val(te, "content");
					t.posterId = need(te, "poster");
					t.begin = date(te, "begin");
					t.end = date(te, "end");
					t.posted = date(te, "posted");
					topics.put(t.id, t);
					loadFiles(te, t.id, "30");
					for (Element re : kids(te, "reply")) {
						Reply p = new Reply();
						p.id = need(re, "id");
						p.topicId = t.id;
						p.parentReplyId = t.replyId;
						p.caption = val(re, "caption");
						p.content = val(re, "content");
						p.posterId = need(re, "poster");
						p.posted = date(re, "posted");
						p.deleted = flag(re, "deleted");
						p.smiley = "1";
						replies.put(p.id, p);
						loadFiles(re, p.id, "31");
					}
				}
			}
			for (Element ge : kids(ce, "grade")) {
				Grade g = new Grade();
				g.courseId = c.id;
				g.name = need(ge, "name");
				for (Element s : kids(ge, "score"))
					g.scores.put(need(s, "account"), s.getTextContent().strip());
				grades.add(g);
			}
		}
	}
}
