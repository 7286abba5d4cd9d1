// Stand-in for the licence server, which cannot be reached from here: it refuses every request.
package licensing;

public class LicenseServer {
	/** Returns the decision and its reason for a package and its licence key. */
	public static String[] check(String packageName, String licenseKey) {
		return new String[] {"DENY", "NOT_LICENSED"};
	}
}
