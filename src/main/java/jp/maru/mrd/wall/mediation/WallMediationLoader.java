/*
 * Downloads a weighted list of wall providers from the ad server in the background. On request, it
 * opens one of them, picked at random in proportion to its weight. startLoading runs once per
 * instance, and its worker thread retries the fetch and parses each line into a WallEntry. That
 * thread also has GameFeat activated on the caller's Handler thread whenever that provider
 * appears, then hands the list and the weight total to didFinishedStartTask. showWall reads that
 * shared state under the same lock and returns false until a positive weight total has arrived.
 */
package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.maru.mrd.IconLoader;
import jp.maru.mrd.astawall.MrdAstaWallActivity;

public class WallMediationLoader {
    private static final String PROVIDER_AST = "ast";
    private static final String PROVIDER_GAMEFEAT = "gamefeat";
    private static final String PROVIDER_APPLIPROMOTION = "applipromotion";

    private final String _mediaCode;
    private boolean _isStarted;
    final String _urlString;
    /**
     * Sum of all entry weights. It stays 0 until loading finishes, which keeps showWall returning
     * false.
     */
    private int _maxWeightPosition;
    private ArrayList<WallEntry> _entries;
    /**
     * Set on the Handler's thread after a successful GameFeat activation and null otherwise;
     * showWall skips GameFeat entries while it is null.
     */
    GamefeatController _gfController;
    private Random random = new Random();

    public WallMediationLoader(String mediaCode) {
        _isStarted = false;
        _maxWeightPosition = 0;
        _entries = new ArrayList<WallEntry>();
        if (!IconLoader.isValidMediaCode(mediaCode)) {
            throw new IllegalArgumentException("Incorrect mediaCode was given " + mediaCode);
        }
        _mediaCode = mediaCode;
        _urlString = Config.BASE_URL_ + String.format("mediation/%s/a", _mediaCode);
    }

    /**
     * Returns false without a second load if loading has already started. The flag is never reset,
     * so a loader fetches its list only once, even when that fetch gives up.
     */
    public synchronized boolean startLoading(final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must be not null.");
        }
        if (_isStarted == true) {
            return false;
        }
        _isStarted = true;

        // UIスレッドを開放するため、読み込みは別スレッドで行う
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                ArrayList<WallEntry> entries = new ArrayList<WallEntry>();
                int position = 0;

                InputStreamReader in = null;
                HttpURLConnection httpConn = null;
                char charBuff[] = new char[512];

                URL url;
                try {
                    url = new URL(_urlString);
                } catch (MalformedURLException e) {
                    // Returns without calling didFinishedStartTask, which leaves the entry list
                    // empty.
                    StringBuilder errorMsg = new StringBuilder()
                        .append("This URL is invalid. [url: ").append(_urlString).append("]");
                    return;
                }

