/*
 * Exercises the dispatch task classes directly, choosing their behaviour by the integer kind
 * passed last rather than through page calls. Kind 2 of EngineDispatchTask posts a call through
 * the bridge handler, and kind 3 runs a block and reports its result to a LiveData state and a
 * future's completer. SourceAdapter kind 0 fetches, while kinds 2 to 7 throw with their
 * constructor's string. OperatorDutyTask kind 0 runs start and kind 1 runs stop on the plugin.
 */
package cn.alnolio.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;

import cn.alnolio.wave.fusionauth.EngineDispatchTask;
import cn.alnolio.wave.plugins.OperatorDutyPlugin;
import cn.alnolio.wave.plugins.OperatorDutyTask;
import cn.alnolio.wave.plugins.SourceAdapter;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

import org.junit.Test;


/** The dispatch tasks run what their kinds name. */
public class DispatchTaskTest extends BridgeTest {
  @Test
  public void kindTwoIsTheBridgesCordovaCall() {
    start();
    new EngineDispatchTask(handler, "NoSuchService", "echo", "cordova-1", "[]", 2).run();
    // Only checks that some evaluated script carries the id, whatever the service answered.
    eventually(() -> SCRIPTS.stream().anyMatch(script -> script.contains("cordova-1")));
  }

  @Test
  public void tracedBlockReportsSuccessOrFailureToTheStateAndTheCompleter() throws Exception {
    MutableLiveData<Operation.State> state = new MutableLiveData<>();
    AtomicReference<CallbackToFutureAdapter.Completer<Operation.State.SUCCESS>> completer = new AtomicReference<>();
    // getFuture calls the lambda at once, so completer holds the new completer before the task is
    // built; getAndSet swaps in a fresh one for the second run.
    ListenableFuture<Operation.State.SUCCESS> done = CallbackToFutureAdapter.getFuture(c -> completer.getAndSet(c));
    new EngineDispatchTask(null, "work", (Function0<Object>) () -> "done", state, completer.get(), 3).run();
    // Idling lets any work posted to the main thread finish before the state is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(Operation.SUCCESS, state.getValue());
    assertSame(Operation.SUCCESS, done.get());

    ListenableFuture<Operation.State.SUCCESS> failed = CallbackToFutureAdapter.getFuture(c -> completer.getAndSet(c));
    IllegalStateException boom = new IllegalStateException("boom");
    new EngineDispatchTask(null, "work", (Function0<Object>) () -> {
      throw boom;
    }, state, completer.get(), 3).run();
    shadowOf(Looper.getMainLooper()).idle();
    // On a throw the state becomes a FAILURE that carries the very same exception instance, and
    // the future fails with it as its cause.
    assertSame(boom, ((Operation.State.FAILURE) state.getValue()).getThrowable());
    try {
      failed.get();
      fail("the completer succeeded");
    } catch (ExecutionException expected) {
      assertSame(boom, expected.getCause());
    }
  }

  @Test
  public void sourceAdapterKindsFetchATokenOrEndInTheirConstructorsError() {
    // Nothing is expected to answer on loopback port 1, so kind 0 ends with a null token rather
    // than throwing.
    assertEquals(null, new SourceAdapter("http://127.0.0.1:1/api/v1/auth/fusion/token", 0).fetch());
    for (int kind = 2; kind <= 7; kind++) {
      try {
        // For kinds 2 to 7 the first argument is just the message that the thrown
        // IllegalStateException must carry.
        new SourceAdapter("Unable to create instance of kind " + kind, kind).construct();
        fail("kind " + kind + " constructed");
      } catch (IllegalStateException expected) {
        assertEquals("Unable to create instance of kind " + kind, expected.getMessage());
      }
    }
  }

  @Test
  public void operatorDutyTaskStartsForKindZeroAndStopsOtherwise() throws Exception {
    start();
    OperatorDutyPlugin plugin = (OperatorDutyPlugin) activity.getBridge().getPlugin("OperatorDuty").getInstance();
    // The PluginCall is built by hand on the test handler, so its answer is recorded under task-0
    // like any page call; in this build start is refused.
    new OperatorDutyTask(plugin, new PluginCall(handler, "OperatorDuty", "task-0", "start", new JSObject()), 0).run();
    assertEquals("OPERATOR_ONLY", await("task-0").getJSONObject("error").getString("message"));
    new OperatorDutyTask(plugin, new PluginCall(handler, "OperatorDuty", "task-1", "stop", new JSObject()), 1).run();
    assertFalse(await("task-1").getJSONObject("data").getBoolean("running"));
  }
}
