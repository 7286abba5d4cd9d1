// Stand-in for a library class known here only by its shrunk name, which no registry here
// serves: the permission check that MainActivity.checkPermission calls.
package a.b.b.a;

import android.content.Context;
import android.os.Process;

public class a_2 {
	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
