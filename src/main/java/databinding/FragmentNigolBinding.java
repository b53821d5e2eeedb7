/*
 * Binding of the default (layout/) variant of fragment_nigol, which has no views beyond its root.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class FragmentNigolBinding extends ViewDataBinding {
    public FragmentNigolBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
