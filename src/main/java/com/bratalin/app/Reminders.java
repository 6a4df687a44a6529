/*
 * Keeps a list of dated reminders in private shared preferences and turns them into notifications.
 * save cleans and stores the list, then calls fireDue, which posts every item already due, records
 * it in a "done" map so it is not posted twice, and arms one alarm for the earliest future item.
 * That alarm targets ReminderReceiver with ACTION_FIRE. show picks a channel per sound choice and
 * hides the reminder text unless the device is unlocked, awake and secured. save and fireDue lock
 * the class monitor, so a list replacement and a catch-up pass cannot interleave.
 */
package com.bratalin.app;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local reminders: storage and validation, alarm scheduling, and notification delivery.
 */
final class Reminders {
    private static final String PREFS = "reminders";
    private static final String TAG = "Bratalin";
    static final String CHANNEL = "reminders";
    static final String ACTION_FIRE = "com.bratalin.app.REMINDER_FIRE";
    /**
     * One fixed request code for every alarm, so a newly scheduled alarm replaces the previous
     * one. At most one reminder alarm is pending at any time.
     */
    private static final int REQ_ALARM = 7001;
    /**
     * One week in milliseconds (604,800,000). fireDue forgets "done" entries older than this
     * once their item is no longer live.
     */
    private static final long WEEK = 7L * 24L * 60L * 60L * 1000L;
    private Reminders() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Replace the complete reminder set.
     */
    static boolean save(Context ctx, String json) {
        // Keep the user's sound even for callers that only replace reminder items.
        return save(ctx, json, prefs(ctx).getString("sound", "chime"));
    }

    @SuppressWarnings("deprecation")
    static synchronized boolean save(Context ctx, String json, String soundKey) {
        // Native enforces its own count/length ceiling even if the caller is wrong.
        JSONArray in;
        // A null list counts as empty, which stores nothing and cancels the alarm. Unparseable
        // JSON returns false before anything is written, so the stored set stays unchanged.
        try { in = new JSONArray(json == null ? "[]" : json); } catch (Exception e) { return false; }
        JSONArray out = new JSONArray();
        // The cap counts accepted items only. Entries that get skipped do not use up any of the
        // 500 slots.
        for (int i = 0; i < in.length() && out.length() < 500; i++) {
            JSONObject o = in.optJSONObject(i);
            if (o == null) continue;
            String key = o.optString("k", "");
            long at = o.optLong("at", 0L);
            long until = o.optLong("until", 0L);
            // Entries are dropped if they have an empty key, a key over 300 characters, or a
            // non-positive "at" or "until". Only "k", "at", "until", "t" and "b" are kept, so any
            // other fields are discarded.
            if (key.isEmpty() || key.length() > 300 || at <= 0L || until <= 0L) continue;
            try {
                JSONObject c = new JSONObject();
                c.put("k", key);
                c.put("at", at);
                c.put("until", until);
                c.put("t", cut(o.optString("t", ""), 140));
                c.put("b", cut(o.optString("b", ""), 240));
                out.put(c);
            } catch (Exception e) { /* one malformed reminder must not lose the rest */ }
        }
        // Stores the sound after normalising it through soundKey, so an unknown value is saved as
        // "chime". apply() writes asynchronously, but the in-memory preferences already hold the
        // new values when fireDue reads them.
        prefs(ctx).edit().putString("items", out.toString()).putString("sound", soundKey(soundKey)).apply();
        // Replacement is also a catch-up/self-heal moment: sync fires already-due items
        // and schedules only the next future alarm.
        fireDue(ctx);
        return true;
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        // Truncates by UTF-16 length. For example, a 300-character body becomes its first 240
        // characters.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Notify missed/due reminders once and schedule the next future one.
     */
    static synchronized void fireDue(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long now = System.currentTimeMillis();
        JSONArray items;
        JSONObject done;
        // Corrupt stored JSON is treated as empty rather than thrown. A broken "done" map can
        // therefore let already-shown items show again.
        try { items = new JSONArray(p.getString("items", "[]")); } catch (Exception e) { items = new JSONArray(); }
        try { done = new JSONObject(p.getString("done", "{}")); } catch (Exception e) { done = new JSONObject(); }
        long next = Long.MAX_VALUE;
        boolean changed = false;
        Set<String> live = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String key = o.optString("k", "");
            long at = o.optLong("at", 0L);
            long until = o.optLong("until", 0L);
            if (now <= until) live.add(key);
            // Skips items already shown (their key is in done) and items past their "until"
            // deadline. Duplicate keys are shown only once per pass, because the first one is
            // added to done.
            if (key.isEmpty() || done.has(key) || now > until) continue;
            // The one-second slack also covers an alarm that fires slightly early. For example,
            // now=10,000 and at=10,800 shows the item now instead of scheduling an alarm 800 ms
            // away.
            if (at <= now + 1000L) {
                show(ctx, key, o.optString("t", ""), o.optString("b", ""));
                // The recorded time is the moment of display, not "at". The one-week pruning below
                // therefore counts from when the item was shown.
                try { done.put(key, now); changed = true; } catch (Exception e) {}
            } else if (at < next) {
                next = at;
            }
        }
        for (Iterator<String> it = done.keys(); it.hasNext(); ) {
            String key = it.next();
            // Forget spent occurrences shown over a week ago; a stored item before its "until"
            // keeps its entry, so it is not shown again.
            if (done.optLong(key, 0L) < now - WEEK && !live.contains(key)) { it.remove(); changed = true; }
        }
        if (changed) p.edit().putString("done", done.toString()).apply();
        // Always called, even when nothing changed. It re-arms the alarm for the earliest future
        // "at", or cancels it when next is still Long.MAX_VALUE.
        schedule(ctx, next);
    }

