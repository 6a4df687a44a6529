/*
 * Drives the Drive connection, encrypted backup and Google sign-in bridge calls end to end against
 * the Google server that GoogleStandIn.start runs, with a fresh account for each test. The helpers
 * build the JSON bodies the page sends: auth wraps driveAuth, backup wraps driveBackup and aims it
 * at the current connection, and signIn wraps googleSignIn with a default bind. connect, ready and
 * backUp chain these into the page's usual sequences: login then confirm; connect, password key,
 * enable; and arm, stream, close, upload. Tests then check both the bridge answers and the files
 * the server holds for the account.
 */
package com.bratalin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Device;
import standin.GoogleStandIn;

public class DriveTest extends AppTest {
  /**
   * Promise ids come from this counter. Starting at 100 keeps them apart from the literal ids 1
   * and 2 that some tests pass directly.
   */
  private int ids = 100;

  @Before public void google() throws Exception {
    GoogleStandIn.start(new File("target/stand-in-www"));
    // The stand-in lives as long as the JVM: each test signs in an account of its own.
    d.account = "u" + System.nanoTime() + "@example.com";
  }

  JSONObject auth(String op) throws Exception {
    return json("driveAuth", ids++, op);
  }

  /**
   * The connection string from status names the current link. Backup ops and disconnect/forget
   * carry it, and the bridge answers "account-changed" when it no longer matches, as at 492 and
   * 519.
   */
  String connection() throws Exception {
    return auth("status").getString("connection");
  }

  /** A backup op as the page sends it: status bare, the others aimed at the connection. */
  JSONObject backup(String op, Object value) throws Exception {
    // A null value is sent as JSON null, so the body always holds a "value" key for the non-status
    // ops.
    String body = "status".equals(op) || op.startsWith("qa-") ? "{}"
        : new JSONObject().put("target", connection()).put("value", value == null ? JSONObject.NULL : value).toString();
    return json("driveBackup", ids++, op, body);
  }

  /** Login in the browser, then the page confirms the candidate. */
  JSONObject connect() throws Exception {
    // A login first answers with a candidate to confirm; it connects only once the page sends
    // "confirm:" with the candidate's id.
    JSONObject login = auth("login");
    assertTrue(login.toString(), login.getBoolean("pendingConfirmation"));
    return auth("confirm:" + login.getJSONObject("candidate").getString("id"));
  }

  /**
   * Before any login the client is configured but not connected.
   */
  @Test public void availableAndStatus() throws Exception {
    assertEquals(true, call("driveAvailable"));
    assertEquals(true, call("googleSignInAvailable"));
    JSONObject s = auth("status");
    assertTrue(s.getBoolean("configured"));
    assertFalse(s.getBoolean("connected"));
  }

  @Test public void connectDrive() throws Exception {
    JSONObject login = auth("login");
    // d.intents records what the app starts. The first intent is the browser view of Google's
    // authorization endpoint, which opens as a BROWSABLE link.
    Intent browser = d.intents.get(0);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertTrue(browser.getDataString().startsWith("https://accounts.google.com/o/oauth2/v2/auth?"));
    assertTrue(login.getBoolean("pendingConfirmation"));
    assertEquals(d.account, login.getJSONObject("candidate").getString("email"));
    JSONObject ok = auth("confirm:" + login.getJSONObject("candidate").getString("id"));
    assertTrue(ok.toString(), ok.getBoolean("ok"));
    assertEquals(d.account, ok.getString("email"));
    // check succeeds only once the confirmed grant is usable.
    assertTrue(auth("check").getBoolean("ok"));
    assertTrue(auth("status").getBoolean("connected"));
  }

  /** Starts a login whose browser the test plays itself, and gives the state it was sent with. */
  String loginWithoutBrowser(int id) throws Exception {
    d.cancel = true;
    int before = d.intents.size();
    call("driveAuth", id, "login");
    // The login promise is answered later, so this pumps the device every 5 ms for up to 10 s
    // until a new intent appears. It then takes the state from that intent's URL.
    for (long end = System.currentTimeMillis() + 10_000; d.intents.size() == before && System.currentTimeMillis() < end; Thread.sleep(5)) d.pump();
    return d.intents.get(d.intents.size() - 1).getData().getQueryParameter("state");
  }

