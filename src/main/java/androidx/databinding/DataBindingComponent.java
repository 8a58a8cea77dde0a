package androidx.databinding;

/**
 * What the data binding compiler generates for the app: the component interface that the binding
 * classes take. The app has no instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
