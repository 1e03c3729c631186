/*
 * Exception types; SystemBarConfig.getCamera wraps camera service failures in
 * CameraUnavailableException.
 */
package app.channel

class RequestCancelledException : Exception()

class CameraUnavailableException(cause: Throwable) : Exception(cause)

class InitializationException(cause: Throwable) : Exception(cause)
