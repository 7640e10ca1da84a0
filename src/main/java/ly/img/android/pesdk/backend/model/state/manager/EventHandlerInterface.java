package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Holds methods for using the {@link EventBus}.
 */
public interface EventHandlerInterface {
  /**
   * Register an event Listener.
   *
   * @param listener to register.
   */
  void register(final Object listener);

  /**
   * Remove a event Listener.
   *
   * @param listener to remove.
   */
  void unregister(final Object listener);

  /**
   * Triggers an UI-event to the registered listeners.
   *
   * @param event    the name of the event
   * @param isRevert true if the event is sent by an undo or redo
   */
  void triggerEventCall(final String event, final boolean isRevert);
}
