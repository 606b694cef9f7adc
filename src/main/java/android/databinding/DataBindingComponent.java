package android.databinding;

/**
 * The app's binding component, which the data-binding compiler would generate: it would hand out the objects
 * whose instance-method binding adapters the layouts use. The app's adapters (in pub.VideoView) are all static,
 * so it declares nothing.
 */
public interface DataBindingComponent {
}
