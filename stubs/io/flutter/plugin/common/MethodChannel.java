// Stand-in for Flutter's MethodChannel, which also plays the Dart side: a caller hands a
// MethodCall and a Result to the kept handler, and what the app sends to Dart is printed and kept in sent.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;

public class MethodChannel {
    public final String name;
    public MethodCallHandler handler;
    public final List<MethodCall> sent = new ArrayList<>();

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        System.out.println(name + " -> Dart: " + method + " " + arguments);
        sent.add(new MethodCall(method, arguments));
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