                // Retries without limit on non-200 responses and IOExceptions. The loop ends only
                // on success, interruption or any other exception.
                long retryWaitMs = 0;
                for (double tryCnt = 0;; tryCnt++) {
                    try {
                        // The first try runs at once because the wait starts at 0.
                        Thread.sleep(retryWaitMs);

                        httpConn = (HttpURLConnection) url.openConnection();

                        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            in = new InputStreamReader(httpConn.getInputStream());

                            int offset = 0;
                            StringBuilder builder = new StringBuilder();
                            while (-1 != (offset = in.read(charBuff))) {
                                builder.append(charBuff, 0, offset);
                            }

                            // "\n" 区切りで一行ずつ読み込む
                            String[] lines = builder.toString().split("\n");
                            int numLines = lines.length;
                            for (int pos = 0; pos < numLines; pos++) {
                                String line = lines[pos];
                                if (Config.LOG_LEVEL_ > 0) {
                                    StringBuilder errorMsg = new StringBuilder()
                                        .append("line = ").append(line);
                                }

                                // A malformed line throws from WallEntry. The exception reaches
                                // the generic catch below, which stops loading and keeps the
                                // entries parsed before that line.
                                WallEntry entry = new WallEntry(line);

                                if (entry.getProviderName().equals(PROVIDER_GAMEFEAT)) {
                                    try {
                                        Class.forName("jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController");
                                        // Activation works with the Activity, so it is posted to
                                        // the Handler instead of running on this worker thread.
                                        // Each gamefeat line posts its own activation, and each
                                        // one replaces _gfController.
                                        Runnable handlerTask = new Runnable() {
                                            public void run() {
                                                _gfController = new GamefeatController();
                                                if (_gfController.activate(activity) == false) {
                                                    _gfController = null;
                                                }
                                            }
                                        };
                                        handler.post(handlerTask);
                                    } catch (ClassNotFoundException e) {
                                        // Nothing to do.
                                    }
                                }

                                // position ends up as the total weight; for example, ast with
                                // weight 3 and gamefeat with weight 1 give 4.
                                position += entry.getWeight();
                                entries.add(entry);
                            }

                            // タスクが成功しました。ループを抜けます。
                            break;
                        } else {
                            if (Config.LOG_LEVEL_ > 0) {
                                StringBuilder errorMsg = new StringBuilder()
                                    .append("cannot receive mediation setting file. [url: ").append(_urlString).append("]");
                            }

                            if (retryWaitMs <= 5 * 60 * 1000 /* 5min */) {
                                // Exponential backoff: after the first failure the wait is 1 s,
                                // then 2 s, 4 s and so on. The wait stops changing once it exceeds
                                // five minutes, which happens at 512 s after the tenth failure.
                                retryWaitMs = (int) Math.pow(2, tryCnt) * 1000;
                            }
                        }
                    } catch (InterruptedException e) {
                        // Stop retrying and keep the entries read so far.
                        break;
                    } catch (IOException e) {
                        // Network errors are logged and then retried with the same backoff as a
                        // bad status code.
                        WallMediationLoader.this._handleException(e);

                        if (retryWaitMs <= 5 * 60 * 1000 /* 5min */) {
                            retryWaitMs = (int) Math.pow(2, tryCnt) * 1000;
                        }
                    } catch (Exception e) {
                        // Any other failure, such as a malformed line, ends the loop, and the
                        // entries parsed up to that point are still delivered.
                        WallMediationLoader.this._handleException(e);
                        break;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                StringBuilder errorMsg = new StringBuilder()
                                    .append(e.getStackTrace());
                            }
                        }
                        // Closes the connection of this try, with its error stream.
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }
                }

                // Notify to the outer scope
                WallMediationLoader.this.didFinishedStartTask(entries, position);
            }
        };

        // Each call creates a fresh single-thread executor. shutdown lets the queued task finish
        // and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(runnable);
        // The thread ends once the load is done.
        executor.shutdown();
        return true;
    }

    final void _handleException(Exception e) {
        StringBuilder errorMsg = new StringBuilder()
            .append("Exception on load:").append(_urlString).append(" ;")
            .append(e.getMessage());

        if (Config.LOG_LEVEL_ > 0) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list and the total together under the instance lock, so showWall never sees a
     * total that does not match its list.
     */
    final synchronized void didFinishedStartTask(final ArrayList<WallEntry> entries, final int maxWeightPosition) {
        _entries = entries;
        _maxWeightPosition = maxWeightPosition;
    }

    public synchronized Boolean showWall(Activity activity) {
        if (_isStarted == false) {
            return false;
        }
        if (activity == null) {
            throw new IllegalArgumentException("Activity must be not null.");
        }
        // Zero until loading completes, and also when every weight is 0.
        if (_maxWeightPosition <= 0) {
            return false;
        }

        int position = 0;
        // Weighted pick: randomInt falls in 0 to total-1, and the first entry whose running weight
        // sum exceeds it wins. With ast 3 and gamefeat 1, draws 0 to 2 open the Asta wall and draw
        // 3 opens GameFeat. Entries of weight 0 are never picked.
        int randomInt = random.nextInt(_maxWeightPosition);
        for (WallEntry entry : _entries) {
            position += entry.getWeight();

            String providerName = entry.getProviderName();
            if (randomInt < position) {
                if (providerName.equals(PROVIDER_AST)) {
                    Intent intent = new Intent(activity, MrdAstaWallActivity.class);
                    intent.putExtra("id", _mediaCode);
                    activity.startActivity(intent);
                } else if (providerName.equals(PROVIDER_GAMEFEAT)) {
                    if (_gfController != null) {
                        _gfController.showWall(activity, entry.getParam(0));
                    }
                } else if (providerName.equals(PROVIDER_APPLIPROMOTION)) {
                    // The entry's first param holds the HTML that WallWebViewActivity renders.
                    Intent intent = new Intent(activity, WallWebViewActivity.class);
                    intent.putExtra("html", entry.getParam(0));
                    activity.startActivity(intent);
                }
                // Returns true once an entry is picked. This holds even when GameFeat never
                // activated, or when the provider name matches none of the branches and nothing is
                // shown.
                return true;
            }
        }
        return false;
    }
}
