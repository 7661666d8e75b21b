package util;

/**
 * Generic class recreating a mutable object of the given class given in parameter
 * @param <T>
 */
public class Mutable<T> {
    /**
     * The holder is shared by reference, so a callee's set is visible to the caller. null is
     * accepted.
     */
    private T obj;

    public Mutable(T value) {
        obj = value;
    }

    public T get() {
        return obj;
    }

    public void set(T value) {
        obj = value;
    }
}
