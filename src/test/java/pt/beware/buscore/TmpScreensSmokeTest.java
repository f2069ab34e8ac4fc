package pt.beware.buscore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.surveys.SurveysActivity2;
import server.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpScreensSmokeTest {

    static void shot(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView().getRootView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/screens_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void tutorial() throws Exception {
        TutorialActivity a = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        shot(a, "tutorial");
        Button next = a.findViewById(R.id.tutorial_next);
        for (int i = 0; i < 4; i++) next.performClick();
        assertTrue(a.isFinishing());
        assertTrue(a.getSharedPreferences("TutorialPref", 0).getBoolean("DoneTutorial", false));
        Intent started = shadowOf(a).getNextStartedActivity();
        System.out.println("TUTORIAL first -> " + started.getComponent().getClassName());
        TutorialActivity b = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        b.findViewById(R.id.tutorial_skip).performClick();
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void webAndPrices() throws Exception {
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        System.out.println("WEB " + shadowOf((android.webkit.WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
        shot(w, "web");
        SharedObjects.getInstance().setTariff(new Gson().fromJson("{linePrices:{'0':'1.60'}}", Tariff.class));
        Tariff t = new Gson().fromJson("{linePrices:{'0':'1.60'}}", Tariff.class);
        t.getLinePriceSparseArray().append(1, "2.10");
        SharedObjects.getInstance().setTariff(t);
        PricesActivity p = Robolectric.buildActivity(PricesActivity.class).setup().get();
        shot(p, "prices");
        assertEquals(2, ((ListView) p.findViewById(R.id.list)).getAdapter().getCount());
        SharedObjects.getInstance().setTariff(new Gson().fromJson("{combinations:[{origin:'Ericeira',destination:'Mafra',price:'1.90'},{origin:'Ericeira',destination:'Lisboa',price:'3.20'}]}", Tariff.class));
        PricesMultipleODActivity m = Robolectric.buildActivity(PricesMultipleODActivity.class).setup().get();
        shot(m, "prices_multi");
    }

    private ArrayList<Stop> loadStops() throws Exception {
        Server.start();
        new BusServices(RuntimeEnvironment.getApplication()).getNetwork(1).blockingAwait();
        SharedObjects.getInstance().loadAllObjects();
        return new ArrayList<>(SharedObjects.getInstance().getAllStops());
    }

    @Test
    public void choosers() throws Exception {
        ArrayList<Stop> stops = loadStops();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OperatorStopList.class);
        i.putParcelableArrayListExtra("stops", new ArrayList<>(stops.subList(0, 3)));
        i.putExtra("line_id", 7);
        i.putExtra("show_list", true);
        OperatorStopList o = Robolectric.buildActivity(OperatorStopList.class, i).setup().get();
        shot(o, "stoplist");
        ListView lv = o.findViewById(R.id.chooser_list);
        shadowOf(lv).performItemClick(1);
        Intent r = shadowOf(o).getResultIntent();
        System.out.println("OSL result " + r.getIntExtra(StopChooserActivity.STOP_ID, -1) + " line " + r.getIntExtra("line_id", -1) + " stop " + r.getParcelableExtra("stop"));
        SharedObjects.getInstance().setStopsToShowInMap(stops);
        i = new Intent(RuntimeEnvironment.getApplication(), OperatorStopList.class).putExtra("show_list", false).putExtra("line_id", -1);
        o = Robolectric.buildActivity(OperatorStopList.class, i).setup().get();
        shot(o, "stopmap");

        PriceOperatorStopList ps = Robolectric.buildActivity(PriceOperatorStopList.class,
                new Intent().putParcelableArrayListExtra("nextStops", new ArrayList<>(stops.subList(0, 3))).putExtra("origin", true)).setup().get();
        shot(ps, "price_stops");
        shadowOf((ListView) ps.findViewById(R.id.list)).performItemClick(2);
        System.out.println("PSL " + shadowOf(ps).getResultCode() + " " + shadowOf(ps).getResultIntent().getParcelableExtra("stop"));

        // LocationChoice
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<LocationChoice> c = Robolectric.buildActivity(LocationChoice.class).setup();
        shot(c.get(), "loc_wait");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(stops.get(0).getLatitude() + 0.001); l.setLongitude(stops.get(0).getLongitude());
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shot(c.get(), "loc_list");
        ListView lc = c.get().findViewById(R.id.chooser_list);
        for (int k = 0; k < lc.getAdapter().getCount(); k++) System.out.println("LC " + lc.getAdapter().getItem(k).getClass().getSimpleName() + " " + lc.getAdapter().getItem(k));
        c.get().findViewById(R.id.map_bt).performClick();
        shot(c.get(), "loc_map");
        shadowOf(lc).performItemClick(0);
        System.out.println("LC result zone " + shadowOf(c.get()).getResultIntent().getIntExtra(StopChooserActivity.OPERATOR_ZONE_ID, -1));
        Server.stop();
    }

    @Test
    public void survey() throws Exception {
        Server.start();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SurveysActivity2.class)
                .putExtra(SurveysActivity2.SURVEY_ITEM_ID, "satisfacao").putExtra(SurveysActivity2.NEED_DOWNLOAD, true)
                .putExtra(SurveysActivity2.APP_COLOUR, 0xFF336699);
        SurveysActivity2 s = Robolectric.buildActivity(SurveysActivity2.class, i).setup().get();
        for (int k = 0; k < 50; k++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        LinearLayout q = s.findViewById(R.id.survey_questions);
        System.out.println("SURVEY children " + q.getChildCount());
        ((RadioButton) ((RadioGroup) q.getChildAt(1)).getChildAt(1)).setChecked(true);
        shot(s, "survey");
        s.findViewById(R.id.survey_send).performClick();
        for (int k = 0; k < 50; k++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("SURVEY toast " + ShadowToast.getTextOfLatestToast() + " finishing " + s.isFinishing());
        Server.stop();
    }
}
