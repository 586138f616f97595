/*
 * Immutable pair of reward type and amount, both kept as text.
 */
package com.cyreno.mwx2;

/**
 * The reward a rewarded ad grants, as the ad server names it (currency type and amount).
 */
public class MWXReward {
    private final String type;
    private final String amount;

    public MWXReward(String type, String amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    /**
     * Amount comes first, e.g. type Coins with amount 15 gives "15 Coins".
     */
    @Override
    public String toString() {
        return amount + " " + type;
    }
}
