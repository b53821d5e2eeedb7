/*
 * Stand-in for the data binding library's binding component, which a binding is built with.
 * The app passes it through only, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
