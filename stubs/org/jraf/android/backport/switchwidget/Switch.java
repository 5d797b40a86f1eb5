// Stands in for org.jraf.android.backport.switchwidget.Switch (android-switch-backport): the platform android.widget.Switch under the backport's name.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Inflated from layouts; takes the platform Switch's android: attributes (textOn, textOff, thumb, track).
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
