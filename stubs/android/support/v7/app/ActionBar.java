// Stand-in for the app-compat action bar: it hands each call on to the platform action bar of the
// activity, when it has one.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean show)
	{
		if (bar != null) bar.setDisplayHomeAsUpEnabled(show);
	}

	public void setDisplayShowHomeEnabled(boolean show)
	{
		if (bar != null) bar.setDisplayShowHomeEnabled(show);
	}

	public void setTitle(CharSequence title)
	{
		if (bar != null) bar.setTitle(title);
	}
}
