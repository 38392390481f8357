package com.bravivio.maker.colorring.glide

import com.bumptech.glide.annotation.GlideModule

/**
 * Glide 생성 및 설정
 */
@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
