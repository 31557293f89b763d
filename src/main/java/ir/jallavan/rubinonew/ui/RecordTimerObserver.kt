/*
 * On each Long tick, this observer drives the fragment's record controls by mode. Story and post
 * start recording. Reel steps through a cycle: recording pauses, falling back to stop when
 * onPauseClick returns false; a paused recording resumes; otherwise a new recording starts.
 * Completion and errors are ignored.
 */
package ir.jallavan.rubinonew.ui

import io.reactivex.observers.DisposableObserver

import ir.velsavan.iptv.model.RubinoCameraTypeItem.RubinoCameraTypeEnum

internal class RecordTimerObserver(private val fragment: RubinoCameraFragment) :
    DisposableObserver<Long>() {
    override fun onNext(aLong: Long) {
        if (fragment.initTypeCamera == RubinoCameraTypeEnum.story || fragment.initTypeCamera == RubinoCameraTypeEnum.post) {
            fragment.onRecordClick(true)
        }
        if (fragment.initTypeCamera == RubinoCameraTypeEnum.reel) {
            if (fragment.isRecording) {
                if (!fragment.onPauseClick()) {
                    fragment.onStopRecordClick()
                }
            } else if (fragment.isCameraRecordingPuased) {
                fragment.onResumeClick(true)
            } else {
                fragment.onRecordClick(true)
            }
        }
    }

    override fun onComplete() {}
    override fun onError(e: Throwable) {}
}
