/*
 * Binding of the layout-land variant of fragment_nigol, which has no views beyond its root.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class FragmentNigolLandBinding extends ViewDataBinding {
    public FragmentNigolLandBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
