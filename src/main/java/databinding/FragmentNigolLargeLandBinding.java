/*
 * Binding of the layout-large-land variant of fragment_nigol, which has no views beyond its root.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import g.k.d_2;

public class FragmentNigolLargeLandBinding extends ViewDataBinding {
    public FragmentNigolLargeLandBinding(d_2 component, View root) {
        super(component, root);
    }
}
