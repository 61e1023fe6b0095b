/*
 * Looks up a plan's SKUs by prefixing its code with "skus_" and reading that remote entry as a
 * '|'-separated list; for example, code 1004 reads "skus_1004".
 */
package com.calculator.calculatorplus.ui.main.subscribe;

/**
 * The product ids (SKUs) of the subscription plans, from the remote config. Codes: 1001-1003
 * monthly, yearly and lifetime at the original price, 1004-1006 at 10% off, 1007-1009 at 20% off,
 * 1010-1012 for old users; 2002-2004 every monthly, yearly and lifetime SKU. A plan the remote
 * config lacks gives an empty array.
 */
public class ProductIds {

    public static String[] getSkus(int code) {
        return SubscribeConfig.getList("skus_" + code).toArray(new String[0]);
    }
}
