package ca.weblite.objc;

/**
 * Stand-in for {@code ca.weblite.objc.NSProcessInfoUtils}, which the served java-objc-bridge 1.1
 * lacks: starts and ends macOS activities through the bridge, so that neither App Nap nor idle
 * sleep interrupt long work. Works on macOS only.
 */
public final class NSProcessInfoUtils {

	/** NSActivityUserInitiated, which includes NSActivityIdleSystemSleepDisabled */
	private static final long NS_ACTIVITY_USER_INITIATED = 0x00FFFFFFL;

	private NSProcessInfoUtils() {
	}

	/**
	 * Calls {@code [[NSProcessInfo processInfo] beginActivityWithOptions:reason:]}.
	 *
	 * @return the activity, retained until it is passed to {@link #endActivity(Proxy)}
	 */
	public static Proxy beginActivityWithOptions(String reason) {
		Proxy activity = processInfo().sendProxy("beginActivityWithOptions:reason:", NS_ACTIVITY_USER_INITIATED, reason);
		activity.send("retain");
		return activity;
	}

	/**
	 * Calls {@code [[NSProcessInfo processInfo] endActivity:]} and releases the activity.
	 */
	public static void endActivity(Proxy activity) {
		processInfo().send("endActivity:", activity);
		activity.send("release");
	}

	private static Proxy processInfo() {
		return Client.getInstance().sendProxy("NSProcessInfo", "processInfo");
	}
}
