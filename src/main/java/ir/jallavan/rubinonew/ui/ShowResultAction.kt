/*
 * Runs after a capture and hands its result to the next step by mode. Post and takePhoto call
 * nextStep with the saved path, story calls refreshStory, and reel or a null path does nothing
 * beyond the reset.
 */
package ir.jallavan.rubinonew.ui

import ir.velsavan.iptv.logger.MyLog
import ir.velsavan.iptv.model.RubinoCameraTypeItem.RubinoCameraTypeEnum

internal class ShowResultAction(private val fragment: RubinoCameraFragment) : Function1<Long, Unit> {
    override fun invoke(item: Long) {
        // Reset first so another click is accepted even when no result path was produced.
        fragment.inClickProcess = false
        // A null path means PictureSaveAction did not finish writing, so no step is taken.
        if (fragment.cameraResultPath != null) {
            MyLog.e(
                "RubinoCameraFragment",
                "nextStep " + (System.currentTimeMillis() - fragment.clickStartTime)
            )
            if (fragment.initTypeCamera == RubinoCameraTypeEnum.post) {
                fragment.nextStep(fragment.cameraResultPath)
            } else if (fragment.initTypeCamera == RubinoCameraTypeEnum.takePhoto) {
                fragment.nextStep(fragment.cameraResultPath)
            } else if (fragment.initTypeCamera == RubinoCameraTypeEnum.story) {
                fragment.cameraResultPath?.let { fragment.refreshStory(it) }
            }
        }
    }
}
