/*
 * Holds the app's compile-time constants in one object: integer codes grouped by name prefix,
 * string keys, tab positions, request codes and media-type numbers. All are const val, so each
 * value is inlined where it is read, and changing one needs the reading code rebuilt.
 */
package com.bravivio.maker.colorring.data

object Constant {

    const val ADM_F_TYPE = 1

    /**
     * The dialog type codes 101 to 103 overlap numerically with many event codes below, so a value
     * means something only next to the group of codes it is compared against.
     */
    const val DIALOG_TYPE_MEDIALOADING = 101
    const val DIALOG_TYPE_RECORDAUDIO = 102
    const val DIALOG_TYPE_MEDIASAVE_LOADING = 103

    /**
     * Event codes restart at 101 in each group, so the same number means different events in
     * different groups, and a receiver should compare only against the group that sends to it.
     */
    const val EVENT_MAIN_FRAGMENT_MUSIC_SEARCH = 101
    const val EVENT_MAIN_FRAGMENT_REFRESH = 102

    const val EVENT_ADAPTER_MEDIA_ITEM_CLICK = 101
    const val EVENT_ADAPTER_MEDIA_MORE_CLICK = 102
    const val EVENT_ADAPTER_MEDIA_ADVERT_CLICK = 103
    const val EVENT_ADAPTER_MEDIA_BTN_CLICK = 104
    /**
     * CHOOSECONTACT_ITEM_CLICK shares 101 with MEDIA_ITEM_CLICK above, so the two can be told
     * apart only by which adapter sends them.
     */
    const val EVENT_ADAPTER_CHOOSECONTACT_ITEM_CLICK = 101

    const val EVENT_PRESENTER_EDITOR_DIALOG_CLOSE = 102
    const val EVENT_PRESENTER_EDITOR_ACTIVITY_CLOSE = 103
    const val EVENT_PRESENTER_EDITOR_MEDIA_LOADING = 104
    const val EVENT_PRESENTER_EDITOR_MEDIA_LOADING_FINISH = 105
    const val EVENT_PRESENTER_EDITOR_RECORD_AUDIO = 106
    const val EVENT_PRESENTER_EDITOR_RECORD_AUDIO_FINISH = 107
    const val EVENT_PRESENTER_EDITOR_MEDIA_SAVE_AFTER_NOTIFICATION = 108
    const val EVENT_PRESENTER_EDITOR_MEDIA_SAVE_AFTER_RINGTONE = 109
    const val EVENT_PRESENTER_EDITOR_MEDIA_SAVE_LOADING = 110
    /**
     * ERROR takes 101, below DIALOG_CLOSE at 102, so the editor presenter codes 101 to 110 stay
     * distinct even though ERROR is listed last.
     */
    const val EVENT_PRESENTER_EDITOR_ERROR = 101

    const val EVENT_PRESENTER_CHOOSECONTACT_SEARCH = 101

    const val EVENT_PRESENTER_MEDIASEARCH_LIST = 101
    const val EVENT_PRESENTER_MEDIASEARCH_ADVERT = 102
    const val EVENT_PRESENTER_MEDIASEARCH_BTN = 103

    const val EVENT_PRESENTER_MAIN_DELETE_OK = 102
    const val EVENT_PRESENTER_MAIN_ERROR = 101

    /**
     * The advert events use 11 to 13 instead of the 101-based range, so they never equal the main
     * presenter codes 101 and 102 above.
     */
    const val EVENT_PRESENTER_MAIN_ADVERT_CLOSE = 11
    const val EVENT_PRESENTER_MAIN_ADVERT_INTRO = 12
    const val EVENT_PRESENTER_MAIN_ADVERT_CLOSE_PREV = 13

    const val EVENT_PRESENTER_SPLASH_LOADING = 101

    const val EVENT_RECORDAUDIO_DIALOG_START_CLICK = 101
    const val EVENT_RECORDAUDIO_DIALOG_STOP_CLICK = 102
    const val EVENT_RECORDAUDIO_DIALOG_CANCEL_CLICK = 103