  void redirect(String query) {
    // The app receives the OAuth redirect as a new intent on its activity, the way the browser
    // returns to the app.
    d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bratalin.app:/oauth2redirect?" + query)));
  }

  @Test public void loginEndsAsDeniedOrCanceledAndIgnoresAForeignState() throws Exception {
    String state = loginWithoutBrowser(1);
    // An error whose state matches settles promise 1 as "denied".
    redirect("error=access_denied&state=" + Uri.encode(state));
    assertEquals("denied", new JSONObject(d.await(1)).getString("error"));

    loginWithoutBrowser(2);
    // A code sent with a state the app did not issue is ignored. The login stays pending (471)
    // until cancel-login settles promise 2 as "canceled".
    redirect("code=4%2Fabc&state=not-the-state");
    d.pump();
    assertTrue(auth("status").getBoolean("loginPending"));
    assertTrue(auth("cancel-login").getBoolean("ok"));
    assertEquals("canceled", new JSONObject(d.await(2)).getString("error"));
    assertFalse(auth("status").getBoolean("loginPending"));
  }

  private String refreshToken() throws Exception {
    // drive-auth.bin is a DriveStore record. Its decrypted JSON holds the refresh token under
    // "rt".
    return new JSONObject(new String(DriveStore.read(new File(d.activity.getFilesDir(), "drive-auth.bin")), "UTF-8")).getString("rt");
  }

  private int refreshAtGoogle(String rt) throws Exception {
    // This posts a refresh_token grant with the app's Android client id and returns only the HTTP
    // status. A 200 means Google still honours the token; a 400 means the token is dead.
    byte[] form = DriveUtil.form(DriveUtil.map("client_id", DriveBackup.get(d.activity).auth.androidClientId(),
        "refresh_token", rt, "grant_type", "refresh_token")).getBytes("UTF-8");
    return DriveUtil.http("POST", "https://oauth2.googleapis.com/token", DriveUtil.map("Content-Type",
        "application/x-www-form-urlencoded"), form, 0, form.length).code;
  }

  @Test public void disconnectRevokesAndForgetDoesNot() throws Exception {
    // This id is taken before connecting, so a disconnect aimed at it is refused as
    // account-changed.
    String before = connection();
    connect();
    String rt = refreshToken();
    assertEquals("account-changed", auth("disconnect:" + before).getString("error"));
    // disconnect revokes the grant at Google, so the refresh at 495 fails with 400. forget only
    // drops the local record, so the refresh at 502 still gets 200.
    JSONObject off = auth("disconnect:" + connection());
    assertTrue(off.toString(), off.getBoolean("revokedAtGoogle"));
    assertEquals(400, refreshAtGoogle(rt));
    assertFalse(auth("status").getBoolean("connected"));

    connect();
    rt = refreshToken();
    assertTrue(auth("forget:" + connection()).getBoolean("ok"));
    assertFalse(auth("status").getBoolean("connected"));
    assertEquals(200, refreshAtGoogle(rt));
  }

  @Test public void backupSettings() throws Exception {
    connect();
    // Backups cannot be enabled until a key exists. pw-sync with a password and tag makes one.
    assertEquals("no-key", backup("enable", null).getString("error"));
    assertTrue(backup("pw-sync", new JSONObject().put("pw", "a long password").put("tag", TAG)).getBoolean("ok"));
    JSONObject on = backup("enable", null);
    assertTrue(on.toString(), on.getBoolean("ok") && on.getBoolean("enabled"));
    assertFalse(backup("disable", null).getBoolean("enabled"));
    JSONObject manual = backup("set-auto", false);
    assertTrue(manual.toString(), manual.getBoolean("ok") && !manual.getBoolean("auto"));
    assertTrue(backup("set-temp", true).getBoolean("temp"));
    JSONObject s = backup("status", null);
    assertFalse(s.getBoolean("enabled"));
    assertFalse(s.getBoolean("auto"));
    assertTrue(s.getBoolean("temp"));
    // A target that is not the current connection is refused before the op runs.
    assertEquals("account-changed", json("driveBackup", 1, "enable", "{\"target\":\"x:1\"}").getString("error"));
  }

