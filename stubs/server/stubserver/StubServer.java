/*
 * Stands in for the app's web service: /webService/webService.php, the /rest/*.php pages and the
 * images under /uploads/images/. It listens on 127.0.0.1 only and keeps all data in memory while it
 * runs. Owner-set data and the seed records come from stubs/server/data.json, read at start.
 * Run from the project root: java stubs/server/stubserver/StubServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {
    /**
     * Only these paths reach dispatch, and any action is accepted on any of them: act switches on
     * sAction alone, and the path only picks the error shape in dispatch ("Fail" for
     * webService.php, status "1" for the rest).
     */
    private static final List<String> PATHS = Arrays.asList("/webService/webService.php", "/rest/login.php",
            "/rest/user_register.php", "/rest/termsandconditions.php", "/rest/aboutus.php", "/rest/category.php",
            "/rest/nearbystore.php", "/rest/detail_store.php", "/rest/manage_products.php", "/rest/products.php",
            "/rest/storeInfo.php", "/rest/storeMultiImages.php", "/rest/manage_branches.php", "/rest/addbranch.php",
            "/rest/editbranch.php", "/rest/manage_admin.php", "/rest/employee.php", "/rest/manageClaims.php");
    private static final String EMAIL_EXISTS = "Email already exists";
    private static final String BAD_LOGIN = "Invalid email or password";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Path images = Paths.get("stubs/server/images");
    private final Path uploads;
    private final Map<String, Object> data;
    private final List<Map<String, Object>> users, stores, branches, products, reviews, photos;
    private final List<Map<String, Object>> claims = new ArrayList<>(), buzzes = new ArrayList<>(),
            mallSuggestions = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private int nextId = 1000;

    private StubServer(int port) throws IOException {
        // This stub reads its seed data from data.json once at start and keeps every later change
        // only in these in-memory lists and maps, so a restart brings back the seed records.
        data = cast(Json.parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)));
        users = list("users");
        for (Map<String, Object> u : users) {
            // Seed passwords in data.json are plain text and are turned into md5 hex here, the
            // form that login and updatePassword compare against.
            u.put("password", md5(s(u, "password")));
        }
        stores = list("stores");
        for (Map<String, Object> mall : list("malls")) {
            mall.put("type", "mall");
            stores.add(mall);
        }
        branches = list("branches");
        products = list("products");
        reviews = list("reviews");
        photos = list("store_photos");
        uploads = Files.createTempDirectory("stubserver-uploads");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one), reading stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> walk = Files.walk(uploads)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // the temp folder is left behind
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server listening on " + server.getBaseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    record Upload(String name, byte[] bytes) {
    }

    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, List<Upload>> files = new HashMap<>();
        String path, base;

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return p.containsKey(k);
        }

        Upload file(String k) {
            List<Upload> l = files.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/images/")) {
                serveImage(ex, path.substring("/uploads/images/".length()));
                return;
            }
            if (!PATHS.contains(path)) {
                send(ex, 404, "{\"status\":\"1\",\"message\":\"Not found\"}", "application/json");
                return;
            }
            Req r = new Req();
            r.path = path;
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = host == null ? getBaseUrl() : "http://" + host;
            parseQuery(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) {
                    multipart(body, m.group(1), r);
                }
            }
            Object reply;
            // This stub runs every action under one lock on the server. The shared lists, tokens
            // and nextId therefore need no other guarding, even though four pool threads handle
            // requests.
            synchronized (this) {
                reply = dispatch(r);
            }
            send(ex, 200, Json.write(reply), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"status\":\"1\",\"message\":\"Server error\"}", "application/json");
        }
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        sendBytes(ex, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void serveImage(HttpExchange ex, String rel) throws IOException {
        for (Path root : new Path[]{uploads, images}) {
            Path f = root.resolve(rel).normalize();
            if (f.startsWith(root) && Files.isRegularFile(f)) {
                String type = rel.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
                sendBytes(ex, 200, Files.readAllBytes(f), type);
                return;
            }
        }
        send(ex, 404, "Not found", "text/plain");
    }

    private static void parseQuery(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "name"), filename = attr(head, "filename");
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (name != null && filename != null) {
                r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Upload(filename, value));
            } else if (name != null) {
                r.p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- actions

    /** A failed check: dispatch replies with its message in the caller's error shape. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static <T> T need(T found, String message) {
        check(found != null, message);
        return found;
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new Fail(message);
        }
    }

    private Object dispatch(Req r) throws IOException {
        try {
            return act(r.get("sAction"), r);
        } catch (Fail f) {
            return r.path.equals("/webService/webService.php") ? m("status", "Fail", "message", f.getMessage()) : err(f.getMessage());
        }
    }

    private Object act(String action, Req r) throws IOException {
        switch (action) {
            // /webService/webService.php: status "Success", payload in "data"
            case "getCarouselAds": return carouselAds(r);
            case "getStoreReview": return storeReview(r);
            case "addStoreReviewResponse": return replyToReview(r);
            case "updtPassword": return updatePassword(r);
            case "buzzMerchants": return buzz(r);
            // Tokens live only in the in-memory map. An unknown or empty sToken is simply not
            // found, and the reply is still "Logged out".
            case "logout": tokens.remove(r.get("sToken"));
                return wsOk("Logged out");
            // users and owner-set texts
            case "login": return login(r);
            case "register": return register(r);
            // The reply says a reset link was sent, but this stub sends nothing. It only checks
            // that some user has that email, and the password stays as it was.
            case "forgotPassword": need(find(users, "email", r.get("email")), "No account uses this email");
                return ok("A link to reset your password has been sent to " + r.get("email"));
            case "getCountries": return m("data", data.get("countries"));
            case "editUserProfile": return editProfile(r);
            case "editUserImage": return editUserImage(r);
            case "getTermsAndCondition": return m("terms_and_conditions", s(data, "terms_and_conditions"));
            case "getAboutUs": return m("about_us", s(data, "about_us"));
            case "category": return m("category", data.get("categories"));
            // stores
            case "getNearbyStores": return nearbyStores(r);
            case "getStoreDetails": return storeDetails(r);
            case "getStoreListing": return storeListing(r);
            case "getCategory": return m("data", list("categories").stream()
                    .map(StubServer::categoryOut).collect(Collectors.toList()));
            case "getMall": return m("data", stores.stream().filter(st -> s(st, "type").equals("mall"))
                    .map(this::storeInfoOut).collect(Collectors.toList()));
            case "suggestMall": return suggestMall(r);
            case "getStore": return getStore(r);
            case "addStore": return addStore(r);
            case "editStore": return editStore(r);
            case "publishStoreIOS":
            case "unpublishStoreAndroid": return publish(store(r), action.startsWith("publish"), "Store");
            case "getStoreMultiImages": return coverPhotos(r);
            case "addImages": return addCoverPhotos(r);
            case "updateMultiImages": return updateCoverPhoto(r);
            // This stub only drops the record. The image file saved for it stays in the temp
            // uploads folder until stop.
            case "deleteImage": photos.remove(need(find(photos, "photo_id", r.get("iPhotoId")), "Photo not found"));
                return ok("Photo deleted");
            // branches
            case "getBranches": return getBranches(r);
            case "addstore": return addBranch(r);
            case "deleteBranch": branches.remove(branch(r));
                return ok("Branch deleted");
            case "updatebranch": fillBranch(branch(r), r);
                return ok("Branch updated");
            case "publishBranchAndroid":
            case "unpublishBranchAndroid": return publish(branch(r), action.startsWith("publish"), "Branch");
            case "getBranchHours": return m("BusinessHour", hoursOut(branch(r)));
            // products
            case "getStoreProducts": return storeProducts(r);
            case "deleteProduct": products.remove(need(find(products, "productid", r.get("iProductId")), "Product not found"));
                return ok("Product deleted");
            case "getProductCategories": return okData(data.get("product_categories"));
            case "androidGetSubCat": return okData(list("product_sub_categories").stream()
                    .filter(c -> s(c, "product_category_id").equals(r.get("iCatId"))).collect(Collectors.toList()));
            case "addProduct":
            case "updateProduct": return saveProduct(r, action.equals("addProduct"));
            // admins and employees
            case "getUsers": return getUsers(r);
            case "deleteEmployee": return deleteEmployee(r);
            case "updateEmployee": return updateEmployee(r);
            case "addEmployee": return addEmployee(r);
            case "updateEmployeePhoto": return updateEmployeePhoto(r);
            // claims
            case "addClaim":
            case "reportClaim": return claim(r, action);
            default: throw new Fail("Unknown action");
        }
    }

    private Object carouselAds(Req r) {
        String day = r.get("sDate");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ad : list("carousel_ads")) {
            if (s(ad, "Ad_published").equals("Y") && (day.isEmpty()
                    || day.compareTo(s(ad, "Ad_start_date")) >= 0 && day.compareTo(s(ad, "Ad_end_date")) <= 0)) {
                Map<String, Object> o = new LinkedHashMap<>(ad);
                o.put("Ad_link", s(ad, "Ad_link").contains("http") ? s(ad, "Ad_link") : r.base + "/uploads/images/" + s(ad, "Ad_link"));
                out.add(o);
            }
        }
        return wsOk(out);
    }

    private Object storeReview(Req r) {
        Map<String, Object> st = store(r);
        List<Map<String, Object>> rs = storeReviews(s(st, "store_id"));
        int[] stars = new int[6];
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rv : rs) {
            stars[Math.max(0, Math.min(5, toInt(s(rv, "rating"))))]++;
            Map<String, Object> o = new LinkedHashMap<>(rv);
            o.remove("store_id");
            String photo = s(rv, "photo");
            o.put("photo", photo.isEmpty() || photo.contains("http") ? photo : r.base + "/uploads/images/mobileuser/" + photo);
            out.add(o);
        }
        Map<String, Object> overall = m("overall", rating(rs), "one_star", "" + stars[1], "two_star", "" + stars[2],
                "three_star", "" + stars[3], "four_star", "" + stars[4], "five_star", "" + stars[5]);
        return wsOk(List.of(m("OVERALL_RATING", Json.write(List.of(overall)), "STORE_REVIEW", Json.write(out))));
    }

    private Object replyToReview(Req r) {
        Map<String, Object> u = need(userByToken(r.get("sToken")), "Please log in");
        Map<String, Object> rv = need(find(reviews, "review_id", r.get("iReviewId")), "Review not found");
        check(s(u, "store_id").equals(s(rv, "store_id")), "Not your store");
        rv.put("store_reply_is_edited", s(rv, "store_reply").isEmpty() ? "N" : "Y");
        rv.put("store_reply", r.get("sMessage"));
        rv.put("store_last_updated_date", now());
        return wsOk("Reply saved");
    }

    /** sPassword and sNewPassword arrive as md5 hex; the user is found by sToken, else by iCompanyUserId. */
    private Object updatePassword(Req r) {
        Map<String, Object> u = userByToken(r.get("sToken"));
        u = need(u != null ? u : find(users, "user_id", r.get("iCompanyUserId")), "Please log in");
        check(s(u, "password").equalsIgnoreCase(r.get("sPassword")), "Current password is incorrect");
        check(!r.get("sNewPassword").isEmpty(), "Please enter a new password");
        u.put("password", r.get("sNewPassword").toLowerCase(Locale.ROOT));
        return wsOk("Password changed");
    }

    private Object buzz(Req r) {
        Map<String, Object> st = store(r);
        Map<String, Object> u = userByToken(r.get("sToken"));
        // This stub only appends the buzz to an in-memory list that no action reads back, so
        // nobody is notified even though the reply says so.
        buzzes.add(m("store_id", s(st, "store_id"), "user_id", u == null ? r.get("iCompanyUserId") : s(u, "user_id"),
                "type", r.get("sType"), "date", now()));
        return wsOk(s(st, "type").equals("mall") ? "The mall has been notified" : "The merchant has been notified");
    }

    private Object login(Req r) {
        String name = r.get("username");
        for (Map<String, Object> u : users) {
            if (!name.isEmpty() && named(u, name) && s(u, "password").equals(md5(r.get("password")))) {
                return m("User Info", List.of(userOut(u, newToken(u))));
            }
        }
        return m("Status", List.of(m("id", BAD_LOGIN)));
    }

    private Object register(Req r) throws IOException {
        String email = r.get("email");
        String error = email.isEmpty() || r.get("password").isEmpty() || r.get("name").isEmpty()
                ? "Name, email and password are required" : emailTaken(email, null) ? EMAIL_EXISTS : null;
        if (error != null) {
            return m("Status", List.of(m("id", error)));
        }
        String type = r.get("userType").isEmpty() ? "Individual" : r.get("userType");
        Map<String, Object> u = newUser(r, type.equalsIgnoreCase("Company") ? "ADMIN" : "USER", type, "0",
                r.get("sCountry"), r.get("sCompany"), "", r.get("password"));
        users.add(u);
        return m("User Info", List.of(userOut(u, newToken(u))));
    }

    /** A new user with the sent email as username, name, designation, mobile and photo; password is plain text. */
    private Map<String, Object> newUser(Req r, String role, String type, String storeId, String country, String company,
            String ownerId, String password) throws IOException {
        String email = r.get("email");
        return m("user_id", newId(), "name", r.get("name"), "username", email, "email", email, "role", role,
                "designation", r.get("designation"), "store_id", storeId, "mobile_no", r.get("mobile"), "user_type", type,
                "country", country, "company", company, "status", "1", "fullimage", save(r.file("file"), "mobileuser", ""),
                "owner_id", ownerId, "password", md5(password));
    }

    private Object editProfile(Req r) {
        Map<String, Object> u = need(find(users, "user_id", r.get("userId")), "User not found");
        set(u, r, "name", "name", "designation", "designation", "company", "sCompany", "country", "sCountry",
                "mobile_no", "mobile", "user_type", "userType");
        return ok("Profile updated");
    }

    private Object editUserImage(Req r) throws IOException {
        Map<String, Object> u = need(find(users, "user_id", r.get("userid")), "User not found");
        u.put("fullimage", save(need(r.file("file"), "No image uploaded"), "mobileuser", ""));
        return m("Status", List.of(m("filename", s(u, "fullimage"))));
    }

    // ---------------------------------------------------------------- stores

    /** Published stores and branches within sDistance km (200 or more: worldwide), nearest first, paged by from/to. */
    private Object nearbyStores(Req r) {
        // Without readable lat and long, the distance is measured from these fixed coordinates,
        // and a missing or unreadable sDistance of 200 km means that no radius filter applies.
        double lat = toDouble(r.get("lat"), 3.053396), lon = toDouble(r.get("long"), 101.638271);
        double radius = toDouble(r.get("sDistance"), 200);
        String search = r.get("search").toLowerCase(Locale.ROOT), category = r.get("category_id");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> st : stores) {
            if (!s(st, "is_active").equals("1") || !category.isEmpty() && !cats(st).contains(category)) {
                continue;
            }
            String rating = rating(storeReviews(s(st, "store_id")));
            List<Map<String, Object>> places = new ArrayList<>(List.of(st));
            branches.stream().filter(b -> s(b, "store_id").equals(s(st, "store_id")) && s(b, "is_active").equals("1"))
                    .forEach(places::add);
            for (Map<String, Object> pl : places) {
                double d = distance(lat, lon, toDouble(s(pl, "lat"), 0), toDouble(s(pl, "lon"), 0));
                String text = (s(pl, "store_name") + " " + address(pl) + " " + s(pl, "store_desc")).toLowerCase(Locale.ROOT);
                if ((radius >= 200 || d <= radius) && text.contains(search)) {
                    rows.add(m("store_id", s(st, "store_id"), "branch_id", s(pl, "branch_id"), "name", s(pl, "store_name"),
                            "address", address(pl), "distance", String.format(Locale.US, "%.2f", d),
                            "storelogo", s(st, "store_logo"), "thumbnail", s(st, "thumb_img"), "latitude", s(pl, "lat"),
                            "longitude", s(pl, "lon"), "ratting", rating, "overall", rating, "featured", s(st, "featured"),
                            "km", d));
                }
            }
        }
        rows.sort(Comparator.comparingDouble(x -> (Double) x.get("km")));
        int from = Math.max(0, toInt(r.get("from"))), to = r.get("to").isEmpty() ? rows.size() : from + toInt(r.get("to"));
        List<Map<String, Object>> page = from >= rows.size() ? List.of() : rows.subList(from, Math.max(from, Math.min(to, rows.size())));
        page.forEach(x -> x.remove("km"));
        return m("Stores", page);
    }

    /** One store, or one of its branches when branch_id is set (the branch's own name, address, place and hours). */
    private Object storeDetails(Req r) {
        String branchId = r.get("branch_id");
        Map<String, Object> b = isNone(branchId) ? null : need(find(branches, "branch_id", branchId), "Store not found");
        Map<String, Object> st = need(find(stores, "store_id", b == null ? r.get("store_id") : s(b, "store_id")), "Store not found");
        Map<String, Object> pl = b == null ? st : b;
        List<Map<String, Object>> rs = storeReviews(s(st, "store_id"));
        List<String> pics = storePhotos(s(st, "store_id")).stream().map(p -> s(p, "photo_url")).collect(Collectors.toList());
        List<String> cats = cats(st);
        return m("Stores", List.of(m("store_id", s(st, "store_id"), "branch_id", s(pl, "branch_id"),
                "userid", s(st, "user_id"), "name", s(pl, "store_name"), "address", address(pl),
                "description", s(pl, "store_desc").isEmpty() ? s(st, "store_desc") : s(pl, "store_desc"),
                "type", s(st, "type").isEmpty() ? "store" : s(st, "type"), "lat", s(pl, "lat"), "long", s(pl, "lon"),
                "sms no", "", "phone no", b == null ? s(st, "phone_no") : s(b, "phone"),
                "email", s(pl, "email").isEmpty() ? s(st, "email") : s(pl, "email"), "website", s(st, "website"),
                "categoery_id", cats.isEmpty() ? "" : cats.get(0), "total_review", "" + rs.size(),
                "category", cats.isEmpty() ? "" : s(find(list("categories"), "category_id", cats.get(0)), "category"),
                "ratting", rating(rs), "is_verified", s(st, "is_verified"), "featured", s(st, "featured"),
                "morephoto", pics.isEmpty() ? "false" : "true", "openstatus", "", "storelogo", s(st, "store_logo"),
                "thumbnail", s(st, "thumb_img"), "images", String.join(",", pics),
                "businesshours", Json.write(hoursOut(pl)))));
    }

    private Map<String, Object> store(Req r) {
        return need(find(stores, "store_id", r.get("iStoreId")), "Store not found");
    }

    /** The published stores and branches inside a mall. */
    private Object storeListing(Req r) {
        String mallId = s(need(find(stores, "store_id", r.get("iMallId")), "Mall not found"), "store_id");
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> places = new ArrayList<>(stores);
        places.addAll(branches);
        for (Map<String, Object> pl : places) {
            Map<String, Object> st = find(stores, "store_id", s(pl, "store_id"));
            if (s(pl, "is_active").equals("1") && s(st, "is_active").equals("1") && s(pl, "mall_id").equals(mallId)) {
                out.add(m("store_id", s(st, "store_id"), "branch_id", s(pl, "branch_id"), "thumb_img", s(st, "thumb_img"),
                        "store_name", s(pl, "store_name")));
            }
        }
        return okData(out);
    }

    private Object suggestMall(Req r) {
        check(!r.get("sMallName").isEmpty(), "Please enter the mall name");
        // The suggestion is only kept in an in-memory list that no action reads back.
        mallSuggestions.add(m("name", r.get("sMallName"), "date", now()));
        return ok("Thank you for your suggestion");
    }

    private Object getStore(Req r) {
        Map<String, Object> st = find(stores, "store_id", r.get("iEmployeeStoreId"));
        Map<String, Object> u = find(users, "user_id", r.get("userId"));
        st = need(st == null && u != null ? find(stores, "store_id", s(u, "store_id")) : st, "Store not found");
        return m("status", "0", "data", storeInfoOut(st), "business_hours", hoursOut(st));
    }

    /** Creates the user's store (unpublished) and links the user and the staff the user added to it. */
    private Object addStore(Req r) throws IOException {
        Map<String, Object> u = need(find(users, "user_id", r.get("iUserId")), "User not found");
        check(find(stores, "store_id", s(u, "store_id")) == null, "This account already has a store");
        check(!r.get("sName").isEmpty(), "Please enter the store name");
        Map<String, Object> st = m("store_id", newId(), "user_id", s(u, "user_id"), "type", "store", "is_active", "0",
                "featured", "0", "hours", new ArrayList<>(), "categories", new ArrayList<>());
        stores.add(st);
        fillStore(st, r);
        for (Map<String, Object> other : users) {
            if (other == u || s(other, "owner_id").equals(s(u, "user_id"))) {
                other.put("store_id", s(st, "store_id"));
            }
        }
        return okData(s(st, "store_id"));
    }

    private Object editStore(Req r) throws IOException {
        fillStore(store(r), r);
        return ok("Store updated");
    }

    private void fillStore(Map<String, Object> st, Req r) throws IOException {
        set(st, r, "store_name", "sName", "email", "sEmail", "store_unit", "sUnitNo", "store_address", "sAddress",
                "store_desc", "sDescription", "website", "sURL", "lat", "dLatitude", "lon", "dLongitude",
                "phone_no", "sPhone", "mall_id", "iMallId", "is_verified", "isVerified");
        try {
            if (r.has("arrCatId")) {
                st.put("categories", new ArrayList<>((List<?>) Json.parse(r.get("arrCatId"))));
            }
        } catch (RuntimeException e) {
            // unreadable ids keep the old categories
        }
        setHours(st, r);
        st.put("store_logo", save(r.file("logo_file"), "store/logo", s(st, "store_logo")));
        st.put("thumb_img", save(r.file("file"), "store", s(st, "thumb_img")));
    }

    /** is_active "1" means published, for stores and branches alike. */
    private Object publish(Map<String, Object> place, boolean on, String what) {
        place.put("is_active", on ? "1" : "0");
        return ok(what + (on ? " published" : " unpublished"));
    }

    /** The photos of the user's store. */
    private Object coverPhotos(Req r) {
        Map<String, Object> u = need(find(users, "user_id", r.get("iUserId")), "User not found");
        Map<String, Object> st = find(stores, "store_id", s(u, "store_id"));
        return m("status", "0", "multi_images", st == null ? List.of() : storePhotos(s(st, "store_id")));
    }

    private Object addCoverPhotos(Req r) throws IOException {
        Map<String, Object> st = find(stores, "store_id", r.get("iStoreId"));
        Map<String, Object> u = find(users, "user_id", r.get("iUserId"));
        st = need(st == null && u != null ? find(stores, "store_id", s(u, "store_id")) : st, "Store not found");
        List<Upload> files = r.files.getOrDefault("file[]", List.of());
        check(!files.isEmpty(), "No image uploaded");
        for (Upload f : files) {
            photos.add(m("photo_id", newId(), "store_id", s(st, "store_id"), "photo_url", save(f, "store/morephoto", "")));
        }
        return ok("Photos added");
    }

    private Object updateCoverPhoto(Req r) throws IOException {
        Map<String, Object> p = need(find(photos, "photo_id", r.get("iPhotoId")), "Photo not found");
        p.put("photo_url", save(need(r.file("file"), "No image uploaded"), "store/morephoto", ""));
        return ok("Photo updated");
    }

    // ---------------------------------------------------------------- branches

    private Map<String, Object> branch(Req r) {
        return need(find(branches, "branch_id", r.get("branchid")), "Branch not found");
    }

    private Object getBranches(Req r) {
        String storeId = r.get("storeid").isEmpty() ? r.get("iEmployeeStoreId") : r.get("storeid");
        need(find(stores, "store_id", storeId), "Store not found");
        String search = r.get("searchText").toLowerCase(Locale.ROOT);
        return m("Branches", branches.stream().filter(b -> s(b, "store_id").equals(storeId)
                && (s(b, "store_name") + " " + address(b)).toLowerCase(Locale.ROOT).contains(search))
                .map(this::placeOut).collect(Collectors.toList()));
    }

    /** A new branch (unpublished) of the sending user's store. */
    private Object addBranch(Req r) {
        Map<String, Object> u = need(find(users, "user_id", r.get("userid")), "User not found");
        Map<String, Object> st = need(find(stores, "store_id", s(u, "store_id")), "Please set up your store first");
        check(!r.get("sname").isEmpty(), "Please enter the branch name");
        Map<String, Object> b = m("branch_id", newId(), "store_id", s(st, "store_id"), "is_active", "0", "hours", new ArrayList<>());
        branches.add(b);
        fillBranch(b, r);
        return okData(s(b, "branch_id"));
    }

    private void fillBranch(Map<String, Object> b, Req r) {
        set(b, r, "store_name", "sname", "email", "email", "store_unit", "sUnitNo", "store_address", "address",
                "store_desc", "description", "lat", "lat", "lon", "lon", "phone", "phone", "mall_id", "iMallId");
        setHours(b, r);
    }

    // ---------------------------------------------------------------- products

    private Object storeProducts(Req r) {
        String storeId = r.get("storeid").isEmpty() ? r.get("iEmployeeStoreId") : r.get("storeid");
        need(find(stores, "store_id", storeId), "Store not found");
        String search = r.get("searchText").toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : products) {
            if (s(p, "store_id").equals(storeId) && (s(p, "name") + " " + s(p, "description")).toLowerCase(Locale.ROOT).contains(search)) {
                Map<String, Object> o = new LinkedHashMap<>(p);
                o.remove("store_id");
                out.add(o);
            }
        }
        return m("Products", out);
    }

    private Object saveProduct(Req r, boolean add) throws IOException {
        Map<String, Object> p;
        if (add) {
            store(r);
            check(!r.get("sProductName").isEmpty(), "Please enter the product name");
            p = m("productid", newId(), "store_id", r.get("iStoreId"), "name", "", "description", "", "image", "",
                    "price", "0", "quantity", "0", "catid", "", "subcatid", "", "isPublished", "1");
            products.add(p);
        } else {
            p = need(find(products, "productid", r.get("iProductId")), "Product not found");
        }
        set(p, r, "name", "sProductName", "description", "sProductDesc", "price", "dProductPrice", "catid", "iProductCat",
                "subcatid", "iProductSubCat", "isPublished", "isPublished");
        p.put("image", save(r.file("file"), "product", s(p, "image")));
        return ok(add ? "Product added" : "Product updated");
    }

    // ---------------------------------------------------------------- admins and employees

    /** The admins and the staff of the user's store (or, with no store yet, of the user's company). */
    private Object getUsers(Req r) {
        Map<String, Object> me = need(find(users, "user_id", r.get("iUserId")), "User not found");
        String storeId = s(me, "store_id"), owner = owner(me);
        List<Object> admins = new ArrayList<>(), staff = new ArrayList<>();
        for (Map<String, Object> u : users) {
            if (u == me || (isNone(storeId) ? owner(u).equals(owner) : s(u, "store_id").equals(storeId))) {
                (s(u, "role").equalsIgnoreCase("ADMIN") ? admins : staff).add(userOut(u, ""));
            }
        }
        return m("status", "0", "admin", admins, "employees", staff);
    }

    private Map<String, Object> employee(Req r) {
        return need(find(users, "user_id", r.get("iEmployeeId")), "User not found");
    }

    private Object deleteEmployee(Req r) {
        Map<String, Object> u = employee(r);
        users.remove(u);
        tokens.values().removeIf(id -> id.equals(s(u, "user_id")));
        return ok("User deleted");
    }

    private Object updateEmployee(Req r) {
        Map<String, Object> u = employee(r);
        String email = r.get("email");
        check(email.isEmpty() || !emailTaken(email, u), EMAIL_EXISTS);
        set(u, r, "name", "name", "designation", "designation", "mobile_no", "mobile");
        if (!r.get("role").isEmpty()) {
            u.put("role", r.get("role").toUpperCase(Locale.ROOT));
        }
        if (!email.isEmpty()) {
            u.put("email", email);
            u.put("username", email);
        }
        return ok("User updated");
    }

    /** The new admin or employee joins the company and store of iOwnerUserId; "pass" is plain text. */
    private Object addEmployee(Req r) throws IOException {
        Map<String, Object> owner = need(find(users, "user_id", r.get("iOwnerUserId")), "User not found");
        String email = r.get("email");
        check(!email.isEmpty() && !r.get("pass").isEmpty() && !r.get("name").isEmpty(), "Name, email and password are required");
        check(!emailTaken(email, null), EMAIL_EXISTS);
        users.add(newUser(r, r.get("role").isEmpty() ? "EMPLOYEE" : r.get("role").toUpperCase(Locale.ROOT), "Company",
                s(owner, "store_id"), s(owner, "country"), s(owner, "company"), owner(owner), r.get("pass")));
        return ok("User added");
    }

    private Object updateEmployeePhoto(Req r) throws IOException {
        Map<String, Object> u = employee(r);
        u.put("fullimage", save(need(r.file("file"), "No image uploaded"), "mobileuser", ""));
        return ok("Photo updated");
    }

    private Object claim(Req r, String action) throws IOException {
        Map<String, Object> st = store(r);
        check(!r.get("sName").isEmpty() && !r.get("sEmail").isEmpty(), "Please enter your name and email");
        // This stub stores the claim and its uploaded files without any review step. No action
        // reads the claims list back.
        claims.add(m("type", action, "store_id", s(st, "store_id"), "store_name", r.get("iStoreName"), "name", r.get("sName"),
                "email", r.get("sEmail"), "designation", r.get("sDesignation"), "phone", r.get("sPhone"),
                "license", r.get("sLicense"), "file", save(r.file("file"), "claims", ""),
                "selfie", save(r.file("selfie"), "claims", ""), "date", now()));
        return ok(action.equals("addClaim") ? "Claim submitted" : "Report submitted");
    }

    // ---------------------------------------------------------------- helpers

    /** A store record as StoreInformation reads it. */
    private Map<String, Object> storeInfoOut(Map<String, Object> st) {
        List<Object> cats = list("categories").stream().filter(c -> cats(st).contains(s(c, "category_id")))
                .map(StubServer::categoryOut).collect(Collectors.toList());
        Map<String, Object> o = placeOut(st);
        o.put("multi_categories", Json.write(cats));
        o.put("category_id", cats(st).isEmpty() ? "" : cats(st).get(0));
        return o;
    }

    private static Map<String, Object> categoryOut(Map<String, Object> c) {
        return m("category_id", s(c, "category_id"), "category", s(c, "category"));
    }

    /** A store or branch record without its lists, with mall_id "0" outside a mall, and the mall's name. */
    private Map<String, Object> placeOut(Map<String, Object> pl) {
        Map<String, Object> o = new LinkedHashMap<>(pl);
        o.keySet().removeAll(List.of("hours", "categories"));
        Map<String, Object> mall = find(stores, "store_id", s(pl, "mall_id"));
        o.put("mall_id", mall == null ? "0" : s(mall, "store_id"));
        o.put("mall_name", mall == null ? "" : s(mall, "store_name"));
        return o;
    }

    private Map<String, Object> userOut(Map<String, Object> u, String token) {
        Map<String, Object> o = new LinkedHashMap<>(u);
        o.remove("password");
        o.remove("owner_id");
        o.put("sToken", token);
        return o;
    }

    private static List<?> hoursOut(Map<String, Object> place) {
        return (List<?>) place.getOrDefault("hours", List.of());
    }

    /** Reads arrBisHours; without it the hours stay as they are. */
    private void setHours(Map<String, Object> place, Req r) {
        if (!r.has("arrBisHours")) {
            return;
        }
        List<Object> hours = new ArrayList<>();
        try {
            for (Object o : (List<?>) Json.parse(r.get("arrBisHours"))) {
                Map<String, Object> h = cast(o);
                hours.add(m("id", newId(), "days", s(h, "days"), "hours_from", s(h, "hours_from"), "hours_to", s(h, "hours_to")));
            }
            place.put("hours", hours);
        } catch (RuntimeException e) {
            // unreadable hours leave the old ones
        }
    }

    /** The seed reviews of a store, in data-file order (newest first). */
    private List<Map<String, Object>> storeReviews(String storeId) {
        return where(reviews, "store_id", storeId);
    }

    private List<Map<String, Object>> storePhotos(String storeId) {
        return where(photos, "store_id", storeId);
    }

    private static String rating(List<Map<String, Object>> rs) {
        return String.format(Locale.US, "%.1f", rs.stream().mapToInt(rv -> toInt(s(rv, "rating"))).average().orElse(0));
    }

    private static List<String> cats(Map<String, Object> st) {
        return ((List<?>) st.getOrDefault("categories", List.of())).stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static String address(Map<String, Object> pl) {
        return s(pl, "store_unit").isEmpty() ? s(pl, "store_address") : s(pl, "store_unit") + ", " + s(pl, "store_address");
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private boolean emailTaken(String email, Map<String, Object> except) {
        return users.stream().anyMatch(u -> u != except && named(u, email));
    }

    /** Whether the user's email or username is this name, ignoring case. */
    private static boolean named(Map<String, Object> u, String name) {
        return name.equalsIgnoreCase(s(u, "email")) || name.equalsIgnoreCase(s(u, "username"));
    }

    private Map<String, Object> userByToken(String token) {
        return token.isEmpty() || !tokens.containsKey(token) ? null : find(users, "user_id", tokens.get(token));
    }

    private String newToken(Map<String, Object> u) {
        // Tokens are random and never expire in this stub. A token stops working only on logout,
        // on deleteEmployee of its user, or when the server restarts.
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, s(u, "user_id"));
        return t;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    /** Saves an uploaded file under the temp folder's sub-folder and returns its new name; no file keeps {@code old}. */
    private String save(Upload f, String folder, String old) throws IOException {
        // Uploads go to a temp folder that stop deletes. serveImage looks there before
        // stubs/server/images, so a new file with the same relative name hides a seed image.
        if (f == null || f.bytes().length == 0) {
            return old;
        }
        String ext = f.name().contains(".") ? f.name().substring(f.name().lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        String name = "up" + newId() + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
        Path dir = Files.createDirectories(uploads.resolve(folder));
        Files.write(dir.resolve(name), f.bytes());
        return name;
    }

    /** Copies the sent params into the record, as (record key, param name) pairs; params not sent leave it as it is. */
    private static void set(Map<String, Object> rec, Req r, String... keyParam) {
        for (int i = 0; i < keyParam.length; i += 2) {
            if (r.has(keyParam[i + 1])) {
                rec.put(keyParam[i], r.get(keyParam[i + 1]));
            }
        }
    }

    /** The company a user belongs to: the owner's user id, or the user's own for an owner. */
    private static String owner(Map<String, Object> u) {
        return s(u, "owner_id").isEmpty() ? s(u, "user_id") : s(u, "owner_id");
    }

    private static Map<String, Object> find(List<Map<String, Object>> l, String key, String id) {
        return isNone(id) ? null : l.stream().filter(rec -> id.equals(s(rec, key))).findFirst().orElse(null);
    }

    private static List<Map<String, Object>> where(List<Map<String, Object>> l, String key, String value) {
        return l.stream().filter(rec -> value.equals(s(rec, key))).collect(Collectors.toList());
    }

    private List<Map<String, Object>> list(String key) {
        return ((List<?>) data.getOrDefault(key, List.of())).stream().map(StubServer::cast).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static boolean isNone(String id) {
        return id == null || id.isEmpty() || id.equals("0") || id.equalsIgnoreCase("null");
    }

    private static String s(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    private static int toInt(String v) {
        return (int) toDouble(v, 0);
    }

    private static double toDouble(String v, double dflt) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String md5(String plain) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            out.put((String) kv[i], kv[i + 1]);
        }
        return out;
    }

    private static Map<String, Object> ok(String msg) {
        return m("status", "0", "message", msg);
    }

    private static Map<String, Object> okData(Object payload) {
        return m("status", "0", "data", payload);
    }

    private static Map<String, Object> err(String msg) {
        return m("status", "1", "message", msg);
    }

    private static Map<String, Object> wsOk(Object payload) {
        return m("status", "Success", "data", payload);
    }

    /** A small JSON reader (numbers are kept as their text) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            if (!text.substring(j.i).isBlank()) {
                throw new IllegalArgumentException("Text after the JSON value at " + j.i);
            }
            return v;
        }

        private char next() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            return s.charAt(i++);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                Map<String, Object> o = new LinkedHashMap<>();
                List<Object> a = new ArrayList<>();
                if (next() != close) {
                    i--;
                    do {
                        if (close == '}') {
                            String k = String.valueOf(value());
                            if (next() != ':') {
                                throw new IllegalArgumentException("':' expected at " + i);
                            }
                            o.put(k, value());
                        } else {
                            a.add(value());
                        }
                        c = next();
                    } while (c == ',');
                    if (c != close) {
                        throw new IllegalArgumentException(close + " expected at " + i);
                    }
                }
                return close == '}' ? o : a;
            }
            StringBuilder b = new StringBuilder();
            if (c == '"') {
                for (c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                    if (c == '\\' && s.charAt(i) == 'u') {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 5;
                    } else if (c == '\\') {
                        c = s.charAt(i++);
                        int k = "nrtbf".indexOf(c);
                        c = k < 0 ? c : "\n\r\t\b\f".charAt(k);
                    }
                    b.append(c);
                }
                return b.toString();
            }
            for (i--; i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0; i++) {
                b.append(s.charAt(i));
            }
            String word = b.toString();
            if (!word.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw new IllegalArgumentException("Bad JSON value at " + i);
            }
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : word;
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof Map || o instanceof List) {
                boolean map = o instanceof Map;
                b.append(map ? '{' : '[');
                String sep = "";
                for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                    b.append(sep);
                    sep = ",";
                    if (map) {
                        write(b, String.valueOf(((Map.Entry<?, ?>) e).getKey()));
                        b.append(':');
                        e = ((Map.Entry<?, ?>) e).getValue();
                    }
                    write(b, e);
                }
                b.append(map ? '}' : ']');
            } else if (o == null || o instanceof Boolean || o instanceof Number) {
                b.append(o);
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    int k = "\"\\\n\r\t".indexOf(c);
                    if (k >= 0) {
                        b.append('\\').append("\"\\nrt".charAt(k));
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }
}