    const val EVENT_MEDIASEARCH_DIALOG_EDIT_CLICK = 101
    const val EVENT_MEDIASEARCH_DIALOG_DELETE_CLICK = 102
    const val EVENT_MEDIASEARCH_DIALOG_DEFAULT_RINGTONE_CLICK = 103
    const val EVENT_MEDIASEARCH_DIALOG_CONTACT_CLICK = 104
    const val EVENT_MEDIASEARCH_DIALOG_DEFAULT_NOTIFICATION_CLICK = 105

    const val EVENT_MEDIALOADING_DIALOG_CANCEL_CLICK = 101

    const val EVENT_FRAGMENT_MAIN_MEDIA_ITEM_CLICK = 101
    const val EVENT_FRAGMENT_MAIN_MEDIA_MORE_CLICK = 102
    const val EVENT_FRAGMENT_MAIN_MEDIA_ADVERT_CLICK = 103
    const val EVENT_FRAGMENT_MAIN_MEDIA_BTN_CLICK = 104
    const val EVENT_MEDIADELETE_DIALOG_CANCEL_CLICK = 101
    const val EVENT_MEDIADELETE_DIALOG_DELETE_CLICK = 102
    /**
     * The save dialog reverses the order used by the delete and after-save dialogs: here SAVE is
     * 101 and CANCEL is 102.
     */
    const val EVENT_MEDIASAVE_DIALOG_CANCEL_CLICK = 102
    const val EVENT_MEDIASAVE_DIALOG_SAVE_CLICK = 101

    const val EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_DEFAULT_NOTIFICATION_CLICK = 102
    const val EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_CANCEL_CLICK = 101
    const val EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_DEFAULT_RINGTONE_CLICK = 102
    const val EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_CANCEL_CLICK = 101
    const val EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_ASSIGN_CONTACT_CLICK = 103
    const val EVENT_MEDIASAVE_LOADING_DIALOG_CANCEL_CLICK = 101

    /**
     * These keys are looked up by their string values, not their Kotlin names. For example,
     * FBRC_KEY_FOURCE_UPDATE_USE is read as fupdate, so renaming a constant is harmless but
     * editing a string changes which key is read.
     */
    const val FBRC_KEY_BTN_DEFAULT = "btn"
    const val FBRC_KEY_BTN_COUNT = "btn_count"
    const val FBRC_KEY_AD_DEFAULT = "ad"
    const val FBRC_KEY_AD_COUNT = "ad_count"
    const val FBRC_KEY_AD_I_INTERVAL = "ad_i_interval"
    const val FBRC_KEY_AD_C_INTERVAL = "ad_c_interval"
    const val FBRC_KEY_ADM_F_USE = "adm_f_use"
    const val FBRC_KEY_ADM_F_INTERVAL = "adm_f_interval"
    const val FBRC_KEY_ADM_I_USE = "adm_i_use"
    const val FBRC_KEY_ADM_I_INTERVAL = "adm_i_interval"
    const val FBRC_KEY_ADM_BM_USE = "adm_bm_use"
    const val FBRC_KEY_ADM_BM_INTERVAL = "adm_bm_interval"
    const val FBRC_KEY_ADM_F_UNUSE_VER = "adm_f_unuse_ver"
    const val FBRC_KEY_ADM_I_UNUSE_VER = "adm_i_unuse_ver"
    const val FBRC_KEY_USE_CHEER = "use_cheer"
    const val FBRC_KEY_USE_SHARE = "use_share"
    const val FBRC_KEY_USE_OSS = "use_oss"
    const val FBRC_KEY_ADM_INSTALL_INTERVAL = "adm_install_interval"
    const val FBRC_KEY_SHARE_MSG = "share_msg"
    const val FBRC_KEY_FOURCE_UPDATE_USE = "fupdate"
    const val FBRC_KEY_FOURCE_UPDATE_VERSION_START = "fupdate_s"
    const val FBRC_KEY_FOURCE_UPDATE_VERSION_END = "fupdate_e"
    const val FBRC_KEY_FOURCE_UPDATE_MESSAGE = "fupdate_msg"
    const val FBRC_KEY_FOURCE_UPDATE_PACKAGE = "fupdate_pkg"
    const val FBRC_KEY_CACHE_EXPIRATION = "cache_expiration"
    /**
     * Declared Long so it can be passed where a Long is expected without conversion.
     */
    const val FBRC_DEFAULT_CACHE_EXPIRATION: Long = 21600

