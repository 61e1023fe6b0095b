/*
 * Gates a paid scan feature with one packed int. The top bits of that int hold a purchase state
 * and the low 29 bits hold a scan count. The int is loaded when the singleton is first created and
 * saved through AppSettings after every change. tryConsumeScan and canScan ask BillingManager
 * whether the scan product is owned, and setPurchased writes that answer back into the state
 * before the count is checked. getCurrentState turns the packed value into codes 0 to 4, and both
 * entry points switch on those codes.
 */
package com.calculator.calculatorplus.trial;

import com.ox.component.log.Logger;
import com.daltarel.billing.BillingManager;
import com.calculator.calculatorplus.prefs.AppSettings;

public class TrialManager {

    private static TrialManager instance;

    private final int trialLimit = 3;

    // The top three bits hold the purchase state, the lower 29 bits the scan count.
    private final int stateShift = 29;
    /**
     * Worked values: countMask is 536,870,911, unknownState is 0x20000000, unpaidState is
     * 0x40000000 and paidState is 0x80000000. paidState equals Integer.MIN_VALUE, so a paid state
     * saves as a negative int. For example, unpaid with two scans is 0x40000002.
     */
    private final int countMask = (1 << stateShift) - 1;
    private final int unknownState = 0x01 << stateShift;
    private final int unpaidState = 0x02 << stateShift;
    private final int paidState = 0x04 << stateShift;

    private final String tag = TrialManager.class.getSimpleName();

    private int state;

    private TrialManager () {
        state = AppSettings.getMathscanPayedScanTimes();
        // A value of -1 means nothing was ever saved, so the manager starts as unknown with a
        // count of 0.
        if ( state == -1 ) {
            state = unknownState;
        }

        Logger.d(tag, describeState());
    }

    public static TrialManager getInstance() {
        if ( instance == null ) {
            instance = new TrialManager();
        }
        return instance;
    }
    /**
     * For codes 0, 2 and 4, a scan is counted without limit when billing reports ownership.
     * Otherwise it is counted only while the count is under 3, and -1 means refused. Codes 1 and 3
     * count nothing and return 4 or -1 straight from queryPurchase. For example, unpaid with count
     * 2 returns 3, and the next call, now code 3, returns -1.
     */
    public int tryConsumeScan() {
        int newCount;
        switch ( getCurrentState() ) {
            case 0 :
            case 2 :
            case 4 :
                if ( queryPurchase() == 4 ) {
                    incrementCount();
                    newCount = countOf(state);
                    break;
                }
                if ( countOf(state) < trialLimit ) {
                    incrementCount();
                    newCount = countOf(state);
                }
                else
                    newCount = -1;
                break;
            default:
                newCount = queryPurchase();
        }
        return newCount;
    }

    private void incrementCount() {
        // At the 29-bit limit the state is reset to paid with count 0 and then incremented to 1,
        // so the count never carries into the state bits.
        if (countOf(state) < countMask) {
            ++state;
        } else {
            setPaid();
            ++state;
        }
        saveState();
    }

    private int queryPurchase() {
        int result;
        
        boolean payed = BillingManager.getInstance().isPurchased("com.calculatorplus.calculatorplus.mathscan");
        setPurchased(payed);
        if ( payed ) {
            result = 4;
            Logger.d(tag, "PAYED_ALREADY");
        }
        else {
            Logger.d(tag, "PENDING_CALL_BUY");
            result = -1;
        }
        return result;
    }

    public boolean canScan() {
        switch ( getCurrentState() ) {
            case 0 :
            case 2 :
            case 4 :
                return queryPurchase() == 4 || countOf(state) < trialLimit;
            default:
                if ( queryPurchase() == 4 )
                    return true;
        }
        return false;
    }

    /**
     * Clamps at zero and keeps the state bits.
     */
    public void decrementCount() {
        int count = countOf(state);
        if (count > 0)
            --count;

        int st = stateOf(state);
        state = st + count;
        saveState();
    }

    public void setPurchased ( boolean purchased ) {
        // An unpaid state changes only when purchased is true. An unknown or paid state takes
        // either answer, so false moves paid back to unpaid. The count bits are kept in every
        // case.
        if ( stateOf(state) != unpaidState || purchased ) {
            if ( purchased )
                state = paidState + countOf(state);
            else
                state = unpaidState + countOf(state);
            saveState();
        }
    }

    public int getCurrentState() {
        // Codes: 0 is unknown under the limit and 1 is unknown at or over it. 2 and 3 are the same
        // split for unpaid. 4 is paid whatever the count. State bits that match none of these give
        // 0.
        switch ( stateOf(state) ) {
            case unknownState :
                return countOf(state) < trialLimit ? 0 : 1;
            case unpaidState :
                return countOf(state) < trialLimit ? 2 : 3;
            case paidState :
                return 4;
        }
        return 0;
    }

    private String describeState() {
        String des;
        switch ( stateOf(state) ) {
            case unknownState :
                des = countOf(state) < trialLimit ? "UNKNOWN_LESS_THREE" : "UNKNOWN_MORE_THREE";
                break;
            case unpaidState :
                des = countOf(state) < trialLimit ? "UNPAYED_LESS_THREE" : "UNPAYED_MORE_THREE";
                break;
            case paidState :
                des = "PAYED_ALREADY";
                break;
            default:
                des = "UNKNOWN_LESS_THREE";
        }
        return des;
    }

    /**
     * Also clears the scan count to 0.
     */
    public void resetToUnpaid() {
        state = unpaidState;
        saveState();
    }

    private void setPaid() {
        state = paidState;
        saveState();
    }

    private void saveState() {
        AppSettings.setMathscanPayedScanTimes(state);
    }

    private int countOf ( int state ) {
        return state & countMask;
    }

    private int stateOf ( int state ) {
        return state & (0x07 << stateShift);
    }
}
