/*
 * Stand-in for the app's own cloud server, which is not part of this repository: a small working
 * server for mycloud on loopback, plain JDK (com.sun.net.httpserver). It assigns account ids, keeps
 * accounts and checks their passwords, keeps scores, pages the formula list and the course list,
 * stores uploaded course zips and serves them, stores feedback, answers the latest version code
 * from its data and signs an order as plain text. It takes no payment: every account is unpaid.
 * Its formulas, first course and version come from its data folder (stubs/cloudstub/data); its
 * state lives in memory, plus the course zips and the feedback in the folder it is given.
 *
 * By hand, from the project folder:  java stubs/cloudstub/CloudServer.java [port [folder]]
 * (port 8631 by default, the address in res/values/cloud.xml). The tests start it on a free port.
 *
 * Protocol: POST /call with the fields form-encoded (UTF-8) in the body, or in the query when the
 * body is a zip ("save"). Status 200 answers the result as UTF-8 text (the zip for "course"),
 * 403 a refusal with its reason, 400 a malformed call, 404 an unknown call or file.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CloudServer {
    private static class Account {
        String name, password, phone, email, payStatus = "";
        int score;
        boolean online;
        final List<String> courses = new ArrayList<>();
    }

    private final File store;
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final List<String> formulas = new ArrayList<>();      // <tr><id>fid</id>… rows
    private final List<String[]> courses = new ArrayList<>();     // id, file, subject, label, laud
    private int nextId = 10001, orders = 0, version;
    private String notice;
    private HttpServer http;

    /** Loads the formulas, the courses (zipped into store) and the version from data. */
    public CloudServer(File data, File store) throws IOException {
        this.store = store;
        store.mkdirs();
        String[] v = text(new File(data, "version.txt")).split("\n", 2);
        version = Integer.parseInt(v[0].trim());
        notice = v.length > 1 ? v[1].trim() : "";
        for (String row : text(new File(data, "formulas.txt")).split("\n"))
            if (row.startsWith("<tr>"))
                formulas.add("<tr><id>" + (formulas.size() + 1) + "</id>" + row.substring(4));
        // courses.txt: folder,subject,label,laud; the folder holds the course's <label>.math
        for (String row : text(new File(data, "courses.txt")).split("\n")) {
            String[] c = row.trim().split(",");
            if (c.length != 4) continue;
            File to = new File(store, c[0] + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(to.toPath()))) {
                zip.putNextEntry(new ZipEntry(c[0] + "/"));    // the folder's own entry, as zip tools write it
                for (File f : new File(data, "course/" + c[0]).listFiles()) {
                    zip.putNextEntry(new ZipEntry(c[0] + "/" + f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                }
            }
            courses.add(new String[] {"" + (courses.size() + 1), c[0] + ".zip", c[1], c[2], c[3]});
        }
    }

    /** Listens on loopback at port (0: a free one) and answers the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloudstub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Changes the latest version code the server announces (the tests' newer version). */
    public synchronized void setVersion(int code) {
        version = code;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8631;
        File store = args.length > 1 ? new File(args[1])
                : Files.createTempDirectory("cloudstub").toFile();
        port = new CloudServer(new File("stubs/cloudstub/data"), store).start(port);
        System.out.println("Cloud server stand-in at http://127.0.0.1:" + port + "/ (files in " + store + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(1);
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        if (!call.equals("save"))
            f.putAll(form(new String(body, StandardCharsets.UTF_8)));
        int status = 200;
        byte[] out;
        try {
            synchronized (this) {
                out = answer(call, f, body);
            }
            if (out == null) {
                status = 404;
                out = "没有这项服务！".getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalStateException e) {
            status = 403;
            out = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = "请求有误！".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", call.equals("course") && status == 200
                ? "application/zip" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private byte[] answer(String call, Map<String, String> f, byte[] body) throws IOException {
        String text;
        Account a;
        switch (call) {
            case "version":
                text = version + "\n" + notice;
                break;
            case "register":
                a = new Account();
                a.name = f.getOrDefault("name", "").trim();
                if (a.name.isEmpty() || a.name.length() > 15) refuse("用户名须为1-15个字符！");
                for (Account b : accounts.values())
                    if (b.name.equals(a.name)) refuse("用户名已被注册！");
                edit(a, f);
                accounts.put(nextId, a);
                text = "" + nextId++;
                break;
            case "login":
                a = accounts.get(Integer.parseInt(f.get("id")));
                if (a == null || !a.name.equals(f.get("name")) || !a.password.equals(f.get("password")))
                    refuse("用户ID、用户名或密码错误！");
                a.online = true;
                text = a.phone + "\n" + a.email + "\n" + a.score;
                break;
            case "edit":
                edit(account(f, "old"), f);
                text = "OK";
                break;
            case "addup":
                a = account(f, "password");
                if (f.get("course") == null) {
                    int n = Integer.parseInt(f.get("n"));
                    if (n < 1 || n > 100) refuse("积分数有误！");
                    a.score += n;
                } else {
                    String[] c = row(courses, f.get("course"));
                    int laud = Integer.parseInt(c[4]);
                    if (a.score < laud) refuse("积分不够！");
                    a.score -= laud;
                    a.courses.add(c[0]);
                }
                text = "" + a.score;
                break;
            case "formulas":
                text = page(formulas, f, 15);
                break;
            case "courses":
                List<String> rows = new ArrayList<>();
                for (String[] c : courses)
                    rows.add(String.join(",", c) + ";\r\n");
                text = page(rows, f, 20);
                break;
            case "course":
                for (String[] c : courses)
                    if (c[1].equals(f.get("file")))
                        return Files.readAllBytes(new File(store, c[1]).toPath());
                return null;
            case "save":
                text = save(account(f, "password"), f, body);
                break;
            case "feedback":
                a = account(f, "password");
                String said = f.getOrDefault("text", "").trim();
                if (said.isEmpty()) refuse("反馈内容为空！");
                File book = new File(store, "feedback.txt");
                try (Writer w = new FileWriter(book, StandardCharsets.UTF_8, true)) {
                    w.write(f.get("id") + "\t" + a.name + "\t" + said.replace('\n', ' ') + "\n");
                }
                text = "反馈已收到，谢谢！";
                break;
            case "exit":
                account(f, "password").online = false;
                text = "OK";
                break;
            case "paid":
                account(f, "password");
                text = "0";     // no payment is ever taken here
                break;
            case "sign":
                account(f, "password");
                String amount = String.format("%.2f", Double.parseDouble(f.get("amount")));
                text = "out_trade_no=MC" + (++orders) + "&account=" + f.get("id") + "&total_amount="
                        + amount + "&subject=数学天堂授权&sign_type=PLAIN";
                break;
            case "paystatus":
                account(f, "password").payStatus = f.getOrDefault("status", "");
                text = "OK";
                break;
            default:
                return null;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Stores an uploaded course zip, which must hold <name>/<label>.math, and lists it. */
    private String save(Account a, Map<String, String> f, byte[] zip) throws IOException {
        String file = f.getOrDefault("file", ""), label = f.getOrDefault("label", "");
        int laud = Integer.parseInt(f.get("laud"));
        if (!file.matches("[\\w.-]+\\.zip") || row(courses, file) != null) refuse("文件名有误！");
        if (label.isEmpty() || label.matches(".*[,;/\\\\\r\n].*"))
            refuse("标题不能为空，也不能含有 , ; / 等字符！");
        if (laud < 0) refuse("积分不能为负！");
        File to = new File(store, file);
        Files.write(to.toPath(), zip);
        try (ZipFile z = new ZipFile(to)) {
            if (z.getEntry(file.substring(0, file.length() - 4) + "/" + label + ".math") == null)
                throw new IOException();
        } catch (IOException e) {
            to.delete();
            refuse("课程文件不完整！");
        }
        courses.add(new String[] {"" + (courses.size() + 1), file, a.name, label, "" + laud});
        return "上传成功！";
    }

    private static void edit(Account a, Map<String, String> f) {
        String password = f.getOrDefault("password", "");
        if (password.length() < 6 || password.length() >= 15) refuse("密码长度须在6-15个字符之间！");
        a.password = password;
        a.phone = f.getOrDefault("phone", "");
        a.email = f.getOrDefault("email", "");
    }

    /** The account of the call's id, if the field named password holds its password. */
    private Account account(Map<String, String> f, String password) {
        Account a = accounts.get(Integer.parseInt(f.get("id")));
        if (a == null || !a.password.equals(f.get(password)))
            refuse("用户验证失败，请重新登录！");
        return a;
    }

    /** The rows after the one whose id is "after" (whose label holds "text"); "FAIL" if none. */
    private static String page(List<String> rows, Map<String, String> f, int size) {
        int after = Integer.parseInt(f.getOrDefault("after", "0"));
        String text = f.getOrDefault("text", "");
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (int i = after; i < rows.size() && n < size; i++) {
            String r = rows.get(i);
            if (text.isEmpty()
                    || r.substring(r.indexOf("<label>") + 7, r.indexOf("</label>")).contains(text)) {
                out.append(r);
                n++;
            }
        }
        return n == 0 ? "FAIL" : out.toString();
    }

    private static String[] row(List<String[]> rows, String key) {
        for (String[] r : rows)
            if (r[0].equals(key) || r[1].equals(key)) return r;
        return null;
    }

    private static void refuse(String reason) {
        throw new IllegalStateException(reason);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> f = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return f;
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
