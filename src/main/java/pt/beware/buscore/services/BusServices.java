package pt.beware.buscore.services;

import android.content.Context;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.Single;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.CalendarUtils;

/**
 * The operator's server (R.string.server_url): HTTP with JSON through Gson. Each call runs
 * synchronously when subscribed; callers subscribe on io.
 */
public class BusServices {

    public static final Gson GSON = new Gson();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public BusServices(Context context) {
    }

    /** GET path with the query pairs (name, value; a null value is left out); the body of the answer. */
    public static String get(String path, Object... query) throws IOException {
        HttpUrl.Builder url = HttpUrl.parse(BusCore.getInstance().getString(R.string.server_url) + path).newBuilder();
        for (int i = 0; i < query.length; i += 2)
            if (query[i + 1] != null)
                url.addQueryParameter((String) query[i], String.valueOf(query[i + 1]));
        return call(new Request.Builder().url(url.build()));
    }

    /** POST or PUT the pairs (name, value; a null value is left out) as a JSON object to path; the body of the answer. */
    public static String send(String method, String path, Object... body) throws IOException {
        JsonObject json = new JsonObject();
        for (int i = 0; i < body.length; i += 2)
            if (body[i + 1] != null)
                json.add((String) body[i], GSON.toJsonTree(body[i + 1]));
        return call(new Request.Builder().url(BusCore.getInstance().getString(R.string.server_url) + path)
                .method(method, RequestBody.create(JSON, json.toString())));
    }

