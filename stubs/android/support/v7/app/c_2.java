// Stand-in for the app-compat activity base, known here only by its obfuscated name: a plain
// platform Activity whose t() hands out its action bar. Not the library's code.
package android.support.v7.app;

import android.app.Activity;

public class c_2 extends Activity
{
	public a_2 t()
	{
		return new a_2(getActionBar());
	}
}
