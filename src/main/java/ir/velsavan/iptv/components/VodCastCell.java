package ir.velsavan.iptv.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.ui.Components.ShapeObject;

import java.util.ArrayList;

import ir.jallavan.vod.domain.model.VodCastEntity;

/** A cast member: a round badge with the name's first letter, and the name below it. */
public class VodCastCell extends LinearLayout {

    private static final int AVATAR_DP = 64;

    /** Sizes and loading shapes shared by every cast cell. */
    public static final class Companion {

        private Companion() {
        }

        public float getCellWidth() {
            return dp(80);
        }

        public float getCellHeight() {
            return dp(AVATAR_DP + 40);
        }

        public ArrayList<ShapeObject> getShapes() {
            ArrayList<ShapeObject> shapes = new ArrayList<>();
            float left = (getCellWidth() - dp(AVATAR_DP)) / 2;
            shapes.add(ShapeObject.createRoundRect(new RectF(left, dp(4), left + dp(AVATAR_DP), dp(4 + AVATAR_DP))));
            shapes.add(ShapeObject.createRoundRect(new RectF(dp(8), dp(AVATAR_DP + 14), getCellWidth() - dp(8), dp(AVATAR_DP + 26))));
            return shapes;
        }
    }

    public static final Companion Companion = new Companion();

    private final TextView avatarTextView;
    private final TextView nameTextView;

    public VodCastCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        avatarTextView = new TextView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xff3a3a3a);
        avatarTextView.setBackground(circle);
        avatarTextView.setGravity(Gravity.CENTER);
        avatarTextView.setTextColor(0xfff1f1f1);
        avatarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        LayoutParams avatarParams = new LayoutParams(dp(AVATAR_DP), dp(AVATAR_DP));
        avatarParams.topMargin = dp(4);
        addView(avatarTextView, avatarParams);
        nameTextView = new TextView(context);
        nameTextView.setTextColor(0xfff1f1f1);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameTextView.setGravity(Gravity.CENTER);
        nameTextView.setMaxLines(2);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(6);
        addView(nameTextView, nameParams);
    }

    public void setData(VodCastEntity castEntity) {
        String name = castEntity.getCastName() != null ? castEntity.getCastName().trim() : "";
        nameTextView.setText(name);
        avatarTextView.setText(name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1)));
    }
}
