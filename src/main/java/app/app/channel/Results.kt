/*
 * Plain holders: an integer code with an optional Surface, and a memberless class.
 */
package app.channel

import android.view.Surface

class SurfaceResult(@JvmField val code: Int, @JvmField val surface: Surface?)

class ResultValue
