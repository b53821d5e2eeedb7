/*
 * Stand-in for the data binding library's mapper base: maps a layout id and its inflated root to
 * a binding (getDataBinder) and lists further mappers to ask (collectDependencies).
 */
package androidx.databinding;

import android.view.View;

import java.util.List;

public abstract class DataBinderMapper {
    public abstract List<DataBinderMapper> collectDependencies();

    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);
}
