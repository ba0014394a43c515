/*
 * Part of the stand-in for the game's web API (see HttpStandIn): the actions of cgi-bin/api.plx, chosen by the
 * "do" parameter. Each reply is one JSON object whose top-level values are all strings (numbers as text,
 * nested objects and arrays as their JSON text), since the app reads every one with getString; "code" 0 is
 * success, anything else comes with a "descr" to show.
 */
package standin;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.Accounts.Account;

final class HttpApi {
    static final int GAME_ID = 6;
    /** Logins from an app older than this get code 75 (the app then asks for an update). */
    private static final int[] MIN_APP_VERSION = {1, 0};
    private static final float MIN_CASHOUT = 2;
    private static final ZoneId EST = ZoneId.of("America/New_York");

    /** Captcha key -> text, until a registration uses it. */
    static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    static volatile String lastCaptchaKey;
    private static int nextCashoutId = 1;

    private HttpApi() {
    }

    static String call(HttpForm f) {
        synchronized (Accounts.class) {
            return action(f).toString();
        }
    }

    private static HttpJson action(HttpForm f) {
        String action = f.get("do");
        switch (action) {
            case "login": return login(f);
            case "get_captcha": return captcha();
            case "is_name_available": return or(nameError(f.get("name").trim()));
            case "register": return register(f);
            case "tourneys": return HttpTourneys.list(f.get("gameid"));
            default: break;
        }
        Account a = Accounts.bySession(f.get("usr"), f.get("sid"));
        if (a == null) {
            a = Accounts.bySession(f.get("a_usr"), f.get("a_sid"));
        }
        if (a == null) {
            return error(2, "Your session has ended. Please log in again.");
        }
        switch (action) {
            case "account": return account(a);
            case "vip_register": return vipRegister(a, f);
            case "confirm_email": return confirmEmail(a, f.get("password"), f.get("num").trim());
            case "change_login": return changeLogin(a, f.get("new_login").trim());
            case "change_email": return changeEmail(a, f.get("new_email").trim());
            case "change_name": return changeName(a, f.get("firstname").trim(), f.get("lastname").trim());
            case "change_question": return changeQuestion(a, f.get("question_id"), f.get("answer").trim());
            case "change_address": return changeAddress(a, f);
            case "change_face": return changeFace(a, f);
            case "account_statement": return statement(a, f);
            case "cout_list": return cashout(reply(0), a);
            case "cout_req": return f.params.containsKey("wr") ? cancelCashout(a, f.get("wr"), f.get("tm")) : requestCashout(a, f.get("amt"));
            case "mytourneys": return reply(0).put("tourneys", HttpTourneys.of(a, f.get("gameid")));
            default: return error(1, "Unknown request " + action);
        }
    }

    private static HttpJson reply(int code) {
        return new HttpJson().put("code", String.valueOf(code));
    }

    private static HttpJson error(int code, String descr) {
        return reply(code).put("descr", descr);
    }

    /**
     * The error, or success if there is none.
     */
    private static HttpJson or(HttpJson error) {
        return error != null ? error : reply(0);
    }

