/*
 * Appends timestamped order events to log.txt in the data folder through one lazily made shared
 * writer. release closes it and clears the instance, so the next getInstance opens the file again.
 */
package me.zhanshi123.util;

import com.elretec.vexrmb.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private static LogUtil instance;
    private PrintWriter writer;

    /**
     * Synchronized so that concurrent first calls make only one instance.
     */
    public static synchronized LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    private LogUtil() {
        try {
            // FileWriter in append mode keeps earlier entries, and autoflush makes each println
            // reach the file at once.
            writer = new PrintWriter(new FileWriter(new File(Main.getInstance().getDataFolder(), "log.txt"), true), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void log(String line) {
        // Lines look like "[yyyy-MM-dd HH:mm:ss] 收到订单: <order>", and the formatter is made anew on
        // each call.
        writer.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + line);
    }

    public void logOrderReceive(String order) {
        log("收到订单: " + order);
    }

    public void logKitOrderReceive(String order) {
        log("收到礼包订单: " + order);
    }

    public void logOrderDeliver(String order, String payway, String money) {
        log("订单已发货: " + order + " 支付方式: " + payway + " 金额: " + money);
    }

    public void logKitOrderDeliver(String order, String payway, String money) {
        log("礼包订单已发货: " + order + " 支付方式: " + payway + " 金额: " + money);
    }

    public void logKitOrderDeliverFail(String order) {
        log("礼包订单发货失败, 礼包不存在: " + order);
    }

    public void release() {
        writer.close();
        instance = null;
    }
}
