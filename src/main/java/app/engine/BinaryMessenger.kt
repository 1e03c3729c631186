/*
 * Binds binary handlers to channel names; the handler parameter is nullable.
 */
package engine

import messaging.BinaryMessageHandler

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
