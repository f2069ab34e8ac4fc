/*
 * Reuses PricesActivity's screen and replaces only rows. There is one row per tariff combination,
 * in the order getCombinationList returns: the label fills prices_od with the origin and
 * destination, and the value goes through price.
 */
package pt.beware.buscore;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.domain.Tariff;

/**
 * Shows SharedObjects' tariff as each origin-destination combination with its price.
 */
public class PricesMultipleODActivity extends PricesActivity {

    @Override
    protected List<String[]> rows(Tariff tariff) {
        List<String[]> rows = new ArrayList<>();
        for (Tariff.Combination combination : tariff.getCombinationList())
            rows.add(new String[]{getString(R.string.prices_od, combination.getOrigin(), combination.getDestination()),
                    price(combination.getPrice())});
        return rows;
    }
}