  /**
   * TAG is 64 lowercase hex characters. A tag of "x" is refused as bad-tag at 527.
   */
  static final String TAG = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

  @Test public void backupKey() throws Exception {
    connect();
    // A six-character password is refused, while "a long password" passes.
    assertEquals("password-too-short", backup("pw-sync", new JSONObject().put("pw", "short1").put("tag", TAG)).getString("error"));
    assertEquals("bad-tag", backup("pw-sync", new JSONObject().put("pw", "a long password").put("tag", "x")).getString("error"));
    // The first pw-sync makes a new key and reports rotated. Repeating it with the same password
    // and tag changes nothing.
    assertTrue(backup("pw-sync", new JSONObject().put("pw", "a long password").put("tag", TAG)).getBoolean("rotated"));
    assertFalse(backup("pw-sync", new JSONObject().put("pw", "a long password").put("tag", TAG)).getBoolean("rotated"));
    JSONObject acct = backup("key-acct", null);
    assertTrue(acct.toString(), acct.getBoolean("uploaded"));
    String keyId = acct.getJSONObject("state").getString("keyId");
    boolean held = false;
    // The key upload must leave a file marked bratalin "key" whose keyId starts with the keyId in
    // the app's state.
    for (JSONObject f : GoogleStandIn.start(null).files(d.account)) {
      held |= "key".equals(f.getJSONObject("appProperties").optString("bratalin"))
          && f.getJSONObject("appProperties").getString("keyId").startsWith(keyId);
    }
    assertTrue(held);
  }

