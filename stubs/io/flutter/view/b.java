package io.flutter.view;

/**
 * Plain stand-in for the engine's accessibility bridge (outside code, not in this repository).
 * The app only passes it on.
 */
public class b {
}
