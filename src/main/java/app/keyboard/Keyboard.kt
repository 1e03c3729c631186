package keyboard

interface Responder

/** pressedKeys maps each pressed physical key to its logical key; the key-event side fills it. */
class KeyResponder : Responder {
    @JvmField
    val pressedKeys = HashMap<Long, Long>()
}

class KeyEventSource
