// Stand-in for the app-compat action bar, known here only by its obfuscated name: it hands each
// call on to the platform action bar of the activity, when it has one.
package android.support.v7.app;

import android.app.ActionBar;

public class a_2
{
	private final ActionBar bar;

	a_2(ActionBar bar)
	{
		this.bar = bar;
	}

	/** Shows home as up. */
	public void t(boolean show)
	{
		if (bar != null) bar.setDisplayHomeAsUpEnabled(show);
	}

	/** Shows the home button. */
	public void u(boolean show)
	{
		if (bar != null) bar.setDisplayShowHomeEnabled(show);
	}

	/** Sets the title. */
	public void w(CharSequence title)
	{
		if (bar != null) bar.setTitle(title);
	}
}
