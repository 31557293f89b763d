/*
 * A span that draws its run of text in the given colour, bold and without underline, and on a tap
 * passes the profile and track id to the app's shared click handler.
 */
package ir.jallavan.rghapp.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

/** A bold profile name (username) in a text; a tap opens that profile. */
public class RubinoUsernameSpan extends ClickableSpan {

    private final int color;
    private final RubinoProfileObject profile;
    private final String trackId;

    public RubinoUsernameSpan(int color, String username, RubinoProfileObject profile, String trackId) {
        this.color = color;
        this.profile = profile;
        this.trackId = trackId;
    }

    @Override
    public void onClick(View widget) {
        // A span built with a null profile still draws but ignores taps.
        if (profile != null) {
            MainClickHandler.getInstance().onRubinoProfileClick(profile, trackId);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        // Fake bold thickens the strokes of the current typeface rather than switching to a bold
        // one.
        ds.setFakeBoldText(true);
        ds.setUnderlineText(false);
    }
}
