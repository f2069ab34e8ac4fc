/*
 * Stores server downloads and the app's own lists as JSON through Gson, using a process-wide Data
 * chosen by cicId. Files for a network live in a folder named from cicId, while favourites and
 * notifications sit directly in the files directory. The network and the favourites are each read
 * once and cached; notifications are read from disk again on every call. Lookups are linear scans
 * of the cached lists. read and write rethrow file errors as unchecked exceptions.
 */
package pt.beware.buscore.data;

import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.AppInformations;
import pt.beware.buscore.domain.BNotification;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Distrito;
import pt.beware.buscore.domain.Favorite;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.Operator;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.VersionsUpdate;

/**
 * What the server sent, kept on the phone as JSON files in a folder of the app's files: "main"
 * for the operator's own network, "cic_&lt;id&gt;" for a CIC (Transdev). The app's own records
 * (favourites, notifications) are kept beside those folders, for all CICs; a favourite carries
 * its CIC (-1 for none).
 */
public class Data {

    private static final Gson gson = new Gson();
    private static final String NETWORK = "network.json";
    private static final String INFORMATIONS = "informations.json";
    private static final String CONTACTS = "contacts.json";
    private static final String VERSIONS = "versions.json";
    private static final String FAVORITES = "favorites.json";
    private static final String NOTIFICATIONS = "notifications.json";

    /**
     * init replaces the object rather than updating it, so the old object's caches are dropped
     * when the CIC changes.
     */
    private static Data instance;

    /** The CIC whose network this is, -1 for the operator's own. */
    private final int cicId;
    /**
     * The parsed network, or null when not read yet. network() and saveNetwork fill it;
     * deleteAllNetworkData clears it.
     */
    private Network network;
    /**
     * Every favourite of every CIC, loaded by favorites(). All edits go through this one list, and
     * the whole list is written back.
     */
    private List<Favorite> favorites;

    /** The answer of the server's getNetwork. */
    private static class Network {
        /**
         * Starts empty, so new Network() (used when no file exists) and JSON without one of these
         * keys both give empty lists.
         */
        List<Operator> operators = new ArrayList<>();
        List<Distrito> distritos = new ArrayList<>();
        List<OperatorZone> zones = new ArrayList<>();
        List<Stop> stops = new ArrayList<>();
        List<Line> lines = new ArrayList<>();
        List<StopLine> stopLines = new ArrayList<>();
    }

    private Data(int cicId) {
        this.cicId = cicId;
    }

    /** The data of the current CIC (Transdev) or of the operator. */
    public static Data getInstance() {
        // Created on first use. When BusCore.isTransdev() holds it takes SPManger's current CIC,
        // otherwise -1.
        if (instance == null)
            init(BusCore.isTransdev() ? SPManger.getCurrentCIC() : null);
        return instance;
    }

    /** Works on the data of cic from now on (null: the operator's own network). */
    public static void init(CIC cic) {
        // A null cic maps to -1, which file() turns into the folder main.
        instance = new Data(cic == null ? -1 : cic.getId());
    }

    /** Like init, unless the data is already that CIC's. */
    static void useCIC(CIC cic) {
        // Unlike init, keeps the caches when the CIC is the same. cic must not be null, since its
        // id is read.
        if (instance == null || instance.cicId != cic.getId())
            init(cic);
    }

    // ---- what the server sent

    public void saveNetwork(String json) {
        // Parsed before writing, so text Gson cannot read throws before the file is touched, and
        // the cache changes only after the write succeeds.
        Network parsed = gson.fromJson(json, Network.class);
        write(file(NETWORK), json);
        network = parsed;
    }

    public void saveInformations(String json) {
        // The result is thrown away: parsing only checks that the text reads as AppInformations
        // before it is stored.
        gson.fromJson(json, AppInformations.class);
        write(file(INFORMATIONS), json);
    }

    public void saveContacts(String json) {
        // Likewise checks that the text reads as an array of MyINFOContact.
        gson.fromJson(json, MyINFOContact[].class);
        write(file(CONTACTS), json);
    }

    public void saveVersionsUpdate(VersionsUpdate versionsUpdate) {
        write(file(VERSIONS), gson.toJson(versionsUpdate));
    }

    /** null until the information pages are downloaded. */
    public AppInformations getInformations() {
        String json = read(file(INFORMATIONS));
        // Parsed again on every call; nothing here is cached.
        return json == null ? null : gson.fromJson(json, AppInformations.class);
    }

