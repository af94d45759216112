// Stand-in for the app-compat menu type, known here only by its obfuscated name: a menu whose
// a0(b) shows optional item icons. The platform's own menus are not of this type.
package android.support.v7.view.menu;

import android.view.Menu;

public interface e_2 extends Menu
{
	void a0(boolean show);
}
