// Stand-in for the interface the Android data binding compiler generates in the app
// (android.databinding.DataBindingComponent). The data binding library
// (com.android.databinding:library) is not served by any registry here. The app's binding
// adapters are all static, so the component declares no members.
package android.databinding;

public interface DataBindingComponent {
}
