/*
 * Answers purchase questions by checking the SKUs configured for the plan codes against
 * BillingManager's purchase records. getUserType and shouldSkipDetention build on isPurchased, and
 * shouldSkipDetention also consults DiscountManager's window.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import com.daltarel.billing.BillingManager;

/**
 * What the user owns, as the billing service reports it.
 */
public class PurchaseGuard {

    private static final String SCAN_PACK_SKU = "com.calculatorplus.calculatorplus.mathscan";

    /** Whether the user holds a subscription plan: any monthly, yearly or lifetime SKU. */
    public static boolean isPurchased() {
        // Codes 2002 to 2004 cover every monthly, yearly and lifetime SKU, so one match among them
        // is enough; with no SKUs configured the answer is false.
        for (int code : new int[]{2002, 2003, 2004}) {
            for (String sku : ProductIds.getSkus(code)) {
                if (BillingManager.getInstance().isPurchased(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** For the statistics: "svip", "old_user" (owns the scan pack) or "new_user". */
    public static String getUserType() {
        if (isPurchased()) {
            return "svip";
        }
        return BillingManager.getInstance().isPurchased(SCAN_PACK_SKU) ? "old_user" : "new_user";
    }

    /** The retention page is not offered to subscribers, nor while the discount it starts runs. */
    public static boolean shouldSkipDetention() {
        return isPurchased() || DiscountManager.getInstance().isDiscountActive();
    }
}
