/*
 * Gives subclasses a fixed setup order. onAttach keeps the activity in hostActivity, and
 * onCreateView restores any saved state, inflates the layout from getLayoutResId and then calls
 * initViews with the new view.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity hostActivity;

    abstract protected void initViews(View view);

    abstract protected int getLayoutResId();

    protected void restoreState(Bundle savedState) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that subclasses can use hostActivity inside initViews, which runs after attach.
        this.hostActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // restoreState does nothing unless a subclass overrides it, and it runs before the layout
        // is inflated.
        if (savedInstanceState != null) {

            restoreState(savedInstanceState);
        }

        View view = inflater.inflate(getLayoutResId(), container, false);
        initViews(view);
        return view;
    }

}
