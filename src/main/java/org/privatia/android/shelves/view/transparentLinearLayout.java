/*
 * LinearLayout that draws every child at 70 percent opacity by enabling static transformations and
 * setting the alpha on each child's transformation.
 */
package org.privatia.android.shelves.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

class transparentLinearLayout extends LinearLayout
{
	public transparentLinearLayout(Context context)
	{
		super(context);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View c, Transformation t)
	{  
		t.setAlpha(0.7f);
		// Returning true makes the framework apply the transformation.
		return true;
	}
}
