// Stand-in for the BidMachine SDK (ad service, not rebuilt): the price floors (CPM) a request sets.
// The stand-in's auction clears at the highest floor (0 when none was set).
package io.bidmachine;

import java.util.ArrayList;
import java.util.List;

public class PriceFloorParams {
    private final List<Double> floors = new ArrayList<Double>();

    public PriceFloorParams addPriceFloor(double price) {
        floors.add(price);
        return this;
    }

    /** Stand-in only: the price its auction clears at, the highest floor or 0. */
    public double clearingPrice() {
        double price = 0;
        for (double floor : floors)
            price = Math.max(price, floor);
        return price;
    }
}
