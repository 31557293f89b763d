/*
 * A callback that receives the filter cell that was tapped.
 */
package ir.velsavan.iptv.fragment.rubino.newRubino;

import android.view.View;

interface RubinoFilterView$OnFilterClicked {
    void onClick(View view);
}
