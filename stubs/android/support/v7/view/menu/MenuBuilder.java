// Stand-in for the app-compat menu type: a menu whose setOptionalIconsVisible shows optional item
// icons. The platform's own menus are not of this type.
package android.support.v7.view.menu;

import android.view.Menu;

public interface MenuBuilder extends Menu
{
	void setOptionalIconsVisible(boolean visible);
}
