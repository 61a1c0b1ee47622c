/*
 * Polls the site for normal orders and then for kit orders, through the plugin's shared URLCheck.
 */
package com.elretec.vexrmb.util;

import com.elretec.vexrmb.Main;

public class OrderUtil {
    public static void checkOrdersStatus() {
        Main.getInstance().getUrlCheck().checkOrders();
        Main.getInstance().getUrlCheck().checkKitOrders();
    }
}