    /** null until the contacts are downloaded. */
    public List<MyINFOContact> getAllContacts() {
        String json = read(file(CONTACTS));
        // Stored as a JSON array and read back as a List through a TypeToken.
        return json == null ? null : gson.fromJson(json, new TypeToken<List<MyINFOContact>>() {}.getType());
    }

    /** null until versions are saved. */
    public VersionsUpdate getVersionsUpdate() {
        String json = read(file(VERSIONS));
        return json == null ? null : gson.fromJson(json, VersionsUpdate.class);
    }

    /** Deletes the network, information pages, contacts and versions of every CIC. */
    public void deleteAllNetworkData() {
        // Empties only the main and cic_ folders. The favourites and notifications files at the
        // top level, and the folders themselves, stay.
        File[] folders = BusCore.getInstance().getFilesDir().listFiles();
        for (File folder : folders) {
            if (folder.getName().equals("main") || folder.getName().startsWith("cic_"))
                for (File file : folder.listFiles())
                    file.delete();
        }
        // Drops the cache so the next read finds no file and builds an empty Network. The
        // favourites cache is kept.
        network = null;
    }

    private Network network() {
        if (network == null) {
            String json = read(file(NETWORK));
            // Without a file the getters below return empty lists rather than null.
            network = json == null ? new Network() : gson.fromJson(json, Network.class);
        }
        return network;
    }

    /** The lists below are empty until the network is downloaded; SharedObjects links them. */
    public List<OperatorZone> getAllOperatorZones() {
        return network().zones;
    }

    public List<Operator> getAllOperators() {
        return network().operators;
    }

    public List<Stop> getAllStops() {
        return network().stops;
    }

    public List<Line> getAllLines() {
        return network().lines;
    }

    public List<StopLine> getAllStopLines() {
        return network().stopLines;
    }

    public List<Distrito> getAllDistritos() {
        return network().distritos;
    }

    public Stop getStop(int id) {
        // Linear scan: the first stop with that id wins, and null means none.
        for (Stop stop : getAllStops())
            if (stop.getId() == id)
                return stop;
        return null;
    }

    public Operator getOperatorByID(int id) {
        for (Operator operator : getAllOperators())
            if (operator.getOperatorID() == id)
                return operator;
        return null;
    }

    public Operator getOperatorByName(String name) {
        // Names are compared exactly with equals, so case matters.
        for (Operator operator : getAllOperators())
            if (operator.getOperatorName().equals(name))
                return operator;
        return null;
    }

    public OperatorZone getOperatorZoneByID(int id) {
        for (OperatorZone zone : getAllOperatorZones())
            if (zone.getId() == id)
                return zone;
        return null;
    }

    /** The line when it has stops in that direction (true: going, as WelcomeActivity asks), else null. */
    public Line getLine(int id, boolean going) {
        // Example: going true matches stop lines whose isReturn is false. Only when such a stop
        // line exists is the Line with that id looked up.
        for (StopLine stopLine : getAllStopLines())
            if (stopLine.getLineId() == id && stopLine.isReturn() != going)
                for (Line line : getAllLines())
                    if (line.getId() == id)
                        return line;
        return null;
    }

    /** The line of that company id, a main line before its variants; null when none. */
    public Line getLineByCode(String companyId) {
        Line found = null;
        // Keeps the first match unless it is a variant, in which case a later match replaces it.
        // Variant A then main B gives B; main B then variant C keeps B.
        for (Line line : getAllLines())
            if (line.getCompanyId().equals(companyId) && (found == null || found.isVariant()))
                found = line;
        return found;
    }

    /** The same, for a numeric company id ("07" is 7). */
    public Line getLineByCode(int companyId) {
        Line found = null;
        for (Line line : getAllLines())
            if (StringUtils.isNumeric(line.getCompanyId()) && Integer.parseInt(line.getCompanyId()) == companyId
                    && (found == null || found.isVariant()))
                found = line;
        return found;
    }

    // ---- favourites: origin zone, destination zone (-1: none), line's company id (null: none), CIC

    /** The favourites of this CIC (or of the operator). */
    public List<Favorite> getAllFavorites() {
        // Filters the shared cache by this instance's cicId into a new list, so changing the
        // result does not change the stored favourites.
        List<Favorite> list = new ArrayList<>();
        for (Favorite favorite : favorites())
            if (favorite.getCicId() == cicId)
                list.add(favorite);
        return list;
    }

    public boolean isFavorite(int originZoneId, int destinationZoneId) {
        return find(originZoneId, destinationZoneId, null, cicId) != null;
    }

