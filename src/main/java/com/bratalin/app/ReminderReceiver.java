/*
 * Target of the single reminder alarm that Reminders.schedule arms. When it fires, fireDue shows
 * what fell due and arms the alarm again for the next reminder.
 */
package com.bratalin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (Reminders.ACTION_FIRE.equals(intent.getAction())) Reminders.fireDue(ctx.getApplicationContext());
    }
}
