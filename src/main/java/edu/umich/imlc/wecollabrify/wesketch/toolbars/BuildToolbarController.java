/*
 * Wires the confirm and cancel buttons of a build toolbar to the activity's confirmBuildEvent and
 * cancelBuildEvent, then hands over to the subclass's init for its own buttons.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import android.view.View;
import android.widget.ImageButton;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;

public abstract class BuildToolbarController {

	public void initialize(final EditSlideActivity esa) {
		ImageButton confirmButton = (ImageButton) esa
				.findViewById(R.id.confirmBuildButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				esa.confirmBuildEvent();
			}
		});
		
		ImageButton cancelButton = (ImageButton) esa
				.findViewById(R.id.cancelBuildButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				esa.cancelBuildEvent();
			}
		});
		
		// Runs last, after both shared buttons are wired.
		init(esa);
	}
	
	public abstract void init(EditSlideActivity esa);
}
