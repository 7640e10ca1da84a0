package ly.img.android.pesdk.utils;

/**
 * A mutable holder, used to hand a value back from a call (an out parameter).
 *
 * @param <T> the type of the value
 */
public class PointerValue<T> {
    /**
     * Not synchronized: a holder shared between threads needs outside locking.
     */
    private T value;

    public PointerValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
