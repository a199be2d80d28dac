// Stand-in for androidx.viewbinding, which no registry here serves; PermissionX's dialogs need it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
