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
    assertTrue(page.startsWith("<!doctype html>\n<html lang=\"he\" dir=\"rtl\">\n<head><script>" + shell + "</script>\n<meta"));
    assertTrue(root.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
    assertEquals(page, body(index));
    assertEquals(404, d.get(Device.ORIGIN + "/favicon.ico", "GET").getStatusCode());
    assertNull(d.get("https://example.org/", "GET"));
  }

  @Test public void driveStoreKeepsRecordsEncryptedAtRest() throws Exception {
    File f = new File(d.activity.getFilesDir(), "record.bin");
    byte[] plain = "{\"rt\":\"secret-refresh-token\"}".getBytes(StandardCharsets.UTF_8);
    DriveStore.write(f, plain);
    assertArrayEquals(plain, DriveStore.read(f));
    assertFalse(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));
    assertFalse(new File(f.getPath() + ".tmp").exists());
  }
}
