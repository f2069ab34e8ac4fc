package pt.beware.buscore.services;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import pt.beware.buscore.domain.BNotification;

import static pt.beware.buscore.services.BusServices.GSON;

/** Push notifications: the app's push settings, its registration, and the operator's notifications. */
public class NotificationServices {

    /** apiKey, databaseUrl, senderId and projectId of the app's push project; empty when the server has none. */
    public Single<Map<String, String>> getNotificationConfiguration(String customerID, String appID, String platform, int versionCode) {
        return Single.fromCallable(() -> GSON.fromJson(BusServices.get("notifications/config", "customer", customerID, "app", appID,
                "platform", platform, "version", versionCode), new TypeToken<Map<String, String>>() {}.getType()));
    }

    /** Registers the phone's push registration id; emits the server's registration. */
    public Single<String> registerNotificationsService(String registrationId, String customerID, String appID, int versionCode) {
        return Single.fromCallable(() -> BusServices.send("POST", "notifications/register", "registrationId", registrationId,
                "customerID", customerID, "appID", appID, "versionCode", versionCode));
    }

    public Single<List<BNotification>> getNotifications(String appID, String customerID) {
        return Single.fromCallable(() -> GSON.fromJson(BusServices.get("notifications", "app", appID, "customer", customerID),
                new TypeToken<List<BNotification>>() {}.getType()));
    }
}
