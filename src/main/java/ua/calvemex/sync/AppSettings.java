/*
 * Keeps the app's settings in static fields, filled from a private SharedPreferences file and from
 * a key/value `settings` table in the current database, and works out the licence state that gates
 * optional modules. init opens the preferences and calls loadAllSettings, which fills the display,
 * exchange, scanner, GPS and rule fields; the typed get, put and remove helpers return their
 * default or do nothing while prefs is still null. LicenseManager checks a stored key against
 * digests built from a device id, falls back to fetching one from the site on a worker thread, and
 * reports the result through a LiveData; activation then decides which addon features are enabled.
 * Statistics are sent on a single executor no more often than a server-given interval, and the
 * reply can delete the key or move the next send date. ClockCheck compares wall-clock and
 * elapsed-time deltas between calls to detect a changed clock or time zone.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.base.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppSettings {

    private static boolean initialized = false;

    private static boolean loaded = true; // true - демо-режим (ключ не подтвержден)
    /**
     * Null until init runs; every helper that checks it falls back to its default, so reads made
     * before init see defaults rather than stored values.
     */
    static SharedPreferences prefs;

    /**
     * Reset to false by checkLicense on each license check; sendStatistics reports it to the
     * server as "wk" only when true.
     */
    public static boolean workMode = false;

    /**
     * Reads every row of the current database's settings table into a map of key to value. A null
     * cursor gives an empty map, a key repeated across rows keeps the last row read, and the
     * finally block closes the cursor even if reading throws.
     */
    public static HashMap<String, String> loadSettingsFromDb() {
        Cursor cursor = Database.rawQuery("SELECT * FROM `settings`");
        HashMap<String, String> settings = new HashMap<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    settings.put(AppUtils.getCursorString(cursor, "key"), AppUtils.getCursorString(cursor, "value"));
                }
            } finally {
                cursor.close();
            }
        }
        return settings;
    }

    /**
     * Before init this returns def. SharedPreferences throws ClassCastException when the stored
     * value has another type; that is logged and answered with def as well, so a mistyped key
     * never reaches the caller as an exception.
     */
    public static boolean getBooleanPref(String name, boolean def) {
        if (prefs == null)
            return def;

        try {
            return prefs.getBoolean(name, def);
        } catch (Exception e) {
            AppUtils.logError(e.toString() ,"1f163cc6-4af8-4c62-894a-3dd5a5aa8a64");
            return def;
        }
    }

    /**
     * Reads a float preference and widens it to double for the caller, with the same null and
     * exception fallbacks as the boolean getter.
     */
    public static double getFloatPref(String name, float def) {
        if (prefs == null)
            return def;

        try {
            return prefs.getFloat(name, def);
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "5633cbd3-f40e-4d72-a8d4-08b5a81c8dff");
            return def;
        }
    }
    
    public static int getIntPref(String name, int def) {
        if (prefs == null)
            return def;

        try {
            return prefs.getInt(name,  def);
        }
        catch (Exception e){
            AppUtils.logError(e.toString(), "f55838f6-9e76-4ac2-93bc-cea31e41fb59");
            return def;
        }
    }

    /**
     * checkStatistics reads the Next send date through here; the default 0 is the epoch, so a
     * device that has never sent statistics is always due.
     */
    public static long getLongPref(String name, long def) {
        if (prefs == null)
            return def;

        try {
            return prefs.getLong(name,  def);
        }
        catch (Exception e){
            AppUtils.logError(e.toString(), "a59bae8b-b036-45ce-a712-55ac45a591a5");
            return def;
        }
    }

    // Дополнительные модули
    enum Feature {GPS, PICTURES, DESCRIPTIONS, SCANCODES, MULTI_SETTINGS_DB, STORES, PRINTER, RETAIL, FISCAL}

    /**
     * Filled only by loadFeatures and left empty in demo or Pro, because isFeatureEnabled answers
     * true for those without consulting the list.
     */
    private static ArrayList<Feature> enabledFeatures = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers see what later loadFeatures calls
     * change.
     */
    static ArrayList getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * True means demo. setLoaded(false) is called only after verifyKey accepts a key, and
     * deleteKey sets it back to true.
     */
    static boolean isLoaded() {
        return loaded;
    }

    static void setLoaded(boolean value) {
        loaded = value;
    }

    public static class LicenseManager {

        enum LicensingVersion{NEW, OLD};

        /**
         * Null until the first isNewLicensing call, which caches the decision here and also saves
         * it as the LicensingVersion pref.
         */
        private static LicensingVersion licensingVersion = null;

        enum LicenseType {UNDEFINED, INCORRECT, FOREVER, TRIAL, SUBSCRIPTION}

        /**
         * Written as a side effect of verifyKey. It stays UNDEFINED until a verification happens
         * and becomes INCORRECT after a key of 32 or more characters that matches no variant; a
         * shorter or null key leaves it unchanged.
         */
        static LicenseType licenseType = LicenseType.UNDEFINED;

        /**
         * Written with postValue from worker threads and the main thread. clearKeyMessage uses
         * setValue, which LiveData only allows on the main thread.
         */
        private static androidx.lifecycle.MutableLiveData<String> keyLiveData = new androidx.lifecycle.MutableLiveData<>();

        /**
         * Set at the end of every checkLicense call, before the online request that call may have
         * started has finished, so later non-forced calls return immediately.
         */
        public static boolean checked = false;

        /**
         * Gives "Key" under new licensing, otherwise the 8-character key base ("AT" plus six
         * device-id characters). hasOldLicenseData looks for exactly that name pattern.
         */
        public static String getKeyPrefName() {
            return isNewLicensing() ? "Key" : getKeyBase();
        }

        /**
         * Returns the size in bytes of the installed APK file as decimal text, or an empty string
         * after logging any failure.
         */
        private static String getApkSize() {
            try {
                ApplicationInfo ai = MyApplication.getInstance().getPackageManager().getApplicationInfo(MyApplication.getInstance().getPackageName(), 0);
                return String.valueOf(new File(ai.publicSourceDir).length());
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "4ea2ba94-e8a1-11e8-9f32-f2801f1b9fd1");
                return "";
            }
        }

        /**
         * Builds the title as the app version plus " demo", " Pro" or " Standard", then " Trial"
         * when the last verified key was a trial. licenseType is checked separately from the demo
         * state, so a demo title can still end in " Trial".
         */
        public static String getAppTitle() {
            String result = AppUtils.getAppVersion();
            if (LicenseManager.isDemo()) {
                result += " demo";
            } else {
                if (pro)
                    result += " Pro";
                else
                    result += " Standard";
            }
            if (licenseType == LicenseType.TRIAL) {
                result += " Trial";
            }
            return result;
        }

        /**
         * Set only by verifyKey: true on a PRO-prefixed match, false on an ST-prefixed match.
         * deleteKey leaves it as it is.
         */
        static boolean pro = false;

        public static boolean isDemo() {
            return AppSettings.isLoaded();
        }

        /**
         * Decides in this order: the in-memory cache, then the persisted "new"/"old" pref, then
         * detection. Detection saves its answer to the pref, so later calls never detect again
         * while that pref exists.
         */
        public static boolean isNewLicensing() {
            // Для устройств, которые уже лицензировали, будет использоваться старое лицензирование, а для остальных - новое
            if (licensingVersion != null) {
                return licensingVersion == LicensingVersion.NEW;
            } else {
                String sLicensingVersion = AppSettings.getStringPref("LicensingVersion", "");

                if (sLicensingVersion.equals("new")) {
                    licensingVersion = LicensingVersion.NEW;
                    return true;
                } else if (sLicensingVersion.equals("old")) {
                    licensingVersion = LicensingVersion.OLD;
                    return false;
                } else {
                    // Devices with no old-format key data in prefs are moved to new licensing.
                    boolean result = !hasOldLicenseData();
                    if(result) {
                        licensingVersion = LicensingVersion.NEW;
                        AppSettings.putString2("LicensingVersion", "new");
                    } else {
                        licensingVersion = LicensingVersion.OLD;
                        AppSettings.putString2("LicensingVersion", "old");
                    }

                    return result;
                }
            }
        }

        public static boolean isWorkVersion() {
            return AppSettings.getBooleanPref("WorkVersion", false);
        }

        public static boolean isTrialOrSubscription() {
            return LicenseManager.licenseType == LicenseType.TRIAL
                    || LicenseManager.licenseType == LicenseType.SUBSCRIPTION;
        }

        /**
         * Runs on the main looper. It verifies again because verifyKey also sets pro and
         * licenseType. On success it activates the key and appends the activation text; the error
         * line is added only when the app was licensed before and the key was not deleted by the
         * server. The trimmed text is posted, which is empty when neither branch applies.
         */
        private static void showKeyResult(String message, String key, boolean isWorkVersion, boolean oldKeyDeleted) {
            if (verifyKey(key)) {
                AppSettings.setLoaded(false);
                // Вывод сообщений
                message += "\n" + MyApplication.getInstance().getString(R.string.KeyObtainedFromTheSite) + "\n" +
                        LicenseManager.activateKey(key);
            } else if (isWorkVersion && !oldKeyDeleted)
                message += "\n" + MyApplication.getInstance().getString(R.string.ErrorKeyObtainedFromTheSite);
            keyLiveData.postValue(message.trim());
        }

        /**
         * Runs on the thread pool. The ping skips the key request when the site cannot be reached.
         * The finally block posts the result even if requestKey throws; that exception then ends
         * up in the Future that submit returned.
         */
        private static void checkKeyOnline(boolean isWorkVersion, boolean oldKeyDeleted) {
            String key = "";
            try {
                if(HttpRequest.ping(AppUtils.getSiteUrl())) {
                    key = requestKey();
                }
            } finally {
                // The lambda needs an effectively final copy of the reassigned local.
                String finalKey = key;
                new Handler(Looper.getMainLooper()).post(() -> showKeyResult("", finalKey, isWorkVersion, oldKeyDeleted));
            }
        }

        /**
         * Runs on the main looper after a background key refresh. A valid, unexpired key is
         * stored, the TVE flag is cleared, and a log line is added. Any other outcome marks the
         * trial or subscription as expired and opens RequestKeyActivity.
         */
        private static void showKeyStatus(String key, Context context) {
            if (verifyKey(key)) {
                // The key must be stored before the expiry check, because getKeyExpiryMillis
                // parses the stored pref, not this argument.
                AppSettings.putString2(getKeyPrefName(), key);

                // FOREVER keys never count as expired. A trial or subscription key whose layout
                // fails to parse gets expiry 0, so it counts as expired.
                boolean isExpired = isTrialOrSubscription() &&  System.currentTimeMillis() > getKeyExpiryMillis();
                if (!isExpired) {
                    AppSettings.removePref("TVE");
                    MyApplication.addLogMessage(MyApplication.getInstance().getString(R.string.KeyObtainedFromTheSite));
                    return;
                }
            }

            // The persisted TVE flag makes recheckTrialExpiry refresh again on later calls, even
            // when the clock no longer says the key has expired.
            AppSettings.putBoolean2("TVE", true);
            // Picks the toast text from licenseType, or an empty string for other types. An empty
            // key does not change licenseType in verifyKey, so the text follows the type from the
            // previous verification.
            AppUtils.showLongInfoToast(licenseType==LicenseType.TRIAL?MyApplication.getInstance().getString(R.string.TrialExpired):
                            licenseType==LicenseType.SUBSCRIPTION?MyApplication.getInstance().getString(R.string.SubscriptionExpired):"",
                    true);
            Intent intent = new Intent(context, RequestKeyActivity.class);
            MyApplication.isRunning = true;
            context.startActivity(intent);
        }

        /**
         * Unlike checkKeyOnline, this swallows any exception from requestKey. The key then stays
         * empty, and showKeyStatus treats the licence as expired.
         */
        private static void checkKeyAndNotify(Context context) {
            String key = "";
            try {
                key = requestKey();
            } catch (Exception ignored) {
            } finally {
                String finalKey = key;
                new Handler(Looper.getMainLooper()).post(() -> showKeyStatus(finalKey, context));
            }
        }

        /**
         * No-op callback posted to the main looper when sendStatistics finishes.
         */
        private static void onEmptyResult() {
        }

        /**
         * Runs on the single executor. It builds the statistics JSON, adds device details, POSTs
         * it as UTF-8 JSON and applies the server's reply. Every exception, including a
         * JSONException rethrown as RuntimeException, is swallowed by the outer catch, so a failed
         * send only means no reply is applied.
         */
        private static void sendStatistics(boolean forceSend) {
            try {
                JSONObject json = buildStatJson(forceSend);
                // Устройство
                try {
                    json.put("os", Build.VERSION.RELEASE);
                    json.put("brand", Build.BRAND);
                    json.put("model", Build.MODEL);
                    json.put("size", LicenseManager.getApkSize());
                    json.put("ds", MyApplication.currentFilter);
                    json.put("dtime", LicenseManager.getBuildTime());
                    json.put("locale", Resources.getSystem().getConfiguration().getLocales().get(0).toString());
                    json.put("aid", getDeviceAndroidId());
                    // The export mode is sent only when non-zero. The pref is removed once the
                    // server answers with a "next" interval.
                    int exportMode = AppSettings.getIntPref("EM", 0);
                    if (exportMode != 0) {
                        json.put("export_mode", exportMode);
                    }
                    // Adds "nolic" only for a demo install that has been a work version and has no
                    // "dm" flag.
                    if(isDemo() && !AppSettings.getBooleanPref("dm", false) && isWorkVersion()) json.put("nolic", false);
                    if(AppSettings.workMode) json.put("wk", true);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }


                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                // Statistics go to the secure site URL, while the reachability ping in requestKey
                // uses the plain site URL.
                HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(AppUtils.getSecureSiteUrl() + "/api/stat.php", "POST");
                options.bodyBytes = json.toString().getBytes(StandardCharsets.UTF_8);


                final HttpRequest.HttpResult result = HttpRequest.executeJson(options);
                try {
                    options.bodyBytes = json.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                // A reply counts only when the HTTP call succeeded and its JSON "status" is true.
                if (result.success && JsonUtils.getBooleanByPath(result.json, "status")) {
                    // Обновление флага защиты
                    if (result.json.has("next")) {
                        // Next is written only for a licensed install or a non-empty
                        // currentFilter. A demo install without a filter keeps its old Next and is
                        // due again on every checkStatistics call.
                        if (!LicenseManager.isDemo() || !MyApplication.currentFilter.isEmpty()) {
                            int nextDays = JsonUtils.getIntByPath(result.json, "next");
                            // The server interval is capped at 30 days; for example "next": 45
                            // gives 30.
                            nextDays = Math.min(nextDays, 30);
                            Date date = new Date();
                            // The 1000L literal keeps the product in long arithmetic: 30 days is
                            // 2,592,000,000 ms, which is more than the int maximum of
                            // 2,147,483,647.
                            Date next = new Date(date.getTime() + 1000L * 60 * 60 * 24 * nextDays);
                            AppSettings.putLong2("Next", next.getTime());

                            // A successful contact clears the DeliveryMotion and WarningKeyDeleted
                            // flags.
                            applyProtect(false);
                        }

                        AppSettings.removePref("EM");
                    }

                    // An explicit "protect": true deletes the key through applyProtect, even after
                    // the clearing done for "next" above.
                    if (result.json.has("protect")) {
                        boolean protect = JsonUtils.getBooleanByPath(result.json, "protect");
                        applyProtect(protect);
                    }

                    // "dkeys" true deletes the key and addon prefs and sets the warning flags that
                    // checkLicense reads.
                    if (JsonUtils.getBooleanByPath(result.json, "dkeys")) {
                        deleteKey(false);
                    }

                    // The server minimum version code is mirrored: stored when present, removed
                    // when absent.
                    if (result.json.has("minimum_version_code")) {
                        AppSettings.putInt2("minimum_version_code", JsonUtils.getIntByPath(result.json, "minimum_version_code"));
                    } else {
                        AppSettings.removePref("minimum_version_code");
                    }

                    MyApplication.addLogMessage("");
                }
            } catch (Exception ignored) {
            } finally {
                // Posted from finally, so it runs after every attempt, failed or not.
                new Handler(Looper.getMainLooper()).post(() -> onEmptyResult());
            }
        }

        /**
         * Rebuilds the addon list. In demo or Pro it stays empty. Otherwise a feature is added
         * only when its stored addon key equals the digest expected for this device.
         */
        public static void loadFeatures() {
            enabledFeatures.clear();
            if(isDemo() || pro)
                return;

            for (Feature feature : Feature.values()) {
                if (isAddonKeyValid(feature, AppSettings.getStringPref(getAddonPrefName(feature), "")))
                    enabledFeatures.add(feature);
            }
        }

        /**
         * Does nothing for a demo install with IsEnLocale set. Otherwise the send is queued only
         * when forced or when the saved Next time is not in the future.
         */
        public static void checkStatistics(boolean forceSend) {
            if(isDemo() && AppSettings.getBooleanPref("IsEnLocale", false))
                return;

            // Дата следующей отправки статистики
            Date nextSendDate = new Date(AppSettings.getLongPref("Next", 0L));
            // Сравнение с сегодняшней датой
            Date currentDate = new Date(System.currentTimeMillis());
            // compareTo is positive when Next lies after now, which means the send is not yet due.
            if(!forceSend && nextSendDate.compareTo(currentDate) > 0)
                return;

            // Written before the send is queued, so it is stored even when the send later fails.
            AppSettings.putInt2("LastVersion", 534);

            // The single executor runs queued sends one after another, never in parallel.
            MyApplication.getSingleExecutor().submit(() -> sendStatistics(forceSend));
        }

        /**
         * Applies server-pushed settings, each an object with a name and a value, choosing the
         * typed editor call from the JSON value's runtime type. Values of any other type, such as
         * null, arrays or objects, are skipped. prefs must be non-null here.
         */
        private static void applySettingsFromJson(JSONArray arrayJson) {
            try {
                SharedPreferences.Editor editor = prefs.edit();

                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject settingJson = arrayJson.getJSONObject(i);
                    String key = settingJson.getString("name");
                    Object value = settingJson.get("value");
                    if (value instanceof Integer) {
                        editor.putInt(key, (int) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (float) value);
                    } else if (value instanceof Double) {
                        // Doubles are stored as floats, so precision beyond float is lost; for
                        // example 0.1 is stored as the nearest float.
                        editor.putFloat(key, (float) (double) value);
                    } else if (value instanceof String) {
                        editor.putString(key, value.toString());
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (boolean) value);
                    }
                }

                // One apply after the loop: a JSONException part-way through jumps past it, so
                // none of the batch is written. apply updates the in-memory prefs at once, so the
                // reload below already sees the new values.
                editor.apply();
            } catch (JSONException ignored) {
            }

            // Reloads all cached fields, even when parsing failed.
            AppSettings.loadAllSettings();
        }

        /**
         * true deletes the key and sets the warning flags. false clears those two flags and leaves
         * the key in place.
         */
        public static void applyProtect(boolean isProtect) {
            if (isProtect) {
                deleteKey(false);
            } else {
                AppSettings.removePref("DeliveryMotion");
                AppSettings.removePref("WarningKeyDeleted");
            }
        }

        /**
         * An addon key is valid when it equals the hex digest of the feature name followed by the
         * key base. For example, GPS with key base "ATABCDEF" is checked against the digest of
         * "GPSATABCDEF". An empty key is never valid.
         */
        private static boolean isAddonKeyValid(Feature feature, String key) {
            if (!TextUtils.isEmpty(key)) {
                String verificationKey = AppUtils.toHexDigest(feature.name() + LicenseManager.getKeyBase());
                if (key.equals(verificationKey)) {
                    return true;
                }

            }

            return false;
        }

        /**
         * Only the first 32 characters of the key are compared, so a longer timed key passes on
         * its hash part alone. Each candidate is the hex digest of a type prefix, the device id
         * and an optional suffix, tried in order ST, PRO, STTR, PROTR, STSUB, PROSUB. The first
         * match sets pro and licenseType.
         */
        public static boolean verifyKey(String key) {
            if (key != null && key.length() >= 8*4) {
                key = key.substring(0, 8*4);
                // When the cached operation setting equals "CHANGE_MK", the key base is appended
                // to every candidate. operation is loaded by loadAllSettings, so results depend on
                // settings having been loaded.
                String suffix = AppSettings.operation.equals("CHANGE_MK") ? LicenseManager.getKeyBase() : "";
                String deviceId = LicenseManager.getDeviceId();
                if (key.equals(AppUtils.toHexDigest("ST" + deviceId + suffix))) {
                    pro = false;
                    licenseType = LicenseType.FOREVER;
                    return true;
                }

                if (key.equals(AppUtils.toHexDigest("PRO" + deviceId + suffix))) {
                    pro = true;
                    licenseType = LicenseType.FOREVER;
                    return true;
                }

                if (key.equals(AppUtils.toHexDigest("STTR" + deviceId + suffix))) {
                    pro = false;
                    licenseType = LicenseType.TRIAL;
                    return true;
                }

                if (key.equals(AppUtils.toHexDigest("PROTR" + deviceId + suffix))) {
                    pro = true;
                    licenseType = LicenseType.TRIAL;
                    return true;
                }

                if (key.equals(AppUtils.toHexDigest("STSUB" + deviceId + suffix))) {
                    pro = false;
                    licenseType = LicenseType.SUBSCRIPTION;
                    return true;
                }

                if (key.equals(AppUtils.toHexDigest("PROSUB" + deviceId + suffix))) {
                    pro = true;
                    licenseType = LicenseType.SUBSCRIPTION;
                    return true;
                }

                // Reached only when the key had at least 32 characters and matched no candidate.
                licenseType = LicenseType.INCORRECT;
            }

            return false;
        }

        /**
         * Verifies the stored key and activates it at once, or queues an online fetch. A key
         * flagged as deleted by the server is ignored and the install is treated as a work
         * version, so the online result reports an error if no new key arrives.
         */
        public static void checkLicense(boolean force) {
            if(!force && checked)
                return;

            boolean oldKeyDeleted = AppSettings.getBooleanPref("WarningKeyDeleted", false);
            boolean isWorkVersion = LicenseManager.isWorkVersion() || oldKeyDeleted;
            AppSettings.workMode = false;

            String key = oldKeyDeleted ? "" : AppSettings.getStringPref(getKeyPrefName(), "");
            if (!key.isEmpty()) {
                String prevAndroidId = AppSettings.getStringPref("LastAid", "");
                // A key saved under a different Android id than the current one is deleted with
                // the warning flags set, so a key is not carried to another device.
                if (!prevAndroidId.isEmpty() && !prevAndroidId.equals(getDeviceAndroidId())) {
                    deleteKey(false);
                    key = "";
                }
            }

            boolean keyVerified = verifyKey(key);
            if (keyVerified) {
                AppSettings.setLoaded(false);
                // Activation returns either an empty string or a message; the leading newline is
                // trimmed away before posting.
                key = "\n" + LicenseManager.activateKey(key);
                keyLiveData.postValue(key.trim());
            } else {
                boolean finalIsWorkVersion = isWorkVersion;

                MyApplication.getThreadPool().submit(() -> checkKeyOnline(finalIsWorkVersion, oldKeyDeleted));
            }

            checked = true;
        }

        /**
         * Only for trial or subscription keys: when the expiry has passed or an earlier check set
         * the TVE flag, a fresh key is fetched on the thread pool and showKeyStatus decides the
         * outcome.
         */
        public static void recheckTrialExpiry(Context context) {
            if (!isTrialOrSubscription()) return;
            boolean tve = AppSettings.getBooleanPref("TVE", false);
            if (tve || System.currentTimeMillis() > getKeyExpiryMillis()) {
                MyApplication.getThreadPool().submit(() -> checkKeyAndNotify(context));
            }
        }

        public static void clearKeyMessage() {
            keyLiveData.setValue(null);
        }

        /**
         * Removes the key pref and all addon prefs and returns to demo. The key pref name is
         * computed at call time, so it follows the current licensing version.
         */
        public static void deleteKey(boolean isInstallation) {
            AppSettings.removePref(getKeyPrefName());
            AppSettings.setLoaded(true);
            // Аддоны
            for (Feature feature : Feature.values()) {
                AppSettings.removePref(getAddonPrefName(feature));
            }

            // Outside installation the warning flags are set. checkLicense then skips any stored
            // key, and sendStatistics or requestKey clear the flags again once the server is
            // satisfied.
            if (!isInstallation) {
                AppSettings.putBoolean2("DeliveryMotion", true);
                AppSettings.putBoolean2("WarningKeyDeleted", true);
            }
        }

        /**
         * Saves the key, the WorkVersion flag and the current Android id, then reloads addon
         * features. The first activation on a demo database also creates, activates and switches
         * to an empty database named "default", once only, guarded by CreatedEmptyDatabase.
         */
        private static String activateKey(String key) {
            AppSettings.putString2(getKeyPrefName(), key);
            AppSettings.putBoolean2("WorkVersion", true);
            AppSettings.putString2("LastAid", getDeviceAndroidId());

            loadFeatures();

            if (Database.isDemoMode() && !AppSettings.getBooleanPref("CreatedEmptyDatabase", false)) {
                String newKey = TrackingDatabase.saveDatabase("", "default");
                TrackingDatabase.setActive(newKey);
                TrackingDatabase.switchDatabase(newKey);
                AppSettings.putBoolean2("CreatedEmptyDatabase", true);
                return MyApplication.getInstance().getString(R.string.CreatedEmptyDatabase);
            }

            return "";
        }

        /**
         * RETAIL and FISCAL need AppUtils.isOwnDevice even in demo or Pro. Every other feature is
         * on in demo, in Pro, or when loadFeatures found a valid addon key.
         */
        public static boolean isFeatureEnabled(Feature feature) {
            if (feature == Feature.RETAIL && !AppUtils.isOwnDevice()) {
                return false;
            }

            if (feature == Feature.FISCAL && !AppUtils.isOwnDevice()) {
                return false;
            }

            return isDemo() || pro || enabledFeatures.contains(feature);
        }

        public static String getAddonPrefName(Feature feature) {
            return "Addon_" + feature.name();
        }

        /**
         * Joins the enabled features' names with commas, for example "GPS,PICTURES". The result is
         * empty in demo or Pro, where all features count as on anyway.
         */
        public static String getEnabledAddons() {
            if(isDemo() || pro)
                return "";

            StringBuilder result = new StringBuilder();
            for (Feature feature: Feature.values()) {
                if (isFeatureEnabled(feature)) {
                    if(!result.toString().isEmpty())
                        result.append(",");
                    result.append(feature);
                }
            }
            return result.toString();
        }

        /**
         * Reads the Settings.Secure Android id. It is used both as an input to the new-licensing
         * device id and as the LastAid value that detects a move to another device.
         */
        @SuppressLint("HardwareIds")
        public static String getDeviceAndroidId() {
            return Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * Builds the base statistics object. Failures are logged and the fields added so far are
         * still returned. The JSON name of the device id field comes from a string resource.
         */
        public static JSONObject buildStatJson(boolean forced) {
            JSONObject result = new JSONObject();

            try {
                result.put(MyApplication.getInstance().getString(R.string.device), getDeviceId());
                result.put("version", AppUtils.getAppVersion());
                // A license code that does not parse as an integer is sent as 0.
                result.put("type", AppUtils.parseIntOr(AppUtils.getLicenseCode(true),0));
                result.put("build", "2026-05-26 13:33:02");
                result.put("data_s", AppSettings.getDataSourceCode());
                result.put("sdk", Build.VERSION.SDK_INT);

                if (LicenseManager.licenseType == LicenseType.TRIAL)
                    result.put("trial_date", AppUtils.formatTimestamp(getKeyExpiryMillis(), true));
                // Подписки
                if (LicenseManager.licenseType == LicenseType.SUBSCRIPTION)
                    result.put("subscription", AppUtils.formatTimestamp(getKeyExpiryMillis(), true));
                // Аддоны
                String enabledAddons = getEnabledAddons();
                if (!enabledAddons.isEmpty())
                    result.put("addons", enabledAddons);


                // JSON mode and exchange version are reported only for licensed installs.
                if (!isDemo()) {
                    // JSON
                    boolean jsonMode = AppSettings.getBooleanPref("JsonMode", false);
                    result.put("json", jsonMode);
                    String exchVersion = AppSettings.getStringPref("ExchangeVersion", "");
                    result.put("exch", exchVersion);
                }

                if (forced)
                    result.put("force", true);
            } catch (Exception e) {
                AppUtils.logError(e.toString(),"76da1d79-26b8-4535-b2ab-bcb88d5e9f43");
            }
            return result;
        }

        // Ключ: 32 символа хэша, метка, время окончания (hex), перевернутая метка
        public static long getKeyExpiryMillis() {
            // Expects a 72-character key: 32 hash characters, a 16-character mark, 8 hex
            // characters of time and the mark reversed. Any other length gives 0.
            String key = AppSettings.getStringPref(getKeyPrefName(), "");
            int markLength = 16;
            if (key.length() != 32 + 8 * 3 + markLength)
                return 0;

            // The mark after the hash must equal the reversed trailing mark; for example "0123…"
            // at the front needs "…3210" at the end, otherwise 0 is returned.
            String fValue = key.substring(32, markLength + 32);
            String fEtalon = key.substring(key.length() - markLength);
            if (!fValue.equals(new StringBuffer(fEtalon).reverse().toString())) {
                return 0;
            }

            // The 8 characters between the two marks hold the expiry in seconds as hex.
            String timeValue = key.substring(32 + markLength, key.length() - markLength);
            long lTimestamp = 0;
            try {
                // Integer.parseInt accepts at most 7FFFFFFF for 8 hex digits; larger or malformed
                // text throws, and the timestamp stays 0. For example "0000003C" is 60 s, which
                // gives 60,000 ms.
                lTimestamp =  Integer.parseInt(timeValue, 16) * 1000L;
            } catch (Exception e) {

            }

            TimeZone timezone = TimeZone.getDefault();
            int timeOffset = timezone.getOffset(System.currentTimeMillis());
            // Takes the local offset in whole minutes and negates it: at UTC+2 the offset is
            // 7,200,000 ms, -7,200,000/1000/60 gives -120, and *60*1000 turns it back into
            // -7,200,000 ms, so two hours are subtracted.
            timeOffset = -timeOffset / 1000 / 60 * 60 * 1000;
            lTimestamp += timeOffset;

            // An expiry more than 100 days ahead is rejected as 0; the day count is truncated
            // toward zero.
            int daysDiff = (int)((lTimestamp - System.currentTimeMillis()) / 1000 / 60 / 60 / 24);
            if (daysDiff > 100)
                return 0;

            return lTimestamp;
        }

        /**
         * New licensing hashes the Android id plus the app name. Old licensing reverses the digest
         * of the MAC address without colons and appends the digest of the app name. Either result
         * is cut to at most 16 characters and upper-cased. If an exception occurs, the partial id
         * is returned without that step.
         */
        public static String getDeviceId() {
            String strId = "";
            String appName = MyApplication.getInstance().getString(R.string._app_name);

            try {
                if (isNewLicensing()) {
                    strId = getDeviceAndroidId() + appName;
                    strId = AppUtils.toHexDigest(strId);
                } else {
                    // The MAC address comes from the in-memory cache or the MAC pref, and is empty
                    // when neither is set.
                    String mac = LicenseManager.getMacAddress();
                    mac = mac.replace(":", "");

                    StringBuffer sbMac = new StringBuffer(AppUtils.toHexDigest(mac));
                    sbMac.reverse();
                    strId = sbMac + AppUtils.toHexDigest(appName);
                }
            } catch (Exception e) {
                return strId;
            }

            strId = strId.substring(0, Math.min(16, strId.length())).toUpperCase();


            return strId;
        }

        /**
         * Returns the Build.TIME value as decimal text, or an empty string if reading it throws.
         */
        private static String getBuildTime() {
            try {
                return String.valueOf(Build.TIME);
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Looks for an old-style key: a pref whose name starts with "AT", is 8 characters long
         * (the same shape as getKeyBase) and holds a value longer than 30 characters.
         */
        private static boolean hasOldLicenseData() {
            if (prefs == null) return false;

            // Проверка наличия данных старого лицензирования

            Map<String, ?> keys = prefs.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();

                if (key.indexOf("AT") == 0 && key.length() == 8) {
                    if(value.length() > 30)
                        return true;
                }
            }

            return false;
        }

        /**
         * Fetches a key for this device from the site. An unreachable site, a failed request or a
         * key that does not verify gives an empty string. A verified key first clears the warning
         * flags, then stores any addon keys and applies any pushed settings from the same reply.
         */
        public static String requestKey() {
            boolean initSuccess = HttpRequest.ping(AppUtils.getSiteUrl());
            if(!initSuccess)
                return "";

            HashMap<String, String> requestParameters = new HashMap<>();
            requestParameters.put("device", getDeviceId());
            requestParameters.put("version", AppUtils.getAppVersion());
            // The version code is sent as a fixed text value.
            requestParameters.put("version_code", "534");
            requestParameters.put("type", AppUtils.getLicenseCode(true));

            HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(AppUtils.getSecureSiteUrl() + "/api/get_key.php", "GET");
            options.query = requestParameters;

            final HttpRequest.HttpResult result = HttpRequest.executeJson(options);

            String key = "";
            if (result.success) {
                key = JsonUtils.getStringByPath(result.json, "key");
            }

            // result.json is read below only after verification, which needs a key of 32 or more
            // characters; such a key is taken only from a successful result.
            if (verifyKey(key)) {
                applyProtect(false);

                // Аддоны ключи
                if (result.json.has("addons")) {
                    try {
                        JSONArray addons = result.json.getJSONArray("addons");
                        for (int index = 0; index < addons.length(); index++) {
                            JSONObject addon = addons.getJSONObject(index);
                            String addonName = addon.getString("addon");
                            String addonKey = addon.getString("key");

                            for (Feature feature : Feature.values()) {
                                // Addon names are matched to Feature names ignoring case; an
                                // unknown addon name stores nothing.
                                if (feature.name().toUpperCase().equals(addonName.toUpperCase())) {
                                    AppSettings.putString2(getAddonPrefName(feature), addonKey);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // do nothing
                    }
                }

                // Рассылка настроек
                if (result.json.has("settings")) {
                    try {
                        JSONArray settings = result.json.getJSONArray("settings");
                        applySettingsFromJson(settings);
                    } catch (JSONException e) {
                        // do nothing
                    }
                }

                return key;
            }

            return "";
        }

        /**
         * Builds "AT" plus the first six device-id characters, for example "ATABCDEF", or an empty
         * string when there is no device id. A device id shorter than six characters makes
         * substring throw.
         */
        public static String getKeyBase() {
            String deviceId = getDeviceId();
            if (!deviceId.isEmpty())
                return "AT" + deviceId.substring(0, 6);
            else
                return "";
        }

        /**
         * Serves the cached value once set. Otherwise it returns the MAC pref and caches it only
         * when that pref is non-empty.
         */
        public static String getMacAddress() {
            if (!macAddress.isEmpty())
                return macAddress;

            String mac = AppSettings.getStringPref("MAC", "");
            if (!mac.isEmpty())
                macAddress = mac;

            return mac;
        }

        public static LiveData<String> getKeyLiveData() {
            return keyLiveData;
        }
    }

    /**
     * The put helpers use apply: the in-memory prefs change at once and the disk write happens
     * asynchronously. Before init they do nothing.
     */
    public static void putFloat2(String name, float value) {
        if (prefs == null)
            return;

        prefs.edit().putFloat(name, value).apply();
    }

    public static void putString2(String name, String value) {
        if (prefs == null)
            return;

        prefs.edit().putString(name, value).apply();
    }
    public static void putInt2(String name, int value) {
        if (prefs == null)
            return;

        prefs.edit().putInt(name, value).apply();
    }

    public static void putLong2(String name, long value) {
        if (prefs == null)
            return;

        prefs.edit().putLong(name, value).apply();
    }

    public static void putBoolean2(String name, boolean value) {
        if (prefs == null)
            return;

        prefs.edit().putBoolean(name, value).apply();
    }

    // Сохранение настройки в таблицу settings текущей базы
    public static void saveSettingToDb(String key, String value) {
        // Single quotes are doubled to fit inside the SQL string literal. String.valueOf turns a
        // null argument into the text "null".
        String safeKey = String.valueOf(key).replace("'", "''");
        String safeValue = String.valueOf(value).replace("'", "''");
        Database.executeSql("REPLACE INTO settings (key, value) VALUES('" + safeKey + "', '" + safeValue + "')");
    }

    // все настройки
    static boolean showCode, showDocumentNumber, showArticle, showPrice, showPriceGroup, showDept,
            showCompany, showDeliveryAddress, showShippingDate, highlightSaledProducts, showFastImages,
            showDocumentTotalWhenSelectingGoods, useDocumentTotal, useShippingDate, priceWithoutFactor,
            wrapDirectoryNames, useClients, usePartners, quickSearchFromBeginning, pressBackInDirectory,
            scrollDownInListDocs, showHints, hardScannerActive, scanQuantityFromRatio,
            displayDialogWhenScanning;

    static int countDaysHighlightSaled, previewImageSize;

    static boolean showDirProducts, showDirClients, showDirPartners;
    static boolean showMap, showReports, showDatabases, showHelp, showFiscal;
    static boolean mergeDocumentLines;
    static boolean showSelectDocumentBase;
    /**
     * operation also changes key verification: the value "CHANGE_MK" adds the key base to every
     * digest in verifyKey.
     */
    static String operation = "", defaultPriceType = "", defaultStore = "", baseCurrency = "";
    static String printCodeArticle = "";
    static String emailFileFormat = "";
    /**
     * Cache filled by getMacAddress from the MAC pref; empty means not yet loaded.
     */
    public static String macAddress = "";
    public static int settingsVersion = 1;

    static MyApplication.DateRange defaultPeriod;


    /**
     * The map is allowed when the GPS feature is on, the tracker is on or the current screen is
     * the map, the current screen is not the preferences screen, and the application is not in
     * keep-alive state.
     */
    public static boolean canUseGpsMap() {
        Activity currentActivity = MyApplication.getCurrentActivity();
        return LicenseManager.isFeatureEnabled(Feature.GPS)
                && (GpsSettings.gpsTrackerOn || currentActivity instanceof MapActivity)
                && !(currentActivity instanceof PrefsActivity)
                && !MyApplication.getInstance().isKeepAlive();
    }
    
    enum ScannerType {CAMERA, USB_HID, HARD_UNIVERSAL}
    /**
     * Kept as is when the ScannerType pref matches no known tag; CAMERA until a load sets it
     * otherwise.
     */
    static ScannerType scannerType = ScannerType.CAMERA;

    /**
     * Reads one value from the database settings table. An empty stored value cannot be told apart
     * from a missing row; both give defValue.
     */
    public static String getDbSetting(String name, String defValue) {
        String safeName = String.valueOf(name).replace("'", "''");
        String value = Database.queryString("value", "settings", "`key`='" + safeName + "'");
        return value.isEmpty() ? defValue : value;
    }

    public static boolean isDebugMode() {
        if (prefs == null)
            return false;

        return prefs.getBoolean("DebugMode", false);
    }

    static class GpsSettings {

        static boolean offerStartingGps;
        static boolean gpsTrackerOn;
        static String trackerHttpServer = "";
        static String trackerSecretKey = "";
        static boolean notBlockMap;
        static boolean useAlternativeNavProgram;
        static boolean refreshRoute;
        static boolean confirmClosingMap;
        static boolean backgroundGpsTracker;

        /**
         * Removes every per-mode GPS tuning pref, so the getters fall back to their defaults.
         */
        public static void resetGpsSettings() {
            AppSettings.removePref("GpsPriorityNavigation");
            AppSettings.removePref("GpsAccuracyMinTimeUpdatesNavigation");
            AppSettings.removePref("GpsAccuracyMinDistanceUpdatesNavigation");
            AppSettings.removePref("GpsAccuracyMaxAccuracyNavigation");

            AppSettings.removePref("GpsPriorityForegroundTracker");
            AppSettings.removePref("GpsAccuracyMinTimeUpdatesForeground");
            AppSettings.removePref("GpsAccuracyMinDistanceUpdatesForeground");
            AppSettings.removePref("GpsAccuracyMaxAccuracyForeground");

            AppSettings.removePref("GpsPriorityBackground");
            AppSettings.removePref("GpsAccuracyMinTimeUpdatesBackground");
            AppSettings.removePref("GpsAccuracyMinDistanceUpdatesBackground");
            AppSettings.removePref("GpsAccuracyMaxAccuracyBackground");
        }

        public static int getPriority(GPSTracker.TrackingMode trackingMode) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                return AppSettings.getIntPref("GpsPriorityNavigation", 100); // LocationRequest.PRIORITY_HIGH_ACCURACY
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                return AppSettings.getIntPref("GpsPriorityForegroundTracker", 102); // LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            else
                return AppSettings.getIntPref("GpsPriorityBackground", 102); // LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        public static void setPriority(GPSTracker.TrackingMode trackingMode, int priority) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                AppSettings.putInt2("GpsPriorityNavigation", priority);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                AppSettings.putInt2("GpsPriorityForegroundTracker", priority);
            else
                AppSettings.putInt2("GpsPriorityBackground", priority);
        }

        /**
         * Clamps the interval to at least 5000 ms: a stored 1000 gives 5000, while the per-mode
         * defaults are 5000, 20000 and 60000.
         */
        public static long getMinTime(GPSTracker.TrackingMode trackingMode) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                return Math.max(AppSettings.getIntPref("GpsAccuracyMinTimeUpdatesNavigation", 5000), 5000);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                return Math.max(AppSettings.getIntPref("GpsAccuracyMinTimeUpdatesForeground", 20000), 5000);
            else
                return Math.max(AppSettings.getIntPref("GpsAccuracyMinTimeUpdatesBackground", 60000), 5000);
        }

        public static void setMinTime(GPSTracker.TrackingMode trackingMode, int minTime) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                AppSettings.putInt2("GpsAccuracyMinTimeUpdatesNavigation", minTime);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                AppSettings.putInt2("GpsAccuracyMinTimeUpdatesForeground", minTime);
            else
                AppSettings.putInt2("GpsAccuracyMinTimeUpdatesBackground", minTime);
        }



        /**
         * Clamps the distance to at least 5; the defaults are 5, 25 and 50 by mode.
         */
        public static float getMinDistance(GPSTracker.TrackingMode trackingMode) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                return Math.max(AppSettings.getIntPref("GpsAccuracyMinDistanceUpdatesNavigation", 5), 5);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                return Math.max(AppSettings.getIntPref("GpsAccuracyMinDistanceUpdatesForeground", 25), 5);
            else
                return Math.max(AppSettings.getIntPref("GpsAccuracyMinDistanceUpdatesBackground", 50), 5);

        }

        public static void setMinDistance(GPSTracker.TrackingMode trackingMode, int minDistance) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                AppSettings.putInt2("GpsAccuracyMinDistanceUpdatesNavigation", minDistance);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                AppSettings.putInt2("GpsAccuracyMinDistanceUpdatesForeground", minDistance);
            else
                AppSettings.putInt2("GpsAccuracyMinDistanceUpdatesBackground", minDistance);
        }



        /**
         * Clamps the accuracy limit to at least 10; the defaults are 30, 50 and 150 by mode.
         */
        public static float getMaxAccuracy(GPSTracker.TrackingMode trackingMode) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                return Math.max(AppSettings.getIntPref("GpsAccuracyMaxAccuracyNavigation", 30), 10);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                return Math.max(AppSettings.getIntPref("GpsAccuracyMaxAccuracyForeground", 50), 10);
            else
                return Math.max(AppSettings.getIntPref("GpsAccuracyMaxAccuracyBackground", 150), 10);
        }

        public static void setMaxAccuracy(GPSTracker.TrackingMode trackingMode, int minAccuracy) {
            if (trackingMode == GPSTracker.TrackingMode.NAVIGATION)
                AppSettings.putInt2("GpsAccuracyMaxAccuracyNavigation", minAccuracy);
            else if (trackingMode == GPSTracker.TrackingMode.FOREGROUND)
                AppSettings.putInt2("GpsAccuracyMaxAccuracyForeground", minAccuracy);
            else
                AppSettings.putInt2("GpsAccuracyMaxAccuracyBackground", minAccuracy);
        }

        public static boolean isAlwaysAccurate() {
            return AppSettings.getBooleanPref("AlwaysAccurateLocation", false);
        }
    }

    public static class ExchangeSettings {

        /**
         * Filled by load from shared prefs or from the current database, depending on
         * useIndividualSettings, and written back by save to the same place.
         */
        static DataSourceType dataSource;
        static String serverHttp,
                httpSecretKey,
                ftpServer,
                ftpUser,
                ftpPassword,
                picturesServer,
                picturesSecretKey;
        static boolean getPicturesFromHttp;
        static int autoExchangeInterval;
        static boolean useIndividualSettings;

        /**
         * Returns the number after the first dash of the ExchangeVersion pref, for example "x-5.8"
         * gives 5.8. An empty value or one without a dash gives 0.
         */
        public static double getExchangeVersion() {
            String exchange_version = AppSettings.getStringPref("ExchangeVersion", "");
            if(!exchange_version.isEmpty()) {
                int startIndex = exchange_version.indexOf("-");
                if(startIndex != -1) {
                    exchange_version = exchange_version.substring(startIndex + 1);
                    return AppUtils.parseLocalizedDouble(exchange_version);
                }
            }

            return 0;
        }



        /**
         * Per-database exchange settings apply only when the MULTI_SETTINGS_DB feature is on and
         * the flag pref is set. Otherwise the shared prefs are used.
         */
        public static void load() {
            if (prefs == null)
                return;

            useIndividualSettings = LicenseManager.isFeatureEnabled(Feature.MULTI_SETTINGS_DB)
                && prefs.getBoolean("IndividualSettingsExchange", false);

            if (!useIndividualSettings) {
                // Общие для всех баз
                dataSource = parseDataSource(prefs.getString("DataSource", "http"));

                serverHttp = prefs.getString("ServerNameHTTP", "");
                httpSecretKey = prefs.getString("ServerHttpSecretKey", "");

                ftpServer = prefs.getString("ServerNameFTP", "");
                ftpUser = prefs.getString("UserNameFTP", "");
                ftpPassword = prefs.getString("UserPasswordFTP", "");

                picturesServer = prefs.getString("ServerPictures", "");
                picturesSecretKey = prefs.getString("ServerPicturesSecretKey", "");

                autoExchangeInterval = prefs.getInt("AutoExchangeInterval", 0);
                getPicturesFromHttp = prefs.getBoolean("GetPicturesFromHttp", true);
            } else {
                HashMap<String, String> settings = loadSettingsFromDb();
                // An empty settings table leaves every field at its previous value.
                if (!settings.isEmpty()) {
                    dataSource = parseDataSource(AppUtils.nullToEmpty(settings.get("DataSource")));

                    serverHttp = AppUtils.nullToEmpty(settings.get("ServerNameHTTP"));
                    httpSecretKey = AppUtils.nullToEmpty(settings.get("ServerHttpSecretKey"));

                    ftpServer = AppUtils.nullToEmpty(settings.get("ServerNameFTP"));
                    ftpUser = AppUtils.nullToEmpty(settings.get("UserNameFTP"));
                    ftpPassword = AppUtils.nullToEmpty(settings.get("UserPasswordFTP"));

                    picturesServer = AppUtils.nullToEmpty(settings.get("ServerPictures"));
                    picturesSecretKey = AppUtils.nullToEmpty(settings.get("ServerPicturesSecretKey"));

                    autoExchangeInterval = AppUtils.parseIntOr(AppUtils.nullToEmpty(settings.get("AutoExchangeInterval")), 0);
                    // Stored as "1" or "0" by save; any other text reads as false.
                    getPicturesFromHttp = AppUtils.nullToEmpty(settings.get("GetPicturesFromHttp")).equals("1");
                }
            }

            // A positive rule interval overrides the user's own. Within loadAllSettings this runs
            // before loadRules, so the rule value used here is the one read by the previous load.
            if (AppSettings.RuleSettings.ruleAutoExchangeInterval > 0)
                autoExchangeInterval = AppSettings.RuleSettings.ruleAutoExchangeInterval;
        }

        public static void setFtpServer(String value) {
            ftpServer = AppUtils.normalizeUrl(value, false);
        }

        public static void setHttpServer(String value) {
            serverHttp = AppUtils.normalizeUrl(value, true);
        }

        public static void setPicturesServer(String value) {
            picturesServer = AppUtils.normalizeUrl(value, true);
        }


        /**
         * Writes the fields to the same place load reads from. Without the MULTI_SETTINGS_DB
         * feature the flag is forced off, so the data goes to shared prefs.
         */
        public static void save() {
            if (!LicenseManager.isFeatureEnabled(Feature.MULTI_SETTINGS_DB)) {
                useIndividualSettings = false;
            }

            // The flag itself always lives in shared prefs, because load must read it before it
            // can know where the rest is stored.
            AppSettings.putBoolean2("IndividualSettingsExchange", useIndividualSettings);

            if (!useIndividualSettings) {
                // Общие для всех баз
                AppSettings.putString2("DataSource", getDataSourceName(dataSource));

                AppSettings.putString2("ServerNameHTTP", serverHttp);
                AppSettings.putString2("ServerHttpSecretKey", httpSecretKey);

                AppSettings.putString2("ServerNameFTP", ftpServer);
                AppSettings.putString2("UserNameFTP", ftpUser);
                AppSettings.putString2("UserPasswordFTP", ftpPassword);

                AppSettings.putString2("ServerPictures", picturesServer);
                AppSettings.putString2("ServerPicturesSecretKey", picturesSecretKey);

                AppSettings.putInt2("AutoExchangeInterval", autoExchangeInterval);
                AppSettings.putBoolean2("GetPicturesFromHttp", getPicturesFromHttp);
            } else {
                AppSettings.saveSettingToDb("DataSource", getDataSourceName(dataSource));

                AppSettings.saveSettingToDb("ServerNameHTTP", serverHttp);
                AppSettings.saveSettingToDb("ServerHttpSecretKey", httpSecretKey);

                AppSettings.saveSettingToDb("ServerNameFTP", ftpServer);
                AppSettings.saveSettingToDb("UserNameFTP", ftpUser);
                AppSettings.saveSettingToDb("UserPasswordFTP", ftpPassword);

                AppSettings.saveSettingToDb("ServerPictures", picturesServer);
                AppSettings.saveSettingToDb("ServerPicturesSecretKey", picturesSecretKey);

                // The database table stores text, so numbers and booleans are written as strings,
                // and booleans as 1 or 0.
                AppSettings.saveSettingToDb("AutoExchangeInterval", "" + autoExchangeInterval);
                AppSettings.saveSettingToDb("GetPicturesFromHttp", "" + AppUtils.boolToInt(getPicturesFromHttp));
            }
        }
    }

    static class RuleSettings {
        static boolean ruleEditPrice,
                ruleEditDiscount,
                ruleAddClient,
                ruleGpsTrackerOn,
                ruleAddDeliveryAddress,
                ruleNoMoneyWithoutDocument,
                ruleOnlyExistingGoods,
                ruleNoCreateDocumentWithoutImportData,
                ruleNoCreateDocumentWithoutGps,
                ruleNoEditVisitPlanWithoutGps,
                ruleNoEditDiscountWithClientDiscount,
                ruleShowAgentsOnMap;

        static int ruleAutoExchangeInterval;
        static boolean ruleChangeDocumentDate,
                ruleForbidGroupDeleteDocuments;
    }

    enum FiscalType {
        UNDEFINED("undefined"),
        CHECKBOX("checkbox"),
        VCHASNO("vchasno");

        private String value;

        FiscalType(String value) {
            this.value = value;
        }

        /**
         * Matches the stored tag exactly; a null or unknown tag gives UNDEFINED.
         */
        public static FiscalType fromValue(String value) {
            for (FiscalType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return UNDEFINED;
        }
    }

    static FiscalType fiscalType = FiscalType.UNDEFINED;

    /**
     * Loads the permission rules from prefs. Most rules default to permissive values: true for the
     * edit and add rights, false for the restrictions.
     */
    public static void loadRules() {
        if (prefs == null)
            return;

        RuleSettings.ruleEditPrice = prefs.getBoolean("RuleEditPrice", true);
        RuleSettings.ruleEditDiscount = prefs.getBoolean("RuleEditDiscount", true);
        RuleSettings.ruleAddClient = prefs.getBoolean("RuleAddClient", true);
        RuleSettings.ruleGpsTrackerOn = prefs.getBoolean("RuleGPSTrackerOn", true);
        RuleSettings.ruleAddDeliveryAddress = prefs.getBoolean("RuleAddDeliveryAddress", true);

        // useClients and usePartners are per-database and are refreshed only while a database is
        // open.
        if(Database.database != null) {
            AppSettings.useClients = AppSettings.getDbSetting("UseClients", "1").equals("1");
            AppSettings.usePartners = AppSettings.getDbSetting("UsePartners", "0").equals("1");
        }

        RuleSettings.ruleNoMoneyWithoutDocument = prefs.getBoolean("RuleNoMoneyWithoutDocument", false);

        RuleSettings.ruleAutoExchangeInterval = prefs.getInt("RuleAutoExchangeInterval", 0);
        RuleSettings.ruleOnlyExistingGoods = prefs.getBoolean("RuleOnlyExistingGoods", false);
        RuleSettings.ruleChangeDocumentDate = prefs.getBoolean("RuleChangeDocumentDate", false);
        RuleSettings.ruleNoCreateDocumentWithoutImportData = prefs.getBoolean("RuleNoCreateDocumentWithoutImportData", false);

        RuleSettings.ruleNoEditDiscountWithClientDiscount = prefs.getBoolean("RuleNoEditDiscountWithClientDiscount", false);
        RuleSettings.ruleForbidGroupDeleteDocuments = prefs.getBoolean("RuleForbidGroupDeleteDocuments", false);

        // The no-GPS document rule takes effect only when the GPS feature is enabled.
        RuleSettings.ruleNoCreateDocumentWithoutGps = prefs.getBoolean("RuleNoCreateDocumentWithoutGps", false) && LicenseManager.isFeatureEnabled(Feature.GPS);
        RuleSettings.ruleNoEditVisitPlanWithoutGps = prefs.getBoolean("RuleNoEditVisitPlanWithoutGps", false);
    }

    /**
     * Refreshes every cached field from prefs and, where needed, from the current database.
     * Exchange settings are loaded before the features that depend on them, and the rules are
     * loaded last. Before init it does nothing.
     */
    public static void loadAllSettings() {
        if (prefs == null)
            return;

        Context context = MyApplication.getInstance();

        showCode = prefs.getBoolean("ShowCode", false);
        showDocumentNumber = prefs.getBoolean("ShowDocumentNumber", true);
        showArticle = prefs.getBoolean("ShowArticle", false);
        showPrice = prefs.getBoolean("ShowPrice", true);
        showPriceGroup = prefs.getBoolean("ShowPriceGroup", false);
        showDept = prefs.getBoolean("ShowDept", true);
        showCompany = prefs.getBoolean("ShowCompany", false);
        showDeliveryAddress = prefs.getBoolean("ShowDeliveryAddress", false);
        showShippingDate = prefs.getBoolean("ShowShippingDate", false);
        showDocumentTotalWhenSelectingGoods = prefs.getBoolean("ShowDocumentTotalWhenSelectingGoods", false);
        // Always reset to false, whatever is stored.
        useDocumentTotal = false;
        useShippingDate = prefs.getBoolean("UseShippingDate", false);
        pressBackInDirectory = prefs.getBoolean("PressBackInDirectory", false);
        scrollDownInListDocs = prefs.getBoolean("ScrollDownInListDocs", true);
        showHints = prefs.getBoolean("ShowHints", true);
        highlightSaledProducts = prefs.getBoolean("HighlightSaledProducts", false);
        countDaysHighlightSaled = prefs.getInt("CountDaysHighlightSaledProducts", 7);
        // Needs an open database; without one the previous price type and store remain.
        loadDefaultPriceAndStore();
        wrapDirectoryNames = prefs.getBoolean("WrapDirectoryNames", true);
        quickSearchFromBeginning = prefs.getBoolean("QuickSearchFromBeginningOfName", true);
        priceWithoutFactor = prefs.getBoolean("PriceWithoutFactor", false);
        showSelectDocumentBase = prefs.getBoolean("ShowSelectDocumentBase", false);
        mergeDocumentLines = prefs.getBoolean("MergeDocumentLines", true);
        defaultPeriod = AppUtils.parsePeriod(prefs.getString("DefaultPeriod", ""));
        baseCurrency =  AppSettings.getDbSetting("BaseCurrency", "");

        ExchangeSettings.load();
        
        showFastImages = LicenseManager.isFeatureEnabled(Feature.PICTURES) && prefs.getBoolean("ShowFastImages", false);

        // Перенос устаревшей настройки UseHardScaner
        if (prefs.getBoolean("UseHardScaner", false)) {
            // Moves the old boolean scanner pref to the ScannerType tag and removes it, so the
            // migration runs only once.
            AppSettings.putString2("ScannerType", context.getString(R.string.tag_scanner_hard_universal));
            AppSettings.removePref("UseHardScaner");
        }

        String scannerTypeStr = prefs.getString("ScannerType", "");
        if (scannerTypeStr.equals(context.getString(R.string.tag_scanner_camera))) {
            scannerType = ScannerType.CAMERA;
        } else if (scannerTypeStr.equals(context.getString(R.string.tag_scanner_usb_hid))) {
            scannerType = ScannerType.USB_HID;
        } else if (scannerTypeStr.equals(context.getString(R.string.tag_scanner_hard_universal))) {
            scannerType = ScannerType.HARD_UNIVERSAL;
        }

        // hardScannerActive is only ever cleared here, never set true.
        if (!prefs.getString("ScannerType", "").equals(context.getString(R.string.tag_scanner_hard_universal))) {
            hardScannerActive = false;
        }
        displayDialogWhenScanning = prefs.getBoolean("DisplayDialogWhenScanningProductInDocument", true);
        scanQuantityFromRatio = prefs.getBoolean("ScanQuantityFromRatio", false);

        // Without the GPS feature these fields keep their previous values.
        if (LicenseManager.isFeatureEnabled(Feature.GPS)) {
            GpsSettings.offerStartingGps = prefs.getBoolean("OfferStartingGPS", true);
            // The tracker is on when the user setting or the rule pref is set; this rule pref is
            // read with default false here, although loadRules reads the same pref with default
            // true.
            GpsSettings.gpsTrackerOn = prefs.getBoolean("GPSTrackerOn", false) || prefs.getBoolean("RuleGPSTrackerOn", false);
            GpsSettings.trackerHttpServer = prefs.getString("GPSTracker_HTTP", "");
            GpsSettings.trackerSecretKey = prefs.getString("GpsTrackerSecretKey", "");
            GpsSettings.notBlockMap = prefs.getBoolean("NotBlockMap", true);
            GpsSettings.useAlternativeNavProgram = prefs.getBoolean("UseAlternativeNavProgramFindClient", false);
            GpsSettings.refreshRoute = prefs.getBoolean("RefreshRoute", true);
            GpsSettings.confirmClosingMap = prefs.getBoolean("ConfirmClosingMap", false);
            GpsSettings.backgroundGpsTracker = GPSTracker.hasBackgroundLocation() && prefs.getBoolean("BackgroundGpsTracker", false);
            RuleSettings.ruleShowAgentsOnMap = prefs.getBoolean("RuleShowAgentsOnMap", false);
        }

        operation = prefs.getString("operation", "");
        showDirProducts = prefs.getBoolean("ShowDirProducts", true);
        showDirPartners = prefs.getBoolean("ShowDirPartners", true);
        showDirClients = prefs.getBoolean("ShowDirClients", true);
        showReports = prefs.getBoolean("ShowReports", true);
        showMap = prefs.getBoolean("ShowMap", true);
        showDatabases = prefs.getBoolean("ShowDatabases", true);
        showHelp = prefs.getBoolean("ShowHelp", true);
        showFiscal = LicenseManager.isFeatureEnabled(Feature.FISCAL) && prefs.getBoolean("ShowFr", false);
        printCodeArticle = prefs.getString("PrintCodeArticle", "code");
        emailFileFormat = prefs.getString("EmailFileFormat", "html");
        // An unknown or missing fiscal type tag gives UNDEFINED.
        fiscalType = FiscalType.fromValue(getStringPref("fr_type", ""));
        loadRules();
        // Clamps the preview size to 100..900; a stored 50 gives 100 and 1200 gives 900.
        previewImageSize = AppUtils.clampValue(prefs.getInt("PreviewImageSize", 200), 100, 900);
    }

    /**
     * Only "ftp" selects FTP; every other value, including the empty string, gives HTTP.
     */
    public static DataSourceType parseDataSource(String value) {
        switch (value) {
            case "ftp":
                return DataSourceType.FTP;
            case "http":
            default:
                return DataSourceType.HTTP;
        }
    }

    /**
     * The one-letter code reported in statistics: "h", "f", or empty while no data source has been
     * loaded.
     */
    public static String getDataSourceCode() {
        return ExchangeSettings.dataSource == DataSourceType.HTTP ? "h" :
                (ExchangeSettings.dataSource == DataSourceType.FTP ? "f" : "");
    }

    public static String getDataSourceName(DataSourceType type) {
        if (type == DataSourceType.HTTP)
            return "http";
        if (type == DataSourceType.FTP)
            return "ftp";
        return "http";
    }

    /**
     * Unlike the other helpers this does not check prefs for null, so it needs init to have run.
     */
    public static int getMaxTimeDriftMinutes() {
        return prefs.getInt("MaxTimeDriftMinutes", 0);
    }

    public static void removePref(String name) {
        if (prefs == null)
            return;

        SharedPreferences.Editor e = prefs.edit();
        e.remove(name);
        e.apply();
    }

    /**
     * Removes all listed names in one editor and one apply.
     */
    public static void removePrefs(ArrayList<String> prefsArray) {
        if (prefs == null)
            return;

        SharedPreferences.Editor e = prefs.edit();

        for (String name : prefsArray) {
            e.remove(name);
        }

        e.apply();
    }

    public static void loadDefaultPriceAndStore() {
        if (Database.database == null) return;
            
        HashMap<String, String> settings = loadSettingsFromDb();
        // An empty settings table leaves both fields unchanged. A missing price type falls back to
        // the database's default price type, and the store is read only with the STORES feature.
        if (!settings.isEmpty()) {
            defaultPriceType = AppUtils.nullToEmpty(settings.get("DefaultPriceType"));
            if(defaultPriceType.isEmpty()) {
                defaultPriceType = Database.getDefaultPriceTypeUuid();
            }

            if (LicenseManager.isFeatureEnabled(Feature.STORES))
                defaultStore = AppUtils.nullToEmpty(settings.get("DefaultStore"));
        }
    }

    public static String getStringPref(String name, String def) {
        if (prefs == null)
            return def;

        try {
            return prefs.getString(name, def);
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "c2aa62f3-8344-4c3e-a9c3-f0e15076c9aa");
            return def;
        }
    }

    /**
     * An explicit pref wins. Otherwise multiline is used when the exchange version is unknown (0)
     * or at least 5.8; for example 5.7 gives false.
     */
    public static boolean isMultilineCashDocument() {
        boolean result = false;
        if(prefs.contains("UseMultilineCashDocument")) {
            result = prefs.getBoolean("UseMultilineCashDocument", false);
        } else {
            double version = ExchangeSettings.getExchangeVersion();
            result = version == 0 || version >= 5.8;
        }

        return result;
    }

    /**
     * Opens the preferences file named after the package with the "_preferences" suffix in private
     * mode, then loads all cached fields. The unlocked check skips the lock when initialized is
     * true, and the check inside repeats it under the class lock.
     */
    public static void init(Context context) {
        if(initialized) return;

        synchronized (AppSettings.class) {
            if(!initialized) {
                prefs = context.getApplicationContext().getSharedPreferences(MyApplication.getInstance().getPackageName() + "_preferences", Context.MODE_PRIVATE);

                loadAllSettings();
            }
        }
    }

    public static class ClockCheck {

        /**
         * Returns an error text when the time zone differs from the recorded one or the wall clock
         * drifted from elapsed time by more than a minute since the last call; otherwise it
         * returns an empty string. It reads prefs directly, so init must have run.
         */
        public static String checkDeviceTime(Context context) {
            // Проверка изменения системного времени и часового пояса
            int bootCount = getBootCount(context);

            long wall = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();

            String zoneId = TimeZone.getDefault().getID();
            long lastWall = prefs.getLong("LastWall", 0L);
            long lastElapsed = prefs.getLong("LastElapsed", 0L);

            long lastBootCount = prefs.getLong("LastBootCount", -1L);
            String lastZoneId = prefs.getString("LastZone", "");

            // Boot counts differ after a reboot, and elapsedRealtime restarts then, so the two
            // deltas cannot be compared.
            boolean rebooted = bootCount != lastBootCount;

            // Используем для изменения часового пояса
            if (lastZoneId.isEmpty()) {
                // The first run records the zone, and later runs compare against it; LastZone is
                // never updated afterwards.
                AppSettings.putString2("LastZone", TimeZone.getDefault().getID());
            } else if(!zoneId.equals(lastZoneId)) {
                // Returns before saving the clock state, so the baseline stays as it was.
                return context.getString(R.string.DeviceHasIncorrectTimeZone);
            }

            if (rebooted || lastWall == 0L || lastElapsed == 0L) {
                // После перезагрузки elapsedRealtime сбрасывается – обновляем только baseline
                saveClockState(context, wall, elapsed);
            } else {
                long wallDelta = wall - lastWall;
                long elapsedDelta = elapsed - lastElapsed;

                // For example, 200,000 ms of wall time against 100,000 ms elapsed is a drift of
                // 100,000 ms, over the limit. A normal gap with equal deltas has a drift of 0.
                long drift = Math.abs(wallDelta - elapsedDelta);
                // ±1  минута допустима
                if (drift > 60_000L) {
                    return context.getString(R.string.DeviceHasIncorrectTime);
                }

                // The baseline moves only after a passing check; after a failure the old baseline
                // is kept, so later calls keep reporting the same drift.
                saveClockState(context, wall, elapsed);
            }

            return ""; // нет ошибки
        }

        /**
         * Reads Settings.Global.BOOT_COUNT, falling back to -1 on any exception.
         */
        public static int getBootCount(Context context) {
            try {
                return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
            } catch (Exception e) {
                return -1;                       // недоступно – будем считать, что ребута не было
            }
        }

        /**
         * Stores wall time, elapsed time and boot count together in one apply, so the next
         * comparison uses a consistent baseline. Nothing is stored while prefs is null.
         */
        private static void saveClockState(Context context, long wall, long elapsed) {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("LastWall", wall);
                editor.putLong("LastElapsed", elapsed);
                editor.putLong("LastBootCount", getBootCount(context));
                editor.apply();
            }
        }
    }

    /**
     * Persisted through getDataSourceName as "http" or "ftp" and read back through
     * parseDataSource.
     */
    enum DataSourceType {HTTP, FTP}
}