    @SuppressWarnings("deprecation")
    private static void schedule(Context ctx, long at) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        Intent i = new Intent(ctx, ReminderReceiver.class).setAction(ACTION_FIRE);
        // The PendingIntent is equal for every call, so FLAG_UPDATE_CURRENT reuses it. Both cancel
        // and the set calls act on the same single alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_ALARM, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (at == Long.MAX_VALUE) {
            am.cancel(pi);
            return;
        }
        try {
            // An exact alarm is used when permitted. Otherwise the inexact idle-allowed form is
            // used, and the system may deliver it late.
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            // A revoked special grant must degrade gracefully, not crash the bridge call.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    static boolean canExact(Context ctx) {
        // Exact alarms need no special grant below API 31, so this reports true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    @SuppressWarnings("deprecation")
    static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creates the channel only when it is absent. Once created, its settings belong to the
        // user and are never overwritten here.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
            ctx.getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_HIGH));
    }

    private static String soundKey(String k) {
        // Normalises any sound choice to "system", "long" or "chime". For example, null or "beep"
        // both become "chime".
        return "system".equals(k) || "long".equals(k) ? k : "chime";
    }

    private static AudioAttributes soundAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    private static Uri soundUri(Context ctx, String k) {
        if ("system".equals(k)) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Builds a resource URI for the bundled sound named after the normalised key, such as
        // bratalin_long.
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/bratalin_" + soundKey(k));
    }

    @SuppressWarnings("deprecation")
    private static String soundChannel(Context ctx, String k) {
        createChannel(ctx);
        // The "system" sound and pre-O devices use the base channel directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || "system".equals(k)) return CHANNEL;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return CHANNEL;
        // Do not resurrect notifications the user explicitly disabled or silenced on the base channel.
        NotificationChannel base = nm.getNotificationChannel(CHANNEL);
        if (base != null && (base.getSound() == null || base.getImportance() == NotificationManager.IMPORTANCE_NONE)) return CHANNEL;
        // Android fixes a channel's sound once the channel is created, so each bundled sound gets
        // its own channel, for example "reminders_long_v1".
        String id = CHANNEL + "_" + soundKey(k) + "_v1";
        NotificationChannel current = nm.getNotificationChannel(id);
        if (current == null) {
            String label = ctx.getString(R.string.channel_reminders) + " — " + ("long".equals(k) ? "צלצול ארוך" : "צלצול ברור");
            // A new sound channel copies the base channel's importance, vibration, lights,
            // lock-screen visibility and badge. This carries the user's existing choices over. A
            // channel that already exists is left untouched.
            current = new NotificationChannel(id, label,
                base == null ? NotificationManager.IMPORTANCE_HIGH : base.getImportance());
            current.setSound(soundUri(ctx, k), soundAttributes());
            if (base != null) {
                current.setVibrationPattern(base.getVibrationPattern());
                current.enableVibration(base.shouldVibrate());
                current.enableLights(base.shouldShowLights());
                current.setLightColor(base.getLightColor());
                current.setLockscreenVisibility(base.getLockscreenVisibility());
                current.setShowBadge(base.canShowBadge());
            }
            nm.createNotificationChannel(current);
        }
        return id;
    }

    /**
     * Reminder text is shown only while the screen is on, unlocked, and the device is secured.
     */
    static boolean detailsSafe(Context ctx) {
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return km != null && pm != null && pm.isInteractive() && !km.isKeyguardLocked() && km.isDeviceSecure();
    }

    static boolean deviceSecure(Context ctx) {
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure();
    }

    @SuppressWarnings("deprecation")
    static boolean allowed(Context ctx) {
        // Checks the channel that show would use for the stored sound, and creates it if it is
        // missing.
        return allowed(ctx, soundChannel(ctx, prefs(ctx).getString("sound", "chime")));
    }

    @SuppressWarnings("deprecation")
    private static boolean allowed(Context ctx, String channel) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        // A user can disable one channel without disabling the whole app.
        NotificationChannel base = nm.getNotificationChannel(CHANNEL);
        if (base != null && base.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        NotificationChannel own = nm.getNotificationChannel(channel);
        // Notifications are blocked if the app is disabled, the base channel is blocked, or the
        // chosen channel is blocked. A channel that does not exist yet counts as allowed.
        return own == null || own.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    @SuppressWarnings("deprecation")
    static boolean show(Context ctx, String key, String title, String body) {
        return show(ctx, key, title, body, prefs(ctx).getString("sound", "chime"));
    }

    @SuppressWarnings("deprecation")
    static boolean show(Context ctx, String key, String title, String body, String soundKey) {
        String sound = soundKey(soundKey);
        String channel = soundChannel(ctx, sound);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !allowed(ctx, channel)) return false;
        // Derives a stable notification id from the key. The result keeps the low 28 bits and sets
        // bit 29, so it is always positive, between 0x20000000 and 0x2FFFFFFF. A hash of -1 gives
        // 0x2FFFFFFF. A repeated key replaces its earlier notification.
        int id = 0x20000000 | (key.hashCode() & 0x0fffffff);
        Intent open = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String publicTitle = ctx.getString(R.string.reminder_public);
        String text = body == null ? "" : body;
        String shown;
        if (title == null || title.isEmpty()) title = publicTitle;
        // Real text appears only when the title is not the public placeholder and detailsSafe
        // passes. Otherwise the placeholder title is shown and the body is cleared.
        boolean safe = !title.equals(publicTitle) && detailsSafe(ctx);
        if (!safe) {
            shown = publicTitle;
            text = "";
        } else {
            shown = title;
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_bratalin)
            .setContentTitle(shown)
            .setColor(0xFF1F56C4)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(safe ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pi);
        // An empty body leaves the notification as a title only.
        if (!text.isEmpty()) b.setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Pre-O has no channels, so priority and the selected sound go on the notification itself.
            b.setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(soundUri(ctx, sound), soundAttributes());
        }
        try {
            // A failure to notify is logged and reported as false instead of being thrown to the
            // caller.
            nm.notify(id, b.build());
        } catch (Exception e) {
            Log.e(TAG, "reminder notify", e);
            return false;
        }
        // Logs the key only in debuggable builds.
        if ((ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) Log.i(TAG, "reminder shown " + key);
        return true;
    }
}
