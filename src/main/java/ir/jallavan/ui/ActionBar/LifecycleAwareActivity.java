/*
 * Gives a plain Activity a LifecycleOwner and a ViewModelStore. onCreate first restores a store
 * carried over a configuration change, then onCreateInternal builds the owner and its registry and
 * sends ON_CREATE. onResume, onPause and onDestroy forward their events to that registry, then
 * call the matching empty onLifecycle hook that subclasses override. Until onCreateInternal has
 * run the registry is null, so getLifecycle returns null and the event methods skip dispatch but
 * still call their hooks.
 */
package ir.jallavan.ui.ActionBar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class LifecycleAwareActivity extends Activity implements ViewModelStoreOwner, LifecycleOwner {

    @Override
    public ViewModelStore getViewModelStore() {
        // The base context is set when the activity is attached, so a call before attach throws
        // instead of creating a store.
        if (getBaseContext() == null) {
            throw new IllegalStateException("Can't access ViewModels from detached fragment");
        }
        // Created lazily; a store restored in onCreate is reused rather than replaced.
        if (mViewModelStore == null) {
            mViewModelStore = new ViewModelStore();
        }
        return mViewModelStore;
    }

    public LifecycleOwner getViewLifecycleOwner() {
        // Set only by onCreateInternal, so this throws for any call made before it.
        if (mViewLifecycleOwner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when "
                    + "getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        return mViewLifecycleOwner;

    }

    @Override
    public Lifecycle getLifecycle() {
        // Null before onCreateInternal has run; afterwards it is the same registry that the view
        // owner returns.
        return mViewLifecycleRegistry;
    }

    /**
     * Receives each owner built in onCreateInternal; nothing else in this class writes it.
     */
    private final MutableLiveData<LifecycleOwner> mViewLifecycleOwnerLiveData = new MutableLiveData<>();

    private ViewModelStore mViewModelStore;

    private LifecycleOwner mViewLifecycleOwner;
    private LifecycleRegistry mViewLifecycleRegistry;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreateInternal() {
        // The registry is created lazily on the first getLifecycle() call of the owner
        LifecycleOwner owner = () -> {
            if (mViewLifecycleRegistry == null) {
                mViewLifecycleRegistry = new LifecycleRegistry(mViewLifecycleOwner);
            }
            return mViewLifecycleRegistry;
        };
        mViewLifecycleOwner = owner;
        // Drops any earlier registry so that the call below builds a fresh one bound to the new
        // owner.
        mViewLifecycleRegistry = null;
        // Forces the registry into existence now, so the ON_CREATE dispatch below and getLifecycle
        // both see it.
        owner.getLifecycle();
        mViewLifecycleOwnerLiveData.setValue(mViewLifecycleOwner);
        if (mViewLifecycleRegistry != null) {
            mViewLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        onLifecycleCreate();
    }

    public void onLifecycleCreate() {
    }

    public void onPauseInternal() {
        if (mViewLifecycleRegistry != null) {
            mViewLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
        onLifecyclePause();
    }

    public void onLifecyclePause() {
    }

    public void onResumeInternal() {
        if (mViewLifecycleRegistry != null) {
            mViewLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
        onLifecycleResume();
    }

    public void onLifecycleResume() {
    }

    public void onStartInternal() {
        if (mViewLifecycleRegistry != null) {
            mViewLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        onLifecycleStart();
    }

    public void onLifecycleStart() {
    }

    public void onStopInternal() {
        if (mViewLifecycleRegistry != null) {
            mViewLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        onLifecycleStop();
    }

    public void onLifecycleStop() {
    }

    public void onDestroyInternal() {
        if (mViewLifecycleRegistry != null) {
            mViewLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            Log.d("LIFECYCLE", "ON_DESTROY " + this.getClass().getSimpleName());
        }

        // During recreation for a configuration change the store is kept, because
        // onRetainNonConfigurationInstance handed it to the new instance; otherwise its ViewModels
        // are cleared.
        boolean isChangingConfig = this.isChangingConfigurations();
        if (mViewModelStore != null && !isChangingConfig) {
            mViewModelStore.clear();
        }

        onLifecycleDestroy();
    }

    public void onLifecycleDestroy() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // ON_STOP is sent together with ON_PAUSE, so a pause takes the registry down to CREATED;
        // onStop itself is not overridden.
        onPauseInternal();
        onStopInternal();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: ON_START and then ON_RESUME are both sent from onResume, in that order.
        onStartInternal();
        onResumeInternal();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the store over to the instance recreated for a configuration change.
        return mViewModelStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Takes over the store that the instance destroyed by a configuration change returned,
        // before anything can create a fresh one.
        Object lastStore = getLastNonConfigurationInstance();
        if (mViewModelStore == null && lastStore instanceof ViewModelStore) {
            mViewModelStore = (ViewModelStore) lastStore;
        }
        // Runs before super.onCreate, so onLifecycleCreate is called before Activity.onCreate has
        // finished.
        onCreateInternal();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // ON_DESTROY dispatch and store clearing happen only after the platform's onDestroy
        // returns.
        super.onDestroy();

        onDestroyInternal();
    }
}
