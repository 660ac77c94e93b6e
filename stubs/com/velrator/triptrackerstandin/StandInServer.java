// Stand-in for the app's own backend (Const.SERVER_ADDRESS, ".../TriptrackerServer/<command>") and for the
// OpenWeatherMap current-weather API (WeatherTask, ".../data/2.5/weather"); neither can be reached here.
// Plain JVM code (JDK HttpServer, gson and the shared wire classes of triptrackercommon.common), no Android
// class, all state in memory. It answers each command the client sends, in the shapes the client reads.
//
// Standalone: java -cp <classes>:<gson.jar> com.velrator.triptrackerstandin.StandInServer [port, default 8080]
//   (weather from -Dtriptrack.weather.temp=<Kelvin> -Dtriptrack.weather.description=.. -Dtriptrack.weather.icon=..)
// then run the app with -Dtriptrack.server=http://127.0.0.1:<port> -Dtriptrack.weather=http://127.0.0.1:<port>.
// From a test: StandInServer s = StandInServer.start(0); s.getOrigin(); s.setWeather(..); s.stop();
package com.velrator.triptrackerstandin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velrator.triptrackercommon.common.AddPointResponse;
import com.velrator.triptrackercommon.common.AssignFollowersResponse;
import com.velrator.triptrackercommon.common.AssignedFollower;
import com.velrator.triptrackercommon.common.DeleteTrips;
import com.velrator.triptrackercommon.common.FetchTripsResponse;
import com.velrator.triptrackercommon.common.Follower;
import com.velrator.triptrackercommon.common.FollowerUsage;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.LoginStats;
import com.velrator.triptrackercommon.common.ParametrizedInboxMessage;
import com.velrator.triptrackercommon.common.TripData;
import com.velrator.triptrackercommon.common.TripMetaData;
import com.velrator.triptrackercommon.common.TripPoint;
import com.velrator.triptrackercommon.common.TripPointType;
import com.velrator.triptrackercommon.common.TripStatusTracking;
import com.velrator.triptrackercommon.common.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class StandInServer implements HttpHandler {

    private static final String ROOT = "/TriptrackerServer/";
    /** parameters the client URL-encodes; the others travel raw (a '+' in "emails" stays a '+') */
    private static final Set<String> ENCODED = new HashSet<>(Arrays.asList("login", "pseudo", "email", "oldpass",
            "newpass", "mergeaccountslogin", "tripName", "fromAddr", "toAddr", "category", "msg"));
    /** string resource (one %s) the app formats a FOLLOWER_NOW_FOLLOWING message with */
    public static final String FOLLOWING_RESOURCE = "triptrack_inbox_follower_now_following";

    private static class Account extends User {
        String passHash;
    }

    private static class Trip {
        String owner;
        final TripData data = new TripData();
        /** follower messages not yet handed to the phone by addPoint */
        final List<InboxMessage> pending = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final HttpServer server;
    private final Map<String, Account> users = new HashMap<>();
    private final Map<Integer, Trip> trips = new TreeMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextTripId = 1;
    private int nextMessageId = 1;
    private int latestVersion;
    private boolean latestMandatory;
    private String downloadUrl;
    private Double weatherTemp;
    private String weatherDescription;
    private String weatherIcon;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:port", the value for the triptrack.server and triptrack.weather properties */
    public String getOrigin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The weather the stand-in API reports from now on, for any coordinates. */
    public synchronized void setWeather(double tempKelvin, String description, String icon) {
        weatherTemp = tempKelvin;
        weatherDescription = description;
        weatherIcon = icon;
    }

    /** Version code of the newest app; checkVersion reports older clients as outdated. */
    public synchronized void setLatestVersion(int versionCode, boolean mandatory, String url) {
        latestVersion = versionCode;
        latestMandatory = mandatory;
        downloadUrl = url;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String temp = System.getProperty("triptrack.weather.temp");
        if (temp != null) {
            s.setWeather(Double.parseDouble(temp), System.getProperty("triptrack.weather.description"),
                    System.getProperty("triptrack.weather.icon"));
        }
        System.out.println("Stand-in backend and weather API on " + s.getOrigin());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        try {
            Map<String, String> q = query(ex);
            // No appid is checked on this path, whereas the real OpenWeatherMap service answers
            // 401 to a missing or invalid key.
            if (path.equals("/data/2.5/weather")) {
                if (weatherTemp == null) {
                    // Until setWeather has run, or main was given the triptrack.weather.temp
                    // property, every weather request gets this 404. The real service answers any
                    // valid coordinates with their current weather.
                    send(ex, 404, "{\"cod\":\"404\",\"message\":\"no weather set for this run\"}");
                } else {
                    send(ex, 200, gson.toJson(weather(q)));
                }
            } else if (path.startsWith(ROOT + "images/")) {
                byte[] image = images.get(path.substring(ROOT.length() + 7));
                if (image == null) {
                    send(ex, 404, "");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, image.length);
                    ex.getResponseBody().write(image);
                    ex.close();
                }
            } else if (path.equals(ROOT + "checkVersion")) {
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                send(ex, 200, checkVersion(q));
            } else if (path.startsWith(ROOT)) {
                Object answer = command(path.substring(ROOT.length()), ex, q, body);
                if (answer == null) {
                    send(ex, 404, "");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    send(ex, 200, gson.toJson(answer));
                }
            } else {
                send(ex, 404, "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private Object command(String cmd, HttpExchange ex, Map<String, String> q, byte[] body) {
        switch (cmd) {
            case "createUser":
                return "loguser".equals(q.get("action")) ? logUser(ex, q) : userAction(ex, q);
            case "createTrip":
                return createTrip(ex, q);
            case "addPoint":
                return addPoint(q);
            case "updateTrip":
                return updateTrip(q);
            case "fetchTrips":
                return fetchTrips(ex, q);
            case "deleteTrips":
                return deleteTrips(ex, q);
            case "assignFollowers":
                return assignFollowers(ex, q);
            case "postFollowerMessage":
                return postFollowerMessage(new String(body, StandardCharsets.UTF_8));
            case "loginStats":
                return loginStats(ex, q);
            case "uploadFile":
                return uploadFile(ex, q, body);
            default:
                return null;
        }
    }

    /** A known token logs that user in again; no token or an unknown one makes a new user. */
    private User logUser(HttpExchange ex, Map<String, String> q) {
        Account a = q.containsKey("userToken") ? users.get(q.get("userToken")) : null;
        long now = System.currentTimeMillis();
        User answer;
        if (a == null) {
            a = new Account();
            a.setToken(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            a.setAvatarUrl(origin(ex) + ROOT + "images/unknownuser.jpg");
            users.put(a.getToken(), a);
            answer = view(a);
            answer.setStatus(q.containsKey("userToken") ? "UNKNOWN_USER" : "NEW");
            answer.setLastTime(now);
        } else {
            answer = view(a);
            answer.setStatus("EXISTING");
            answer.setLastTime(a.getLastTime());
        }
        a.setLastTime(now);
        ex.getResponseHeaders().add("Set-Cookie", "TTSESSION=" + a.getToken() + "; Path=/");
        return answer;
    }

    /** The answer carries the outcome of the requested action only; updateuser carries the account. */
    private User userAction(HttpExchange ex, Map<String, String> q) {
        Account a = account(ex, q);
        String action = String.valueOf(q.get("action"));
        String login = q.get("login");
        User answer = new User();
        boolean ok;
        switch (action) {
            case "checklogin":
                Account owner = byLogin(login);
                answer.setLogin(login);
                answer.setActionValue(action, login != null && (owner == null || owner == a));
                return answer;
            case "removeavatar":
                if (a != null) {
                    images.remove(a.getToken() + ".jpg");
                    a.setAvatarUrl(origin(ex) + ROOT + "images/unknownuser.jpg");
                    answer.setAvatarUrl(a.getAvatarUrl());
                }
                answer.setActionValue(action, a != null);
                return answer;
            case "setpass":
            case "changepass":
                ok = a != null && q.get("newpass") != null
                        && (action.equals("setpass") || (a.passHash != null && a.passHash.equals(q.get("oldpass"))));
                if (ok) {
                    a.passHash = q.get("newpass");
                    a.setHasPassword(true);
                }
                answer.setActionValue(action, ok);
                return answer;
            case "mergeaccounts":
                Account master = byLogin(q.get("mergeaccountslogin"));
                ok = a != null && master != null && master != a && master.passHash != null
                        && master.passHash.equals(q.get("mergeaccountspass"));
                if (ok) {
                    for (Trip t : trips.values()) {
                        if (a.getToken().equals(t.owner)) {
                            t.owner = master.getToken();
                        }
                    }
                    users.remove(a.getToken());
                    answer = view(master);
                    answer.setFollowerUsage(followerUsage(master));
                }
                answer.setActionValue(action, ok);
                return answer;
            default:
                if (a == null) {
                    return answer;
                }
                if (login != null && (byLogin(login) == null || byLogin(login) == a)) {
                    a.setLogin(login);
                }
                if (q.containsKey("pseudo")) {
                    a.setPseudo(q.get("pseudo"));
                }
                if (q.containsKey("email")) {
                    a.setEmail(q.get("email"));
                }
                answer = view(a);
                answer.setStatus("EXISTING");
                answer.setLastTime(a.getLastTime());
                return answer;
        }
    }

    private String checkVersion(Map<String, String> q) {
        int version;
        try {
            version = Integer.parseInt(q.get("version"));
        } catch (NumberFormatException e) {
            version = latestVersion;
        }
        boolean outdated = version < latestVersion;
        return "<version><status>" + (outdated ? -1 : 0) + "</status><mandatory>" + (outdated && latestMandatory ? 1 : 0)
                + "</mandatory>" + (outdated && downloadUrl != null ? "<downloadUrl>" + downloadUrl.replace("&", "&amp;")
                + "</downloadUrl>" : "") + "</version>";
    }

    private TripData createTrip(HttpExchange ex, Map<String, String> q) {
        Account a = account(ex, q);
        long ts = q.containsKey("ts") ? Long.parseLong(q.get("ts")) : System.currentTimeMillis();
        Trip t = new Trip();
        t.owner = a != null ? a.getToken() : null;
        TripMetaData m = new TripMetaData();
        m.setId(nextTripId++);
        m.setShareCode(newShareCode());
        m.setTripName(new SimpleDateFormat("dd/MM/yy - HH:mm").format(new Date(ts)));
        m.setStatus("started");
        m.setFromTime(ts);
        m.setDistance(0.);
        t.data.setTripMetaData(m);
        t.data.addTripStatusTracking("started", ts);
        t.data.getTripStatusTracking().get(0).setTripId(m.getId());
        trips.put(m.getId(), t);
        return metaOnly(m);
    }

    private AddPointResponse addPoint(Map<String, String> q) {
        Trip t = trips.get(intArg(q, "tripId"));
        AddPointResponse answer = new AddPointResponse(t != null);
        if (t != null) {
            TripPoint p = new TripPoint();
            p.setLat(Double.valueOf(q.get("lat")));
            p.setLng(Double.valueOf(q.get("lng")));
            p.setSpeed(q.containsKey("speed") ? Float.valueOf(q.get("speed")) : 0f);
            if (q.containsKey("time")) {
                p.setTime(Long.valueOf(q.get("time")));
            }
            p.setMsg(q.get("msg"));
            p.setType(q.containsKey("type") ? TripPointType.valueOf(q.get("type")) : TripPointType.CHECKPOINT_OF_MINE);
            p.setTripId(t.data.getId());
            TripMetaData m = t.data.getTripMetaData();
            if (!t.data.hasPoints()) {
                m.setFromLat(p.getLat());
                m.setFromLng(p.getLng());
            }
            t.data.addPoint(p, false);
            m.setToLat(p.getLat());
            m.setToLng(p.getLng());
            m.setToTime(p.getTime());
            for (InboxMessage im : t.pending) {
                answer.addMessage(im);
            }
            t.pending.clear();
        }
        return answer;
    }

    /** A status change when "status" is given, otherwise the metadata the request carries. */
    private TripData updateTrip(Map<String, String> q) {
        Integer id = intArg(q, "tripId");
        Trip t = trips.get(id);
        if (t == null) {
            TripMetaData unknown = new TripMetaData();
            unknown.setId(id);
            return metaOnly(unknown);
        }
        TripMetaData m = t.data.getTripMetaData();
        String status = q.get("status");
        if (status != null) {
            long ts = q.containsKey("ts") ? Long.parseLong(q.get("ts")) : 0;
            if (ts == 0) {
                ts = System.currentTimeMillis();
            }
            TripStatusTracking tst = new TripStatusTracking(status, ts, q.containsKey("idx") ? intArg(q, "idx") : -1);
            tst.setTripId(id);
            t.data.getTripStatusTracking().add(tst);
            m.setStatus(status);
            if (status.equals("finished")) {
                m.setToTime(ts);
            }
        } else {
            if (q.containsKey("tripName")) {
                m.setTripName(q.get("tripName"));
            }
            if (q.containsKey("fromAddr")) {
                m.setFromAddr(q.get("fromAddr"));
            }
            if (q.containsKey("toAddr")) {
                m.setToAddr(q.get("toAddr"));
            }
            if (q.containsKey("category")) {
                m.setCategory(q.get("category"));
            }
        }
        return metaOnly(m);
    }

    /** The user's own trips (or the one asked), with their messages and the parts named by "fetch". */
    private FetchTripsResponse fetchTrips(HttpExchange ex, Map<String, String> q) {
        Account a = account(ex, q);
        Integer only = intArg(q, "tripId");
        List<String> fetch = Arrays.asList(String.valueOf(q.get("fetch")).split(","));
        FetchTripsResponse answer = new FetchTripsResponse();
        for (Trip t : trips.values()) {
            if (a == null || !a.getToken().equals(t.owner) || (only != null && !only.equals(t.data.getId()))) {
                continue;
            }
            TripData d = metaOnly(t.data.getTripMetaData());
            d.setInboxMessages(t.data.getInboxMessages());
            if (fetch.contains("points")) {
                d.setPoints(t.data.getPoints());
            }
            if (fetch.contains("followers")) {
                d.setFollowers(t.data.getFollowers());
            }
            if (fetch.contains("status")) {
                d.setTripStatusTracking(t.data.getTripStatusTracking());
            }
            answer.addTrip(d);
        }
        return answer;
    }

    /**
     * The request carries no token: the session cookie tells whose trips may go. Ids the server
     * does not hold are reported deleted too, so the phone drops them.
     */
    private DeleteTrips deleteTrips(HttpExchange ex, Map<String, String> q) {
        Account a = account(ex, q);
        ArrayList<Integer> deleted = new ArrayList<>();
        for (String s : String.valueOf(q.get("tripIds")).split(",")) {
            if (!s.matches("-?\\d+")) {
                continue;
            }
            Integer id = Integer.valueOf(s);
            Trip t = trips.get(id);
            if (t == null || (a != null && a.getToken().equals(t.owner))) {
                trips.remove(id);
                deleted.add(id);
            }
        }
        DeleteTrips answer = new DeleteTrips();
        answer.setSuccess(true);
        answer.setDeleted(deleted);
        return answer;
    }

    private AssignFollowersResponse assignFollowers(HttpExchange ex, Map<String, String> q) {
        Account a = account(ex, q);
        Trip t = trips.get(intArg(q, "tripId"));
        AssignFollowersResponse answer = new AssignFollowersResponse();
        if (a == null || a.getPseudo() == null || a.getPseudo().trim().isEmpty()) {
            answer.setStatus(AssignFollowersResponse.Status.ERROR_NO_PSEUDO);
            return answer;
        }
        answer.setStatus(AssignFollowersResponse.Status.OK);
        answer.setFollowers(new ArrayList<AssignedFollower>());
        for (String email : String.valueOf(q.get("emails")).split(",")) {
            if (email.isEmpty() || email.equals("null")) {
                continue;
            }
            AssignedFollower.Status status;
            if (t == null || !email.contains("@")) {
                status = AssignedFollower.Status.ERROR;
            } else if (follower(t, email) != null) {
                status = AssignedFollower.Status.ALREADY_SENT;
            } else {
                Follower f = new Follower();
                f.setEmail(email);
                f.setTimeofcontacted(System.currentTimeMillis());
                t.data.addFollower(f);
                status = AssignedFollower.Status.SENT;
            }
            answer.addFollower(new AssignedFollower(email, status));
        }
        return answer;
    }

    /**
     * Stores a message of the trip with that share code: the phone's posts, and a follower's
     * (MSG_FOLLOWER_TO_MOBILE, or FOLLOWER_NOW_FOLLOWING with the follower's email as sender), which
     * the next addPoint hands to the phone.
     */
    private Map<String, Boolean> postFollowerMessage(String body) {
        InboxMessage im = gson.fromJson(body, InboxMessage.class);
        Trip t = null;
        if (im != null && im.getType() != null) {
            for (Trip candidate : trips.values()) {
                if (candidate.data.getShareCode() != null && candidate.data.getShareCode().equals(im.getShareCode())) {
                    t = candidate;
                }
            }
        }
        if (t != null) {
            im.setId(nextMessageId++);
            im.setTripId(t.data.getId());
            if (im.getPostTime() == null) {
                im.setPostTime(System.currentTimeMillis());
            }
            if (im.getType() == InboxMessage.Type.FOLLOWER_NOW_FOLLOWING && im.getMessage() == null) {
                ParametrizedInboxMessage pim = new ParametrizedInboxMessage();
                pim.setType(FOLLOWING_RESOURCE);
                pim.setValue0(im.getSender());
                im.setMessage(gson.toJson(pim));
                Follower f = follower(t, im.getSender());
                if (f == null) {
                    f = new Follower();
                    f.setEmail(im.getSender());
                    t.data.addFollower(f);
                }
                f.setTimeoffollow(im.getPostTime());
            }
            if (im.getMessage() == null) {
                im.setMessage("");
            }
            t.data.addInboxMessage(im);
            if (im.isMobileNotification()) {
                t.pending.add(im);
            }
        }
        return Collections.singletonMap("success", t != null);
    }

    /**
     * Own trips count for the user's figures; trips the user follows add to the total distance. The
     * user's duration goes in seconds, as the statistics screens read it.
     */
    private LoginStats loginStats(HttpExchange ex, Map<String, String> q) {
        Account a = account(ex, q);
        LoginStats s = new LoginStats();
        double userDistance = 0;
        double totalDistance = 0;
        long duration = 0;
        for (Trip t : trips.values()) {
            TripMetaData m = t.data.getTripMetaData();
            double d = m.getDistance() != null ? m.getDistance() : 0;
            if (a != null && a.getToken().equals(t.owner)) {
                s.setNbTrips(s.getNbTrips() + 1);
                userDistance += d;
                totalDistance += d;
                if (m.getFromTime() != null && m.getToTime() != null) {
                    duration += m.getToTime() - m.getFromTime();
                }
            } else if (a != null && a.getEmail() != null && follower(t, a.getEmail()) != null) {
                totalDistance += d;
            }
        }
        s.setUserDistance(userDistance);
        s.setTotalDistance(totalDistance);
        s.setUserDuration(duration / 1000);
        s.setUserAverageSpeed(duration > 0 ? (float) (userDistance / (duration / 1000.)) : 0f);
        return s;
    }

    /** Keeps the "uploaded" part under its file name and answers the URL it is served at. */
    private Map<String, String> uploadFile(HttpExchange ex, Map<String, String> q, byte[] body) {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String url = null;
        int from = text.indexOf(boundary);
        while (from >= 0) {
            int start = from + boundary.length();
            int next = text.indexOf(boundary, start);
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            int nameAt = headers.indexOf("filename=\"");
            if (headers.contains("name=\"uploaded\"") && nameAt >= 0) {
                String name = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10))
                        .replaceAll("[^A-Za-z0-9._-]", "_");
                // text starts with the added "\r\n": offsets in body are 2 less
                images.put(name, Arrays.copyOfRange(body, headersEnd + 4 - 2, next - 2));
                url = origin(ex) + ROOT + "images/" + name;
            }
            from = next;
        }
        Account a = account(ex, q);
        if (url != null && a != null && "avatar".equals(q.get("imageType"))) {
            a.setAvatarUrl(url);
        }
        return Collections.singletonMap("url", url);
    }

    /**
     * Only lat and lon are read. A city query in q is not supported, and a units parameter is
     * ignored, so main.temp is always the value given to setWeather; the real service converts it
     * to Celsius or Fahrenheit for units=metric or imperial. The answer holds just coord, one
     * weather entry with description and icon, and main.temp. The real one also carries fields
     * such as id and main in each weather entry, plus wind, clouds, sys, name and dt.
     */
    private Map<String, Object> weather(Map<String, String> q) {
        Map<String, Object> coord = new LinkedHashMap<>();
        // A missing or non-numeric lon or lat throws here, and handle turns that into a 500 with
        // the exception text; the real service answers bad coordinates with a 400 error.
        coord.put("lon", Double.valueOf(q.get("lon")));
        coord.put("lat", Double.valueOf(q.get("lat")));
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("description", weatherDescription);
        w.put("icon", weatherIcon);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("coord", coord);
        answer.put("weather", Collections.singletonList(w));
        answer.put("main", Collections.singletonMap("temp", weatherTemp));
        return answer;
    }

    private static TripData metaOnly(TripMetaData m) {
        TripData d = new TripData();
        d.setTripMetaData(m);
        return d;
    }

    private static User view(Account a) {
        User u = new User();
        u.setToken(a.getToken());
        u.setLogin(a.getLogin());
        u.setPseudo(a.getPseudo());
        u.setEmail(a.getEmail());
        u.setAvatarUrl(a.getAvatarUrl());
        u.setHasPassword(a.isHasPassword());
        u.setUnlocked(a.isUnlocked());
        return u;
    }

    /** Per follower e-mail: in how many of the user's trips, most used first. */
    private ArrayList<FollowerUsage> followerUsage(Account a) {
        Map<String, Integer> counts = new HashMap<>();
        for (Trip t : trips.values()) {
            if (a.getToken().equals(t.owner) && t.data.getFollowers() != null) {
                for (Follower f : t.data.getFollowers()) {
                    Integer c = counts.get(f.getEmail());
                    counts.put(f.getEmail(), c == null ? 1 : c + 1);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        ArrayList<FollowerUsage> usage = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted) {
            FollowerUsage fu = new FollowerUsage();
            fu.setEmail(e.getKey());
            fu.setUsage(e.getValue());
            fu.setOrder(usage.size());
            usage.add(fu);
        }
        return usage;
    }

    private static Follower follower(Trip t, String email) {
        if (t.data.getFollowers() != null) {
            for (Follower f : t.data.getFollowers()) {
                if (f.getEmail() != null && f.getEmail().equalsIgnoreCase(email)) {
                    return f;
                }
            }
        }
        return null;
    }

    private Account byLogin(String login) {
        for (Account a : users.values()) {
            if (login != null && login.equalsIgnoreCase(a.getLogin())) {
                return a;
            }
        }
        return null;
    }

    /** The user of the userToken parameter, or else of the session cookie set on login. */
    private Account account(HttpExchange ex, Map<String, String> q) {
        String token = q.get("userToken");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (token == null && cookie != null) {
            for (String c : cookie.split(";\\s*")) {
                if (c.startsWith("TTSESSION=")) {
                    token = c.substring(10);
                }
            }
        }
        return token != null ? users.get(token) : null;
    }

    private String newShareCode() {
        String code;
        do {
            code = Long.toString(Math.abs(random.nextLong()) % 2821109907456L, 36);
        } while (shareCodeTaken(code));
        return code;
    }

    private boolean shareCodeTaken(String code) {
        for (Trip t : trips.values()) {
            if (code.equals(t.data.getShareCode())) {
                return true;
            }
        }
        return false;
    }

    private static String origin(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static Integer intArg(Map<String, String> q, String key) {
        String v = q.get(key);
        return v != null && v.matches("-?\\d+") ? Integer.valueOf(v) : null;
    }

    /** Query parameters; the client's text "null" counts as absent. */
    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0 && !kv.substring(i + 1).equals("null")) {
                    String k = kv.substring(0, i);
                    q.put(k, ENCODED.contains(k) ? URLDecoder.decode(kv.substring(i + 1), "UTF-8") : kv.substring(i + 1));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
