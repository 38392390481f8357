package com.bravivio.maker.colorring.data.model

import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile

/**
 * What the editor hands to EditorPresenter.saveRingtone: the cut (frames of soundFile), its
 * duration in milliseconds, the save type (Constant.MEDIA_TYPE_*) and name; filepath is set by
 * the presenter once the file is written.
 */
data class EditorSavePresenterModel(
    var soundFile: SoundFile? = null,
    var saveMediaType: Int = 0,
    var filename: String = "",
    var filepath: String = "",
    var startFrame: Int = 0,
    var endFrame: Int = 0,
    var duration: Int = 0,
    var wasGetContentIntent: Boolean = false
)
