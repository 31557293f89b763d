/*
 * Declares an interface of four abstract methods: two boolean checks, one void call, one returning
 * VodImpressionObject.
 */
package ir.velsavan.iptv;

import ir.velsavan.iptv.model.VodImpressionObject;

public interface ImpressionCell {
    public boolean wasVisibleEnough();
    public void checkImpressionStartTime();
    public VodImpressionObject addImpression();
    public boolean needToAddImpression();
}
