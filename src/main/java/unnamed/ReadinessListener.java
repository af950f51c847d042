/*
 * Something that reports whether it is ready and accepts a Runnable to post.
 */
package unnamed;

public interface ReadinessListener {

	public boolean isReady();

	public void post(Runnable action);
}
