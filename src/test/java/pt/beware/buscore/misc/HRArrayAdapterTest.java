/*
 * Checks that HRArrayAdapter's filter always keeps the first, non-string item in place, renders it
 * with the show_on_map text, and matches names regardless of case and accents. The filter reports
 * through a callback, so filter() polls it and idles the main looper between checks.
 */
package pt.beware.buscore.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import pt.beware.buscore.R;

@RunWith(RobolectricTestRunner.class)
public class HRArrayAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private List<Object> filter(HRArrayAdapter<Object> adapter, String text) throws InterruptedException {
        boolean[] done = {false};
        // A one-element array lets the lambda set a flag despite the effectively-final rule.
        adapter.getFilter().filter(text, count -> done[0] = true);
        // The loop gives up after 500 tries of 10 ms, about five seconds.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adapter.getFilteredResults();
    }

    @Test
    public void placeholderStaysFirst() throws InterruptedException {
        Object map = new Object();
        HRArrayAdapter<Object> adapter = new HRArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                android.R.id.text1, Arrays.asList(map, "Lisboa", "Évora", "Sé de Évora", "Porto"));

        List<Object> kept = filter(adapter, "EVOR");
        // "EVOR" matches "Évora" and, inside its name, "Sé de Évora", while the placeholder stays
        // first.
        assertEquals(Arrays.asList(map, "Évora", "Sé de Évora"), kept);
        TextView first = (TextView) adapter.getView(0, null, new FrameLayout(context));
        assertEquals(context.getString(R.string.show_on_map), first.getText().toString());

        // When nothing matches, the placeholder is dropped too, and the result is empty.
        assertEquals(0, filter(adapter, "faro").size());
        // An empty filter brings back all five items with the placeholder first.
        assertSame(map, filter(adapter, "").get(0));
        assertEquals(5, adapter.getCount());
    }
}
