/*
 * Adapts a string list for a Spinner and builds each row from spinner_row_mimelio in one of two
 * ways. Without PatientEntry data, a row shows its string. With data, the strings only set the row
 * count, and each row shows the entry's names and picture, plus a menu button in the drop-down.
 * Tapping that button opens a popup menu. The chosen item id is passed with the row position to an
 * OnMenuActionListener. Item and icon sizes are converted from dp to pixels once and applied to
 * every view as it is built.
 */
package com.mimelio.dxbat;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

//! Item adapter for Spinners.
/*!
* Custom adapter, displays Names or Names/LastNames plus thumb-nail.
* Names can be split onto 2 lines.
*! Without item data, Spinner shows just text.
* Items can have a popup menu in the drop-down list.
*/
public class PopupItemAdapter extends ArrayAdapter<String>
{
    /**
     * Each position is looked up in p, so p needs at least as many entries as l has strings.
     */
    public PopupItemAdapter( Context context, int resource, List<PatientEntry> p, List<String> l )
    {
        super( context, resource, l );
        items = p;
        hasItemData = true;
        initListeners();
    }
    public PopupItemAdapter( Context context, int resource, List<String> l )
    {
        super( context, resource, l );
        initListeners();
    }
    /**
     * This form sets up no menu listeners and hides the arrow, so its rows are plain text with a
     * 5-pixel left margin; showArrow is false only here.
     */
    public PopupItemAdapter( Context context, int resource, String[] list )
    {
        super( context, resource, list );
        showArrow = false;
    }