    static String money(float amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static HttpJson login(HttpForm f) {
        if (outdated(f.get("app"))) {
            return error(75, "This version of the application is too old. Please update it.");
        }
        Account a = Accounts.byLogin(f.get("usr").trim());
        if (a == null || !a.password.equals(f.get("password"))) {
            return error(10, "Wrong login name or password");
        }
        if (!String.valueOf(GAME_ID).equals(f.get("game_id"))) {
            return error(1, "Unknown game");
        }
        String session = Accounts.startSession(a);
        int tries = a.registrationComplete && a.emailVerified ? -1 : ++a.tries;
        return reply(0).put("session", session).put("usr", a.login).put("status", String.valueOf(a.status))
                .put("host", "127.0.0.1").put("port", String.valueOf(Accounts.GAME_PORT))
                .put("user_id", String.valueOf(a.id)).put("acct_value", a.registrationComplete ? money(a.tickets) : "null")
                .put("tries", String.valueOf(tries));
    }

    /**
     * The app sends "dominoes-android-<versionName>"; a version that does not read as numbers is let in.
     */
    private static boolean outdated(String app) {
        String[] parts = app.substring(app.lastIndexOf('-') + 1).split("\\.");
        try {
            for (int i = 0; i < MIN_APP_VERSION.length; i++) {
                int v = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                if (v != MIN_APP_VERSION[i]) {
                    return v < MIN_APP_VERSION[i];
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    private static HttpJson captcha() {
        String key = Accounts.randomHex(20);
        String alphabet = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            text.append(alphabet.charAt(Accounts.randomInt(alphabet.length())));
        }
        captchas.put(key, text.toString());
        lastCaptchaKey = key;
        return reply(0).put("key", key);
    }

    private static HttpJson nameError(String name) {
        if (!Accounts.validLogin(name)) {
            return error(11, "A login name has 3 to 16 letters, digits or _ and starts with a letter");
        }
        if (Accounts.byLogin(name) != null) {
            return error(12, "Name " + name + " is already taken");
        }
        return null;
    }

    private static HttpJson register(HttpForm f) {
        String text = captchas.get(f.get("key"));
        if (text == null || !text.equalsIgnoreCase(f.get("code").trim())) {
            return error(13, "The code does not match the picture");
        }
        String login = f.get("newusr").trim();
        if (nameError(login) != null) {
            return nameError(login);
        }
        String password = f.get("password");
        if (password.length() < 4 || password.length() > 32) {
            return error(14, "The password must have 4 to 32 characters");
        }
        int yob;
        try {
            yob = Integer.parseInt(f.get("yob").trim());
        } catch (NumberFormatException e) {
            yob = 0;
        }
        if (yob < 1900 || yob > LocalDate.now(EST).getYear()) {
            return error(15, "Please give your year of birth");
        }
        captchas.remove(f.get("key"));
        Account a = Accounts.create(login, password);
        a.yob = String.valueOf(yob);
        a.recommender = f.get("recommender").trim();
        return reply(0);
    }

    private static HttpJson account(Account a) {
        HttpJson r = reply(0).put("login_name", a.login).put("email", a.email)
                .put("email_verified", a.emailVerified ? "Y" : "null");
        if (a.emailNew != null) {
            r.put("email_new", a.emailNew);
        }
        return r.put("real_name", new HttpJson().put("first_name", a.firstName).put("last_name", a.lastName).toString())
                .put("address", new HttpJson().put("street", a.street).put("city", a.city).put("zip", a.zip)
                        .put("state", a.state).put("province", a.province).put("country", a.countryCode == null ? "" : a.countryCode).toString())
                .put("question", new HttpJson().put("question", String.valueOf(a.questionId)).put("answer", a.answer).toString())
                .put("avatar", new HttpJson().put("id", String.valueOf(a.avatarId)).toString());
    }

    private static HttpJson vipRegister(Account a, HttpForm f) {
        String first = f.get("first_name").trim(), last = f.get("last_name").trim(), email = f.get("email").trim();
        if (first.isEmpty() || last.isEmpty()) {
            return error(16, "Please give your first and last name");
        }
        if (f.get("country").isEmpty() || f.get("city").trim().isEmpty() || f.get("address").trim().isEmpty()
                || f.get("zip").trim().isEmpty()) {
            return error(17, "Please give your full address");
        }
        if (!Accounts.validEmail(email)) {
            return error(18, "Please give a valid e-mail address");
        }
        if (questionError(f.get("question"), f.get("answer").trim()) != null) {
            return questionError(f.get("question"), f.get("answer").trim());
        }
        if (!"1".equals(f.get("terms"))) {
            return error(20, "Please accept the terms");
        }
        a.questionId = Integer.parseInt(f.get("question"));
        a.answer = f.get("answer").trim();
        a.firstName = first;
        a.lastName = last;
        a.gender = f.get("gender");
        a.countryCode = f.get("country");
        a.country = Accounts.countryName(a.countryCode);
        a.city = f.get("city").trim();
        a.street = f.get("address").trim();
        a.state = f.get("state").trim();
        a.province = f.get("province").trim();
        a.zip = f.get("zip").trim();
        a.email = email;
        a.emailVerified = false;
        a.newEmail(email);
        a.registrationComplete = true;
        a.status |= Accounts.FLAG_VIP;
        return reply(0);
    }

    private static HttpJson confirmEmail(Account a, String password, String num) {
        if (!a.password.equals(password)) {
            return error(10, "Wrong password");
        }
        if (a.emailNew == null) {
            return error(21, "There is no e-mail address to confirm");
        }
        if (!num.equals(a.confirmCode)) {
            return error(22, "Wrong confirmation code");
        }
        a.email = a.emailNew;
        a.emailNew = null;
        a.confirmCode = null;
        a.emailVerified = true;
        return reply(0);
    }

    private static HttpJson changeLogin(Account a, String login) {
        if (nameError(login) != null && !login.equalsIgnoreCase(a.login)) {
            return nameError(login);
        }
        a.login = login;
        return reply(0);
    }

    private static HttpJson changeEmail(Account a, String email) {
        if (!Accounts.validEmail(email)) {
            return error(18, "Please give a valid e-mail address");
        }
        a.newEmail(email);
        return reply(0);
    }

    private static HttpJson changeName(Account a, String first, String last) {
        if (first.isEmpty() || last.isEmpty()) {
            return error(16, "Please give your first and last name");
        }
        a.firstName = first;
        a.lastName = last;
        return reply(0);
    }

    private static HttpJson questionError(String questionId, String answer) {
        if (!questionId.matches("[1-5]") || answer.isEmpty()) {
            return error(19, "Please choose a security question and give its answer");
        }
        return null;
    }

    private static HttpJson changeQuestion(Account a, String questionId, String answer) {
        if (questionError(questionId, answer) != null) {
            return questionError(questionId, answer);
        }
        a.questionId = Integer.parseInt(questionId);
        a.answer = answer;
        return reply(0);
    }

    private static HttpJson changeAddress(Account a, HttpForm f) {
        boolean us = "us".equals(f.get("region"));
        String region = (us ? f.get("state") : f.get("province")).trim();
        if (f.get("country").isEmpty() || f.get("street").trim().isEmpty() || f.get("city").trim().isEmpty()
                || f.get("zip").trim().isEmpty() || (us && region.isEmpty())) {
            return error(17, "Please give your full address");
        }
        a.countryCode = f.get("country");
        a.country = Accounts.countryName(a.countryCode);
        a.street = f.get("street").trim();
        a.city = f.get("city").trim();
        a.zip = f.get("zip").trim();
        a.state = us ? region : "";
        a.province = us ? "" : region;
        return reply(0);
    }

    /**
     * A stock face by its id (1..31), or, from the app's multipart upload, its own picture (id 0).
     */
    private static HttpJson changeFace(Account a, HttpForm f) {
        byte[] picture = f.files.get("avafile");
        if (picture != null) {
            try {
                if (ImageIO.read(new java.io.ByteArrayInputStream(picture)) == null) {
                    return error(23, "The picture cannot be read");
                }
            } catch (java.io.IOException e) {
                return error(23, "The picture cannot be read");
            }
            a.customAvatar = picture;
            a.avatarId = 0;
            return reply(0);
        }
        String id = f.get("id");
        if (!id.matches("[0-9]{1,2}") || Integer.parseInt(id) < 1 || Integer.parseInt(id) > 31) {
            return error(24, "No such picture");
        }
        a.avatarId = Integer.parseInt(id);
        return reply(0);
    }

    /**
     * The ticket moves between the two dates (US Eastern days, both included), newest first.
     */
    private static HttpJson statement(Account a, HttpForm f) {
        long from, to;
        try {
            from = LocalDate.of(num(f, "fy"), num(f, "fm"), num(f, "fd")).atStartOfDay(EST).toInstant().toEpochMilli();
            to = LocalDate.of(num(f, "ty"), num(f, "tm"), num(f, "td")).plusDays(1).atStartOfDay(EST).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return error(25, "Wrong dates");
        }
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy", Locale.US), time = new SimpleDateFormat("h:mm a", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone(EST));
        time.setTimeZone(TimeZone.getTimeZone(EST));
        List<HttpJson> rows = new ArrayList<HttpJson>();
        for (int i = a.moves.size() - 1; i >= 0; i--) {
            Accounts.Move m = a.moves.get(i);
            if (m.time >= from && m.time < to) {
                rows.add(new HttpJson().put("description", m.description).put("date", date.format(new Date(m.time)))
                        .put("time", time.format(new Date(m.time))).put("amount", money(m.amount)).put("acct_stamp", money(m.balance)));
            }
        }
        return reply(0).put("rows", HttpJson.array(rows));
    }

    private static int num(HttpForm f, String name) {
        return Integer.parseInt(f.get(name).trim());
    }

    private static HttpJson cashout(HttpJson r, Account a) {
        boolean pending = a.coutId != null;
        return r.put("wr", pending ? a.coutId : "").put("tm", pending ? a.coutTime : "").put("amt", pending ? money(a.coutAmount) : "");
    }

    /**
     * The tickets asked for leave the account at once and come back if the request is cancelled.
     */
    private static HttpJson requestCashout(Account a, String amt) {
        if (a.coutId != null) {
            return cashout(error(26, "A cash-out request is already pending"), a);
        }
        float amount;
        try {
            amount = Float.parseFloat(amt.trim());
        } catch (NumberFormatException e) {
            return error(27, "Please give the number of tickets");
        }
        if (amount < MIN_CASHOUT) {
            return error(28, "The least you can cash out is " + money(MIN_CASHOUT) + " tickets");
        }
        if (amount > a.tickets) {
            return error(29, "You have only " + money(a.tickets) + " tickets");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(EST));
        a.coutId = String.valueOf(nextCashoutId++);
        a.coutTime = format.format(new Date());
        a.coutAmount = amount;
        a.addTickets(-amount, "Cash-out request " + a.coutId);
        return cashout(reply(0), a);
    }

    private static HttpJson cancelCashout(Account a, String wr, String tm) {
        if (a.coutId == null || !a.coutId.equals(wr) || !a.coutTime.equals(tm)) {
            return error(30, "There is no such cash-out request");
        }
        a.addTickets(a.coutAmount, "Cash-out request " + a.coutId + " cancelled");
        a.coutId = null;
        a.coutTime = null;
        return cashout(reply(0), a);
    }
}
