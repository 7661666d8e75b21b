package util;

/**
 * Mutable pair of values of two given classes.
 * @param <L> class of the left value
 * @param <R> class of the right value
 */
public class Couple<L, R> {
    private L left;
    private R right;

    public Couple(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    public void setRight(R right) {
        this.right = right;
    }
}
