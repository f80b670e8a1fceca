/*
 * Stand-in for the JavaScript side of React Native under Robolectric. Hermes and the native bridge
 * can't load on this host and the JS bundle is not part of this project, so this plays JS's part: it
 * gives the app's native modules a ReactApplicationContext whose JS modules record every emitted
 * event, calls module methods by name as JS would (maps as JavaOnlyMap, promises and callbacks that
 * record their answer), and renders what came back as text. started() makes its context the current
 * React context of the app's ReactNativeHost, as if React had started.
 */
package com.mirorex.mobileapp.host;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class JsHost {
    /** Everything JS got: "event name: data", "resolve: value", "callback: args" … in order. */
    public final List<String> log = new ArrayList<>();
    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private DeviceEventManagerModule events;

    public JsHost(Application application) {
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(proxy(CatalystInstance.class, (method, args) -> {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    return proxy(ReactQueueConfiguration.class, (m, a) -> m.getName().endsWith("Thread") ? mainQueue() : null);
                case "getJSModule":
                    return proxy((Class<?>) args[0], (m, a) -> {
                        record(m.getName() + " " + a[0] + ": " + (a.length > 1 ? render(a[1]) : ""));
                        return null;
                    });
                case "isDestroyed":
                case "hasRunJSBundle":
                    return false;
                case "getNativeModule":
                    // React's back handling asks the bridge for its event module.
                    if (args[0] != DeviceEventManagerModule.class) return null;
                    if (events == null) events = new DeviceEventManagerModule(context, null);
                    return events;
                default:
                    return null;
            }
        }));
    }

    /** The context and the modules of the packages that the app's ReactNativeHost hands React. */
    public static JsHost of(Application application) {
        JsHost host = new JsHost(application);
        for (ReactPackage reactPackage : ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage.getClass().getName().startsWith("com.facebook")) continue;
            for (NativeModule module : reactPackage.createNativeModules(host.context)) {
                host.modules.put(module.getName(), module);
            }
        }
        return host;
    }

    /** A JS host whose context is the current React context of the app's ReactNativeHost, as if React had started. */
    public static JsHost started(Application application) throws ReflectiveOperationException {
        JsHost host = new JsHost(application);
        ReactInstanceManager react = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager();
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(react, host.context);
        return host;
    }

    public JsHost resume(Activity activity) {
        context.onHostResume(activity);
        return this;
    }

    /**
     * Calls a module's @ReactMethod by name as JS would; the string "promise" or "callback" in args
     * stands for a JS promise or function, a java.util.Map for a JS object. Runs the main looper after.
     */
    public Object call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("no native module " + moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null
                    || method.getParameterCount() != args.length) continue;
            Object[] jsArgs = new Object[args.length];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) jsArgs[i] = toJava(types[i], args[i], moduleName + "." + methodName);
            record("call " + moduleName + "." + methodName + render(args));
            Object result = method.invoke(module, jsArgs);
            if (result != null) record("return: " + render(result));
            ShadowLooper.idleMainLooper();
            return result;
        }
        throw new NoSuchMethodException(moduleName + "." + methodName + " with " + args.length + " arguments");
    }

    private Object toJava(Class<?> type, Object arg, String where) {
        if (type == Promise.class) {
            return proxy(Promise.class, (m, a) -> record(where + " " + m.getName() + ": " + render(a)));
        }
        if (type == Callback.class) {
            return (Callback) a -> record(where + " callback: " + render(a));
        }
        if (arg instanceof Map) {
            List<Object> keysAndValues = new ArrayList<>();
            for (Map.Entry<String, Object> e : castMap(arg).entrySet()) {
                keysAndValues.add(e.getKey());
                keysAndValues.add(e.getValue());
            }
            return JavaOnlyMap.of(keysAndValues.toArray());
        }
        if (arg instanceof List) return JavaOnlyArray.from(castList(arg));
        if (arg instanceof Number && (type == double.class || type == Double.class)) return ((Number) arg).doubleValue();
        if (arg instanceof Number && (type == int.class || type == Integer.class)) return ((Number) arg).intValue();
        return arg;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    private Object record(String line) {
        log.add(line);
        System.out.println("  " + line);
        return null;
    }

    /** Text for what a module handed JS: native maps and arrays as JSON-like text. */
    public static String render(Object value) {
        if (value instanceof WritableNativeMap) {
            return render(((ShadowWritableNativeMap) Shadow.extract(value)).values);
        }
        if (value instanceof WritableNativeArray) {
            return render(((ShadowWritableNativeArray) Shadow.extract(value)).values);
        }
        if (value instanceof ReadableMap && !(value instanceof WritableNativeMap)) {
            return render(((ReadableMap) value).toHashMap());
        }
        if (value instanceof ReadableArray) return render(((ReadableArray) value).toArrayList());
        if (value instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            for (Object o : (Object[]) value) parts.add(render(o));
            return "(" + String.join(", ", parts) + ")";
        }
        if (value instanceof Map) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) parts.add(e.getKey() + "=" + render(e.getValue()));
            return "{" + String.join(", ", parts) + "}";
        }
        if (value instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object o : (List<?>) value) parts.add(render(o));
            return "[" + String.join(", ", parts) + "]";
        }
        if (value instanceof Throwable) return value.getClass().getSimpleName() + ": " + ((Throwable) value).getMessage();
        return String.valueOf(value);
    }

    private static MessageQueueThread mainQueue() {
        Handler main = new Handler(Looper.getMainLooper());
        return proxy(MessageQueueThread.class, (m, a) -> {
            switch (m.getName()) {
                case "runOnQueue":
                    return main.post((Runnable) a[0]);
                case "callOnQueue":
                    FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) a[0]);
                    main.post(task);
                    return task;
                case "isOnThread":
                    return Looper.myLooper() == Looper.getMainLooper();
                default:
                    return null;
            }
        });
    }

    private interface Handler2 {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler2 handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? type.getSimpleName() + " stand-in"
                        : method.getName().equals("hashCode") ? System.identityHashCode(p) : p == args[0];
            }
            return handler.handle(method, args == null ? new Object[0] : args);
        });
    }
}
