/*
 * A progress bar that can move to a new value with a decelerating animation whose length grows
 * with the distance travelled.
 */
package pl.eldazo.huactrlpro.widgets;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class MyProgress extends ProgressBar
{
	public MyProgress(Context context, AttributeSet attrs)
	{
		// Passes zero for the default style attribute and the style resource.
		this(context, attrs, 0, 0);
	}

	public MyProgress(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	@SuppressLint("ObjectAnimatorBinding")
	@Override
	public synchronized void setProgress(int progress)
	{
		// Only forwards to the superclass; the animator sets the "progress" property through this
		// method.
		super.setProgress(progress);
	}


	public void setProgressWithAnimation (int progress)
	{
		ObjectAnimator animation = ObjectAnimator.ofInt (this, "progress", progress);
		// With max 100, going from 20 to 70 gives |20 - 70| + 1 = 51, and 51 * 100 / 100 * 20 =
		// 1020 ms.
		int prevProgress = this.getProgress();
		// Duration grows with the distance to travel relative to the maximum
		animation.setDuration ((int)((Math.abs(prevProgress - progress) + 1) * 100.0 / this.getMax() * 20.0));
		animation.setInterpolator (new DecelerateInterpolator());
		animation.start();
	}
}
