/* Stand-in for androidx FragmentManager: keeps the fragment factory that the activity sets. */
package androidx.fragment.app;

public class FragmentManager {
  private FragmentFactory fragmentFactory = new FragmentFactory();

  public FragmentFactory getFragmentFactory() {
    return fragmentFactory;
  }

  public void setFragmentFactory(FragmentFactory factory) {
    fragmentFactory = factory;
  }
}
