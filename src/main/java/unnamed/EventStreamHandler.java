/*
 * Callbacks that Stream drives; onCancel also runs when a second listen replaces the first.
 */
package unnamed;

/**
 * The app's side of an event channel: a listener attaches with a sink and detaches with a cancel.
 */
public interface EventStreamHandler {
   void onListen(Object arguments, EventSinkImpl sink);

   void onCancel();
}
