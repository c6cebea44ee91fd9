// Stand-in for the project's API server (the real one can't be had), used by tests and the start class.
package server;

import com.alibaba.fastjson.*;
import com.sun.net.httpserver.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[][] LEVEL_KEYS = {{"province", "provinceName"}, {"city", "cityName"},
            {"area", "areaName"}, {"villages", "villagesName"}, {"insurance_regionid", "insurance_regionidName"}};
    private static final Map<String, String> REASONS = Map.of(
            "NOLIB", "社保库中没有您的信息，请到社保经办机构核实",
            "IDPHOTONEXIST", "社保库中没有您的照片，请到社保经办机构采集照片",
            "RPINCONSISTENT", "照片比对不一致，请重新拍照认证或提出申诉",
            "RNINCONSISTENT", "姓名与身份证号不一致，请核对后重新认证");

    private final HttpServer http;
    private final JSONObject data, regions, rules;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> submissions = new ConcurrentHashMap<>(), appeals = new ConcurrentHashMap<>(),
            locations = new ConcurrentHashMap<>(), phoneInfos = new ConcurrentHashMap<>();
    /** Verifications by sn, in the order they were made (requests are handled one at a time on the server's thread). */
    private final Map<String, JSONObject> verifications = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private final SecureRandom rnd = new SecureRandom();

    public static ApiServer start() throws IOException {
        return new ApiServer(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8));
    }

    private ApiServer(String json) throws IOException {
        data = JSON.parseObject(json);
        regions = data.getJSONObject("regions");
        rules = data.getJSONObject("rules");
        for (Object o : data.getJSONArray("logs")) { // seeded verifications, made days_ago days before now
            JSONObject v = (JSONObject) o, p = person(v.getString("user_idnum"));
            String rid = v.getString("insurance_regionid"), rk = ruleKey(rid);
            v.putAll(o("user_name", p == null ? "" : p.getString("name"), "insurance_regionname", fullName(rid),
                    "rule", rk, "services_type", rule(rk).getString("services_type"), "ispay", "0", "pay_money", "",
                    "solution", REASONS.get(v.getString("verify_result")), "queries", 1,
                    "create_time", LocalDateTime.now().minusDays(v.getIntValue("days_ago")).format(TF)));
            verifications.put(v.getString("sn"), v);
        }
        for (Object list : data.getJSONObject("ads").values())
            for (Object a : (JSONArray) list) {
                String f = ((JSONObject) a).getString("ad_filename");
                files.put(f, makeFile(f));
            }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String lastCode(String mobile) {
        return codes.get(mobile);
    }

    public JSONObject phoneInfo(String imei) {
        return phoneInfos.get(imei);
    }

    public JSONObject location(String idnum) {
        return locations.get(idnum);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/ad/") || path.equals("/download/app.apk")) {
                byte[] b = path.startsWith("/ad/") ? files.get(name)
                        : ("stand-in apk " + data.getJSONObject("version").getString("versionName")).getBytes(UTF_8);
                send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, name.endsWith(".mp3") ? "audio/mpeg"
                        : nz(URLConnection.guessContentTypeFromName(name), "application/octet-stream"));
                return;
            }
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8) + "&"
                    + ex.getRequestURI().getRawQuery());
            JSONObject in = null;
            try {
                in = JSON.parseObject(form.get("info"));
            } catch (Exception ignored) {
            }
            Object out = answer(name, form, in == null ? new JSONObject() : in);
            send(ex, out == null ? 404 : 200,
                    JSON.toJSONString(out == null ? o("error", "not found") : out).getBytes(UTF_8), JSON_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"err991\"}".getBytes(UTF_8), JSON_TYPE);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private Object answer(String name, Map<String, String> form, JSONObject in) throws Exception {
        switch (name) {
            case "sendMobilePhoneCode.do": return sendCode(in);
            case "phoneModelInfo.do":
                phoneInfos.put(nz(in.getString("imei"), "device" + phoneInfos.size()), in);
                return o("result", "1");
            case "getIdcardBlackList.do": return blacklist(in);
            case "vLIByUserIdNumAndNuam.do": {
                String id = in.getString("user_idnum"), nm = in.getString("user_name");
                JSONObject v = blank(id) || blank(nm) ? null : last(id, nm);
                return v == null ? List.of() : List.of(pick(v, "verify_result", "insurancetype", "create_time",
                        "services_type", "appeal_status", "insurance_regionname", "sn"));
            }
            case "getVersion.do": {
                JSONObject v = data.getJSONObject("version");
                return o("versionCode", v.getIntValue("versionCode"), "versionName", v.getString("versionName"),
                        "url", url() + "/download/app.apk");
            }
            case "getAreas.do": return areas(in);
            case "getUnitList.do": {
                String f = in.getString("father");
                if (blank(f)) return o("errCode", "FAIL");
                JSONObject d = data.getJSONObject("units").getJSONObject(f);
                JSONArray l = d == null ? null : d.getJSONArray(nz(in.getString("unit_type"), ""));
                return o("errCode", "SUCCESS", "data", l == null ? new JSONArray() : l);
            }
            case "socialInsuranceInfoAdd.do": return submit(in);
            case "getSIAdList.do": return ads(in);
            case "collectUserLocation.do":
                if (blank(in.getString("user_idnum"))) return o("result", "0", "error", "err001");
                locations.put(in.getString("user_idnum"), in);
                return o("result", "1");
            case "idcardAndPhoto.do": return verify(in);
            case "getResultBySn.do": return result(nz(form.get("sn"), in.getString("sn")));
            case "getPayInfoBySn.do": return payInfo(in);
            case "saveAppealInfo.do": {
                String sn = in.getString("sn");
                if (blank(sn) || blank(in.getString("insurance_regionid"))) return o("error", "err001");
                JSONObject v = verifications.get(sn);
                if (v == null) return o("result", "no");
                v.put("appeal_status", "1");
                appeals.put(sn, in);
                return o("result", "yes");
            }
            default: return null;
        }
    }

    // ---- endpoints

    private JSONObject sendCode(JSONObject in) {
        String m = in.getString("mobiles"), code = in.getString("code");
        if (blank(m)) return o("result", "0", "error", "err001");
        if (blank(code)) {
            if (!data.getJSONArray("phones").contains(m)) return o("result", "2");
            String c = String.format("%06d", rnd.nextInt(1_000_000));
            codes.put(m, c);
            System.out.println("[ApiServer] SMS code for " + m + ": " + c);
            return o("result", "1");
        }
        return o("result", code.equals(codes.get(m)) ? "4" : "3");
    }

    private JSONObject blacklist(JSONObject in) {
        String id = in.getString("user_idnum");
        if (blank(id) || blank(in.getString("user_name"))) return o("error", "err001");
        JSONObject p = person(id), v = last(id, null);
        JSONObject r = o("error", "", "result", p == null ? "-1" : "1".equals(p.getString("black")) ? "1" : "0",
                "data_from", p == null ? "0" : "1");
        if (p != null) r.put("userinfo", userinfo(p));
        else if (v != null) r.put("userinfo", userinfo(o("name", v.getString("user_name"), "type", // as last verified
                v.getString("insurancetype"), "region", v.getString("insurance_regionid"), "update_time", v.getString("create_time"))));
        boolean recent = v != null
                && v.getString("create_time").compareTo(LocalDateTime.now().minusMonths(1).format(TF)) >= 0;
        r.put("is_one_month", recent ? "1" : "0");
        if (recent) r.put("lastverifylog", pick(v, "insurance_regionname", "verify_result", "create_time",
                "appeal_status", "insurancetype"));
        return r;
    }

    private JSONObject userinfo(JSONObject p) {
        JSONObject u = o("user_name", p.getString("name"), "unit_name", nz(p.getString("unit_name"), ""),
                "unit_no", nz(p.getString("unit_no"), ""), "mobile", p.getString("mobile"),
                "insurancetype", p.getString("type"), "update_time", p.getString("update_time"));
        for (String[] k : LEVEL_KEYS) u.putAll(o(k[0], "", k[1], ""));
        for (String id = p.getString("region"); regions.containsKey(id); id = parent(id)) {
            String[] k = LEVEL_KEYS[regions.getJSONArray(id).getIntValue(1) - 2];
            u.put(k[0], id);
            u.put(k[1], regions.getJSONArray(id).getString(0));
        }
        return u;
    }

    private JSONObject areas(JSONObject in) {
        String lv = in.getString("regionlevel"), pid = in.getString("regionid");
        JSONArray out = new JSONArray();
        if (blank(lv)) return o("error", "err001", "data", out);
        for (Map.Entry<String, Object> e : regions.entrySet()) {
            JSONArray r = (JSONArray) e.getValue();
            if (lv.equals(r.getString(1)) && (blank(pid) || pid.equals(r.getString(2))))
                out.add(o("regionid", e.getKey(), "regionname", r.getString(0)));
        }
        return o("data", out);
    }

    private JSONObject submit(JSONObject in) {
        String id = in.getString("user_idnum"), nm = in.getString("user_name");
        if (blank(id) || blank(nm)) return o("result", "0", "error", "err001");
        String rk = ruleKey(in.getString("insurance_regionid"));
        if (rk == null) return o("result", "no1", "services_type", "");
        JSONObject rule = rules.getJSONObject(rk), p = person(id);
        String start = rule.getString("start"), res;
        if (start.compareTo(LocalDate.now().toString()) > 0) res = "no2";
        else if (passed(id, rk, start)) res = "no3";
        else if ("1".equals(rule.getString("full")) && p == null) res = "no4";
        else if ("1".equals(rule.getString("full")) && !nm.equals(p.getString("name"))) res = "no5";
        else res = "yes";
        in.putAll(o("result", res, "create_time", LocalDateTime.now().format(TF)));
        submissions.put(id, in);
        return o("result", res, "services_type", rule.getString("services_type"));
    }

    private boolean passed(String id, String rk, String since) {
        for (JSONObject v : verifications.values())
            if (id.equals(v.getString("user_idnum")) && rk.equals(v.getString("rule"))
                    && "RPCONSISTENT".equals(v.getString("verify_result"))
                    && v.getString("create_time").compareTo(since) >= 0)
                return true;
        return false;
    }

    private JSONObject ads(JSONObject in) {
        String area = in.getString("area"), t = in.getString("ad_type");
        if (blank(area)) return o("errorCode", "err991");
        JSONArray out = new JSONArray(),
                l = data.getJSONObject("ads").getJSONArray(area.length() > 6 ? area.substring(0, 6) : area);
        if (l != null) for (Object a : l)
            if (blank(t) || t.equals(((JSONObject) a).getString("ad_type"))) out.add(a);
        return o("errorCode", "SUCCESS", "data", out);
    }

    private JSONObject verify(JSONObject in) {
        String nm = decrypt(in.getString("user_name")), id = decrypt(in.getString("user_idnum"));
        if (blank(nm) || id == null || !validId(id)) return o("status", 0, "error", "ERR1014");
        JSONObject p = person(id);
        String rid = in.getString("insurence_region_id"), rk = ruleKey(rid);
        JSONObject rule = rule(rk);
        String res = p == null ? "NOLIB" : !"1".equals(p.getString("photo")) ? "IDPHOTONEXIST"
                : blank(in.getString("p1")) || blank(in.getString("p2")) || blank(in.getString("p3")) ? "RPINCONSISTENT"
                : poor(in.getString("p1")) || poor(in.getString("p2")) || poor(in.getString("p3")) ? "ERR1011"
                : !nm.equals(p.getString("name")) ? "RNINCONSISTENT" : "RPCONSISTENT";
        String pay = p == null ? null : nz(p.getString("pay"), rule.getString("pay"));
        boolean fee = "RPCONSISTENT".equals(res) && !blank(pay);
        String sn = String.format("SN%d%04d", System.currentTimeMillis(), seq.incrementAndGet());
        verifications.put(sn, o("sn", sn, "user_idnum", id, "user_name", nm, "insurancetype", in.getString("insurancetype"),
                "insurance_regionid", rid, "insurance_regionname", fullName(rid), "rule", rk,
                "services_type", rule.getString("services_type"), "verify_result", res, "solution", REASONS.get(res),
                "p1", in.getString("p1"), "ispay", fee ? "1" : "0", "pay_money", fee ? pay : "", "appeal_status", "0",
                "create_time", LocalDateTime.now().format(TF), "queries", 0));
        return o("status", 1, "sn", sn);
    }

    private List<JSONObject> result(String sn) {
        JSONObject v = sn == null ? null : verifications.get(sn), out;
        if (v == null) out = o("result", "INVALID");
        else if (v.getIntValue("queries") == 0) out = o("result", "wait");
        else {
            String r = v.getString("verify_result");
            out = o("result", r, "solution", v.getString("solution"), "ispay", v.getString("ispay"),
                    "pay_money", v.getString("pay_money"));
            if ("RPCONSISTENT".equals(r)) out.put("p1", v.getString("p1"));
        }
        if (v != null) v.put("queries", v.getIntValue("queries") + 1);
        return List.of(out);
    }

    private JSONObject payInfo(JSONObject in) throws Exception {
        String sn = in.getString("sn"), pm = in.getString("payment");
        if (blank(sn) || blank(pm)) return o("error", "参数不全");
        JSONObject v = verifications.get(sn);
        if (v == null) return o("error", "认证流水号不存在");
        if (!"1".equals(v.getString("ispay"))) return o("error", "该认证无需缴费");
        String money = v.getString("pay_money");
        if ("02".equals(pm))
            return o("pay_sn", "out_trade_no=" + sn + "&total_amount=" + money + "&subject=认证服务费");
        if (!"03".equals(pm)) return o("error", "不支持的支付方式");
        byte[] nb = new byte[16];
        rnd.nextBytes(nb);
        JSONObject w = o("partnerid", data.getString("wxPartnerId"), "prepayid", "wx" + sn, "package", "Sign=WXPay",
                "noncestr", HexFormat.of().formatHex(nb), "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringJoiner signed = new StringJoiner("&");
        new TreeMap<>(w).forEach((k, x) -> signed.add(k + "=" + x));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(UTF_8));
        w.put("sign", HexFormat.of().withUpperCase().formatHex(md5));
        return o("pay_sn", w.toJSONString());
    }

    // ---- helpers

    private JSONObject person(String id) {
        for (Object o : data.getJSONArray("persons"))
            if (((JSONObject) o).getString("idnum").equals(id)) return (JSONObject) o;
        return null;
    }

    /** The last verification of that ID (and name, when given), or null. */
    private JSONObject last(String id, String name) {
        JSONObject best = null;
        for (JSONObject v : verifications.values())
            if (id.equals(v.getString("user_idnum")) && (name == null || name.equals(v.getString("user_name")))
                    && (best == null || v.getString("create_time").compareTo(best.getString("create_time")) >= 0))
                best = v;
        return best;
    }

    private JSONObject rule(String key) {
        return key == null ? new JSONObject() : rules.getJSONObject(key);
    }

    private String parent(String id) {
        return regions.containsKey(id) ? regions.getJSONArray(id).getString(2) : null;
    }

    /** The nearest region up the parent chain (starting with id itself) that has an area rule. */
    private String ruleKey(String id) {
        for (; !blank(id); id = parent(id)) if (rules.containsKey(id)) return id;
        return null;
    }

    private String fullName(String id) {
        StringBuilder b = new StringBuilder();
        for (; regions.containsKey(id); id = parent(id)) b.insert(0, regions.getJSONArray(id).getString(0));
        return b.toString();
    }

    private String decrypt(String s) {
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(data.getString("desKey").getBytes(UTF_8), "DESede"),
                    new IvParameterSpec("12345678".getBytes(UTF_8)));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Photo quality: not an image, or under 16 pixels a side. */
    private static boolean poor(String photo) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(photo)));
            return img == null || img.getWidth() < 16 || img.getHeight() < 16;
        } catch (Exception e) {
            return true;
        }
    }

    /** 18-char Chinese ID number with a correct ISO 7064 MOD 11-2 check character. */
    private static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static byte[] makeFile(String name) throws IOException {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (ImageIO.getImageWritersBySuffix(ext).hasNext()) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, (x * 4) << 16 | (y * 4) << 8 | 0x80);
            ImageIO.write(img, ext, out);
        } else if (ext.equals("mp3")) {
            byte[] f = new byte[417]; // ten silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz
            System.arraycopy(new byte[]{-1, -5, -112, 100}, 0, f, 0, 4);
            for (int i = 0; i < 10; i++) out.write(f);
        } else out.write(("stand-in file " + name).getBytes(UTF_8));
        return out.toByteArray();
    }

    private static JSONObject pick(JSONObject src, String... keys) {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, src.get(k));
        return r;
    }

    private static JSONObject o(Object... kv) {
        JSONObject r = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s, String dflt) {
        return blank(s) ? dflt : s;
    }
}
