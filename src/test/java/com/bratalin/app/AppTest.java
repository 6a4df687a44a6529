package com.bratalin.app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

/** Launches the app on the played device before each test and calls its bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  Device d;

  @Before public void launch() throws Exception {
    // The app's singletons outlive a Robolectric test; a new process starts without them.
    for (Class<?> c : new Class<?>[] {DriveBackup.class, GoogleSignIn.class}) {
      Field f = c.getDeclaredField("inst");
      f.setAccessible(true);
      f.set(null, null);
    }
    DriveUtil.qaOfflineUntil = 0;
    d = new Device(Files.createTempDirectory("documents").toFile(), s -> {});
  }

  /** A bridge call, made the way the page makes it. */
  Object call(String name, Object... args) throws Exception {
    for (Method m : d.bridge().getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(d.bridge(), args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Calls a promise method with the given id and waits for what settles it. */
  String answer(String name, int id, Object... args) throws Exception {
    Object[] all = new Object[args.length + 1];
    all[0] = id;
    System.arraycopy(args, 0, all, 1, args.length);
    call(name, all);
    return d.await(id);
  }

  JSONObject json(String name, int id, Object... args) throws Exception {
    return new JSONObject(answer(name, id, args));
  }
}
