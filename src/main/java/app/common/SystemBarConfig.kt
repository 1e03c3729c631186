package common

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.channel.CameraUnavailableException
import platform.Brightness

/**
 * The parsed system-bar style, each value null when left unchanged. Built from a context, it is
 * also the camera source: the ids that the system camera service lists, and their characteristics.
 */
class SystemBarConfig(
    @JvmField val statusBarColor: Int?,
    @JvmField val statusBarIconBrightness: Brightness?,
    @JvmField val systemStatusBarContrastEnforced: Boolean?,
    @JvmField val systemNavigationBarColor: Int?,
    @JvmField val systemNavigationBarIconBrightness: Brightness?,
    @JvmField val systemNavigationBarDividerColor: Int?,
    @JvmField val systemNavigationBarContrastEnforced: Boolean?,
) {
    @JvmField
    var cameraIds: ArrayList<String>? = null

    private var cameraManager: CameraManager? = null

    /**
     * Only this constructor sets the camera manager; getCamera on an instance built from style
     * values throws at the !!.
     */
    constructor(context: Context) : this(null, null, null, null, null, null, null) {
        cameraManager = context.getSystemService(CameraManager::class.java)
        // The ids are copied once here, so cameras that appear later are not in the list.
        cameraIds = ArrayList(cameraManager!!.cameraIdList.asList())
    }

    @Throws(CameraUnavailableException::class)
    fun getCamera(cameraId: String): CameraCharacteristics {
        // Both failures become CameraUnavailableException, so callers catch a single type.
        try {
            return cameraManager!!.getCameraCharacteristics(cameraId)
        } catch (e: CameraAccessException) {
            throw CameraUnavailableException(e)
        } catch (e: IllegalArgumentException) {
            // The service no longer knows an id that it listed.
            throw CameraUnavailableException(e)
        }
    }
}
