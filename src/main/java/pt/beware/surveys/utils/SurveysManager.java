/*
 * Keeps the last fetched survey list in memory and tracks which surveys are hidden; all server
 * calls go through BusServices and Gson. updateList replaces the whole list on success, and
 * getSurveyItem looks in that list first before falling back to a single-survey request. A survey
 * is blocked either for the life of the process, in blockedForNow, or lastingly as a boolean keyed
 * by survey id in the "Surveys" shared preferences. isSurveyBlocked checks both.
 */
package pt.beware.surveys.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import pt.beware.buscore.BusCore;
import pt.beware.buscore.services.BusServices;
import pt.beware.surveys.domain.SurveyItem;

import static pt.beware.buscore.services.BusServices.GSON;

/**
 * The operator's surveys. "No" blocks a survey for good (kept in SharedPreferences); "Later"
 * blocks it until the app starts again.
 */
public class SurveysManager {

    /**
     * Volatile because updateList writes it on the main thread while getSurveyItem may read it on
     * an io thread. The list is always swapped whole, never changed in place.
     */
    private static volatile List<SurveyItem> surveyItems = new ArrayList<>();
    /**
     * Survey ids hidden until the process ends; nothing here writes them to storage.
     */
    private static final Set<String> blockedForNow = new HashSet<>();

    /** Fetches the surveys in the background; the callbacks run on the main thread. */
    public static void updateList(Runnable onSuccess, Runnable onError) {
        // The anonymous TypeToken subclass keeps the List<SurveyItem> element type, which erasure
        // would lose with a plain List.class.
        Single.fromCallable(() -> GSON.<List<SurveyItem>>fromJson(BusServices.get("surveys"), new TypeToken<List<SurveyItem>>() {}.getType()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    surveyItems = list;
                    onSuccess.run();
                }, e -> onError.run());
    }

    public static Iterable<SurveyItem> getSurveyItems() {
        return surveyItems;
    }

    /** The survey from the list, or from the server when the list does not have it. */
    public static Single<SurveyItem> getSurveyItem(String id) {
        return Single.fromCallable(() -> {
            // A linear scan by id. Before the first successful updateList the list is empty, so
            // every lookup goes to the server.
            for (SurveyItem item : surveyItems)
                if (item.getId().equals(id))
                    return item;
            // The fetched survey is not added to the list, so asking for it again makes another
            // request.
            return GSON.fromJson(BusServices.get("surveys/" + id), SurveyItem.class);
        });
    }

    public static boolean isSurveyBlocked(SurveyItem item) {
        // The in-memory set is checked first. The preference defaults to false for ids that were
        // never stored.
        return blockedForNow.contains(item.getId()) || preferences().getBoolean(item.getId(), false);
    }

    public static void blockSurvey(SurveyItem item, boolean permanently) {
        if (permanently)
            preferences().edit().putBoolean(item.getId(), true).apply();
        else
            blockedForNow.add(item.getId());
    }

    /** Sends the answers (question id to the option chosen) of a user (-1 for none). */
    public static Completable sendAnswers(String surveyId, int userId, Map<String, String> answers) {
        // Nothing is sent until the Completable is subscribed; the action body is the part that
        // subscribeOn moves to the io thread.
        return Completable.fromAction(() -> BusServices.send("POST", "surveys/" + surveyId + "/answers", "userId", userId, "answers", answers));
    }

    private static SharedPreferences preferences() {
        return BusCore.getInstance().getSharedPreferences("Surveys", Context.MODE_PRIVATE);
    }
}
