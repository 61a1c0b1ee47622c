/*
 * Payment methods; each constant's name is sent as payway, and its value labels map captions.
 */
package com.elretec.vexrmb.enums;

public enum PayType {
    ddm_wechat_all("微信"),
    ddm_alipay_all("支付宝"),
    ddm_tencent_all("QQ钱包");

    private String value;

    PayType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
