/*
 * Drives the plug-in end to end through a console host and a local HTTP payment platform. Each
 * test calls start to write a config pointing at the platform and boot the host. It then feeds
 * join, command, type and click lines through lines, and polls the collected output, log.txt or
 * Main.orders with await until the expected text appears or 20 seconds pass. stop runs after every
 * test and shuts down both the host and the platform.
 */
package com.elretec.vexrmb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;
import host.PaymentPlatform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import me.zhanshi123.event.PlayerPayDeliverEvent;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VexRMBTest {
    @TempDir
    Path dir;
    PaymentPlatform platform;
    ConsoleHost host;

    /** Starts with config.yml as shipped, given the README's SID, Key and api lines. */
    void start(String sid, String key, boolean useMap) throws Exception {
        // Port 0 lets the system pick a free port, which getApi reads back. Rate 10 is what makes
        // the window show 1元=10点券.
        platform = new PaymentPlatform(0, "1000", "secret", "测试服", 10);
        // The (?m)^ anchors tie the SID and Key replacements to the start of a line, so only those
        // keys get values. The api placeholder becomes the platform's own address.
        String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), UTF_8)
                .replaceFirst("(?m)^SID:", "SID: " + sid).replaceFirst("(?m)^Key:", "Key: " + key)
                .replace("http://payment.example", platform.getApi()).replace("useMap: false", "useMap: " + useMap).replace("Time: 10", "Time: 1");
        Files.write(dir.resolve("config.yml"), config.getBytes(UTF_8));
        // Main.orders is static, so orders left by an earlier test would otherwise still be
        // present.
        Main.orders.clear();
        host = new ConsoleHost(dir.toFile());
    }

    @AfterEach
    void stop() throws Exception {
        host.line("stop");
        // A delay of 0 closes the HTTP server at once instead of waiting for exchanges in
        // progress.
        platform.server.stop(0);
    }

    void lines(String... lines) throws Exception {
        for (String line : lines) {
            host.line(line);
        }
    }

    String output() {
        // Copies host.out into a new list before joining it.
        return String.join("\n", new ArrayList<>(host.out));
    }

    String log() {
        try {
            return new String(Files.readAllBytes(dir.resolve("log.txt")), UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable log counts as empty, so await keeps polling instead of
            // failing.
            return "";
        }
    }

    static int count(String text, String part) {
        // The -1 limit keeps trailing empty parts, so a match at the very end still counts. For
        // example, "a,b," split on "," gives three parts, which is two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails with the whole output once 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; output:\n" + output());
        }
    }

    void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            // Each text is awaited in turn, but the texts may appear in any order in the output.
            await(() -> output().contains(text));
        }
    }

    @Test
    void startHelpByPermissionAndReload() throws Exception {
        start("1000", "secret", false);
        await("服务器: 测试服", "[编号: ddm_wechat_all] 方式: 微信 折算比例: 1元=10点券", "[编号: ddm_tencent_all] 方式: QQ钱包",
                "[编号: ddm_alipay_all] 方式: 支付宝", "当前已是最新版本: 1.0");
        lines("join Steve", "join Op op", "Steve /vexrmb", "Op /vexrmb", "/vexrmb");
        await("[Steve] /vexrmb look <订单号>", "[Op] /vexrmb reload", "\n/vexrmb reload");
        // Steve is not an operator, so the reload line must be missing from his help.
        assertFalse(output().contains("[Steve] /vexrmb reload"));
        Path config = dir.resolve("config.yml");
        // Edits the file on disk so that reload has to reread it; getMapWords then shows 元 instead
        // of Yuan.
        Files.write(config, new String(Files.readAllBytes(config), UTF_8).replace("Yuan", "元").getBytes(UTF_8));
        lines("/vexrmb reload");
        await("插件配置重载完成!");
        assertEquals("Payment:{0} | Money: {1} 元", Main.getInstance().getMapWords());
    }

    @Test
    void wrongKeyOrNoSidDisables() throws Exception {
        start("1000", "wrong", false);
        await("请填写正确的 SID 及 Key");
        assertFalse(host.plugin.isEnabled());
        // Stopped by hand because start replaces platform and host; @AfterEach then stops only the
        // second pair.
        stop();
        start("", "", false);
        await("请在配置文件中按照提示格式正确的填入SID和Key信息");
        // With empty credentials the plug-in stays enabled at first and is disabled only later,
        // which is why the next line waits for it.
        assertTrue(host.plugin.isEnabled());
        await(() -> !host.plugin.isEnabled());
    }

    @Test
    void rechargeWindowOrderInfoAndLook() throws Exception {
        start("1000", "secret", false);
        // abc, 0 and 30 are typed in turn to hit the not-an-integer check, the 1 to 2000 range
        // check and then a valid order.
        lines("join Steve", "Steve /vexrmb info", "/vexrmb open Nobody", "Steve /vexrmb open", "type Steve abc", "click Steve 100",
                "type Steve 0", "click Steve 100", "type Steve 30", "click Steve 100");
        await("[Steve] [VexRMB] 你还没有创建过订单", "\n/vexrmb open [玩家名]", "[Steve] [VexRMB] 金额必须是整数",
                "[Steve] [VexRMB] 金额必须在 1 到 2000 之间", "[按钮 103] 前往支付 -> ");
        String order = Main.orders.get("Steve").get(0);
        await("订单号: " + order, "充值金额: 30", "支付方式: 微信", "充值账号: Steve");
        lines("Steve /vexrmb info", "Steve /vexrmb look", "Steve /vexrmb look 404");
        await(" - " + order, "请输入订单号", "该订单不存在!");
        // Clearing the output lets the awaits below see only the two look calls.
        host.out.clear();
        lines("Steve /vexrmb look " + order, "Steve /vexrmb look " + order);
        await("操作冷却中!", "支付订单号: DDM" + order, "前往支付 -> " + platform.getApi() + "/index.php/doserverpay/query/order/" + order + ".html");
    }

    @Test
    void mapCreateKitUploadGuardAndDelivery() throws Exception {
        start("1000", "secret", true);
        // Seeds a stale kit, so the wait below shows that upload removed it and added only vip at
        // 30.
        platform.kits.put("old", 5);
        lines("join Steve", "join Alex", "join Bob", "Steve /vexrmb create abc w", "Steve /vexrmb create 0 w", "Steve /vexrmb kit nokit a",
                "Steve /vexrmb create 10 w", "/vexrmb upload");
        await("金额必须是整数", "金额必须在 1 到 2000 之间", "该礼包不存在", "Steve holds MAP #0 \"VexRMB\" [VexRMB扫码地图]");
        await(() -> platform.kits.equals(Collections.singletonMap("vip", 30)));
        Path png = dir.resolve("qr.png");
        lines("Steve /vexrmb create 10 w", "Steve /vexrmb kit vip a", "slot Steve 1", "drop Steve", "Alex /vexrmb kit vip a", "map Steve " + png);
        await("你还有未支付的订单", "PlayerItemHeldEvent cancelled", "PlayerDropItemEvent cancelled", "Alex holds MAP #1");
        assertTrue(Files.size(png) > 0);
        // Both the second create and the kit request were refused while Steve's first order stayed
        // unpaid, giving exactly two warnings.
        assertEquals(2, count(output(), "[Steve] [VexRMB] 你还有未支付的订单"));
        platform.orders.keySet().forEach(platform::pay);
        // Steve's 10 yuan at rate 10 becomes 100 points. After delivery both maps are taken away.
        await("/points give Steve 100", "/lp user Alex parent add vip", "Steve holds AIR", "Alex holds AIR");
        lines("/vexrmb create 5 q Bob", "/vexrmb create 5 q Bob");
        await("Bob holds MAP #3");
        // Quitting must take the unpaid order's map from Bob as well.
        lines("quit Bob");
        await("Bob holds AIR");
    }

    @Test
    void paidOrderDeliveredOnceUnpaidNot() throws Exception {
        start("1000", "secret", false);
        List<PlayerPayDeliverEvent> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onDeliver(PlayerPayDeliverEvent e) {
                events.add(e);
            }
        }, Main.getInstance());
        lines("join Steve", "join Alex", "Steve /vexrmb open", "type Steve 10", "click Steve 100", "Alex /vexrmb open", "type Alex 20", "click Alex 101");
        await(() -> Main.orders.size() == 2);
        String paid = Main.orders.get("Steve").get(0);
        String unpaid = Main.orders.get("Alex").get(0);
        platform.pay(paid);
        // 10 yuan times rate 10 gives /points give Steve 100.
        await("[CONSOLE ran, no plug-in handles it] /points give Steve 100", "[Steve] [VexRMB] 充值成功", "[Steve] [窗口] [local]success.png");
        // the unpaid order is asked for at every check; wait for three checks
        await(() -> events.size() == 1 && count(log(), "收到订单: " + unpaid) >= 3);
        // Despite repeated checks, the paid order was given out exactly once.
        assertEquals(1, count(output(), "/points give"));
        assertTrue(log().contains("订单已发货: " + paid));
        assertEquals(10f, events.get(0).getMoney());
        // The platform's paydata drops "_all" from the payway, so ddm_wechat_all arrives as
        // ddm_wechat.
        assertEquals("ddm_wechat", events.get(0).getPayway());
    }
}
