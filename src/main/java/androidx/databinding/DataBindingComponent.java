package androidx.databinding;

/**
 * The binding component that the data binding compiler generates for an app, here without any
 * binding adapters, since the checked-in bindings use none.
 */
public interface DataBindingComponent {
}
