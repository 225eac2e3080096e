/*
 * Stand-in for androidx.databinding:viewbinding, which is not served: the one interface that
 * PermissionX's own dialog binds through.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
