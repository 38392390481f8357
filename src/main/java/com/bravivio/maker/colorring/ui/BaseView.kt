package com.bravivio.maker.colorring.ui

/**
 * MVP
 * Marker interface for views.
 */

interface BaseView