  /**
   * Builds a two-entry archive: a small data.json holding non-ASCII text, and size random bytes
   * that do not compress. The archive's length therefore grows with size, so zip(700_000) is just
   * over 700,000 bytes.
   */
  static byte[] zip(int size) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      z.putNextEntry(new ZipEntry("data.json"));
      z.write("{\"notes\":\"שלום\"}".getBytes("UTF-8"));
      z.putNextEntry(new ZipEntry("noise.bin"));
      z.setLevel(0);
      z.write(DriveCrypto.random(size));
    }
    return b.toByteArray();
  }

  /** The page's backup: arm, stream the zip into the armed file, close, upload. */
  JSONObject backUp(byte[] zip) throws Exception {
    assertTrue(backup("arm", null).getBoolean("ok"));
    // streamOpen answers with the stream handle as text, and later writes use that handle.
    int h = Integer.parseInt(answer("streamOpen", ids++, "backup.zip", "application/zip"));
    // Parts of up to 300,000 bytes go base64-encoded, so a 700,000-byte zip takes three writes.
    for (int i = 0; i < zip.length; i += 300_000) {
      byte[] part = Arrays.copyOfRange(zip, i, Math.min(zip.length, i + 300_000));
      assertEquals(true, call("streamWrite", h, Base64.encodeToString(part, Base64.NO_WRAP)));
    }
    CRC32 crc = new CRC32();
    crc.update(zip);
    // The close carries the total length and the CRC32 of all bytes, so the app can check what it
    // received against what the page sent.
    assertEquals("ok", answer("streamClose", ids++, h, (long) zip.length, crc.getValue()));
    // The upload sends the base that status reports right before it as "expect".
    Object base = backup("status", null).get("base");
    return backup("upload", new JSONObject().put("kind", "manual").put("files", 2).put("expect", base));
  }

  /** Connected, with a password key and backups turned on. */
  void ready() throws Exception {
    connect();
    backup("pw-sync", new JSONObject().put("pw", "a long password").put("tag", TAG));
    backup("enable", null);
  }

  /**
   * Selects the account's backup files by the bratalin app property, either trashed or not.
   */
  private List<JSONObject> backups(boolean trashed) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject f : GoogleStandIn.start(null).files(d.account)) {
      if ("backup".equals(f.getJSONObject("appProperties").optString("bratalin")) && f.getBoolean("trashed") == trashed) out.add(f);
    }
    return out;
  }

  @Test public void backUpAndBrowse() throws Exception {
    ready();
    byte[] zip = zip(1000);
    JSONObject up = backUp(zip);
    assertTrue(up.toString(), up.getBoolean("ok"));
    // sha256 is 64 hex characters and matches the server's own checksum at 595. The stored file is
    // larger than the zip.
    assertEquals(64, up.getString("sha256").length());
    assertTrue(up.getLong("size") > zip.length);
    List<JSONObject> held = backups(false);
    assertEquals(1, held.size());
    assertEquals("ok", held.get(0).getJSONObject("appProperties").getString("state"));
    byte[] stored = GoogleStandIn.start(null).content(held.get(0).getString("id"));
    // The last zip.length bytes of the stored file differ from the zip, so the archive does not
    // lie in clear at the tail.
    assertFalse(Arrays.equals(zip, Arrays.copyOfRange(stored, stored.length - zip.length, stored.length)));
    assertEquals(up.getString("sha256"), held.get(0).getString("sha256Checksum"));

    // The first upload used up the armed zip, so a second one without arming answers zip-missing
    // and counts one failure.
    JSONObject again = backup("upload", new JSONObject().put("kind", "manual").put("files", 2));
    assertEquals("zip-missing", again.getString("error"));
    assertEquals(1, again.getJSONObject("state").getInt("failures"));

    JSONObject list = backup("list", null);
    assertEquals(1, list.getJSONArray("backups").length());
    assertTrue(list.getJSONArray("backups").getJSONObject(0).getBoolean("thisDevice"));
    JSONObject latest = backup("latest", null);
    // On the device that made the backup, nothing is needed to open it. After a wipe the same
    // backup asks for the password (619).
    assertEquals("none", latest.getString("need"));
    String id = latest.getJSONObject("backup").getString("id");
    assertTrue(backup("verify-current", null).getBoolean("ok"));
    assertTrue(backup("mark-keep", new JSONObject().put("id", id)).getBoolean("ok"));
    assertEquals("1", backups(false).get(0).getJSONObject("appProperties").getString("keep"));
  }

  @Test public void restoreOnAFreshInstall() throws Exception {
    ready();
    byte[] zip = zip(1000);
    assertTrue(backUp(zip).getBoolean("ok"));
    assertEquals("{\"ok\":true}", answer("wipeDevice", ids++));
    connect();
    JSONObject latest = backup("latest", null);
    assertEquals("password", latest.getString("need"));
    String id = latest.getJSONObject("backup").getString("id");
    // A wrong password is refused before anything is served.
    assertEquals("wrong-password", backup("fetch", new JSONObject().put("id", id).put("password", "not the password")).getString("error"));
    JSONObject got = backup("fetch", new JSONObject().put("id", id).put("password", "a long password").put("adopt", true));
    assertTrue(got.toString(), got.getBoolean("ok"));
    // The restored archive is served at a 32-hex-character .zip path under /__drive/restore/.
    assertTrue(got.getString("url").matches("/__drive/restore/[0-9a-f]{32}\\.zip"));
    assertTrue(backup("restore-lock", new JSONObject().put("id", id)).getBoolean("ok"));
    WebResourceResponse r = d.get(Device.ORIGIN + got.getString("url"), "GET");
    // The first GET returns the exact original zip. The second GET gets 404, so the URL works only
    // once.
    assertEquals(200, r.getStatusCode());
    try (InputStream in = r.getData()) { assertArrayEquals(zip, in.readAllBytes()); }
    assertEquals(404, d.get(Device.ORIGIN + got.getString("url"), "GET").getStatusCode());
    // mark-synced with the fetched id reports it back as restoredFrom.
    JSONObject synced = backup("mark-synced", new JSONObject().put("dataHash", "h1").put("from", new JSONObject().put("id", id)));
    assertTrue(synced.toString(), synced.getBoolean("ok"));
    assertEquals(id, synced.getJSONObject("restoredFrom").getString("id"));
    // restore-unlock is sent with a target but no value, hence the direct json call.
    assertTrue(json("driveBackup", ids++, "restore-unlock", new JSONObject().put("target", connection()).toString()).getBoolean("ok"));
  }

  void debuggable(String seed) throws Exception {
    // Marks the app debuggable and can seed qa-drive.json, which the QA ops and upload settings
    // read.
    d.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    if (seed != null) Files.write(new File(d.activity.getFilesDir(), "qa-drive.json").toPath(), seed.getBytes("UTF-8"));
  }

  @Test public void uploadResumesAfterACutAndKeepsOnlyTheNewest() throws Exception {
    // With 256 KB chunks, a 700,000-byte zip plus its encryption needs 3 chunks (2 × 262,144 is
    // too few, 3 × 262,144 = 786,432 is enough). The cut after the first chunk costs one resume,
    // and keep 2 holds only two backups.
    debuggable("{\"chunkKb\":256,\"failAfterChunks\":1,\"keep\":2}");
    ready();
    JSONObject first = backUp(zip(700_000));
    assertTrue(first.toString(), first.getBoolean("ok"));
    assertEquals(1, first.getInt("resumes"));
    assertEquals(3, first.getInt("chunks"));
    assertTrue(backUp(zip(1000)).getBoolean("ok"));
    JSONObject third = backUp(zip(1000));
    // The third upload trashes one backup, the oldest one (652), leaving two live.
    assertEquals(1, third.getJSONObject("pruned").getJSONArray("trashed").length());
    assertEquals(2, backups(false).size());
    assertEquals(first.getString("name"), backups(true).get(0).getString("name"));
  }

  /**
   * BIND is 64 hex characters. signIn sends it unless the body already carries a bind.
   */
  static final String BIND = "ab".repeat(32);

  JSONObject signIn(String op, JSONObject body) throws Exception {
    return json("googleSignIn", ids++, op, body.put("bind", body.optString("bind", BIND)).toString());
  }

  @Test public void linkAGoogleAccount() throws Exception {
    JSONObject link = signIn("link", new JSONObject().put("confirm", true));
    assertTrue(link.toString(), link.getBoolean("pendingConfirmation"));
    assertEquals(d.account, link.getJSONObject("candidate").getString("email"));
    assertTrue(signIn("confirm-link", new JSONObject().put("candidate", link.getJSONObject("candidate").getString("id"))).getBoolean("ok"));
    JSONObject status = signIn("status", new JSONObject());
    assertTrue(status.getBoolean("linked"));
    assertEquals(d.account, status.getString("email"));
    // The link belongs to its bind, so another bind sees no link.
    assertFalse(signIn("status", new JSONObject().put("bind", "cd".repeat(32))).getBoolean("linked"));
    assertTrue(signIn("verify", new JSONObject()).getBoolean("ok"));
    // After the account changes, verify finds a different account than the one linked.
    d.account = "someone.else@example.com";
    assertEquals("other-account", signIn("verify", new JSONObject()).getString("error"));
    assertTrue(signIn("unlink", new JSONObject()).getBoolean("removed"));
    assertFalse(signIn("status", new JSONObject()).getBoolean("linked"));
  }

  /** A refresh token for the QA desktop client, got the way its tool gets one. */
  private String qaRefreshToken(String client) throws Exception {
    String verifier = DriveUtil.b64url(DriveCrypto.random(32));
    String challenge = DriveUtil.b64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII")));
    // Performs PKCE by hand. The verifier is 32 random bytes in base64url, and the challenge is
    // its SHA-256, also in base64url.
    HttpURLConnection c = (HttpURLConnection) new URL("https://accounts.google.com/o/oauth2/v2/auth?"
        + DriveUtil.form(DriveUtil.map("client_id", client, "redirect_uri", "http://127.0.0.1/cb", "response_type", "code",
            "scope", DriveAuth.SCOPE, "login_hint", d.account, "code_challenge", challenge, "code_challenge_method", "S256"))).openConnection();
    // Redirects are not followed, so the authorization code can be read from the Location header.
    c.setInstanceFollowRedirects(false);
    String code = Uri.parse(c.getHeaderField("Location")).getQueryParameter("code");
    // The client_secret "s" matches the one written to qa-google-client.json at 714.
    byte[] form = DriveUtil.form(DriveUtil.map("code", code, "client_id", client, "client_secret", "s", "redirect_uri",
        "http://127.0.0.1/cb", "grant_type", "authorization_code", "code_verifier", verifier)).getBytes("UTF-8");
    return DriveUtil.http("POST", "https://oauth2.googleapis.com/token", DriveUtil.map("Content-Type",
        "application/x-www-form-urlencoded"), form, 0, form.length).json().getString("refresh_token");
  }

  @Test public void debugSeamsAreClosedInARelease() throws Exception {
    // Without FLAG_DEBUGGABLE, the qa-drive-page file alone opens nothing: qaDrive is false and
    // each qa- op is unknown.
    Files.write(new File(d.activity.getFilesDir(), "qa-drive-page").toPath(), new byte[0]);
    assertEquals(false, call("qaDrive"));
    assertEquals("unknown-op", backup("qa-selftest", null).getString("error"));
    assertEquals("unknown-op", signIn("qa-claims", new JSONObject()).getString("error"));
    assertEquals("unknown-op", auth("qa-import-token").getString("error"));
  }

  @Test public void debugSeams() throws Exception {
    debuggable(null);
    File files = d.activity.getFilesDir();
    Files.write(new File(files, "qa-drive-page").toPath(), new byte[0]);
    assertEquals(true, call("qaDrive"));
    assertTrue(json("googleSignIn", ids++, "qa-claims", "{}").getBoolean("ok"));
    // In a debuggable build, qa-version.json and the qa-articles folder answer checkUpdate and
    // fetchArticles.
    Files.write(new File(files, "qa-version.json").toPath(),
        "{\"version\":\"7.0\",\"androidUrl\":\"https://example.org/qa.apk\"}".getBytes("UTF-8"));
    assertEquals("7.0", json("checkUpdate", ids++).getString("version"));
    new File(files, "qa-articles").mkdirs();
    Files.write(new File(files, "qa-articles/index.json").toPath(), "[\"qa\"]".getBytes("UTF-8"));
    assertEquals("[\"qa\"]", json("fetchArticles", ids++, "index.json").getString("text"));

    String client = "qa-desktop.apps.googleusercontent.com";
    Files.write(new File(files, "qa-google-client.json").toPath(), new JSONObject().put("installed",
        new JSONObject().put("client_id", client).put("client_secret", "s")).toString().getBytes("UTF-8"));
    // qa-token.json holds a refresh token got through the desktop client. qa-import-token loads it
    // as the connection, and check then confirms that connection.
    Files.write(new File(files, "qa-token.json").toPath(), new JSONObject().put("rt", qaRefreshToken(client))
        .put("email", d.account).toString().getBytes("UTF-8"));
    assertTrue(auth("qa-import-token").getBoolean("ok"));
    assertTrue(auth("check").getBoolean("ok"));
    JSONObject acct = backup("key-acct", null);
    assertTrue(acct.toString(), acct.getBoolean("uploaded"));
    // After key-acct, exactly one key file is listed.
    assertEquals(1, backup("qa-keyfiles", null).getJSONArray("files").length());
    JSONObject self = backup("qa-selftest", null);
    assertTrue(self.toString(), self.getBoolean("ok"));
  }

  private List<JSONObject> keyFiles() throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject f : GoogleStandIn.start(null).files(d.account)) {
      if ("key".equals(f.getJSONObject("appProperties").optString("bratalin")) && !f.getBoolean("trashed")) out.add(f);
    }
    return out;
  }

  @Test public void accountKeyBackupsOpenWithoutAPasswordUntilOneIsSet() throws Exception {
    connect();
    // The key is held in the account, with no password, and backups are enabled on it.
    backup("key-acct", null);
    backup("enable", null);
    byte[] zip = zip(1000);
    assertTrue(backUp(zip).getBoolean("ok"));
    answer("wipeDevice", ids++);
    connect();
    JSONObject latest = backup("latest", null);
    assertEquals("none", latest.getString("need"));
    JSONObject got = backup("fetch", new JSONObject().put("id", latest.getJSONObject("backup").getString("id")));
    assertTrue(got.toString(), got.getBoolean("ok"));
    // After a wipe, the backup still opens without a password, through the account key, and the
    // key mode stays "acct".
    assertEquals("account", got.getString("via"));
    backup("mark-synced", new JSONObject().put("dataHash", "h").put("from", latest.getJSONObject("backup")));
    assertEquals("acct", backup("status", null).getString("kw"));

    // Moving to a password: the next backup seals the bare key file under it.
    assertTrue(backup("pw-sync", new JSONObject().put("pw", "a long password").put("tag", TAG)).getBoolean("rotated"));
    // Once a password exists, status flags the bare account key file for cleanup. The next backup
    // removes that file and leaves one key file, marked sealed.
    assertTrue(backup("status", null).getBoolean("cleanupAcct"));
    backup("enable", null);
    JSONObject up = backUp(zip);
    assertTrue(up.toString(), up.getBoolean("ok"));
    assertEquals(1, up.getInt("cleaned"));
    assertEquals(1, keyFiles().size());
    assertEquals("1", keyFiles().get(0).getJSONObject("appProperties").getString("sealed"));
  }

  @Test public void signInRefusals() throws Exception {
    // Each link refusal here has its own code: a bind that is not 64 hex characters, an unknown
    // candidate, and a candidate issued under another bind.
    assertEquals("bad-bind", json("googleSignIn", ids++, "link", "{\"bind\":\"short\"}").getString("error"));
    assertEquals("confirmation-expired", signIn("confirm-link", new JSONObject().put("candidate", "nope")).getString("error"));
    JSONObject link = signIn("link", new JSONObject());
    String other = "cd".repeat(32);
    assertEquals("confirmation-expired", signIn("confirm-link", new JSONObject().put("bind", other)
        .put("candidate", link.getJSONObject("candidate").getString("id"))).getString("error"));
    assertEquals("not-linked", signIn("verify", new JSONObject()).getString("error"));
    // Linking needs a secure lock screen on the device.
    shadowOf(d.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    assertEquals("no-screen-lock", signIn("link", new JSONObject()).getString("error"));
  }

  @Test public void backupRefusals() throws Exception {
    ready();
    backup("disable", null);
    // An upload while disabled is refused without counting as a failure.
    assertEquals("disabled", backup("upload", new JSONObject()).getString("error"));
    assertEquals(0, backup("status", null).getInt("failures"));
    assertEquals("bad-id", backup("fetch", new JSONObject().put("id", "x")).getString("error"));
    // An id that names no backup of this connection is refused as account-changed.
    assertEquals("account-changed", backup("restore-lock", new JSONObject().put("id", "someBackupId1")).getString("error"));
    backup("enable", null);
    JSONObject up = backUp(zip(100));
    String id = backup("latest", null).getJSONObject("backup").getString("id");
    assertTrue(backup("fetch", new JSONObject().put("id", id)).getBoolean("ok"));
    assertTrue(backup("restore-lock", new JSONObject().put("id", id)).getBoolean("ok"));
    // While a restore holds the lock, both arming a backup and a new login are refused.
    assertEquals("restore-in-progress", backup("arm", null).getString("error"));
    assertEquals("restore-in-progress", auth("login").getString("error"));
    assertTrue(up.getBoolean("ok"));
  }

  @Test public void aGrantRevokedAtGoogleDisconnects() throws Exception {
    connect();
    byte[] form = DriveUtil.form(DriveUtil.map("token", refreshToken())).getBytes("UTF-8");
    // Revoking the refresh token at Google's revoke endpoint makes the next check report "revoked"
    // and drop the connection.
    assertEquals(200, DriveUtil.http("POST", "https://oauth2.googleapis.com/revoke", null, form, 0, form.length).code);
    JSONObject check = auth("check");
    assertEquals(check.toString(), "revoked", check.getString("error"));
    assertFalse(check.getBoolean("connected"));
  }
}
