/*
 * Uncaught-exception handler that asks each BrivorioWithIntentChooser in CallbackRegistry to
 * refresh, then passes the thread and exception to the wrapped handler even if the refresh throws.
 */
package unnamed;

public final class ForwardingExceptionHandler implements Thread.UncaughtExceptionHandler {

	final Thread.UncaughtExceptionHandler defaultHandler;

	public ForwardingExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public final void uncaughtException(final Thread thread,
			final Throwable ex) {
		try {
			ex.toString();

			CallbackRegistry.notifyAllActivities();
		} finally {
			// always pass the exception on to the previous handler
			new Runnable() {
				@Override
				public final void run() {
					defaultHandler.uncaughtException(thread, ex);
				}
			}.run();
		}
	}
}
