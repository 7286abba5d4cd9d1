package trap;

import java.security.Permission;

/** Turns System.exit into an exception and keeps its status; outside the package Robolectric instruments. */
public class ExitTrap extends SecurityManager {
	public int status = -1;

	/**
	 * Allows everything else, so installing this manager only affects exit.
	 */
	@Override
	public void checkPermission(Permission permission) {
	}

	@Override
	public void checkExit(int code) {
		status = code;
		throw new SecurityException("exit trapped");
	}
}
