/*
 * Holds a search result's prices in one of two shapes: a map from leg index to price, or a list of
 * origin, destination and price combinations. hasCombinations tells which shape to read. The leg
 * map is turned into a SparseArray on first request and then cached.
 */
package pt.beware.buscore.domain;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Prices: one per leg (linePrices, keyed "0", "1"), or a list of origin/destination combinations. */
public class Tariff {

    private Map<String, String> linePrices;
    private List<Combination> combinations;
    /**
     * A transient cache built by getLinePriceSparseArray.
     */
    private transient SparseArray<String> linePriceSparseArray;

    public static class Combination {
        private String origin;
        private String destination;
        private String price;

        public String getOrigin() {
            return origin;
        }

        public String getDestination() {
            return destination;
        }

        public String getPrice() {
            return price;
        }
    }

    public boolean hasCombinations() {
        // Null and empty both count as having no combinations.
        return combinations != null && !combinations.isEmpty();
    }

    public List<Combination> getCombinationList() {
        // Creates and keeps an empty list so callers can iterate without checking for null.
        if (combinations == null)
            combinations = new ArrayList<>();
        return combinations;
    }

    public SparseArray<String> getLinePriceSparseArray() {
        // Built once and kept, so later changes to linePrices are not seen. Keys must be decimal
        // integers: {"0":"1,80","1":"2,10"} gives 0 -> "1,80" and 1 -> "2,10", while a non-numeric
        // key throws NumberFormatException.
        if (linePriceSparseArray == null) {
            linePriceSparseArray = new SparseArray<>();
            if (linePrices != null)
                for (Map.Entry<String, String> entry : linePrices.entrySet())
                    linePriceSparseArray.put(Integer.parseInt(entry.getKey()), entry.getValue());
        }
        return linePriceSparseArray;
    }
}
