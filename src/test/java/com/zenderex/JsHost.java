package com.zenderex;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The JS side of the bridge as the tests play it: the app's context on the Robolectric
 * application, a resumed activity, and an emitter that records the events sent to JS.
 */
public class JsHost {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final RCTNativeAppEventEmitter emitter = mock(RCTNativeAppEventEmitter.class);
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public JsHost() {
        CatalystInstance catalyst = mock(CatalystInstance.class);
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        doReturn(emitter).when(catalyst).getJSModule(RCTNativeAppEventEmitter.class);
        context.initializeWithInstance(catalyst);
        context.onHostResume(activity);
        // FileProvider keeps each authority's folders for the process; each test has folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The module as the host gets it: from the package that the app lists. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T start(ReactPackage reactPackage) {
        return (T) reactPackage.createNativeModules(context).get(0);
    }

    /** The map of the last event of that name, waiting for it a while. */
    public ReadableMap event(String name) {
        ArgumentCaptor<WritableMap> map = ArgumentCaptor.forClass(WritableMap.class);
        verify(emitter, timeout(5000).atLeastOnce()).emit(eq(name), map.capture());
        return map.getValue();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a call answers through its callback, once the main thread has run what it posted. */
    public static Object[] answer(Consumer<Callback> call) {
        Object[][] answer = {null};
        call.accept(args -> answer[0] = args);
        idle();
        return answer[0];
    }

    /** The value a call resolves its promise with. */
    public static Object resolved(Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        idle();
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        return value.getValue();
    }

    /** The message of the exception a call rejects its promise with. */
    public static String rejected(Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        ArgumentCaptor<Throwable> error = ArgumentCaptor.forClass(Throwable.class);
        verify(promise).reject(error.capture());
        return error.getValue().getMessage();
    }
}