    void setExtendedMenu(boolean ext) {
        extendedMenu = ext;
        // Extended menus use 60 dp icons and enlarged titles, otherwise 34 dp; at density 2.0 that
        // gives 120 or 68 pixels.
        menuIconPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ext?60 : 34, getContext().getResources().getDisplayMetrics());
    }
    void setCalibrateEnabled(boolean ena) {
        calibrateEnabled = ena;
    }
    @Override public void clear() {
        // Dropping the item data makes later views fall back to plain text rows.
        super.clear();
        items = null;
        hasItemData = false;
    }
    void setItems( List<PatientEntry> p ) {
        // One empty placeholder per entry grows the count. items is replaced, not extended, so p
        // must also cover any strings already in the adapter.
        super.addAll( emptyList( p.size() ) );
        items = p;
        hasItemData = true;
    }
    static List<String> emptyList( int size )
    {
        List<String> l = new ArrayList<>();
        for( int i = 0; i < size; ++i )
            l.add( "" );
        return l;
    }
    //! Sets visibility of an item in the item-list.
    void setItemVisible( int p, boolean vis )
    {
        // Out-of-range positions and adapters without data are ignored. Nothing here notifies the
        // adapter, so the change shows only when views are built again.
        if( hasItemData && ( p < items.size() ) )
            items.get( p ).visible = vis;
    }
    void setItemSizeDp( int sdp ) {
        itemSizeDp = sdp;
        // Example: 72 dp at density 3.0 gives 216 pixels.
        itemSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sdp, getContext().getResources().getDisplayMetrics());
    }
    @Override public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        // Drop-down rows get the menu button but no arrow; the closed spinner shows the arrow but
        // no menu.
        if( hasItemData )
            return createItemView( position, parent, true, false );
        return createSimpleView( position, parent, false );
    }
    @Override public View getView( int position, View convertView, ViewGroup parent )
    {
        if( hasItemData )
            return createItemView( position, parent, false, true );
        return createSimpleView( position, parent, showArrow );
    }
    private View createSimpleView( int position, ViewGroup parent, boolean arrowVisible )
    {
        // convertView is not reused, so every call inflates a new row.
        View v = ( (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                .inflate( R.layout.spinner_row_mimelio, parent, false );
        TextView name = (TextView)v.findViewById( R.id.name );
        name.setText( getItem( position ) );
        if( arrowVisible ) {
            ImageView iv = (ImageView)v.findViewById( R.id.imgArrow );
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
            lp.addRule( RelativeLayout.ALIGN_BOTTOM, R.id.name );
            iv.setLayoutParams( lp );
            iv.setVisibility( View.VISIBLE );
        }
        else if( !showArrow ) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)name.getLayoutParams();
            lp.setMargins( 5, 0, 0, 0 );
            name.setLayoutParams( lp );
        }

        TextView lastName = (TextView)v.findViewById( R.id.lastName );
        // The last-name view stays in the layout but is limited to 1 pixel, so only the name line
        // shows.
        lastName.setMaxHeight( 1 );
        name.setGravity( Gravity.CENTER_VERTICAL );
        name.setPadding( 5, 8, 0, 0 );
        return v;
    }
    private View createItemView( int position, ViewGroup parent, boolean hasMenu, boolean arrowVisible )
    {
        View v = ( (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                .inflate( R.layout.spinner_row_mimelio, parent, false );
        TextView name = (TextView)v.findViewById( R.id.name );
        TextView lastName = (TextView)v.findViewById( R.id.lastName );

        if( arrowVisible ) {
            ImageView iv = (ImageView)v.findViewById( R.id.imgArrow );
            iv.setVisibility( View.VISIBLE );
        }

        // Hidden entries still need a view at their position, so an empty, gone view with zero
        // minimum height is returned instead.
        if(!items.get(position).visible) {    // !visible
        	v.setMinimumHeight( 0 );
        	name.setVisibility( View.GONE );
        	lastName.setVisibility( View.GONE );
            v.setVisibility( View.GONE );
        	return v;	// Not visible in item-list.
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)name.getLayoutParams();
        // With only one name, that name fills the full item height, centred. With both, each line
        // gets half; 216 pixels gives two lines of 108.
        if(items.get(position).firstName.isEmpty()) {
            name.setText(items.get(position).lastName);
            lastName.setVisibility( View.GONE );
            lp.height = itemSizePx;
            name.setLayoutParams(lp);
            name.setGravity(Gravity.CENTER_VERTICAL);
        }
        else if(items.get(position).lastName.isEmpty()) {
            name.setText(items.get(position).firstName);
            lastName.setVisibility( View.GONE );
            lp.height = itemSizePx;
            name.setLayoutParams(lp);
            name.setGravity(Gravity.CENTER_VERTICAL);
        }
        else {
            name.setText(items.get(position).firstName);
            lastName.setText(items.get(position).lastName);
            lp.height = itemSizePx / 2;      // Half of the item size, two lines.
            name.setLayoutParams(lp);
        }
        ImageView iv = (ImageView)v.findViewById( R.id.pic );
        iv.setVisibility( View.VISIBLE );
        // A bitmap takes precedence over imageUri when both are set.
        if( items.get(position).bitmap != null )
            iv.setImageBitmap( items.get(position).bitmap );
        else
            iv.setImageURI( items.get(position).imageUri );
        lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
        lp.width = lp.height = itemSizePx;
        iv.setLayoutParams( lp );
        if( hasMenu && items.get( position ).menuEnabled ) {
            iv = (ImageView)v.findViewById( R.id.imgMenu );
            lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
            lp.width = lp.height = menuIconPx;
            iv.setLayoutParams( lp );
            iv.setVisibility( View.VISIBLE );
            iv.setOnClickListener( menuClickListener );
            // The position is stored as the tag so the one shared click listener knows which entry
            // was tapped.
            iv.setTag( Integer.valueOf( position ) );
        }
        return v;
    }
    private void initListeners()
    {
        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The item-click callback receives only the MenuItem, so the tapped row is kept in
                // selectedPosition until a choice is made.
                selectedPosition = ( (Integer)view.getTag() ).intValue();
                PopupMenu popup = new PopupMenu( getContext(), view );
                popup.setOnMenuItemClickListener( menuItemClickListener );
                popup.inflate( R.menu.menu_stan_pats );
                if( extendedMenu )
                    MainActivity.enlargeMenuTitles( popup.getMenu() );
                if( !calibrateEnabled )
                    popup.getMenu().findItem( R.id.action_stan_pats_calibrate ).setVisible( false );
                popup.show();
            }
        };
        menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick( MenuItem item )
            {
                if( menuListener != null )
                    menuListener.onMenuItemSelected( selectedPosition, item.getItemId() );
                return true;
            }
        };
        // This computes the default 72 dp size in pixels unless a size was already set.
        if( itemSizePx == 0 )
            setItemSizeDp( itemSizeDp );
    }
    public interface OnMenuActionListener {
        void onMenuItemSelected( int position, int itemId );
    }
    void setMenuListener( OnMenuActionListener l ) { menuListener = l; }

    private List<PatientEntry> items;           // All item data. Null when not hasItemData.
    private boolean hasItemData = false;
    private boolean extendedMenu = false;
    private boolean showArrow = true;
    private boolean calibrateEnabled = false;

    private View.OnClickListener menuClickListener = null;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = null;
    private OnMenuActionListener menuListener = null;
    /**
     * menuIconPx stays at 48 pixels until setExtendedMenu converts a dp size.
     */
    private int selectedPosition = -1, itemSizeDp = 72, itemSizePx = 0, menuIconPx = 48;
}
