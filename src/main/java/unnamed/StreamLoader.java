/*
 * Downloads a video's stream on the calling thread into a temporary file in the cache folder. Only
 * when the whole body has been read is it renamed to its final name, recorded in the video's
 * stored row and broadcast. The single instance holds the application context. Two volatile fields
 * let another thread stop a copy: setRunning(false) clears running, and a newer cache call
 * replaces currentJob. The read loop checks both before every chunk.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.video.floatingtube2.object.VideoObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies the playing video's stream to PlayCacher on external storage, the folder
 * YoutubeApi.checkLocalVideo looks in. One copy runs at a time: starting another or
 * setRunning(false) stops the running one.
 */
public class StreamLoader {
    /**
     * Created lazily under the class lock in getInstance. Later calls ignore their context
     * argument.
     */
    private static StreamLoader instance;

    private Context context;
    private volatile boolean running = false;
    /**
     * The copy that may go on; a newer cache call replaces it, which stops the older loop.
     */
    private volatile Object currentJob;

    private StreamLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StreamLoader getInstance(Context context) {
        if (instance == null) {
            instance = new StreamLoader(context);
        }
        return instance;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Blocking. Reports progress with "…update.seekbar" ("percen") about every 1 %; on success
     * stores the file in the video's row and sends "…download.video.success" ("urlLocal").
     */
    public void cache(VideoObject video) {
        // Prefers the high-quality URL and falls back to the low one when the high one is null or
        // empty.
        String url = !TextUtils.isEmpty(video.getHighUrl()) ? video.getHighUrl() : video.getLowUrl();
        // A fresh object marks this call. Comparing it by reference lets an older loop see that a
        // newer call has taken over.
        Object job = new Object();
        currentJob = job;
        // Also clears any earlier setRunning(false), so a stopped loader runs again on the next
        // call.
        running = true;

        File mediaDir = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/PlayCacher/");
        File mediaFile = new File(mediaDir.getAbsolutePath() + "/"
                + video.getVideoId() + ".mp4");
        File tempFile = null;

        boolean complete = false;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            mediaDir.mkdirs();
            // The temp file lands in the same folder as the final file, so the later rename stays
            // within one directory. A partial download never sits under the final .mp4 name.
            tempFile = File.createTempFile(video.getVideoId() + ".mp4.", ".tmp", mediaDir);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getContentLength gives -1 when the length is unknown. In that case total is not
            // positive, so no progress is broadcast, but the copy still runs.
            long total = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int lastPercent = 0;
            int read;
            while (running && currentJob == job && (read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                loaded += read;
                if (total > 0) {
                    // The product is computed in long arithmetic, so large files do not overflow.
                    // For example, total 2,000,000 and loaded 41,000 give 2. A broadcast goes out
                    // only when this whole percent rises, so there is about one per percent.
                    int percent = (int) (loaded * 100 / total);
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        Intent intent = new Intent("com.float.usd.action.it.update.seekbar");
                        intent.putExtra("percen", percent);
                        context.sendBroadcast(intent);
                    }
                }
            }
            // Reaching the end of the stream is not enough. If the loop stopped because running
            // was cleared or a newer job took over, complete stays false. An exception also leaves
            // it false.
            complete = running && currentJob == job;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // When createTempFile threw, tempFile is null but complete is false, so renameTo is not
        // reached. A failed rename falls through to deleting the temp file.
        if (complete && tempFile.renameTo(mediaFile)) {
            video.setFilePath(mediaFile.getAbsolutePath());
            video.setDownloadState(1);
            new FavoriteStore(context).update(video);
            Intent intent = new Intent("com.float.usd.action.it.download.video.success");
            intent.putExtra("urlLocal", mediaFile.getAbsolutePath());
            context.sendBroadcast(intent);
        } else if (tempFile != null) {
            tempFile.delete();
        }
    }
}
