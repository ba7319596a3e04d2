package cn.edu.lannerel.school_forum;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/** Plays Dart's side of one call: hands it to the channel's handler and keeps the answer. */
final class Dart implements MethodChannel.Result {
    Object value;
    String error;
    boolean notImplemented;

    static Dart call(MainActivity activity, String method, Map<String, Object> arguments) {
        Dart answer = new Dart();
        activity.channel.handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        error = errorCode;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
