/*
 * Binding of the layout-large-land variant of fragment_nigol, which has no views beyond its root.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class FragmentNigolLargeLandBinding extends ViewDataBinding {
    public FragmentNigolLargeLandBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
