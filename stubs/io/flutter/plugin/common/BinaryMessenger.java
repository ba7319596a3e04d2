// Stand-in for Flutter's BinaryMessenger: here MethodChannel itself plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