    public boolean isFavorite(int originZoneId, int destinationZoneId, String lineCode) {
        return find(originZoneId, destinationZoneId, lineCode, cicId) != null;
    }

    public boolean isFavorite(String companyLineId) {
        // A favourite with only a line uses -1 for both zones.
        return find(-1, -1, companyLineId, cicId) != null;
    }

    public void createFavorite(int originZoneId, int destinationZoneId) {
        add(originZoneId, destinationZoneId, null, cicId);
    }

    public void createFavorite(int originZoneId, int destinationZoneId, String lineCode) {
        add(originZoneId, destinationZoneId, lineCode, cicId);
    }

    /**
     * This overload and its deleteFavorite twin take the CIC from the caller, so they can add or
     * remove another CIC's favourite.
     */
    public void createFavorite(int originZoneId, int destinationZoneId, int cicId) {
        add(originZoneId, destinationZoneId, null, cicId);
    }

    public void createFavorite(String companyLineId) {
        add(-1, -1, companyLineId, cicId);
    }

    public void deleteFavorite(int originZoneId, int destinationZoneId) {
        remove(originZoneId, destinationZoneId, null, cicId);
    }

    public void deleteFavorite(int originZoneId, int destinationZoneId, String lineCode) {
        remove(originZoneId, destinationZoneId, lineCode, cicId);
    }

    public void deleteFavorite(int originZoneId, int destinationZoneId, int cicId) {
        remove(originZoneId, destinationZoneId, null, cicId);
    }

    public void deleteFavorite(String companyLineId) {
        remove(-1, -1, companyLineId, cicId);
    }

    /** Writes the favourites to the phone. */
    public void saveSavedFavorites() {
        // Writes the whole cache, favourites of all CICs together, to the top-level file.
        write(new File(BusCore.getInstance().getFilesDir(), FAVORITES), gson.toJson(favorites()));
    }

    /**
     * Drops this CIC's favourites whose zones or line are no longer in the network (when there is
     * a network).
     */
    public void checkFavorites() {
        // An empty stop list means no network yet; without this check every favourite would look
        // stale and be dropped.
        if (getAllStops().isEmpty())
            return;
        List<Favorite> gone = new ArrayList<>();
        for (Favorite favorite : getAllFavorites()) {
            if ((favorite.getOriginZoneId() != -1 && getOperatorZoneByID(favorite.getOriginZoneId()) == null)
                    || (favorite.getDestinationZoneId() != -1 && getOperatorZoneByID(favorite.getDestinationZoneId()) == null)
                    || (favorite.getIdCompanyLine() != null && getLineByCode(favorite.getIdCompanyLine()) == null))
                gone.add(favorite);
        }
        // The entries in gone come from this CIC only, so other CICs' favourites stay in the
        // shared cache.
        favorites().removeAll(gone);
        saveSavedFavorites();
    }

    private List<Favorite> favorites() {
        if (favorites == null) {
            String json = read(new File(BusCore.getInstance().getFilesDir(), FAVORITES));
            // A missing file gives an empty list. The parsed list is kept and changed in place
            // from then on.
            favorites = json == null ? new ArrayList<>()
                    : gson.fromJson(json, new TypeToken<List<Favorite>>() {}.getType());
        }
        return favorites;
    }

    /**
     * Matches all four keys; the line code is passed through line(), so null and empty both match
     * a stored null.
     */
    private Favorite find(int originZoneId, int destinationZoneId, String lineCode, int cicId) {
        for (Favorite favorite : favorites())
            if (favorite.getOriginZoneId() == originZoneId && favorite.getDestinationZoneId() == destinationZoneId
                    && Objects.equals(favorite.getIdCompanyLine(), line(lineCode)) && favorite.getCicId() == cicId)
                return favorite;
        return null;
    }

    private void add(int originZoneId, int destinationZoneId, String lineCode, int cicId) {
        // A duplicate adds nothing and writes nothing, so creating the same favourite twice stores
        // one entry.
        if (find(originZoneId, destinationZoneId, lineCode, cicId) == null) {
            favorites().add(new Favorite(originZoneId, destinationZoneId, line(lineCode), cicId));
            saveSavedFavorites();
        }
    }

    /** An empty line code is no line. */
    private static String line(String lineCode) {
        return lineCode == null || lineCode.isEmpty() ? null : lineCode;
    }

