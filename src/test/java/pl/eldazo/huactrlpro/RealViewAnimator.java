package pl.eldazo.huactrlpro;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own ViewAnimator shadow keeps the shown child apart from the field
 * that TextSwitcher.setText writes through, so every other value went to a hidden child. With
 * this empty shadow in its place the platform's own ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
