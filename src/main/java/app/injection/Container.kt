package injection

import loader.AssetLoader

class Container(@JvmField val content: Any?) {
    companion object {
        /**
         * Created once when the class loads; content is a val, so it never changes.
         */
        private val shared = Container(AssetLoader())

        /** The one shared container, whose content is the AssetLoader. */
        @JvmStatic
        fun instance(): Container = shared
    }
}
