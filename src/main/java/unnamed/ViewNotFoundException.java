package unnamed;

/** Thrown by ViewUtils.findViewOrThrow when the view asked for is not there. */
public class ViewNotFoundException extends RuntimeException {
}
