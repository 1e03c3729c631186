package eventstore

interface StoreFunction {
    fun apply(anyObj: Any?): Any
}
