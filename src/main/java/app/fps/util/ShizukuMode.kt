package app.fps.util

import unnamed.DismissFinishListener

/** The root dialog's button: opens the Shizuku app (no activity to finish is known there). */
@JvmField
val ShizukuMode = DismissFinishListener(1, 0, null, null)
