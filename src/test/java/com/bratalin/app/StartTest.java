/*
 * Tests what the app does on the played device. They check that the activity's WebViewClient
 * serves the start page with the shell script inlined and a Content-Security-Policy, that
 * DriveStore keeps records encrypted on disk, and that a fresh start of MainActivity posts a
 * missed reminder and removes old opened files.
 */
package com.bratalin.app;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.Device;

public class StartTest extends AppTest {
  private static String body(WebResourceResponse r) throws Exception {
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void servesThePageWithTheShellInlinedAndItsPolicy() throws Exception {
    WebResourceResponse root = d.get(Device.ORIGIN + "/", "GET"), index = d.get(Device.ORIGIN + "/index.html", "GET");
    String shell = new String(d.activity.getAssets().open("android-shell.js").readAllBytes(), StandardCharsets.UTF_8);
    String page = body(root);
    assertEquals(200, root.getStatusCode());
    // The shell asset must appear verbatim as the first script in head, before any meta tag.
    assertTrue(page.startsWith("<!doctype html>\n<html lang=\"he\" dir=\"rtl\">\n<head><script>" + shell + "</script>\n<meta"));
    assertTrue(root.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
    assertEquals(page, body(index));
    assertEquals(404, d.get(Device.ORIGIN + "/favicon.ico", "GET").getStatusCode());
    // A host other than the app's origin gets null, which leaves the request to the network.
    assertNull(d.get("https://example.org/", "GET"));
  }

  @Test public void driveStoreKeepsRecordsEncryptedAtRest() throws Exception {
    File f = new File(d.activity.getFilesDir(), "record.bin");
    byte[] plain = "{\"rt\":\"secret-refresh-token\"}".getBytes(StandardCharsets.UTF_8);
    DriveStore.write(f, plain);
    assertArrayEquals(plain, DriveStore.read(f));
    // ISO-8859-1 maps each byte to one char, so the raw ciphertext can be searched as text without
    // decoding errors.
    assertFalse(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));
    assertFalse(new File(f.getPath() + ".tmp").exists());
  }

  @Test public void startCatchesUpOnRemindersAndCleansOpenedFiles() throws Exception {
    long now = System.currentTimeMillis();
    // The reminder fell due a minute ago and holds for another hour, so the start must catch up on
    // it.
    d.activity.getSharedPreferences("reminders", 0).edit().putString("items", new org.json.JSONArray().put(new org.json.JSONObject()
        .put("k", "missed").put("at", now - 60_000).put("until", now + 3600_000).put("t", "t")).toString()).commit();
    File old = new File(OpenFilesProvider.root(d.activity), "old");
    old.mkdirs();
    // Two hours old, so the start should remove it.
    old.setLastModified(now - 7200_000);
    android.app.NotificationManager nm = d.activity.getSystemService(android.app.NotificationManager.class);
    // Deleting the channel lets the test check that the start creates it again.
    nm.deleteNotificationChannel("reminders");

    org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
    // Polls every 10 ms for up to 10 s, since the cleanup and the notification may land after
    // setup returns.
    for (long end = now + 10_000; (old.exists() || nm.getActiveNotifications().length == 0) && System.currentTimeMillis() < end; ) Thread.sleep(10);
    assertFalse(old.exists());
    assertEquals(1, nm.getActiveNotifications().length);
    assertNotNull(nm.getNotificationChannel("reminders"));
  }
}
