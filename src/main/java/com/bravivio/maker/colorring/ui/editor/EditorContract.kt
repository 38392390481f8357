/*
 * Pairs the editor view, which adds nothing to BaseView, with a presenter that records audio,
 * loads media by path and saves ringtones.
 */
package com.bravivio.maker.colorring.ui.editor

import com.bravivio.maker.colorring.data.model.EditorSavePresenterModel
import com.bravivio.maker.colorring.ui.BasePresenter
import com.bravivio.maker.colorring.ui.BaseView

object EditorContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View> {

        fun recordAudio()

        fun mediaLoading(filepath : String)

        /**
         * Calling with no argument passes a new default EditorSavePresenterModel.
         */
        fun saveRingtone(editorSavePresenter: EditorSavePresenterModel = EditorSavePresenterModel())
    }
}
