// Stand-in for the app-compat activity base, whose library comes only as an AAR that Maven puts on
// no class path: a plain platform Activity whose getSupportActionBar() hands out its action bar.
// Not the library's code.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	public ActionBar getSupportActionBar()
	{
		return new ActionBar(getActionBar());
	}
}
