/*
 * On a Long tick, this action calls nextStep(null) on the fragment, but only in story mode.
 */
package ir.jallavan.rubinonew.ui

import ir.velsavan.iptv.model.RubinoCameraTypeItem.RubinoCameraTypeEnum

internal class StoryNextStepAction(private val fragment: RubinoCameraFragment) :
    Function1<Long, Unit> {
    override fun invoke(item: Long) {
        if (fragment.initTypeCamera == RubinoCameraTypeEnum.story) {
            fragment.nextStep(null)
        }
    }
}
