package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a new worker thread, then onPostExecute on the main thread. Results pass
 * between the two through the subclass's own fields. After cancel() onPostExecute is not called;
 * a doInBackground already running is left to finish.
 */
public abstract class BackgroundTask {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    /**
     * The activity is not kept: onPostExecute is posted to the main looper.
     */
    public BackgroundTask(Activity activity) {
    }

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute();
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }
}
