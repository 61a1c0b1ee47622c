// Stand-in for the web payment platform (a billing and sign-in service): one account, orders kept in memory and
// left unpaid until a test's own call to pay(order); answers in the formats that URLCheck and Main read.
package host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentPlatform {
    private static final String[][] PAY_TYPES = {{"ddm_wechat_all", "微信"}, {"ddm_alipay_all", "支付宝"}, {"ddm_tencent_all", "QQ钱包"}};
    private static int next = 1000;
    public final HttpServer server;
    /** Order number -> the order, as s_order answers it. */
    public final LinkedHashMap<String, JSONObject> orders = new LinkedHashMap<>();
    /** Uploaded kits: name -> money. */
    public final HashMap<String, Integer> kits = new HashMap<>();
    private final String sid;
    private final String key;
    private final JSONObject account = new JSONObject();

    public PaymentPlatform(int port, String sid, String key, String serverName, int rate) throws IOException {
        this.sid = sid;
        this.key = key;
        JSONObject rates = new JSONObject();
        for (String[] type : PAY_TYPES) {
            rates.put(type[0], String.valueOf(rate));
        }
        account.put("name", serverName).put("rate", rates.toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getApi() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void pay(String order) {
        orders.get(order).put("status", "1");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        HashMap<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        JSONObject order = orders.get(q.getOrDefault("order", name.replace(".html", "")));
        Object body;
        try {
            body = answer(path, name, q, order);
        } catch (Exception e) {
            body = e.toString();
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, String name, HashMap<String, String> q, JSONObject order) throws Exception {
        if (path.startsWith("/index.php/api/") && !(sid.equals(q.get("id")) && key.equals(q.get("key")))) {
            return "{\"reason\":\"WRONG_ACCOUNT\"}";
        }
        switch (name) {
        case "version":
            return "1.0";
        case "s_check":
            return new JSONObject().put("reason", "SUCCESS").put("result", new JSONObject().put("server", account));
        case "create.html":
            String kit = q.getOrDefault("kit", "");
            int money = kit.isEmpty() ? Integer.parseInt(q.get("money")) : kits.getOrDefault(kit, 0);
            String number = new SimpleDateFormat("yyyyMMdd").format(new Date()) + (++next);
            orders.put(number, order = new JSONObject().put("status", "0").put("money", money).put("kit", kit)
                    .put("paymoney", String.format("%.2f", (double) money)).put("player", q.get("playername"))
                    .put("payway", q.get("payway")).put("paydata", new JSONObject().put("payway", q.get("payway").replace("_all", "")).toString())
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("order", number).put("shipped", false));
            return page(order);
        case "getWechatQRCode":
        case "getQQQRCode":
        case "getAliPayQRCode":
            BitMatrix matrix = new QRCodeWriter().encode(getApi() + "/index.php/doserverpay/query/order/" + order.getString("order") + ".html", BarcodeFormat.QR_CODE, 100, 100);
            BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 100; x++) {
                for (int y = 0; y < 100; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        case "s_orders":
        case "s_orders_kit":
            JSONArray list = new JSONArray();
            orders.values().stream().filter(o -> !o.getBoolean("shipped") && o.getString("kit").isEmpty() == name.equals("s_orders"))
                    .forEach(o -> list.put(new JSONObject().put("order", o.getString("order"))));
            return new JSONObject().put("result", new JSONObject().put("orders", list));
        case "s_order":
            return new JSONObject().put("reason", "SUCCESS").put("result", new JSONObject().put("order", order));
        case "s_ship":
            boolean ship = order.getString("status").equals("1") && !order.getBoolean("shipped");
            order.put("shipped", true);
            return ship ? "shipsuccess" : "shipped already";
        case "s_addKit":
            kits.put(q.get("name"), Integer.parseInt(q.get("money")));
            return "{\"reason\":\"SUCCESS\"}";
        case "s_removeKits":
            kits.clear();
            return "{\"reason\":\"SUCCESS\"}";
        default:
            return order == null ? "<html><body>404</body></html>" : page(order);
        }
    }

    /** The order page: the lines that URLCheck.getPageCode joins and cuts. */
    private String page(JSONObject order) {
        String type = order.getString("payway");
        for (String[] t : PAY_TYPES) {
            type = type.replace(t[0], t[1]);
        }
        String[][] rows = {{"订单号", order.getString("order")}, {"下单时间", order.getString("time")},
                {"充值金额", String.valueOf(order.getInt("money"))}, {"支付方式", type},
                {"充值服务器", account.getString("name")}, {"充值账号", order.getString("player")}};
        StringBuilder sb = new StringBuilder("<html><body>\n<dl class=\"dl-horizontal\">\n");
        for (String[] row : rows) {
            sb.append("        <dt>").append(row[0]).append("</dt>\n        <dd>").append(row[1]).append("</dd>\n");
        }
        sb.append("        <dt>支付订单号</dt>\n        <dd><b>DDM").append(order.getString("order")).append("</b></dd>\n");
        return sb.append("    </dl>\n    <hr>\n    <dl class=\"dl-horizontal\">\n        <dt>状态</dt>\n        <dd>")
                .append(order.getString("status").equals("1") ? "已支付" : "未支付").append("</dd>\n    </dl>\n</body></html>\n").toString();
    }
}
