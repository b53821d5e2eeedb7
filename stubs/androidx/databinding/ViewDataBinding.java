/*
 * Stand-in for the data binding library's ViewDataBinding: the base of generated bindings,
 * holding the component it was built with and its root view.
 */
package androidx.databinding;

import android.view.View;

import g.k.d_2;

public abstract class ViewDataBinding {
    public final d_2 component;
    private final View root;

    protected ViewDataBinding(d_2 component, View root) {
        this.component = component;
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
