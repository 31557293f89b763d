/*
 * Builds a transparent, right-aligned row that shows a blue add icon with a localized label to its
 * left; the icon and label are public fields.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

public class RubinoTagAnotherPersonView extends FrameLayout {
	public ImageView imageView;
	public TextView textView;
	public Context mContext;

	public RubinoTagAnotherPersonView(Context context) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);

		mContext = context;

		imageView = new ImageView(mContext);
		// SRC_ATOP tints the icon's opaque pixels with the same blue used for the text.
		imageView.setColorFilter(mContext.getResources().getColor(R.color.rubino_blue),
				PorterDuff.Mode.SRC_ATOP);
		addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 8, 12, 34, 12));

		textView = new TextView(mContext);
		textView.setTextColor(mContext.getResources().getColor(R.color.rubino_blue));
		textView.setTypeface(Theme.getRubinoTypeFaceRegular());
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// The 92dp right margin keeps the text clear of the icon, which ends 34dp plus 24dp from
		// the right edge.
		addView(textView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 8, 0, 92, 0));

		imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rubino_add_outline_16));
		textView.setText(LocaleController.getString(R.string.rubinoTagAnotherPerson));
	}
}
