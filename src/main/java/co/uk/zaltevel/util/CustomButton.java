/*
 * A Button adding nothing of its own, built from layout XML through the attribute constructor.
 */
package co.uk.zaltevel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
