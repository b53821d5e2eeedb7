/*
 * Stand-in for the data binding library's ViewDataBinding: the base of generated bindings,
 * holding the component it was built with and its root view.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    public final DataBindingComponent component;
    private final View root;

    protected ViewDataBinding(DataBindingComponent component, View root) {
        this.component = component;
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