    /**
     * Tab positions cover 0 to 4, each used once, matching the count of 5. RINGTONE sits at 2,
     * before NOTIFICATION at 3.
     */
    const val VIEWPAGER_POS_COUNT = 5
    const val VIEWPAGER_POS_SAVE = 0
    const val VIEWPAGER_POS_MUSIC = 1
    const val VIEWPAGER_POS_NOTIFICATION = 3
    const val VIEWPAGER_POS_RINGTONE = 2
    const val VIEWPAGER_POS_ALARM = 4

    /**
     * Request codes 1 to 4 are distinct, so a single result or permission callback can tell which
     * request it answers.
     */
    const val REQUEST_CODE_EDIT = 1
    const val REQUEST_CODE_CHOOSE_CONTACT = 2
    const val REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE = 3
    const val REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION = 4

    const val RECYCLERVIEW_VIEWTYPE_ITEM = 0
    const val RECYCLERVIEW_VIEWTYPE_EMPTY = 1

    const val SEARCH_KEY = "skey"
    const val WEB_PUT_TITLE_KEY = "title"
    const val WEB_PUT_URL_KEY = "url"
    const val MEDIA_TYPE_KEY = "media_type"
    /**
     * Media type numbers follow a different order from the tab positions above. MUSIC is type 3
     * but tab 1, and SAVE is type 4 but tab 0, so one cannot stand in for the other without a
     * mapping.
     */
    const val MEDIA_TYPE_ALARM = 2
    const val MEDIA_TYPE_RINGTONE = 0
    const val MEDIA_TYPE_NOTIFICATION = 1
    const val MEDIA_TYPE_MUSIC = 3
    const val MEDIA_TYPE_SAVE = 4
    const val INTENT_KEY_GET_CONTENT = "was_get_content_intent"

    const val SDCARD_INTERNAL = 1
    const val SDCARD_EXTERNAL = 2

    /**
     * Each BTN_POS string is the tab position plus one, wrapped in underscores. For example,
     * RINGTONE at tab 2 gives _3_.
     */
    const val BTN_POS_ALARM = "_5_"
    const val BTN_POS_MUSIC = "_2_"
    const val BTN_POS_SAVE = "_1_"
    const val BTN_POS_NOTIFICATION = "_4_"
    const val BTN_POS_RINGTONE = "_3_"

    /**
     * The AD_POS values repeat the BTN_POS strings for the five tabs and add _6_ for INTRO and _7_
     * for CLOSE, so all seven are distinct from each other.
     */
    const val AD_POS_ALARM = "_5_"
    const val AD_POS_MUSIC = "_2_"
    const val AD_POS_SAVE = "_1_"
    const val AD_POS_NOTIFICATION = "_4_"
    const val AD_POS_RINGTONE = "_3_"
    const val AD_POS_CLOSE = "_7_"
    const val AD_POS_INTRO = "_6_"

    const val PACKAGE_NAME = "com.bravivio.maker.colorring"
    /**
     * A relative path with no leading slash, so it has to be resolved against a base directory
     * before use.
     */
    const val MEDIA_SAVE_BASE_DIRECTORY = "media/audio/ringmaker"

    /**
     * Changing one of these strings means values written under the old string are no longer found
     * through it.
     */
    const val SP_KEY_ADM_F_LAST_TIME = "adm_f_time"
    const val SP_KEY_ADM_I_LAST_TIME = "adm_i_time"
    const val SP_KEY_ADM_BM_LAST_TIME = "adm_bm_time"
    const val SP_KEY_AD_I_LAST_TIME = "ad_i_time"
    const val SP_KEY_AD_C_LAST_TIME = "ad_c_time"
    const val SP_KEY_INSTALL_TIME = "install_time"

}
