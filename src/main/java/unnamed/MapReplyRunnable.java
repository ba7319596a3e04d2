package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class MapReplyRunnable implements Runnable {
    public final MethodChannel channel;
    public final HashMap<String, Object> args;
    public final int kind;

    public MapReplyRunnable(MethodChannel channel, HashMap<String, Object> args, int kind) {
        this.channel = channel;
        this.args = args;
        this.kind = kind;
    }

    @Override
    public final void run() {
        channel.invokeMethod(kind == 0 ? "onDownloadResult" : "onDownloadProgress", args);
    }
}
