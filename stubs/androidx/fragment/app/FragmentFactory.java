/* Stand-in for androidx FragmentFactory: what restores fragments; the app uses no fragments here. */
package androidx.fragment.app;

public class FragmentFactory {
}