    private void remove(int originZoneId, int destinationZoneId, String lineCode, int cicId) {
        // When nothing matches, find returns null and remove(null) leaves a list without null
        // entries unchanged, but the file is still rewritten.
        favorites().remove(find(originZoneId, destinationZoneId, lineCode, cicId));
        saveSavedFavorites();
    }

    // ---- notifications: the server's, and the app's own (id -1, no date)

    /** Newest first; limit -1 for all. */
    public List<BNotification> getAllNotifications(int limit) {
        List<BNotification> list = notifications();
        // Sorts by date string, newest first, so dates must order correctly as text. The app's own
        // notification has no date, compares as an empty string and ends up last.
        Collections.sort(list, (a, b) -> date(b).compareTo(date(a)));
        // Example: limit 5 with 8 notifications returns a copy of the first 5; limit -1, or limit
        // 3 with 3 kept, returns the whole list.
        return limit < 0 || list.size() <= limit ? list : new ArrayList<>(list.subList(0, limit));
    }

    /** Keeps a notification not kept yet (by id). */
    public void createNotification(BNotification notification) {
        List<BNotification> list = notifications();
        // Compared by id only, so a later notification with an id already kept is ignored.
        if (findNotification(list, notification.getId()) == null) {
            list.add(notification);
            saveNotifications(list);
        }
    }

    public void markNotificationsAsSeen(List<BNotification> seen) {
        List<BNotification> list = notifications();
        for (BNotification notification : seen)
            findNotification(list, notification.getId()).setSeen(true);
        // The list is read from disk on every call, so the change lasts only because it is written
        // back here.
        saveNotifications(list);
    }

    public boolean hasUnseenNotifications() {
        for (BNotification notification : notifications())
            if (!notification.isSeen())
                return true;
        return false;
    }

    /** Puts the app's own notification in the current language. */
    public void updateDefaultNotification() {
        List<BNotification> list = notifications();
        // notifications() always adds the id -1 entry, so old is present here, and its seen flag
        // carries over to the rebuilt one.
        BNotification old = findNotification(list, -1);
        list.remove(old);
        list.add(defaultNotification(old.isSeen()));
        saveNotifications(list);
    }

    /** The kept notifications, with the app's own one. */
    private List<BNotification> notifications() {
        String json = read(new File(BusCore.getInstance().getFilesDir(), NOTIFICATIONS));
        List<BNotification> list = json == null ? new ArrayList<>()
                : gson.fromJson(json, new TypeToken<List<BNotification>>() {}.getType());
        // The app's own notification is added in memory only; it reaches the file with the next
        // save.
        if (findNotification(list, -1) == null)
            list.add(defaultNotification(false));
        return list;
    }

    private void saveNotifications(List<BNotification> list) {
        write(new File(BusCore.getInstance().getFilesDir(), NOTIFICATIONS), gson.toJson(list));
    }

    private static BNotification findNotification(List<BNotification> list, int id) {
        for (BNotification notification : list)
            if (notification.getId() == id)
                return notification;
        return null;
    }

    private static String date(BNotification notification) {
        // A missing date becomes an empty string, so the sort never compares null.
        return notification.getDateString() == null ? "" : notification.getDateString();
    }

    private static BNotification defaultNotification(boolean seen) {
        Context context = BusCore.getInstance();
        String language = SPManger.getLanguage();
        if (language != null) {
            // Copies the configuration so the app's own resources keep their locale; the string is
            // read through a separate context in the saved language.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(new Locale(language));
            context = context.createConfigurationContext(configuration);
        }
        // Built as JSON and run through Gson, so BNotification is filled by its JSON names id,
        // notification and seen.
        JsonObject json = new JsonObject();
        json.addProperty("id", -1);
        json.addProperty("notification", context.getString(R.string.default_notification));
        json.addProperty("seen", seen);
        return gson.fromJson(json, BNotification.class);
    }

    // ---- files

    private File file(String name) {
        // Creates the folder on each call if needed, so every per-network path is ready to write.
        // Example: cicId 12 gives the folder cic_12.
        File folder = new File(BusCore.getInstance().getFilesDir(), cicId == -1 ? "main" : "cic_" + cicId);
        folder.mkdirs();
        return new File(folder, name);
    }

    private static String read(File file) {
        if (!file.exists())
            return null;
        // The buffer is sized from the file length and filled by readFully, which throws if the
        // file turns out shorter when read.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            // A failed read throws an unchecked exception; null is returned only for a missing
            // file.
            throw new RuntimeException(e);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) {
        // FileOutputStream truncates the file, so each write replaces its whole content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
