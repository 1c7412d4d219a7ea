/*
 * Application subclass that owns process-wide state. onCreate builds three executors and a
 * reference-data cache, and installs a crash handler that writes stack traces into the tracking
 * database. It holds back service setup until the user has unlocked the device. After initServices
 * runs, two timers drive the rest: a one-shot after three seconds starts tracking, and a
 * ten-second repeating tick calls runPeriodicTasks, which schedules cleanup, uploads, news and GPS
 * heartbeats by tick number. Activity lifecycle callbacks count started activities to tell
 * foreground from background, keep a weak reference to the resumed activity, and switch the GPS
 * tracker between navigation, foreground, background or stopped.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    static boolean                 isRunning	     = false;
    static boolean                 isAppReady        = false;
    /**
     * Set to true by the three-second startup timer. Until then, onActivityStarted tries tracking
     * only on the first foreground start.
     */
    private boolean                startupDelayPassed;
    static int		           imageWidth;
    private static ExecutorService threadPool;
    private static ExecutorService singleExecutor;
    private static ThreadPoolExecutor serialExecutor;
    private static MyApplication   instance          = null;
    static long                    lastUpdateTime    = 0;
    /**
     * Messages queued by addLogMessage from any thread and drained by flushLogMessages. Both
     * methods touch the list only inside synchronized(logBuffer).
     */
    private static final List<String> logBuffer       = new ArrayList<>();
    private static ReferenceDataCache appState;


    static String               logText          = "";
    static long                 lastExchangeTime = 0;
    /**
     * Held weakly so a closed activity can still be collected, and volatile because the timer
     * thread reads it. It is set on every resume and cleared on pause only if it still points at
     * the pausing activity, so an older activity's pause does not erase a newer resume.
     */
    private static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);


    static String               lastMessage      = "";
    static String               lastError        = "";
    /**
     * Number of activities between onStart and onStop. Zero means none is visible.
     */
    private int                 startedActivityCount = 0;
    /**
     * Recorded at each stop. A stop caused by a configuration change, such as rotation, does not
     * switch the app to background, and the matching restart does not count as a fresh foreground
     * entry.
     */
    private boolean             isChangingConfig    = false;

    
    /**
     * Read from the timer thread as well as the main thread. It is true from the first start that
     * is not a configuration change until the last such stop.
     */
    private static boolean      isInForeground = false;
    static boolean              isFirstLaunch    = true;

    static boolean              pendingRefresh      = false;
    static String               currentItemId    = "";
    static String               currentFilter    = "";

    enum DateRange {Undefined, CurrentDay, CurrentWeek, CurrentMonth, Days7, Days30, BeginOfDay, EndOfDay, BeginOfWeek, EndOfWeek, BeginOfMonth, EndOfMonth}

    static ArrayList<String>     pendingLogLines  = new ArrayList<>();

    static String               statusText       = "";
    static boolean              exchangeDone     = false;

    enum ClientStatus {Undefined, DemoData, CreatedOnPDA, CreatedInCenter, ExportedToCenter, ExportedAndExistingInCenter}

    enum MessageKind {News, Testing}

    /**
     * Called every ten seconds with a counter starting at 1, so tick 6 is one minute and tick % 12
     * == 0 is every two minutes. Example: at tick 12 in foreground it checks auto-exchange,
     * uploads crash and debug reports if the network is up, requests news (12 % 6 == 0) and sends
     * a GPS heartbeat (12 % 3 == 0).
     */
    private void runPeriodicTasks(int tick) {
        // Returns before everything else, GPS heartbeats included, while the settings screen is
        // showing in the foreground.
        if (isInForeground && getCurrentActivity() instanceof PrefsActivity) {
            return;
        }
        if (isInForeground) {
            // Авто-выгрузка — только в Foreground
            autoExchangeIfDue();
            // First tick only: trims old tracking records and removes log rows older than seven
            // days.
            if (tick == 1) {
                TrackingDatabase.deleteOldRecords();
                Database.executeSql("DELETE FROM `fr_log` WHERE `date` < date('now', '-7 day')");
            }

            // Crash and debug reports go out at ten seconds, at one minute, then every two
            // minutes, and only while a network is available.
            if ((tick == 1 || tick == 6 || tick % 12 == 0) && AppUtils.isNetworkAvailable()) {
                TrackerSync.startCrashUpload();
                TrackerSync.startDebugUpload();
            }
        }
        // GPS heartbeat (tick = 10 сек):
        // - Background: раз в 5 минут (tick % 30)
        // - Foreground: каждые 30 сек + немедленно при tick == 2
        int gpsHeartbeatInterval = isInForeground ? 3 : 30;
        // Needs both the licensed GPS feature and the user's tracker switch. tick 2 gives one
        // heartbeat twenty seconds after start in either mode.
        if ((tick == 2 || tick % gpsHeartbeatInterval == 0) && AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS) && AppSettings.GpsSettings.gpsTrackerOn) {
            TrackerSync.startTrackersUpload();
        }
        // Runs once, thirty seconds after start, whether the app is in foreground or background.
        if (tick == 3) {

            // Если последняя использованная версия старше 534 — отправка принудительная
            boolean forceOnUpdate = AppSettings.getIntPref("LastVersion", 0) < 534;
            AppSettings.LicenseManager.checkStatistics(forceOnUpdate);
        }
        // News is requested at forty seconds, then every minute, while in foreground.
        if (isInForeground && (tick == 4 || tick % 6 == 0)) {
            AppHelper.requestNews(false, null);
        }
        // With the Logging preference on, each foreground tick stores the location permission
        // states in settings, plus a timestamp whenever GPS is enabled. The notification
        // permission is checked only on API 33 and later, where it exists.
        if (isInForeground  && AppSettings.getBooleanPref("Logging", false)) {
            if(AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
                AppSettings.putBoolean2("Log_PermissionAccessFineLocation",       AppUtils.hasPermission("android.permission.ACCESS_FINE_LOCATION"));
                AppSettings.putBoolean2("Log_PermissionAccessCoarseLocation",     AppUtils.hasPermission("android.permission.ACCESS_COARSE_LOCATION"));
                AppSettings.putBoolean2("Log_PermissionAccessBackgroundLocation", AppUtils.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION"));
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    AppSettings.putBoolean2("Log_PermissionAccessPostNotifications", AppUtils.hasPermission("android.permission.POST_NOTIFICATIONS"));
                }
                if(GPSTracker.LocationState.isGpsEnabled()) {
                    AppSettings.putString2("Log_LastestGeolocationActivity", AppUtils.nowSqlFormatted(false));
                }
            }
        }
    }


    /**
     * Returns an empty string when tracking started or nothing needed doing, and a message when it
     * could not start. If GPS use is not allowed, the tracker service is stopped. A missing
     * permission gives the localized text, and a background app gives a fixed text.
     */
    public static String startForegroundTracking() {
        // GPS недоступен — гарантируем, что трекер остановлен.
        if (!AppSettings.canUseGpsMap()) {
            getInstance().stopService(
                new Intent(getInstance(), GPSTracker.class));
            return "";
        }
        // Already running — nothing to do
        if (GPSTracker.running) {
            return "";
        }

        // Нет разрешения — вернём текст ошибки
        if (!GPSTracker.hasLocationPermission()) {
            return getInstance().getString(R.string.NoPermissionToUseGeolocation);
        }

        // We are not in foreground — do not start FGS from here.
        if (!isInForeground) {
            return "App is background; skip FGS start";
        }

        // App is in foreground → start tracker as FGS
        Intent serviceIntent = new Intent(getInstance(), GPSTracker.class);
        serviceIntent.setAction("ua.calvemex.at.gps.SET_MODE");
        serviceIntent.putExtra("tracking_mode", GPSTracker.TrackingMode.FOREGROUND);
        try {
            // A failed start is logged, and the method still returns an empty string.
            ContextCompat.startForegroundService(getInstance(), serviceIntent);
        } catch (Exception e) {
            AppUtils.logError(e.getMessage(),"f1ca5686-a81c-4027-a271-75143d7e6c4f");
        }
        return "";
    }

    /**
     * Created in onCreate before it is installed, so defaultHandler is the handler that was in
     * place before. Each crash is first saved, then passed on to that handler.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;
        public CrashHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Собираем полный стектрейс в строку
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String stackTrace = sw.toString();
            pw.close();
            // Пишем в crashes
            saveCrashReport(stackTrace);
            // Передаём системе — пусть показывает стандартный диалог "приложение остановлено"
            defaultHandler.uncaughtException(thread, throwable); // стандартное завершение
        }
        /**
         * Writes one row with a fresh random uuid into the crashes table of the tracking database,
         * with the stack trace cut to 5000 characters. Any failure is swallowed so the chained
         * handler still runs.
         */
        private void saveCrashReport(String stackTrace) {
            stackTrace = AppUtils.truncate(stackTrace, 5000);
            try {
                AbstractMap<String, Object> crashFields = new LinkedHashMap<>();
                crashFields.put("uuid", java.util.UUID.randomUUID().toString());
                crashFields.put("date", "#datetime('now', 'localtime')");
                crashFields.put("version", AppUtils.getAppVersion());
                crashFields.put("build", "2026-05-26 13:33:02");
                crashFields.put("catch", 0);
                crashFields.put("log", AppUtils.escapeSql(stackTrace));
                String sql = AppUtils.buildInsertSql("crashes", crashFields, false);
                TrackingDatabase.database.execSQL(sql);
            } catch (Exception ignored) {
                // Если не смогли — ничего сделать не можем, но крашимся спокойно
            }
        }
    }

    /**
     * Keeps the context behind a weak reference. Each init call replaces the single static
     * instance.
     */
    public static class AppContextHolder {
        private final WeakReference<Context> appContext;
        private static AppContextHolder instance;

        private AppContextHolder(Context context) {
            this.appContext = new WeakReference<>(context);
        }

        public static void init(Context applicationContext) {
            instance = new AppContextHolder(applicationContext);
        }
    }


    private static boolean isMapActivity(Activity a) {
        return a instanceof MapActivity;
    }


    /**
     * Sends SET_MODE to a tracker that is already running. It does nothing when GPS use is not
     * allowed or the tracker is stopped, so it never starts the tracker itself. Start failures are
     * ignored.
     */
    private static void setTrackingMode(GPSTracker.TrackingMode mode) {
        if (!AppSettings.canUseGpsMap()) {
            return;
        }
        if (!GPSTracker.running) {
            return;
        }
        Context ctx = getInstance().getApplicationContext();
        Intent i = new Intent(ctx, GPSTracker.class);
        i.setAction("ua.calvemex.at.gps.SET_MODE");
        i.putExtra("tracking_mode", mode);
        try{
            ctx.startService(i);
        } catch (Exception e) {
        }
    }

    public static ReferenceDataCache getAppState() {
        return appState;
    }
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
    public static ThreadPoolExecutor getSerialExecutor() {
        return serialExecutor;
    }
    public static ExecutorService getSingleExecutor() {
        return singleExecutor;
    }
    public static MyApplication getInstance() {
        return instance;
    }
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Executors and the cache are created first, so the static getters return them once
        // onCreate has run.
        appState         = new ReferenceDataCache();
        threadPool       = Executors.newFixedThreadPool(5);
        singleExecutor   = Executors.newSingleThreadExecutor();
        // One worker with an unbounded queue, so tasks run one at a time in the order they were
        // submitted.
        serialExecutor   = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
        registerActivityLifecycleCallbacks(this);
        // Assigned before initializeApp because the initialization and tracking helpers call
        // getInstance().
        instance = this;
        logText = "";
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        // Credential-protected storage is unavailable until the user first unlocks after boot, so
        // initialization waits for ACTION_USER_UNLOCKED. The receiver initializes once and then
        // unregisters itself.
        if (um != null && !um.isUserUnlocked()) {
            // Пользователь ещё не разблокировал устройство — ждём broadcast.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                        initializeApp(MyApplication.this);
                        unregisterReceiver(this);
                    }
                }
            }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        } else {
            // Всё ещё можно стартовать обычно
            initializeApp(this);
        }
    }

    /**
     * Старт всей базовой инфраструктуры: настройки, БД, периодики, лиценз.
     */
    private void initServices() {
        // Order matters: settings come first, the tracking database provides the active uuid for
        // Database, and the license check uses both.
        new AppSettings();
        AppSettings.init(this);
        new TrackingDatabase();
        new Database(TrackingDatabase.getActiveUuid(true));
        AppSettings.LicenseManager.checkLicense(false);
        AppContextHolder.init(this);
        // One-shot after three seconds: marks the startup delay as passed, so later activity
        // starts also call ensureTracking, then tries to start tracking.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                setStartupDelayPassed(MyApplication.this, true);
                ensureTracking();  // GPS старт через 3 секунды после инициализации
            }
        }, 3000);
        // The counter lives in a one-element array because the anonymous TimerTask can only
        // capture effectively final locals. A Timer runs its tasks on its own background thread,
        // so runPeriodicTasks runs off the main thread.
        final int[] tick = {0};
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                tick[0]++;
                runPeriodicTasks(tick[0]);
            }
        }, 10_000, 10_000);
    }

    /**
     * The message returned by startForegroundTracking is dropped here.
     */
    public static void ensureTracking() {
        if (AppSettings.canUseGpsMap()) {
            startForegroundTracking();
        }
    }

    public static void addLogMessage(String msg) {
        synchronized (logBuffer) {
            // Null and empty messages are dropped.
            if (!TextUtils.isEmpty(msg)) {
                logBuffer.add(msg);
            }
        }
    }

    /**
     * The interval setting is in minutes: 30 gives 1,800,000 ms, so with LastAutoExchange at 10:00
     * a sync starts on the first foreground tick after 10:30. Demo licences and an interval of 0
     * never sync.
     */
    private void autoExchangeIfDue() {
        // Не запускаем в демо-версии
        if (AppSettings.LicenseManager.isDemo()) {
            return;
        }
        if (AppSettings.ExchangeSettings.autoExchangeInterval == 0) {
            return;
        }
        long intervalMs = AppSettings.ExchangeSettings.autoExchangeInterval * 60L * 1000L;
        long lastExchange = AppSettings.getLongPref("LastAutoExchange", 0);
        long now = System.currentTimeMillis();
        if (now > lastExchange + intervalMs) {
            AppHelper.startBackgroundSync(this);
        }
    }

    /**
     * Shows each buffered message as a popup on the given activity when isError is true, or as a
     * warning otherwise, then empties the buffer. The lock is held throughout, so messages added
     * meanwhile wait for the next flush.
     */
    public static void flushLogMessages(Activity activity, boolean isError) {
        synchronized (logBuffer) {
            for (String msg : logBuffer) {
                if (isError) {
                    AppUtils.showPopup(activity, "", msg, null);
                }
                else {
                    AppUtils.showWarning(msg, true);
                }
            }
            logBuffer.clear();
        }
    }

    static void initializeApp(MyApplication application) {
        application.initServices();
    }

    static void setStartupDelayPassed(MyApplication application, boolean value) {
        application.startupDelayPassed = value;
    }

    /**
     * Acts only in debug mode with lines pending. It clears pendingLogLines and logText, then
     * starts a debug upload.
     */
    public static void flushPendingLog() {
        if (!AppSettings.isDebugMode()) {
            return;
        }
        if (!pendingLogLines.isEmpty()) {
            String logString = "";
            for (String line : pendingLogLines) {
                logString += line + "\n";
            }
            pendingLogLines.clear();
            logText = "";
            TrackerSync.startDebugUpload();
        }
    }

    /**
     * Cleared whenever the app enters the foreground in onActivityStarted.
     */
    private boolean keepAlive;
    public boolean isKeepAlive() {
        return keepAlive;
    }
    public void setKeepAlive(boolean alive) {
        keepAlive = alive;
    }
    public boolean isInForeground() {
        return isInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // The first start that is not a configuration change marks the app as foreground and tries
        // tracking. After the startup delay every start tries again, and startForegroundTracking
        // returns early once GPSTracker.running is set.
        startedActivityCount++;

        if (startedActivityCount == 1 && !isChangingConfig) {
            isInForeground = true;
            setKeepAlive(false);
            ensureTracking();
        }
        if (startupDelayPassed) {
            ensureTracking();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // The map screen gets NAVIGATION mode and any other screen FOREGROUND. setTrackingMode
        // ignores this while the tracker is not running.
        setTrackingMode(isMapActivity(activity) ? GPSTracker.TrackingMode.NAVIGATION : GPSTracker.TrackingMode.FOREGROUND);
    }
    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity.get() == activity) currentActivity.clear();
    }
    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        isChangingConfig = activity.isChangingConfigurations();

        // When the last visible activity stops for a reason other than a configuration change, the
        // app becomes background. The tracker switches to BACKGROUND mode if background tracking
        // is enabled; otherwise it is sent a stop action, and start failures are ignored.
        if (startedActivityCount == 0 && !isChangingConfig) {
            isInForeground = false;

            if (AppSettings.GpsSettings.backgroundGpsTracker) {
                setTrackingMode(GPSTracker.TrackingMode.BACKGROUND);
            } else {
                Intent i = new Intent(getInstance(), GPSTracker.class);
                i.setAction("GPSTracker.ACTION_STOP");
                try {
                    getInstance().startService(i);
                } catch (Exception e) {
                }
            }
        }
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

}
