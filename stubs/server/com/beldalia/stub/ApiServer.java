/*
 * Stand-in: a small working replacement of the app's backend API (the server behind
 * com.beldalia.database.Server.URL and NEW_URL), which can't be had. Written from the app's
 * callers; it runs in the test JVM on 127.0.0.1 and a free port.
 */
package com.beldalia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POST &lt;base&gt;&lt;Endpoint&gt; with the envelope {success, message, error_code,
 * error_message, session_id, otp, data}, and any /img/... path with one blank PNG. State lives in
 * the public fields for one run, seeded from data.json beside this class.
 */
public class ApiServer {

    /** user_id -> profile; "expiry_date" "" means never activated, a past date means expired. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** mobile (or e-mail for Send_Email_Otp) -> current code. */
    public final Map<String, String> otps = new HashMap<>();
    /** session_id -> user_id, made by login. */
    public final Map<String, String> sessions = new HashMap<>();
    /** user_id -> stored settings / favourites string of Sync_User_Settings. */
    public final Map<String, String> settings = new HashMap<>();
    public final Map<String, String> favourites = new HashMap<>();
    /** user_id -> ids of the deals the user fixed, in fixing order. */
    public final Map<String, Set<String>> fixedDeals = new HashMap<>();
    public final Map<String, JSONObject> categories = new LinkedHashMap<>();
    public final Map<String, JSONObject> shops = new LinkedHashMap<>();
    public final Map<String, JSONObject> deals = new LinkedHashMap<>();
    /** {hot: [slider], fav: slider, nearby: slider}. */
    public final JSONObject sliders;
    public final JSONObject preferences;
    public final List<JSONObject> notifications = new ArrayList<>();
    public final List<JSONObject> resellers = new ArrayList<>();
    /** One per shop and date: {appointmentID, shop_id, date, schedule: [{AppointmentTransID, StartTime, Capacity, BookingCount}]}. */
    public final List<JSONObject> appointments = new ArrayList<>();
    /** {AppointmentTransID, user_id, booked_on}. */
    public final List<JSONObject> bookings = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();

    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH);

    private final HttpServer http;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String base;
    private final byte[] png;
    private final Random random = new Random();

    private ApiServer(HttpServer http) throws IOException, JSONException {
        this.http = http;
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String png64 = new JSONObject(text).getString("png");
        png = Base64.getDecoder().decode(png64);
        JSONObject data = new JSONObject(text.replace("{base}", base).replace("{png}", png64));
        preferences = data.getJSONObject("preferences");
        sliders = data.getJSONObject("sliders");
        index(data.getJSONArray("users"), "user_id", users);
        index(data.getJSONArray("categories"), "cat_id", categories);
        index(data.getJSONArray("shops"), "shop_id", shops);
        index(data.getJSONArray("deals"), "deal_id", deals);
        list(data.getJSONArray("notifications"), notifications);
        list(data.getJSONArray("resellers"), resellers);
        list(data.getJSONArray("appointments"), appointments);
        // Dates are kept as days from today in the file, so the slots always lie ahead.
        for (JSONObject a : appointments) {
            a.put("date", LocalDate.now().plusDays(a.getInt("day")).toString());
        }
    }

    /**
     * Binds 127.0.0.1 on a free port and starts serving.
     */
    public static ApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ApiServer server;
        try {
            server = new ApiServer(http);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.createContext("/", server::handle);
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the value for Server.URL and Server.NEW_URL. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out;
        if (name.startsWith("img/")) {
            out = png;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            out = answer(name, body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject answer(String name, String body) {
        try {
            JSONObject req;
            try {
                req = new JSONObject(body);
            } catch (JSONException e) {
                return fail("bad_request", "The request body is not JSON.");
            }
            try {
                switch (name) {
                    case "Preferences": return ok(new JSONObject(preferences.toString()));
                    case "Is_User_Exists": return isUserExists(req);
                    case "send_otp": return sendOtp(req);
                    case "login": return login(req);
                    case "Register_User": return registerUser(req);
                    case "register": return register(req);
                    case "update_profile": return updateProfile(req);
                    case "Sync_User_Settings": return syncUserSettings(req);
                    case "Check_Notification": return checkNotification(req);
                    case "Get_Notifications": return getNotifications(req);
                    case "Hot_Sliders": return hotSliders(req);
                    case "Fav_Sliders": return oneSlider(req, "fav", "fav_slider_data");
                    case "Nearby_Sliders": return oneSlider(req, "nearby", "near_by_slider_data");
                    case "Get_Deals": return getDeals(req);
                    case "Get_Shop_Details": return getShopDetails(req);
                    case "GetCategories": return getCategories(req, false);
                    case "GetAppointmentCategories": return getCategories(req, true);
                    case "Fix_deal": return fixDeal(req);
                    case "Drop_Deal": return dropDeal(req);
                    case "Deals_History": return dealsHistory(req);
                    case "Put_Feedback": return putFeedback(req);
                    case "Send_Report": return sendReport(req);
                    case "Get_Appointment_Slots": return getAppointmentSlots(req);
                    case "Schedule_Appointment": return scheduleAppointment(req);
                    case "Get_User_Bookings": return getUserBookings(req);
                    case "Remove_User_Bookings": return removeUserBookings(req);
                    case "Get_Resellers": return getResellers(req);
                    case "Send_Email_Otp": return sendEmailOtp(req);
                    default: return fail("unknown_endpoint", "Unknown endpoint: " + name);
                }
            } catch (Failure f) {
                return f.answer;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    //---- accounts ---------------------------------------------------------------------------

    private JSONObject isUserExists(JSONObject req) throws JSONException {
        JSONObject user = byMobile(s(req, "mobile"));
        JSONObject data = o("is_appointment_allowed", user != null && user.optBoolean("is_appointment_allowed"));
        if (s(req, "purpose").equals("register")) {
            return user == null ? ok(data) : fail("user_already_exist", "This mobile is already registered.", data);
        }
        return user != null ? ok(data) : fail("user_not_exist", "No user has this mobile.", data);
    }

    private JSONObject sendOtp(JSONObject req) throws JSONException {
        String mobile = s(req, "mobile");
        if (mobile.isEmpty() || byMobile(mobile) == null && !s(req, "purpose").equals("register")) {
            return fail("user_not_exist", "No user has this mobile.");
        }
        System.out.println("OTP " + mobile + " " + newCode(mobile));
        return ok(new JSONObject());
    }

    private JSONObject login(JSONObject req) throws JSONException {
        String mobile = s(req, "mobile");
        JSONObject user = byMobile(mobile);
        if (user == null) return fail("user_not_exist", "No user has this mobile.");
        checkCode(mobile, s(req, "otp"));
        String expiry = user.optString("expiry_date");
        if (expiry.isEmpty()) return fail("inactive_user", "Your membership is not active.");
        if (expiry.compareTo(LocalDate.now().toString()) < 0) {
            return fail("jo_validity_expired", "Your membership expired on " + expiry + ".");
        }
        otps.remove(mobile);
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.getString("user_id"));
        JSONObject answer = ok(profile(user));
        answer.put("session_id", session);
        return answer;
    }

    private JSONObject registerUser(JSONObject req) throws JSONException {
        JSONObject user = newUser(req);
        return ok(o("user_id", user.get("user_id"), "user_name", user.get("user_name"),
                "user_email", user.get("user_email"), "mobile", user.get("mobile"),
                "user_photo_url", user.get("user_photo_url"), "gender", user.get("gender"), "dob", user.get("dob"),
                "city_name", user.get("city_id"), "is_appointment_allowed", user.get("is_appointment_allowed")));
    }

    /** The older sign-up OtpVerifierActivity sends: Register_User behind a code. */
    private JSONObject register(JSONObject req) throws JSONException {
        checkCode(s(req, "mobile"), s(req, "otp"));
        otps.remove(s(req, "mobile"));
        return ok(profile(newUser(req)).put("activated", "0"));
    }

    private JSONObject updateProfile(JSONObject req) throws JSONException {
        JSONObject user = user(req, "user_id", "user_not_exist");
        JSONObject holder = byMobile(s(req, "mobile"));
        if (req.has("mobile") && (s(req, "mobile").isEmpty() || holder != null && holder != user)) {
            return fail("user_already_exist", "Mobile number is already registered.");
        }
        for (String key : new String[]{"user_name", "user_email", "mobile", "gender", "dob", "city_id"}) {
            if (req.has(key)) user.put(key, s(req, key));
        }
        return ok(profile(user));
    }

    private JSONObject sendEmailOtp(JSONObject req) throws JSONException {
        user(req, "user_id", "user_not_exist");
        String email = s(req, "user_email");
        if (!email.contains("@")) return fail("invalid_email", "Please enter a valid e-mail.");
        String code = newCode(email);
        System.out.println("OTP " + email + " " + code);
        return ok(new JSONObject()).put("otp", code);
    }

    private JSONObject syncUserSettings(JSONObject req) throws JSONException {
        String id = user(req, "appuserid", "user_not_exist").getString("user_id");
        String param = s(req, "param");
        Map<String, String> store = param.equals("setting") ? settings : param.equals("favourite") ? favourites : null;
        if (store == null) return fail("bad_request", "Unknown param: " + param);
        if (!s(req, "data").isEmpty()) store.put(id, s(req, "data"));
        // A member who never saved settings has those that login stores.
        String none = store == settings ? "{\"notifications\":true,\"news_letter\":true,\"launch_tab\":1,\"image_quality\":1}" : "";
        return ok(o("data", store.containsKey(id) ? store.get(id) : none));
    }

    //---- notifications, sliders -------------------------------------------------------------

    private JSONObject checkNotification(JSONObject req) throws JSONException {
        if (req.has("user_id")) user(req, "user_id", "logout");
        else bySession(req);
        JSONObject newest = null;
        for (JSONObject n : notifications) {
            if (newest == null || n.getInt("id") > newest.getInt("id")) newest = n;
        }
        if (newest == null) return fail("no_notification", "No notifications.");
        return ok(o("id", newest.getInt("id"), "title", newest.get("title"), "description", newest.get("text")));
    }

    private JSONObject getNotifications(JSONObject req) throws JSONException {
        bySession(req);
        List<JSONObject> list = new ArrayList<>(notifications);
        list.sort(Comparator.comparingInt((JSONObject n) -> n.optInt("id")).reversed());
        JSONArray array = new JSONArray();
        for (JSONObject n : list) {
            array.put(o("id", String.valueOf(n.getInt("id")), "title", n.get("title"), "text", n.get("text"),
                    "action", n.get("action"), "action_id", n.get("action_id"), "image_url", n.get("image_url")));
        }
        return ok(o("notifications", array));
    }

    private JSONObject hotSliders(JSONObject req) throws JSONException {
        user(req, "user_id", "logout");
        JSONArray hot = sliders.getJSONArray("hot"), array = new JSONArray();
        for (int i = 0; i < hot.length(); i++) {
            array.put(slider(hot.getJSONObject(i), req.optBoolean("IsAppointment")));
        }
        return ok(o("hot_slider_data", array));
    }

    private JSONObject oneSlider(JSONObject req, String which, String key) throws JSONException {
        user(req, "user_id", "logout");
        return ok(o(key, slider(sliders.getJSONObject(which), req.optBoolean("IsAppointment"))));
    }

    /** Drops slides of expired deals and, in appointment mode, slides not leading to an appointment shop. */
    private JSONObject slider(JSONObject slider, boolean appointment) throws JSONException {
        JSONArray slides = slider.getJSONArray("data"), kept = new JSONArray();
        for (int i = 0; i < slides.length(); i++) {
            JSONObject slide = slides.getJSONObject(i);
            String action = slide.getString("action"), id = slide.getString("action_id");
            JSONObject deal = action.equals("deal") ? deals.get(id) : null;
            JSONObject shop = action.equals("shop") ? shops.get(id) : deal != null ? shopOf(deal) : null;
            if (deal != null && expired(deal)) continue;
            if (appointment && (shop == null || shop.optInt("is_appointment") != 1)) continue;
            kept.put(slide);
        }
        return o("title", slider.get("title"), "data", kept);
    }

    //---- deals, shops, categories -----------------------------------------------------------

    private JSONObject getDeals(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "logout").getString("user_id");
        String cat = s(req, "cat_id"), query = s(req, "search_query").toLowerCase(Locale.ROOT);
        boolean appointment = req.optBoolean("IsAppointment");
        final double lat = num(req, "latitude"), lng = num(req, "longitude");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject deal : deals.values()) {
            JSONObject shop = shopOf(deal);
            String text = (deal.optString("deal_name") + " " + deal.optString("deal_description") + " "
                    + shop.optString("shop_name")).toLowerCase(Locale.ROOT);
            if (!cat.isEmpty() && !cat.equals(deal.optString("cat_id"))
                    && !cat.equals(categories.get(deal.optString("cat_id")).optString("parent_id"))) continue;
            if (!query.isEmpty() && !text.contains(query)) continue;
            if (appointment && shop.optInt("is_appointment") != 1) continue;
            list.add(deal);
        }
        String sort = s(req, "sort_by");
        if (sort.equals("location")) list.sort(Comparator.comparingDouble((JSONObject d) -> km(shopOf(d), lat, lng)));
        if (sort.equals("popular")) list.sort(Comparator.comparingInt((JSONObject d) -> popularity(d)).reversed());
        return ok(o("deals", page(req, list, uid, true)));
    }

    private JSONObject dealsHistory(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "logout").getString("user_id");
        List<JSONObject> list = new ArrayList<>();
        for (String id : fixedOf(uid)) list.add(deals.get(id));
        return ok(o("deals", page(req, list, uid, false)));
    }

    /**
     * One page of deal rows; row_number counts from 1 over the whole list. A later page that
     * names the last row_number seen continues after that row (Local Deals does so, with a first
     * page smaller than the rest).
     */
    private JSONArray page(JSONObject req, List<JSONObject> list, String uid, boolean withDistance) throws JSONException {
        int limit = Math.max(1, (int) num(req, "limit", 20)), page = Math.max(1, (int) num(req, "page", 1));
        int from = page > 1 && num(req, "row_number") > 0 ? (int) num(req, "row_number") : (page - 1) * limit;
        JSONArray array = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) {
            JSONObject deal = list.get(i), shop = shopOf(deal);
            String id = deal.getString("deal_id");
            int more = 0;
            for (JSONObject other : deals.values()) {
                if (other != deal && other.get("shop_id").equals(shop.get("shop_id")) && !expired(other)) more++;
            }
            array.put(o("deal_id", id, "deal_status", status(uid, id), "deal_name", deal.get("deal_name"),
                    "deal_discount", deal.get("deal_discount"), "deal_discount_min", deal.get("deal_discount_min"),
                    "deal_discount_max", deal.get("deal_discount_max"), "shop_id", shop.get("shop_id"),
                    "shop_name", shop.get("shop_name"), "shop_rating", rating(shop), "shop_logo_url", shop.get("shop_logo_url"),
                    "more_deals", String.valueOf(more), "row_number", String.valueOf(i + 1),
                    "is_expired", expired(deal), "shop_owner_name", shop.get("shop_owner_name"),
                    "shop_address", shop.get("shop_address"), "shop_phone", shop.get("shop_phone1"),
                    "distance", withDistance ? String.format(Locale.US, "%.1f km",
                            km(shop, num(req, "latitude"), num(req, "longitude"))) : ""));
        }
        return array;
    }

    private JSONObject getShopDetails(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "user_not_exist").getString("user_id");
        JSONObject shop = shops.get(s(req, "shop_id"));
        if (shop == null && deals.containsKey(s(req, "deal_id"))) shop = shopOf(deals.get(s(req, "deal_id")));
        if (shop == null) return fail("shop_not_found", "Shop data not found");
        JSONArray dealData = new JSONArray();
        for (JSONObject deal : deals.values()) {
            if (!deal.get("shop_id").equals(shop.get("shop_id"))) continue;
            dealData.put(o("deal_id", deal.get("deal_id"), "deal_name", deal.get("deal_name"),
                    "deal_discount_min", deal.get("deal_discount_min"), "deal_discount_max", deal.get("deal_discount_max"),
                    "deal_description", deal.get("deal_description"), "deal_status", status(uid, deal.getString("deal_id")),
                    "deal_discount", deal.get("deal_discount"), "is_expired", expired(deal),
                    "banner_thumbs", deal.get("banner_thumbs"), "banners", deal.get("banners"), "deal_atts", deal.get("deal_atts")));
        }
        return ok(o("shop_id", shop.get("shop_id"), "shop_name", shop.get("shop_name"), "shop_desc", shop.get("shop_desc"),
                "shop_address", shop.get("shop_address"), "shop_phone1", shop.get("shop_phone1"),
                "shop_phone2", shop.get("shop_phone2"), "shop_phone3", shop.get("shop_phone3"),
                "shop_latitude", shop.get("shop_latitude"), "shop_longitude", shop.get("shop_longitude"),
                "shop_rating", rating(shop), "shop_logo_url", shop.get("shop_logo_url"),
                "is_appointment", shop.getInt("is_appointment"), "deal_data", dealData));
    }

    /** Top-level categories with their sub-categories; in appointment mode only those with appointment shops' deals. */
    private JSONObject getCategories(JSONObject req, boolean appointment) throws JSONException {
        user(req, "AppUserID", "user_not_exist");
        JSONArray top = new JSONArray();
        for (JSONObject cat : categories.values()) {
            if (!cat.getString("parent_id").equals("0") || appointment && !hasAppointments(cat)) continue;
            JSONArray subs = new JSONArray();
            for (JSONObject sub : categories.values()) {
                if (sub.getString("parent_id").equals(cat.getString("cat_id")) && (!appointment || hasAppointments(sub))) {
                    subs.put(category(sub, new JSONArray()));
                }
            }
            top.put(category(cat, subs));
        }
        return ok(o("cat_data", top));
    }

    private JSONObject fixDeal(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "Unknown user.").getString("user_id");
        JSONObject deal = dealOf(req);
        if (expired(deal)) return fail("This deal has expired.", "This deal has expired.");
        if (!fixedOf(uid).add(deal.getString("deal_id"))) {
            return fail("You already have fixed this deal.", "You already have fixed this deal.");
        }
        return ok(o("deal_id", deal.get("deal_id"), "deal_status", "fixed"));
    }

    private JSONObject dropDeal(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "Unknown user.").getString("user_id");
        JSONObject deal = dealOf(req);
        if (!fixedOf(uid).remove(deal.getString("deal_id"))) {
            return fail("This deal is not fixed.", "This deal is not fixed.");
        }
        return ok(o("deal_id", deal.get("deal_id"), "deal_status", "available"));
    }

    private JSONObject putFeedback(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "Unknown user.").getString("user_id");
        JSONObject shop = shops.get(s(req, "shop_id"));
        if (shop == null) return fail("Shop not found.", "Shop not found.");
        int rating = (int) num(req, "rating", 0);
        if (rating < 1 || rating > 5) return fail("Rating not given.", "Rating not given.");
        feedback.add(o("user_id", uid, "shop_id", shop.get("shop_id"), "deal_id", s(req, "deal_id"),
                "rating", rating, "suggestion", s(req, "suggestion")));
        shop.getJSONArray("ratings").put(rating);
        return ok(o("shop_id", shop.get("shop_id"), "shop_rating", rating(shop)));
    }

    private JSONObject sendReport(JSONObject req) throws JSONException {
        String uid = user(req, "user_id", "Unknown user.").getString("user_id");
        if (!shops.containsKey(s(req, "shop_id"))) return fail("Shop not found.", "Shop not found.");
        if (s(req, "email_id").isEmpty() || s(req, "report_text").isEmpty()) {
            return fail("Please give your e-mail and a reason.", "Please give your e-mail and a reason.");
        }
        reports.add(o("user_id", uid, "shop_id", s(req, "shop_id"), "deal_id", s(req, "deal_id"),
                "email_id", s(req, "email_id"), "report_text", s(req, "report_text")));
        return ok(new JSONObject());
    }

    private JSONObject getResellers(JSONObject req) throws JSONException {
        if (byMobile(s(req, "mobile")) == null) return fail("user_not_exist", "No user has this mobile.");
        return ok(o("resellers", new JSONArray(resellers)));
    }

    //---- appointments -----------------------------------------------------------------------

    private JSONObject getAppointmentSlots(JSONObject req) throws JSONException {
        user(req, "AppUserID", "user_not_exist");
        JSONObject shop = shops.get(s(req, "ShopID"));
        if (shop == null || shop.optInt("is_appointment") != 1) {
            return fail("no_appointments", "This shop takes no appointments.");
        }
        JSONArray details = new JSONArray();
        for (JSONObject a : appointments) {
            if (!a.get("shop_id").equals(shop.get("shop_id")) || a.getString("date").compareTo(LocalDate.now().toString()) < 0) continue;
            JSONArray schedule = new JSONArray(), slots = a.getJSONArray("schedule");
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                schedule.put(o("BookingCount", slot.getInt("BookingCount"),
                        "RemainingCount", slot.getInt("Capacity") - slot.getInt("BookingCount"),
                        "StartTime", slot.get("StartTime"), "AppointmentTransID", slot.getInt("AppointmentTransID")));
            }
            details.put(o("date", a.get("date"), "appointmentID", a.getInt("appointmentID"), "schedule", schedule));
        }
        return ok(o("shop_id", shop.getInt("shop_id"), "details", details));
    }

    private JSONObject scheduleAppointment(JSONObject req) throws JSONException {
        String uid = user(req, "AppUserID", "user_not_exist").getString("user_id");
        int trans = (int) num(req, "AppointmentTransID", 0);
        JSONObject slot = slot(trans), a = appointmentOf(trans);
        if (slot == null || !s(req, "DealID").isEmpty() && !s(req, "DealID").equals(a.getString("shop_id"))) {
            return fail("slot_not_found", "This appointment time does not exist.");
        }
        if (booking(uid, trans) != null) return fail("already_booked", "You have already booked this time.");
        if (slot.getInt("BookingCount") >= slot.getInt("Capacity")) return fail("slot_full", "This time is fully booked.");
        slot.put("BookingCount", slot.getInt("BookingCount") + 1);
        bookings.add(o("AppointmentTransID", trans, "user_id", uid, "booked_on", LocalDate.now().toString()));
        return ok(o("AppointmentTransID", trans, "RemainingCount", slot.getInt("Capacity") - slot.getInt("BookingCount")));
    }

    /** ShopID 0: every booking of the user as an array; otherwise the user's bookings at that shop under "details". */
    private JSONObject getUserBookings(JSONObject req) throws JSONException {
        String uid = user(req, "AppUserID", "user_not_exist").getString("user_id");
        String shopId = s(req, "ShopID");
        JSONArray array = new JSONArray();
        for (JSONObject b : bookings) {
            if (!b.get("user_id").equals(uid)) continue;
            int trans = b.getInt("AppointmentTransID");
            JSONObject a = appointmentOf(trans), slot = slot(trans);
            LocalDate date = LocalDate.parse(a.getString("date"));
            if (shopId.isEmpty() || shopId.equals("0")) {
                array.put(o("AppointmentDate", SHOWN.format(date), "ShopName", shops.get(a.getString("shop_id")).get("shop_name"),
                        "BookedOnDate", SHOWN.format(LocalDate.parse(b.getString("booked_on"))),
                        "IsUpComingAppointment", date.isBefore(LocalDate.now()) ? "0" : "1",
                        "AppointmentTime", slot.get("StartTime"), "AppointmentTransId", trans));
            } else if (a.getString("shop_id").equals(shopId)) {
                array.put(o("appointmentID", a.getInt("appointmentID"), "date", a.get("date"), "schedule",
                        o("AppointmentDay", DAY.format(date), "AppointmentTime", slot.get("StartTime"), "AppointmentTransID", trans)));
            }
        }
        JSONObject answer = ok(new JSONObject());
        return shopId.isEmpty() || shopId.equals("0") ? answer.put("data", array) : answer.put("data", o("details", array));
    }

    private JSONObject removeUserBookings(JSONObject req) throws JSONException {
        String uid = user(req, "AppUserID", "user_not_exist").getString("user_id");
        int trans = (int) num(req, "AppointmentTransID", 0);
        JSONObject b = booking(uid, trans);
        if (b == null) return fail("booking_not_found", "No such booking.");
        bookings.remove(b);
        slot(trans).put("BookingCount", slot(trans).getInt("BookingCount") - 1);
        return ok(o("AppointmentTransID", trans));
    }

    //---- helpers ----------------------------------------------------------------------------

    /** Thrown by the look-ups below to answer at once. */
    private static class Failure extends RuntimeException {
        final JSONObject answer;

        Failure(JSONObject answer) {
            this.answer = answer;
        }
    }

    private static JSONObject envelope(boolean success, String code, String message, Object data) throws JSONException {
        return o("success", success, "message", message, "error_code", code, "error_message", success ? "" : message,
                "session_id", "", "otp", "", "data", data);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return envelope(true, "", "", data);
    }

    private static JSONObject fail(String code, String message) throws JSONException {
        return envelope(false, code, message, new JSONObject());
    }

    private static JSONObject fail(String code, String message, JSONObject data) throws JSONException {
        return envelope(false, code, message, data);
    }

    private static JSONObject o(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /** A request value as trimmed text, "" when missing. */
    private static String s(JSONObject req, String key) {
        Object value = req.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }

    private static double num(JSONObject req, String key) {
        return num(req, key, 0);
    }

    private static double num(JSONObject req, String key, double fallback) {
        try {
            return Double.parseDouble(s(req, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void index(JSONArray array, String key, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) into.put(array.getJSONObject(i).getString(key), array.getJSONObject(i));
    }

    private static void list(JSONArray array, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) into.add(array.getJSONObject(i));
    }

    private JSONObject user(JSONObject req, String key, String code) throws JSONException {
        JSONObject user = users.get(s(req, key));
        if (user == null) throw new Failure(fail(code, "Unknown user."));
        return user;
    }

    private JSONObject bySession(JSONObject req) throws JSONException {
        String uid = sessions.get(s(req, "session_id"));
        if (uid == null || !users.containsKey(uid)) throw new Failure(fail("logout", "Your session has ended."));
        return users.get(uid);
    }

    private JSONObject byMobile(String mobile) {
        for (JSONObject user : users.values()) {
            if (!mobile.isEmpty() && user.optString("mobile").equals(mobile)) return user;
        }
        return null;
    }

    private String newCode(String key) {
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        otps.put(key, code);
        return code;
    }

    private void checkCode(String key, String code) throws JSONException {
        if (code.isEmpty() || !code.equals(otps.get(key))) throw new Failure(fail("invalid_otp", "The code is not correct."));
    }

    /** A member made here is never activated: its expiry_date stays "". */
    private JSONObject newUser(JSONObject req) throws JSONException {
        String mobile = s(req, "mobile");
        if (mobile.isEmpty() || s(req, "user_name").isEmpty()) {
            throw new Failure(fail("Name and mobile are required.", "Name and mobile are required."));
        }
        if (byMobile(mobile) != null) {
            throw new Failure(fail("This mobile is already registered.", "This mobile is already registered."));
        }
        int id = 1;
        for (String key : users.keySet()) id = Math.max(id, Integer.parseInt(key) + 1);
        JSONObject user = o("user_id", String.valueOf(id), "user_name", s(req, "user_name"), "user_email", "",
                "mobile", mobile, "user_photo_url", base + "img/user" + id + ".png", "gender", "", "dob", "",
                "city_id", "", "is_appointment_allowed", false, "expiry_date", "");
        users.put(String.valueOf(id), user);
        return user;
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return o("user_id", user.get("user_id"), "user_name", user.get("user_name"), "user_email", user.get("user_email"),
                "mobile", user.get("mobile"), "user_photo_url", user.get("user_photo_url"), "gender", user.get("gender"),
                "dob", user.get("dob"), "expiry_date", user.get("expiry_date"), "city_id", user.get("city_id"));
    }

    private JSONObject shopOf(JSONObject deal) {
        return shops.get(deal.optString("shop_id"));
    }

    private JSONObject dealOf(JSONObject req) throws JSONException {
        JSONObject deal = deals.get(s(req, "deal_id"));
        if (deal == null || !s(req, "shop_id").isEmpty() && !s(req, "shop_id").equals(deal.getString("shop_id"))) {
            throw new Failure(fail("Deal not found.", "Deal not found."));
        }
        return deal;
    }

    private Set<String> fixedOf(String uid) {
        return fixedDeals.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    private String status(String uid, String dealId) {
        return fixedOf(uid).contains(dealId) ? "fixed" : "available";
    }

    private static boolean expired(JSONObject deal) {
        return deal.optString("valid_till").compareTo(LocalDate.now().toString()) < 0;
    }

    /** The seeded count plus the users holding the deal fixed. */
    private int popularity(JSONObject deal) {
        int count = deal.optInt("popularity");
        for (Set<String> fixed : fixedDeals.values()) if (fixed.contains(deal.optString("deal_id"))) count++;
        return count;
    }

    /** The rounded mean of the shop's ratings, "0" to "5". */
    private static String rating(JSONObject shop) {
        JSONArray ratings = shop.optJSONArray("ratings");
        double sum = 0;
        for (int i = 0; i < ratings.length(); i++) sum += ratings.optInt(i);
        return String.valueOf(ratings.length() == 0 ? 0 : Math.round(sum / ratings.length()));
    }

    /** Great-circle distance in km. */
    private static double km(JSONObject shop, double lat, double lng) {
        double dLat = Math.toRadians(shop.optDouble("shop_latitude") - lat);
        double dLng = Math.toRadians(shop.optDouble("shop_longitude") - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(shop.optDouble("shop_latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private boolean hasAppointments(JSONObject cat) {
        for (JSONObject deal : deals.values()) {
            String id = deal.optString("cat_id");
            boolean inCat = id.equals(cat.optString("cat_id")) || categories.get(id).optString("parent_id").equals(cat.optString("cat_id"));
            if (inCat && shopOf(deal).optInt("is_appointment") == 1) return true;
        }
        return false;
    }

    private static JSONObject category(JSONObject cat, JSONArray subs) throws JSONException {
        return o("cat_id", cat.get("cat_id"), "cat_name", cat.get("cat_name"), "parent_id", cat.get("parent_id"),
                "cat_banner_url", cat.get("cat_banner_url"), "cat_icon_url", cat.get("cat_icon_url"), "sub_cat", subs);
    }

    private JSONObject appointmentOf(int trans) {
        for (JSONObject a : appointments) {
            JSONArray slots = a.optJSONArray("schedule");
            for (int i = 0; i < slots.length(); i++) {
                if (slots.optJSONObject(i).optInt("AppointmentTransID") == trans) return a;
            }
        }
        return null;
    }

    private JSONObject slot(int trans) {
        JSONObject a = appointmentOf(trans);
        if (a == null) return null;
        JSONArray slots = a.optJSONArray("schedule");
        for (int i = 0; i < slots.length(); i++) {
            if (slots.optJSONObject(i).optInt("AppointmentTransID") == trans) return slots.optJSONObject(i);
        }
        return null;
    }

    private JSONObject booking(String uid, int trans) {
        for (JSONObject b : bookings) {
            if (b.optString("user_id").equals(uid) && b.optInt("AppointmentTransID") == trans) return b;
        }
        return null;
    }
}
