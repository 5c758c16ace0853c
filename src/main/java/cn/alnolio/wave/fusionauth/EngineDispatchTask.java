/*
 * Packs up to five arguments into a Runnable so that one of several actions can run later, chosen
 * by kind. Kind 0 fetches a token and kind 1 initialises business, both on AliyunFusionAuthEngine.
 * Kind 2 posts a JSON message through a Capacitor MessageHandler, and any other kind runs a block
 * and reports its outcome as a WorkManager operation state. The fields are typed Object and reused
 * differently per kind, so run casts each one back to the type its kind expects.
 */
package cn.alnolio.wave.fusionauth;

import android.app.Activity;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.tracing.Trace;
import androidx.work.Operation;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import kotlin.jvm.functions.Function0;

/** 按kind分派的延迟调用 */
public final class EngineDispatchTask implements Runnable {
  public final int kind;
  public final Object owner;
  public final Object listener;
  public final String name;
  public final Object activity;
  public final Object extra;

  /**
   * Always kind 1. The trailing String is kept in extra and becomes the last argument of
   * runInitBusiness.
   */
  public EngineDispatchTask(
          AliyunFusionAuthEngine owner, FusionAuthEngine.Events listener, String name, Activity activity, String extra) {
    kind = 1;
    this.owner = owner;
    this.listener = listener;
    this.name = name;
    this.activity = activity;
    this.extra = extra;
  }

  /**
   * Always kind 0: the TokenSource goes into extra, and the parameter order differs from the
   * kind-1 constructor.
   */
  public EngineDispatchTask(
          AliyunFusionAuthEngine owner, FusionAuthEngine.TokenSource extra, Activity activity,
          FusionAuthEngine.Events listener, String name) {
    kind = 0;
    this.owner = owner;
    this.extra = extra;
    this.activity = activity;
    this.listener = listener;
    this.name = name;
  }

  /**
   * General form for kind 2 and above; each value must sit in the slot its kind reads. For kind 2,
   * name is the service, extra the action, activity the callback id and listener the action
   * arguments. Otherwise, name is the trace section, extra the block, activity the LiveData and
   * listener the completer.
   */
  public EngineDispatchTask(Object owner, String name, Object extra, Object activity, Object listener, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.name = name;
    this.extra = extra;
    this.activity = activity;
    this.listener = listener;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> AliyunFusionAuthEngine.runFetchToken((AliyunFusionAuthEngine) owner,
              (FusionAuthEngine.TokenSource)extra,
              (Activity)activity,
              (FusionAuthEngine.Events)listener,
              name);
      case 1 -> AliyunFusionAuthEngine.runInitBusiness((AliyunFusionAuthEngine) owner,
              (FusionAuthEngine.Events)listener, name, (Activity)activity, (String)extra);
      case 2 -> ((MessageHandler) owner).postMessage(new JSObject().put("type", "cordova").put("service", name)
              .put("action", (String) extra).put("callbackId", (String) activity).put("actionArgs", (String) listener).toString());
      default -> {
        Function0<?> block = (Function0<?>) extra;
        @SuppressWarnings("unchecked")
        MutableLiveData<Operation.State> state = (MutableLiveData<Operation.State>) activity;
        @SuppressWarnings("unchecked")
        CallbackToFutureAdapter.Completer<Operation.State.SUCCESS> completer =
            (CallbackToFutureAdapter.Completer<Operation.State.SUCCESS>) listener;
        // Read once so that endSection runs in finally only when beginSection ran, even if tracing
        // is toggled while the block runs.
        boolean traced = Trace.isEnabled();
        try {
          if (traced) {
            Trace.beginSection(name);
          }
          // 执行任务，并把成功或失败的结果同时发布给状态和回调
          try {
            block.invoke();
            // The same result goes to both outputs; postValue may be called from any thread, and
            // the completer resolves the future built around it.
            Operation.State.SUCCESS success = Operation.SUCCESS;
            state.postValue(success);
            completer.set(success);
          } catch (Throwable t) {
            state.postValue(new Operation.State.FAILURE(t));
            completer.setException(t);
          }
        } finally {
          if (traced) {
            Trace.endSection();
          }
        }
      }
    }
  }
}
