/*
 * Records which ToolbarButton.Name each view id added by ToolBar.forceAddButton belongs to, so
 * tests can find the button for a name. button() then looks the name up and returns a view only
 * while the toolbar still finds a child with that id.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.zaldatro.trackccforandroid.widgets.ToolBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.HashMap;
import java.util.Map;

/** Remembers which toolbar button id shows which name (ToolBar keeps only the drawn label), so a test can tap it. */
@Implements(ToolBar.class)
public class ShadowToolBar extends ShadowViewGroup {
    @RealObject
    private ToolBar mReal;
    private final Map<Integer, ToolbarButton.Name> mNames = new HashMap<>();

    @Implementation
    protected int forceAddButton(ToolbarButton.Name name, View.OnClickListener listener) {
        // The @Direct reflector runs ToolBar's own forceAddButton rather than this shadow again,
        // so the call does not recurse.
        int id = reflector(Real.class, mReal).forceAddButton(name, listener);
        // Entries are never removed; a button that later leaves the toolbar is filtered out in
        // button() when findViewById returns null.
        mNames.put(id, name);
        return id;
    }

    /** The button now showing that name, or null. */
    View button(ToolbarButton.Name name) {
        for (Map.Entry<Integer, ToolbarButton.Name> e : mNames.entrySet()) {
            View v = mReal.findViewById(e.getKey());
            // When several live ids carry the same name, the first one reached in HashMap order is
            // returned.
            if (e.getValue() == name && v != null)
                return v;
        }
        return null;
    }

    @ForType(ToolBar.class)
    interface Real {
        @Direct
        int forceAddButton(ToolbarButton.Name name, View.OnClickListener listener);
    }
}
