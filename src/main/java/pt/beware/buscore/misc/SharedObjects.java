package pt.beware.buscore.misc;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Concelho;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Freguesia;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.Tariff;
import pt.beware.buscore.domain.Trip;

/**
 * The network in memory (lists and maps by id, built from Data and linked) and the objects
 * handed from one screen to the next.
 */
public class SharedObjects {

    private static SharedObjects instance;

    private List<OperatorZone> allZones = new ArrayList<>();
    private Map<Integer, OperatorZone> allZonesMap = new HashMap<>();
    private List<Stop> allStops = new ArrayList<>();
    private Map<Integer, Stop> allStopsMap = new HashMap<>();
    private List<Line> allLines = new ArrayList<>();
    private List<Line> allLinesExceptVariants = new ArrayList<>();
    private Map<Integer, Line> allLinesMap = new HashMap<>();
    private Map<String, List<StopLine>> stopLinesByLineMap = new HashMap<>();
    private List<Distrito> allDistritos = new ArrayList<>();
    private Map<Integer, Distrito> allDistritosMap = new HashMap<>();
    private Map<Integer, Concelho> allConcelhosMap = new HashMap<>();
    private Map<Integer, Freguesia> allFreguesiasMap = new HashMap<>();

    private List<OperatorZone> filterObjects;
    private List<Trip> trips = new ArrayList<>();
    private Trip trip;
    private Tariff tariff;
    private InfoSecondMenu infoHTML;
    private List<Stop> stopsToShowInMap;

    public static SharedObjects getInstance() {
        if (instance == null)
            instance = new SharedObjects();
        return instance;
    }

    /**
     * Reads the network from Data, builds the maps and links the objects: zones and lines first,
     * then stops (to their zone and distrito, concelho, freguesia), then stop lines (to their
     * line and stop).
     */
    public void loadAllObjects() {
        Data data = Data.getInstance();

        allDistritos = new ArrayList<>(data.getAllDistritos());
        allDistritosMap = new HashMap<>();
        allConcelhosMap = new HashMap<>();
        allFreguesiasMap = new HashMap<>();
        for (Distrito distrito : allDistritos) {
            allDistritosMap.put(distrito.getId(), distrito);
            if (distrito.getConcelhos() != null)
                for (Concelho concelho : distrito.getConcelhos()) {
                    allConcelhosMap.put(concelho.getId(), concelho);
                    if (concelho.getFreguesias() != null)
                        for (Freguesia freguesia : concelho.getFreguesias())
                            allFreguesiasMap.put(freguesia.getId(), freguesia);
                }
        }

        allZones = new ArrayList<>(data.getAllOperatorZones());
        allZonesMap = new HashMap<>();
        for (OperatorZone zone : allZones)
            allZonesMap.put(zone.getId(), zone);

        allStops = new ArrayList<>(data.getAllStops());
        allStopsMap = new HashMap<>();
        for (Stop stop : allStops)
            allStopsMap.put(stop.getId(), stop);

        allLines = new ArrayList<>(data.getAllLines());
        allLinesExceptVariants = new ArrayList<>();
        allLinesMap = new HashMap<>();
        for (Line line : allLines) {
            allLinesMap.put(line.getId(), line);
            if (!line.isVariant())
                allLinesExceptVariants.add(line);
        }

        stopLinesByLineMap = new HashMap<>();
        for (StopLine stopLine : data.getAllStopLines()) {
            String key = stopLine.getLineId() + "|" + stopLine.isReturn();
            if (!stopLinesByLineMap.containsKey(key))
                stopLinesByLineMap.put(key, new ArrayList<>());
            stopLinesByLineMap.get(key).add(stopLine);
        }
        for (List<StopLine> stopLines : stopLinesByLineMap.values())
            Collections.sort(stopLines, (a, b) -> a.getOrderPath() - b.getOrderPath());

        for (OperatorZone zone : allZones)
            zone.afterDeserialization();
        for (Line line : allLines)
            line.afterDeserialization();
        for (Stop stop : allStops)
            stop.afterDeserialization();
        for (StopLine stopLine : data.getAllStopLines())
            stopLine.afterDeserialization();
    }

    /** The stops within that distance of the location, nearest first; null when none. */
    public List<Stop> getNearestStopsByDistance(int metres, Location location) {
        Map<Stop, Float> distances = new HashMap<>();
        float[] result = new float[1];
        for (Stop stop : allStops) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    stop.getLatitude(), stop.getLongitude(), result);
            if (result[0] <= metres)
                distances.put(stop, result[0]);
        }
        if (distances.isEmpty())
            return null;
        List<Stop> stops = new ArrayList<>(distances.keySet());
        Collections.sort(stops, (a, b) -> Float.compare(distances.get(a), distances.get(b)));
        return stops;
    }

    public List<OperatorZone> getAllZones() {
        return allZones;
    }

    public Map<Integer, OperatorZone> getAllZonesMap() {
        return allZonesMap;
    }

    public List<Stop> getAllStops() {
        return allStops;
    }

    public Map<Integer, Stop> getAllStopsMap() {
        return allStopsMap;
    }

    public List<Line> getAllLines() {
        return allLines;
    }

    public List<Line> getAllLinesExceptVariants() {
        return allLinesExceptVariants;
    }

    public Map<Integer, Line> getAllLinesMap() {
        return allLinesMap;
    }

    /** Keys "&lt;line id&gt;|&lt;is return&gt;", e.g. "12|false"; lists in orderPath order. */
    public Map<String, List<StopLine>> getStopLinesByLineMap() {
        return stopLinesByLineMap;
    }

    public List<Distrito> getAllDistritos() {
        return allDistritos;
    }

    public Map<Integer, Distrito> getAllDistritosMap() {
        return allDistritosMap;
    }

    public Map<Integer, Concelho> getAllConcelhosMap() {
        return allConcelhosMap;
    }

    public Map<Integer, Freguesia> getAllFreguesiasMap() {
        return allFreguesiasMap;
    }

    public List<OperatorZone> getFilterObjects() {
        return filterObjects;
    }

    public void setFilterObjects(List<OperatorZone> filterObjects) {
        this.filterObjects = filterObjects;
    }

    /** The trips of the last search (BusServices.getTrips keeps them here). */
    public List<Trip> getTrips() {
        return trips;
    }

    public void setTrips(List<Trip> trips) {
        this.trips = trips;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    public InfoSecondMenu getInfoHTML() {
        return infoHTML;
    }

    public void setInfoHTML(InfoSecondMenu infoHTML) {
        this.infoHTML = infoHTML;
    }

    public List<Stop> getStopsToShowInMap() {
        return stopsToShowInMap;
    }

    public void setStopsToShowInMap(List<Stop> stopsToShowInMap) {
        this.stopsToShowInMap = stopsToShowInMap;
    }
}
