package com.bravivio.maker.colorring.util

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.bravivio.maker.colorring.helper.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Common {

    private const val TAG = "Common"

    /**
     * 앱 업데이트가 가능 한지 여부를 리턴한다.
     *
     * @param ctx 컨텍스트
     * @param serverVersionCode 현재 앱버전코드가 받아온 버전코드보다 낮으면 업데이트 가능
     * @return 업데이트 가능 여부
     */
    @JvmStatic
    fun checkVersionUpdate(ctx: Context, serverVersionCode: Int): Boolean {
        try {
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (pInfo.versionCode < serverVersionCode) {
                return true
            }
        } catch (e: Exception) {
            Logger.e(TAG, "error", e)
        }

        return false
    }

    /**
     * 만들어진 뱃지 카운트를 원하는 수로 설정해주는 함수.
     *
     * @param ctx 컨텍스트
     * @param count 뱃지 카운트
     */
    fun setBadgeCount(ctx: Context, count: Int) {
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count_package_name", ctx.packageName)
        intent.putExtra("badge_count_class_name", getLauncherClassName(ctx))
        intent.putExtra("badge_count", count)
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        ctx.sendBroadcast(intent)
    }

    private fun getLauncherClassName(context: Context): String? {

        val pm = context.packageManager

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(context.packageName)

        val resolveInfos = pm.queryIntentActivities(intent, 0)
        if (resolveInfos != null && resolveInfos.size > 0) {
            return resolveInfos[0].activityInfo.name
        }

        return null
    }

    fun encode(str: String, key: String): String {
        var ret = ""
        try {
            ret = AESCipher.encode(str, key).trim()
        } catch (e: Exception) {
            Logger.e(TAG, "AesEnc error", e)
        }

        return ret
    }

    fun decode(str: String, key: String): String {
        var ret = ""
        try {
            ret = AESCipher.decode(str, key).trim()
        } catch (e: Exception) {
            Logger.e(TAG, "AesDec error", e)
        }

        return ret
    }

    /**
     * 패키지 존재유무를 반환합니다.
     *
     * @param ctx 컨텍스트
     * @param packagename 패키지 정보
     * @return 존재 유무
     */
    fun isPackageExist(ctx: Context, packagename: String): Boolean {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val packageManager = ctx.packageManager
        val list = packageManager.queryIntentActivities(intent, 0)

        var size = 0
        try {
            size = list.size
            for (i in 0 until size) {
                val info = list[i]
                val pkgName = info.activityInfo.packageName
                if (pkgName.startsWith(packagename)) {
                    return true
                }
            }
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * Open link
     *
     * @param ctx 컨텍스트
     * @param link link url address 만약 패키지명이 들어오면 마켓으로 연결한다.
     */
    fun goLink(ctx: Context, link: String) {
        var intent: Intent? = null
        try {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))

            //크롬이 존재하면 크롬브라우저로 실행해준다.
            if (isPackageExist(ctx, "com.android.chrome")) {
                intent.`package` = "com.android.chrome"
                //기본브라우저 있으면..
            } else if (isPackageExist(ctx, "com.android.browser")) {
                intent.`package` = "com.android.browser"
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            if (!isPackageExist(ctx, link)) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$link"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            }
        }

    }

    /**
     * 날짜 형식을 변환한다.
     *
     * @param dateMillis 변환할 시간(밀리초)
     * @param pattern 날짜 형식
     * @return 변경한 long 형식의 날짜
     */
    fun getFormatDate(dateMillis: Long, pattern: String = "yyyyMMdd"): Long {
        val simpleDate = SimpleDateFormat(pattern, Locale.KOREA)

        val date = Date(dateMillis)

        return simpleDate.format(date).toLong()
    }

    /**
     * 시스템 권한 체크 (M이상부터) 권한이 설정 되어 있는지 확인하고 없다면 권한 설정화면으로 유도한다.
     *
     * @param ctx 현재 엑티비티
     * @param requestCode onActivityResult 코드
     * @param useGetPermision 권한획득화면으로 이동여부
     * @return 권한여부
     */
    fun chkSystemWritePermission(ctx: Activity, requestCode: Int, useGetPermision: Boolean): Boolean {
        val result: Boolean

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // M 이상부터는 해당 권한 체크를 한다.
            result = Settings.System.canWrite(ctx)
        } else {
            result = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED
        }

        if (useGetPermision && !result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + ctx.packageName)
                ctx.startActivityForResult(intent, requestCode)
            } else {
                ActivityCompat.requestPermissions(ctx, arrayOf(Manifest.permission.WRITE_SETTINGS), requestCode)
            }
        }

        return result
    }
}
