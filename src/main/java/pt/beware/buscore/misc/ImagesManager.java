/*
 * Downloads operator logos and CIC images from the server URL in resources into an "images" folder
 * under the app's files dir, and decodes them back into bitmaps by file name. The two save methods
 * gather the non-null paths and pass them to save, which fetches them one by one on an io thread.
 * loadImage reads only local files, so it returns null for anything not yet downloaded. The last
 * path segment alone names the file, so paths ending in the same name share one file.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Operator;

/**
 * Operator logos and CIC images: downloaded from the server (its URL + the image's path) into
 * the app's "images" folder, named by the last part of the path, and read back from there.
 */
public class ImagesManager {

    /**
     * One client for all downloads, so connections are reused across calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface SaveImageCallback {
        void onSuccess();

        void onError();
    }

    public static void saveCICImages(List<CIC> cics, SaveImageCallback callback) {
        List<String> paths = new ArrayList<>();
        for (CIC cic : cics)
            if (cic.getImageURL() != null)
                paths.add(cic.getImageURL());
        // An empty list still runs save, and the callback gets onSuccess with nothing downloaded.
        save(paths, callback);
    }

    public static void saveImages(List<Operator> operators, SaveImageCallback callback) {
        List<String> paths = new ArrayList<>();
        for (Operator operator : operators)
            if (operator.getOperatorLogoURL() != null)
                paths.add(operator.getOperatorLogoURL());
        save(paths, callback);
    }

    /** null when the CIC has no image saved. */
    public static Bitmap loadImage(CIC cic) {
        return cic.getImageURL() == null ? null : loadImage(fileName(cic.getImageURL()));
    }

    /** null when no image of that name is saved. */
    public static Bitmap loadImage(String fileName) {
        File file = new File(folder(), fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Downloads on an io thread; the callback runs on the main thread (onError at the first failure). */
    private static void save(List<String> paths, SaveImageCallback callback) {
        // The server URL and the folder are read on the calling thread, before the background work
        // starts.
        Context context = BusCore.getInstance();
        String server = context.getString(R.string.server_url);
        File folder = folder();
        Completable.fromAction(() -> {
            for (String path : paths) {
                // The path is appended to the server string as it stands, e.g. "images/op1.png"
                // goes straight after the server URL; try-with-resources closes each response.
                try (Response response = client.newCall(new Request.Builder().url(server + path).build()).execute()) {
                    // A non-success status ends the loop: later paths are not fetched and the
                    // callback gets onError, while files already written stay.
                    if (!response.isSuccessful())
                        throw new IOException(response.code() + " " + path);
                    try (FileOutputStream out = new FileOutputStream(new File(folder, fileName(path)))) {
                        // The body is read fully into memory, then written over any file of the
                        // same name.
                        out.write(response.body().bytes());
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, e -> callback.onError());
    }

    private static File folder() {
        File folder = new File(BusCore.getInstance().getFilesDir(), "images");
        // Makes sure the folder exists before any read or write; on an existing folder mkdirs
        // changes nothing.
        folder.mkdirs();
        return folder;
    }

    /** "images/op1.png" -> "op1.png" (as SearchResultsActivity names operator logos). */
    private static String fileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is kept, e.g. "op1.png" stays
        // "op1.png".
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
