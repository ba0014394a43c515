/*
 * Stand-in for the game's web servers (the API at a1.boardgames.example/cgi-bin/api.plx, the secure pages of
 * secure2.boardgames.example, the portal's contact, lost-password and banner pages, and the avatar pictures).
 * It listens on 127.0.0.1, port 80 (HTTP) and 443 (HTTPS with the key in the key store named by the system
 * property standin.keystore, password "standin"); runs reach it through -Djdk.net.hosts.file=stubs/hosts.
 * Requests are told apart by path; the accounts they act on are those of Accounts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.Accounts.Account;

public final class HttpStandIn {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern BANNER = Pattern.compile("/ads/android_ad_(\\d{3,4})\\.(jpg|png)");
    private static final String[][] CONTACT_CATEGORIES = {{"1", "Account and login"}, {"2", "Tickets and payments"},
            {"3", "Problem in a game"}, {"4", "Other"}};

    private static boolean started;
    private static final Set<String> contactKeys = new HashSet<String>();
    private static final List<Map<String, String>> contactMessages = new ArrayList<Map<String, String>>();

    private HttpStandIn() {
    }

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-stand-in");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", HttpStandIn::handle);
        http.setExecutor(executor);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        SSLContext ssl = sslContext(System.getProperty("standin.keystore", "target/standin.jks"));
        // Builds the JDK's TLS tables now, with its own providers: a host that later puts another
        // provider first (Robolectric's Conscrypt) would make them fail on first use.
        ssl.createSSLEngine();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", HttpStandIn::handle);
        https.setExecutor(executor);
        http.start();
        https.start();
        started = true;
    }

    private static SSLContext sslContext(String keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, "standin".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot use the key store " + keystore, e);
        }
    }

    /**
     * The text of the captcha issued under this key, until a registration uses it.
     */
    public static String captchaText(String key) {
        return HttpApi.captchas.get(key);
    }

    /**
     * The text of the captcha issued last (the one the sign-up screen shows).
     */
    public static String latestCaptchaText() {
        String key = HttpApi.lastCaptchaKey;
        return key == null ? null : HttpApi.captchas.get(key);
    }

    /**
     * The messages sent through contactus2.plx, each as its form fields (plus "login" when sent logged in).
     */
    public static synchronized List<Map<String, String>> contactMessages() {
        return new ArrayList<Map<String, String>>(contactMessages);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            HttpForm f = new HttpForm(exchange);
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            Matcher banner = BANNER.matcher(path);
            if (path.equals("/cgi-bin/api.plx")) {
                send(exchange, 200, JSON, HttpApi.call(f).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/exec/chg.plx")) {
                changePassword(exchange, f);
            } else if (path.equals("/exec/getimage.plx") && captchaText(f.get("key")) != null) {
                send(exchange, 200, "image/png", HttpImages.captcha(captchaText(f.get("key"))));
            } else if (path.equals("/cgi-bin/get_avatar.plx")) {
                avatar(exchange, f);
            } else if (path.equals("/cgi-bin/contactus2.plx")) {
                send(exchange, 200, JSON, (post ? contactSubmit(f) : contactForm()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cgi-bin/lostpwd.plx")) {
                send(exchange, 200, JSON, lostPassword(f.get("usr").trim(), f.get("email").trim()).getBytes(StandardCharsets.UTF_8));
            } else if (banner.matches()) {
                String format = banner.group(2).equals("jpg") ? "jpeg" : "png";
                send(exchange, 200, "image/" + format, HttpImages.banner(Integer.parseInt(banner.group(1)), format));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The password form (mode psw): 200 when changed; 403 for an unknown session or a wrong old password,
     * 400 when the new password is missing, too short or not repeated the same.
     */
    private static void changePassword(HttpExchange exchange, HttpForm f) throws IOException {
        int status;
        String message;
        synchronized (Accounts.class) {
            Account a = Accounts.bySession(f.get("a_usr"), f.get("a_sid"));
            String password = f.get("newPassword1");
            if (a == null || !"psw".equals(f.get("mode"))) {
                status = 403;
                message = "Please log in again.";
            } else if (!a.password.equals(f.get("oldPassword"))) {
                status = 403;
                message = "The old password is wrong.";
            } else if (password.length() < 4 || password.length() > 32 || !password.equals(f.get("newPassword2"))) {
                status = 400;
                message = "The new password must have 4 to 32 characters and be typed twice the same.";
            } else {
                a.password = password;
                status = 200;
                message = "Your password has been changed.";
            }
        }
        send(exchange, status, "text/html; charset=utf-8",
                ("<html><body><p>" + message + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The picture of the account with this user id: the one uploaded through the app, else its initial on
     * its colour, 10 pixels per size step.
     */
    private static void avatar(HttpExchange exchange, HttpForm f) throws IOException {
        Account a = f.get("uid").matches("[0-9]{1,12}") ? Accounts.byId(Long.parseLong(f.get("uid"))) : null;
        if (a == null) {
            send(exchange, 404, "text/plain", "No such user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int size = f.get("size").matches("[1-9]") ? Integer.parseInt(f.get("size")) * 10 : 30;
        byte[] picture;
        synchronized (Accounts.class) {
            picture = a.customAvatar;
        }
        send(exchange, 200, "image/png", picture != null ? picture : HttpImages.avatar(a.login, size));
    }

    /**
     * The form's one-time key and its categories (id -> title).
     */
    private static synchronized String contactForm() {
        String key = Accounts.randomHex(16);
        contactKeys.add(key);
        StringBuilder categories = new StringBuilder("{");
        for (String[] c : CONTACT_CATEGORIES) {
            categories.append(categories.length() == 1 ? "" : ",").append(HttpJson.quote(c[0])).append(':').append(HttpJson.quote(c[1]));
        }
        return new HttpJson().put("code", 0).put("key", key).put("categories", categories.append('}')).toString();
    }

    private static synchronized String contactSubmit(HttpForm f) {
        boolean category = false;
        for (String[] c : CONTACT_CATEGORIES) {
            category |= c[0].equals(f.get("category"));
        }
        String message = null;
        if (!contactKeys.contains(f.get("key"))) {
            message = "The form has expired. Please open it again.";
        } else if (f.get("name").trim().isEmpty()) {
            message = "Please give your name.";
        } else if (!Accounts.validEmail(f.get("email").trim())) {
            message = "Please give a valid e-mail address.";
        } else if (!category) {
            message = "Please choose a topic.";
        } else if (f.get("Your_Comments").trim().isEmpty()) {
            message = "Please write your comment.";
        }
        if (message != null) {
            return new HttpJson().put("code", 1).put("message", message).toString();
        }
        contactKeys.remove(f.get("key"));
        Map<String, String> stored = new HashMap<String, String>(f.params);
        stored.remove("sid");
        Account a = Accounts.bySession(f.get("usr"), f.get("sid"));
        if (a != null) {
            stored.put("login", a.login);
        }
        contactMessages.add(stored);
        return new HttpJson().put("code", 0).toString();
    }

    /**
     * Code 0: a new password is set and mailed (kept in Account.lastMail); 100: no such user;
     * 101: the e-mail address is not the account's.
     */
    private static String lostPassword(String login, String email) {
        synchronized (Accounts.class) {
            Account a = Accounts.byLogin(login);
            int code = a == null ? 100 : email.isEmpty() || !email.equalsIgnoreCase(a.email) ? 101 : 0;
            if (code == 0) {
                a.password = Accounts.randomHex(8);
                a.lastMail = "To: " + a.email + "\nYour new password for " + a.login + " is " + a.password;
            }
            return new HttpJson().put("code", code).toString();
        }
    }
}
