/*
 * ToggleButton that loads the peru.otf asset font through TypefaceCache for one app flavor; the
 * three-argument constructor keeps the default typeface.
 */
package cz.ixvovo.TraceMe.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import cz.ixvovo.TraceMe.AppFlavorResolver;

public class FontToggleButton extends ToggleButton {

	
	public FontToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// isInEditMode is true in the layout editor preview, which therefore keeps the default
		// font.
		if (!isInEditMode()) {
			if (AppFlavorResolver.getFlavor() == AppFlavorResolver.Flavor.MoviStarPeru) {
				setTypeface(TypefaceCache.getTypeface(context, "peru.otf"));
			}
		}
	}

	public FontToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
