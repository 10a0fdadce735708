/*
 * A Presentation for one secondary display that fills its window with the splash drawable,
 * stretched with FIT_XY so it covers the whole screen whatever its aspect ratio.
 */
package com.cysavio.primum;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import com.tallara.trretail.R;

/**
 * What a customer display shows: the splash image, full screen.
 */
public class PresentationDisplay extends Presentation {

	public PresentationDisplay(Context outerContext, Display display) {
		super(outerContext, display);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView image = new ImageView(getContext());
		image.setImageResource(R.drawable.splash);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(image);
	}
}
