/*
 * Stand-in for the data binding library's mapper base: maps a layout id and its inflated root to
 * a binding (b) and lists further mappers to ask (a).
 */
package g.k;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import java.util.List;

public abstract class c {
    public abstract List<c> a();

    public abstract ViewDataBinding b(d_2 component, View view, int layoutId);
}
