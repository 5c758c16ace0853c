/*
 * Robolectric tests run MediaMetadataHelper on real framework objects. Each test puts what the
 * method under test reads into the helper's host or data field or its constructor: views in a
 * padded FrameLayout, the shadowed LocationManager, a WorkDatabase, a string-backed XML parser, or
 * a small JPEG's ExifInterface. Methods taking a Continuation are driven from Java through
 * runBlocking or async, with q4.d_2 rethrown unchecked so it can leave those lambdas. The last
 * test covers FirstDifferentEmitter.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.location.LocationListenerCompat;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkTag;

import app.flow.FirstDifferentEmitter;
import app.flow.State;
import app.flow.States;

import f1.j0;

import java.io.File;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media helper through its own methods on framework objects, and the first-different emitter. */
@RunWith(RobolectricTestRunner.class)
public class MediaMetadataHelperTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Only top and bottom vary; every child spans x from 0 to 100.
   */
  private View child(FrameLayout parent, int top, int bottom) {
    View view = new View(app);
    parent.addView(view);
    view.layout(0, top, 100, bottom);
    return view;
  }

  @Test
  public void findsTheFirstFullyVisibleChildOrTheLastAcceptableOne() {
    FrameLayout parent = new FrameLayout(app);
    // Padding of 10 in a parent 300 tall leaves the range 10 to 290. cut (0–50) starts above it,
    // inside (60–120) and the third child (130–200) lie within it, and tail (250–320) ends below
    // it.
    parent.setPadding(0, 10, 0, 10);
    parent.layout(0, 0, 100, 300);
    View cut = child(parent, 0, 50);
    View inside = child(parent, 60, 120);
    child(parent, 130, 200);
    View tail = child(parent, 250, 320);
    MediaMetadataHelper helper = new MediaMetadataHelper(new j0(1, parent));
    int partlyVisible = 0x40 | 0x100; // start before the parent's end, end after its start
    // With 24579 as the preferred flags, the search over 0 to 4 must give inside. With 0 it must
    // give tail, the last child passing partlyVisible. Searching back from 3 to -1 ends at cut,
    // index 0, and the range 2 to 2 holds no child.
    assertSame(inside, helper.findMatchingView(0, 4, 24579, partlyVisible));
    assertSame(tail, helper.findMatchingView(0, 4, 0, partlyVisible));
    assertSame(cut, helper.findMatchingView(3, -1, 0, partlyVisible));
    assertNull(helper.findMatchingView(2, 2, 24579, partlyVisible));
    // cut, whose top is above the padded top, must not count as visible; inside must.
    assertFalse(helper.checkViewVisibility(cut));
    assertTrue(helper.checkViewVisibility(inside));
  }

  /**
   * The age is carried only by the wall-clock time; the elapsed-realtime stamp is always now.
   */
  private static Location fix(String provider, long ageMs) {
    Location location = new Location(provider);
    location.setLatitude(31.2);
    location.setLongitude(121.5);
    location.setTime(System.currentTimeMillis() - ageMs);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  private Object request(MediaMetadataHelper helper, q4.h options) throws Exception {
    // runBlocking's Continuation is passed on to the helper, and the call blocks until the request
    // completes or throws.
    return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
        (scope, continuation) -> requestLocation(helper, options, continuation));
  }

  /** helper.requestLocation, its q4.d_2 rethrown unchecked. */
  private static Object requestLocation(MediaMetadataHelper helper, q4.h options, Continuation<? super Location> continuation) {
    try {
      // q4.d_2 leaves through rethrow, so the lambdas calling this declare nothing, yet callers
      // still catch it by its own type.
      return helper.requestLocation(options, continuation);
    } catch (q4.d_2 timeout) {
      throw MediaMetadataHelperTest.<RuntimeException>rethrow(timeout);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  @Test
  public void locationsRecentAndRequestedWithinTheTimeout() throws Exception {
    LocationManager manager = app.getSystemService(LocationManager.class);
    MediaMetadataHelper helper = new MediaMetadataHelper();
    helper.host = manager;
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30_000));
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10_000));
    // Under q4.h(1000, 60_000), the 10 s old network location must win over the 30 s old GPS one.
    // With 5_000 instead, both are older than 5,000 ms and nothing is returned.
    assertEquals(LocationManager.NETWORK_PROVIDER, helper.getRecentLocation(new q4.h(1000, 60_000)).getProvider());
    assertNull(helper.getRecentLocation(new q4.h(1000, 5_000)));

    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
    // The request must return a location simulated on the enabled GPS provider.
    Location current = (Location) request(helper, new q4.h(2_000, 0));
    assertEquals(31.2, current.getLatitude(), 0.0001);

    // For timeouts 0 and 300, only the network provider is on and it has no last-known location,
    // so the request must fail with q4.d_2 and the message checked below.
    for (long timeout : new long[] {0, 300}) {
      shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
      shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
      shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
      try {
        request(helper, new q4.h(timeout, 0));
        fail("no timeout after " + timeout + " ms");
      } catch (q4.d_2 expected) {
        assertEquals("Location request timed out", expected.getMessage());
      }
    }
  }

  /** Starts a request in a coroutine of scope; resumed gets the result and the thread it came back on. */
  private Job requestIn(CoroutineScope scope, MediaMetadataHelper helper, CompletableFuture<Object[]> resumed) {
    // The wrapper records the result and its thread before resuming the outer continuation. It
    // borrows that continuation's context, so the helper sees the scope's dispatcher.
    return BuildersKt.async(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, outer) ->
        requestLocation(helper, new q4.h(5_000, 0), new Continuation<Location>() {
          @Override
          public CoroutineContext getContext() {
            return outer.getContext();
          }

          @Override
          public void resumeWith(Object result) {
            resumed.complete(new Object[] {result, Thread.currentThread()});
            outer.resumeWith(result);
          }
        }));
  }

  @Test
  public void aRequestResumesOnTheCallersThreadAndEndsWithTheCaller() throws Exception {
    LocationManager manager = app.getSystemService(LocationManager.class);
    MediaMetadataHelper helper = new MediaMetadataHelper();
    helper.host = manager;
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    ExecutorService single = Executors.newSingleThreadExecutor();
    try {
      // The single thread is the caller. It runs tasks in submission order, so once an empty task
      // finishes, the coroutine has run up to its wait.
      Thread caller = single.submit(Thread::currentThread).get();
      CoroutineScope scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(single));
      CompletableFuture<Object[]> resumed = new CompletableFuture<>();
      requestIn(scope, helper, resumed);
      single.submit(() -> {}).get(); // the request is now waiting for a fix
      shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
      // The bounded get fails rather than hangs if the resume is lost. result[1] must be the
      // caller thread.
      Object[] result = resumed.get(5, TimeUnit.SECONDS);
      assertEquals(31.2, ((Location) result[0]).getLatitude(), 0.0001);
      assertSame(caller, result[1]);

      shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
      Job waiting = requestIn(scope, helper, new CompletableFuture<>());
      single.submit(() -> {}).get();
      // A waiting request holds exactly one listener, and cancelling its job must remove it.
      assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
      waiting.cancel(null);
      assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    } finally {
      single.shutdownNow();
    }
  }

  @Test
  public void removesTheListenerAndItsWrapperWhileAnotherWrapperIsAlive() {
    LocationManager manager = app.getSystemService(LocationManager.class);
    MediaMetadataHelper helper = new MediaMetadataHelper();
    helper.host = manager;
    LocationListenerCompat listener = location -> {};
    LocationListenerCompat other = location -> {};
    LocationListener wrapper = location -> {};
    LocationListener otherWrapper = location -> {};
    // Only listener and the two wrappers are registered; other appears only as a key in i0.c_2.a.
    for (LocationListener each : new LocationListener[] {listener, wrapper, otherWrapper}) {
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, each);
    }
    i0.c_2.a.put(listener, new WeakReference<>(wrapper));
    i0.c_2.a.put(other, new WeakReference<>(otherWrapper));
    try {
      helper.removeLocationListener(listener);
      // Removing listener must unregister both it and wrapper, leaving otherWrapper, and must drop
      // only listener's entry.
      assertEquals(Collections.singletonList(otherWrapper), shadowOf(manager).getLocationUpdateListeners());
      assertEquals(Collections.singleton(other), i0.c_2.a.keySet());
    } finally {
      // i0.c_2.a is static, so its entries would otherwise leak into other tests.
      i0.c_2.a.clear();
    }
  }

  @Test
  public void tagsOfAWorkSpecComeFromTheWorkDatabase() {
    WorkDatabase database = WorkDatabase.create(app, Runnable::run, new androidx.work.SystemClock(), true);
    for (String id : new String[] {"s1", "s2"}) {
      database.workSpecDao().insertWorkSpec(new WorkSpec(id, "app.media.Worker"));
    }
    // s1 gets upload and media, s2 only upload, so s2's row must not show up for s1.
    for (String[] row : new String[][] {{"upload", "s1"}, {"media", "s1"}, {"upload", "s2"}}) {
      database.workTagDao().insert(new WorkTag(row[0], row[1]));
    }
    MediaMetadataHelper helper = new MediaMetadataHelper();
    helper.host = database;
    List<String> tags = helper.getTagsForWorkSpec("s1");
    // The tags are sorted because row order is not fixed, which means the returned list must be
    // mutable.
    tags.sort(null);
    assertEquals(Arrays.asList("media", "upload"), tags);
    // An unknown id gives an empty list, not null.
    assertTrue(helper.getTagsForWorkSpec("none").isEmpty());
  }

  /** An XmlResourceParser over a string, as the resources would hand one. */
  private static XmlResourceParser parser(String xml) throws Exception {
    XmlPullParser pull = Xml.newPullParser();
    pull.setInput(new StringReader(xml));
    // nextTag puts the parser on the root ConstraintSet tag before the helper reads it.
    pull.nextTag();
    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
        new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> {
          // XmlPullParser methods and getAttribute lookups go to pull by name and parameter types;
          // any other call returns null.
          if (method.getDeclaringClass() == XmlPullParser.class || method.getName().startsWith("getAttribute")) {
            return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(pull, args);
          }
          return method.getName().equals("getLineNumber") ? pull.getLineNumber() : null;
        });
  }

  @Test
  public void constraintSetIsStoredUnderItsParsedId() throws Exception {
    MediaMetadataHelper helper = new MediaMetadataHelper();
    SparseArray<Object> sets = new SparseArray<>();
    helper.data = sets;
    helper.parseConstraintSet(app, parser("<ConstraintSet id=\"x12\"><Constraint id=\"x5\"><Layout width=\"10\"/>"
        + "<CustomAttribute attributeName=\"alpha\" customFloatValue=\"0.5\"/></Constraint>"
        + "<Guideline id=\"x6\"/></ConstraintSet>"));
    // The keys 12, 5 and 6 follow the ids x12, x5 and x6.
    x.n_2 set = (x.n_2) sets.get(12);
    assertEquals("0.5", set.c.get(5).f.get("alpha"));
    assertEquals("10", set.c.get(5).d.values.get("width"));
    assertTrue(set.c.get(6).d.a);
    try {
      // A Layout directly under ConstraintSet must be rejected.
      helper.parseConstraintSet(app, parser("<ConstraintSet id=\"x1\"><Layout width=\"1\"/></ConstraintSet>"));
      fail("a Layout outside a Constraint parses");
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage().startsWith("XML parser error must be within a Constraint"));
    }
  }

  @Test
  public void dateTimeIsWrittenToAndReadFromARealJpeg() throws Exception {
    File jpeg = new File(app.getCacheDir(), "photo.jpg");
    byte[] table = new byte[64];
    Arrays.fill(table, (byte) 1);
    // head, table and tail are joined in that order into the file that ExifInterface opens and
    // rewrites.
    byte[] head = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDB, 0, 0x43, 0};
    byte[] tail = {(byte) 0xFF, (byte) 0xC0, 0, 0x0B, 8, 0, 1, 0, 1, 1, 1, 0x11, 0,
        (byte) 0xFF, (byte) 0xDA, 0, 8, 1, 1, 0, 0, 0x3F, 0, (byte) 0xD2, (byte) 0xCF, 0x20, (byte) 0xFF, (byte) 0xD9};
    ArrayList<Byte> bytes = new ArrayList<>();
    for (byte[] part : new byte[][] {head, table, tail}) for (byte b : part) bytes.add(b);
    byte[] image = new byte[bytes.size()];
    for (int i = 0; i < image.length; i++) image[i] = bytes.get(i);
    Files.write(jpeg.toPath(), image);

    MediaMetadataHelper writer = new MediaMetadataHelper();
    writer.data = new ExifInterface(jpeg.getPath());
    writer.writeDateTime();
    ExifInterface saved = new ExifInterface(jpeg.getPath());
    // The stamp must have the EXIF yyyy:MM:dd HH:mm:ss layout, and the digitized time must equal
    // it.
    assertTrue(saved.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    assertEquals(saved.getAttribute(ExifInterface.TAG_DATETIME), saved.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
    MediaMetadataHelper reader = new MediaMetadataHelper();
    reader.host = saved;
    // Reading back only has to finish without throwing.
    reader.readExifAttributes();
  }

  private static List<State> emitted(State... values) throws Exception {
    List<State> out = new ArrayList<>();
    // The collector records each value and returns Unit at once, so emitting never suspends.
    FlowCollector<State> collector = (value, continuation) -> {
      out.add(value);
      return Unit.INSTANCE;
    };
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
        (scope, continuation) -> new FirstDifferentEmitter().emitFirstDifferent(collector, values, continuation));
    return out;
  }

  @Test
  public void emitsTheFirstValueThatDiffersFromInitialOrInitial() throws Exception {
    // initial, open, closed yields only open; initial twice yields initial.
    assertEquals(Arrays.asList(new State("open")), emitted(States.initial, new State("open"), new State("closed")));
    assertEquals(Arrays.asList(States.initial), emitted(States.initial, States.initial));
  }
}
