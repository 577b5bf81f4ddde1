/*
 * Wraps the root view inflated from the activity_fullscreen layout; inflate builds it and getRoot
 * hands that same view back.
 */
package dorvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.brasanex.dorvavel.R;

/**
 * View binding of layout activity_fullscreen.
 */
public final class ActivityFullscreenBinding {
    private final View rootView;

    private ActivityFullscreenBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityFullscreenBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false leaves attaching the view to the caller.
        return new ActivityFullscreenBinding(inflater.inflate(R.layout.activity_fullscreen, null, false));
    }
}
