package org.caldeto.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.EnumSet;

import org.caldeto.model.SortOrder;

/**
 * Shows popup menus anchored to a view.
 */
public class PopupMenus {

    public interface PopupMenuListener {
        void onMenuItemSelected(int id);
    }

    /**
     * The items reach the methods that the menu resource names in android:onClick.
     */
    public static void show(Activity activity, View anchor, int menuRes) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(menuRes);
        popup.show();
    }

    public static void show(Activity activity, View anchor, PopupMenuListener listener, int menuRes) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(menuRes);
        show(popup, listener);
    }

    /**
     * One item per sort order, labelled with its label and identified by its id.
     */
    public static void show(Activity activity, View anchor, PopupMenuListener listener,
                            EnumSet<SortOrder> sortOrders) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        for (SortOrder order : sortOrders) {
            popup.getMenu().add(Menu.NONE, order.getId(), Menu.NONE, order.getLabelRes());
        }
        show(popup, listener);
    }

    private static void show(PopupMenu popup, final PopupMenuListener listener) {
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                listener.onMenuItemSelected(item.getItemId());
                return true;
            }
        });
        popup.show();
    }
}
