/*
 * Tells a caller that some work has completed; it carries no result.
 */
package callbacks;

public interface Callback {
    public void onComplete();
}