    private static String call(Request.Builder request) throws IOException {
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful())
                throw new IOException(response.code() + " " + response.request().url() + ": " + response.body().string());
            return response.body().string();
        }
    }

    /** The network trips and departures are asked in: the current CIC's, or the operator's. */
    private static int networkId() {
        CIC cic = SPManger.getCurrentCIC();
        return BusCore.isTransdev() && cic != null ? cic.getId() : Config.getProfile().getOperatorID();
    }

    private static String day(Calendar date) {
        return String.format(Locale.US, "%tF", date);
    }

    /** The server's versions, with the ones on the phone (0 before the first download). */
    public Single<VersionsUpdate> getVersions(int operatorId) {
        return Single.fromCallable(() -> {
            JsonObject server = GSON.fromJson(get("versions/" + operatorId), JsonObject.class);
            VersionsUpdate local = Data.getInstance().getVersionsUpdate();
            JsonObject update = local != null ? GSON.toJsonTree(local).getAsJsonObject() : new JsonObject();
            for (String key : server.keySet())
                update.add("server" + Character.toUpperCase(key.charAt(0)) + key.substring(1), server.get(key));
            return GSON.fromJson(update, VersionsUpdate.class);
        });
    }

    /** The operator's CICs; each keeps the local versions stored for it. */
    public Single<List<CIC>> getCICs(int operatorId) {
        return Single.fromCallable(() -> {
            JsonArray cics = GSON.fromJson(get("cics/" + operatorId), JsonArray.class);
            List<CIC> list = new ArrayList<>();
            for (JsonElement element : cics) {
                JsonObject cic = element.getAsJsonObject();
                CIC stored = VersionsManager.getCIC(cic.get("id").getAsInt());
                if (stored != null)
                    for (String key : new String[]{"cicsVersion", "categoriesVersion", "schedulesVersion", "stopsVersion"})
                        cic.addProperty(key, GSON.toJsonTree(stored).getAsJsonObject().get(key).getAsInt());
                list.add(GSON.fromJson(cic, CIC.class));
            }
            return list;
        });
    }

    /** Downloads and stores the network of the operator or CIC id. */
    public Completable getNetwork(int id) {
        return Completable.fromAction(() -> Data.getInstance().saveNetwork(get("network/" + id)));
    }

    /** Downloads and stores the information pages of the operator or CIC id. */
    public Completable getAppInformation(int id) {
        return Completable.fromAction(() -> Data.getInstance().saveInformations(get("informations/" + id)));
    }

    /** Downloads and stores the contacts of the operator or CIC id. */
    public Completable getContacts(int id) {
        return Completable.fromAction(() -> Data.getInstance().saveContacts(get("contacts/" + id)));
    }

    public Single<List<Trip>> getTrips(int originZoneId, int destinationZoneId, boolean allowExternalOperators, String lineCode, Calendar date) {
        return getTrips(originZoneId, destinationZoneId, allowExternalOperators, lineCode, date, -1, -1);
    }

    /**
     * Trips on the date (after its time when it is today), direct, or also with a change when
     * allowExternalOperators; -1 for no stop. The list is kept in SharedObjects for the results screen.
     */
    public Single<List<Trip>> getTrips(int originZoneId, int destinationZoneId, boolean allowExternalOperators, String lineCode,
                                       Calendar date, int originStopId, int destinationStopId) {
        return Single.fromCallable(() -> {
            String time = CalendarUtils.isDifferentDay(date, Calendar.getInstance()) ? "00:00" : String.format(Locale.US, "%tR", date);
            List<Trip> trips = GSON.fromJson(get("trips", "network", networkId(), "origin", originZoneId, "destination", destinationZoneId,
                    "originStop", originStopId, "destinationStop", destinationStopId, "external", allowExternalOperators,
                    "line", lineCode, "date", day(date), "time", time), new TypeToken<List<Trip>>() {}.getType());
            for (Trip trip : trips)
                trip.afterDeserialization();
            SharedObjects.getInstance().setTrips(trips);
            return trips;
        });
    }

    /** The app's zones reachable from the origin zone (or stop, -1 for none) on the date. */
    public Single<List<OperatorZone>> getDestinationsByOrigin(int originZoneId, int originStopId, boolean isDirect, Calendar date) {
        return Single.fromCallable(() -> {
            int[] ids = GSON.fromJson(get("destinations", "network", networkId(), "zone", originZoneId, "stop", originStopId,
                    "direct", isDirect, "date", day(date)), int[].class);
            List<OperatorZone> zones = new ArrayList<>();
            for (int id : ids)
                if (SharedObjects.getInstance().getAllZonesMap().get(id) != null)
                    zones.add(SharedObjects.getInstance().getAllZonesMap().get(id));
            return zones;
        });
    }

    /** Prices of a trip: the first leg on lineID, and for a change (secondLineID != -1) the second leg from the change stop. */
    public Single<Tariff> getPrices(int departureZoneID, int departureStopID, int arrivalZoneID, int arrivalStopID, int lineID,
                                    int secondLineID, int secondArrivalZoneID, int secondArrivalStopID) {
        return Single.fromCallable(() -> GSON.fromJson(get("prices", "departureZone", departureZoneID, "departureStop", departureStopID,
                "arrivalZone", arrivalZoneID, "arrivalStop", arrivalStopID, "line", lineID, "secondLine", secondLineID,
                "secondArrivalZone", secondArrivalZoneID, "secondArrivalStop", secondArrivalStopID), Tariff.class));
    }

    /** The price between two zones on a line in the server's XML form: a price, or combinations of stops. */
    public Single<Tariff> getPricesXML(int fromZoneId, int toZoneId, int lineId) {
        return Single.fromCallable(() -> {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(get("prices.xml", "from", fromZoneId, "to", toZoneId, "line", lineId)));
            JsonObject prices = new JsonObject();
            JsonArray combinations = new JsonArray();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if (parser.getName().equals("preco")) {
                    prices.addProperty("0", parser.nextText().trim());
                } else if (parser.getName().equals("combinacao")) {
                    JsonObject combination = new JsonObject();
                    combination.addProperty("origin", parser.getAttributeValue(null, "origem"));
                    combination.addProperty("destination", parser.getAttributeValue(null, "destino"));
                    combination.addProperty("price", parser.getAttributeValue(null, "preco"));
                    combinations.add(combination);
                }
            }
            JsonObject tariff = new JsonObject();
            tariff.add("linePrices", prices);
            tariff.add("combinations", combinations);
            return GSON.fromJson(tariff, Tariff.class);
        });
    }

    public Single<List<StopTime>> getNextStopTimes(int stopId) {
        return nextStopTimes(stopId, null, null, -1, false);
    }

    public Single<List<StopTime>> getNextStopTimes(int stopId, String lineCode, boolean filterOrientation, boolean isGoing) {
        return nextStopTimes(stopId, lineCode, filterOrientation ? isGoing : null, -1, false);
    }

    public Single<List<StopTime>> getNextStopTimes(int stopId, int destinationId, boolean destinationIsOperatorZone) {
        return nextStopTimes(stopId, null, null, destinationId, destinationIsOperatorZone);
    }

    public Single<List<StopTime>> getNextStopTimes(int stopId, int destinationId, String lineCode, boolean destinationIsOperatorZone) {
        return nextStopTimes(stopId, lineCode, null, destinationId, destinationIsOperatorZone);
    }

    /** Next departures at the stop from now, of a line (and direction), towards a stop or zone, or all. */
    private Single<List<StopTime>> nextStopTimes(int stopId, String lineCode, Boolean going, int destinationId, boolean destinationIsZone) {
        return Single.fromCallable(() -> GSON.fromJson(get("nextStopTimes", "network", networkId(), "stop", stopId, "line", lineCode,
                "going", going, "destination", destinationId, "destinationIsZone", destinationIsZone),
                new TypeToken<List<StopTime>>() {}.getType()));
    }
}
