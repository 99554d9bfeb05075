/*
 * Starts the app as a launcher would and prints the shown controls of the opened screen, those
 * that are clickable or have a resource id, as a quick map of the menu.
 */
package torromex.xray;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.AppLibraryApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's Application, then the activity that the launcher intent resolves to. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@SuppressWarnings("unchecked")
	@Test
	public void launcherOpensTheMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AppLibraryApp);
		// The launch intent comes from the manifest, so the test follows whatever activity it
		// names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + app.getClass().getName() + ", launcher " + launcher.getName() + ", menu controls:");
		print(menu.getWindow().getDecorView(), "  ");
		assertNotNull(menu.findViewById(R.id.main_start));
	}

	private static void print(View v, String indent) {
		// Views without an id have a non-positive id, and asking Resources for its name would
		// throw, so they get an empty name.
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v.isShown() && (v.isClickable() || !id.isEmpty())) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children get the same indent, so the output is a flat list rather than a tree.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
