// Stand-in for the data binding runtime: marker interface for binding components (no members).
package androidx.databinding;

public interface DataBindingComponent {
}
