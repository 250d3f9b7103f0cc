package ly.img.android.sdk.models.state.manager;

/**
 * Is told when a state model that it listens to changes.
 *
 * @param <E> the kind of event
 */
public interface EventListenerInterface<E> {
    void onStateChangeEvent(E event);
}
