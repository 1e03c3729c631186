/*
 * Acts as one shared handler class whose behaviour depends on the integer kind and on what a
 * constructor puts in the two untyped slots, primary and secondary. Most constructors fill those
 * slots for one role. Examples are a JSON method channel on a flutter/ channel name, an Android
 * Keystore RSA key under a package-derived alias, a camera use-case or camera map, and a pair of
 * registry maps. Later methods cast the slots back to the types that role stored. The callbacks
 * onResult, onFailure, onMethodCall, handleMessage and onMessage switch on kind, so an instance
 * must be built by the constructor matching the calls made on it. Instances also wrap each other:
 * onMessage creates a kind-11 instance around itself and a reply, and loadEvents creates a kind-25
 * instance that runs inside a store transaction.
 */
package app.channel

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.BaseBundle
import android.os.Build
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.UseCaseAttachInfo
import androidx.camera.core.impl.UseCaseConfig

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

import bridge.SharedBridge
import channels.Channel
import collect.MetadataCollector
import common.SystemBarConfig
import concurrent.Completer
import concurrent.SafeFuture
import engine.BinaryMessenger
import engine.BinaryReply
import eventstore.EventStore
import eventstore.Metadata
import eventstore.PersistedEvent
import eventstore.StoreFunction
import factory.Factory
import function.Consumer
import futures.FutureCallback
import futures.PostedRunnable
import inject.InstanceFactory
import injection.Container
import keyboard.KeyEventSource
import keyboard.KeyResponder
import keyboard.Responder
import loader.AssetLoader
import messaging.BinaryMessageHandler
import messaging.JsonMethodCodec
import messaging.MessageCodec
import messaging.MessageHandler
import messaging.MethodCallHandler
import messaging.MethodCodec
import messaging.Reply
import messaging.StandardMethodCodec
import platform.Brightness
import platform.MethodResult
import platform.SettingsConfiguration
import platform.SystemUiMode
import platform.SystemUiOverlay
import primitives.KeyPrimitive
import registry.PrimitiveConstructor
import registry.PrimitiveConstructorIndex
import registry.RegistryBuilder
import results.Outcome
import scheduling.ConfigProvider
import scheduling.ContextScheduler
import scheduling.SchedulerConfig
import support.Component
import support.Source
import sync.CriticalSection
import tasks.ErrorTask
import threads.Threads
import toast.ToastCallback
import transport.TransportContext
import upload.Uploader
import util.Checks
import wrappers.PrimitiveWrapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * kind selects the branch each callback takes. flag is accepted but not stored or read by the
 * class.
 */
class PluginHandler(
    @JvmField
    val kind: Int,
    flag: Boolean,
) : FutureCallback, Component, MethodCallHandler, BinaryMessageHandler, Reply, Factory,
    CriticalSection, StoreFunction {

    /**
     * Untyped slot whose meaning depends on kind. It can hold a Channel for the messenger
     * constructor, a key alias String for kind 29, a Completer or Consumer for future callbacks,
     * or a lock object for camera maps. Methods cast it without checking, so a method used on the
     * wrong kind fails with ClassCastException.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second untyped slot, usually the data that goes with primary. It can hold a Context for the
     * keystore role, an ordered map of use cases or cameras, the current Toast, a ScheduledFuture
     * to cancel, call arguments, or the backend map that createBackend caches.
     */
    @JvmField
    var secondary: Any? = null

    companion object {

        @JvmField
        var toastBridge: SharedBridge? = null

        /**
         * Maps each string in the array through SystemUiOverlay.fromValue and keeps only top and
         * bottom overlays, in array order. Any other resolved value is dropped, so three entries
         * with one unmatched give a two-element list. An empty array gives an empty list.
         */
        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemOverlays(handler: PluginHandler, data: JSONArray): ArrayList<SystemUiOverlay> {
            val list: ArrayList<SystemUiOverlay> = ArrayList<SystemUiOverlay>()
            for (i in 0 until data.length()) {
                when (SystemUiOverlay.fromValue(data.getString(i))) {
                    SystemUiOverlay.TOP_OVERLAYS -> list.add(SystemUiOverlay.TOP_OVERLAYS)
                    SystemUiOverlay.BOTTOM_OVERLAYS -> list.add(SystemUiOverlay.BOTTOM_OVERLAYS)
                    else -> {}
                }
            }
            return list
        }

        @JvmStatic
        @Throws(NoSuchFieldException::class)
        fun parseSystemUiMode(handler: PluginHandler, data: String): SystemUiMode {
            // Each recognised mode maps to itself, and any other value from fromValue falls back
            // to EDGE_TO_EDGE.
            return when (SystemUiMode.fromValue(data)) {
                SystemUiMode.LEAN_BACK -> SystemUiMode.LEAN_BACK
                SystemUiMode.IMMERSIVE -> SystemUiMode.IMMERSIVE
                SystemUiMode.IMMERSIVE_STICKY -> SystemUiMode.IMMERSIVE_STICKY
                SystemUiMode.EDGE_TO_EDGE -> SystemUiMode.EDGE_TO_EDGE
                else -> SystemUiMode.EDGE_TO_EDGE
            }
        }

        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemUiStyle(handler: PluginHandler, data: JSONObject): SystemBarConfig {
            // Each of the seven fields is optional. isNull is true for a missing key as well as
            // for JSON null, and both give null here. Colors are read with getInt, which throws
            // JSONException for a value it cannot convert. Brightness strings go through
            // Brightness.fromValue.
            return SystemBarConfig(
                if (data.isNull("statusBarColor")) null else data.getInt("statusBarColor"),
                if (data.isNull("statusBarIconBrightness")) null else Brightness.fromValue(data.getString("statusBarIconBrightness")),
                if (data.isNull("systemStatusBarContrastEnforced")) null else data.getBoolean(
                    "systemStatusBarContrastEnforced"
                ),
                if (data.isNull("systemNavigationBarColor")) null else data.getInt("systemNavigationBarColor"),
                if (data.isNull("systemNavigationBarIconBrightness")) null else Brightness.fromValue(data.getString("systemNavigationBarIconBrightness")),
                if (data.isNull("systemNavigationBarDividerColor")) null else data.getInt("systemNavigationBarDividerColor"),
                if (data.isNull("systemNavigationBarContrastEnforced")) null else data.getBoolean(
                    "systemNavigationBarContrastEnforced"
                )
            )
        }

        /**
         * Packs the values into a new map with five fixed keys. No range or ordering checks are
         * made, so a selection base larger than its extent is passed through unchanged.
         */
        @JvmStatic
        fun buildTextEditingState(
            text: String, selectionBase: Int, selectionExtent: Int, composingBase: Int, composingExtent: Int
        ): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            map["text"] = text
            map["selectionBase"] = selectionBase
            map["selectionExtent"] = selectionExtent
            map["composingBase"] = composingBase
            map["composingExtent"] = composingExtent
            return map
        }
    }

    /**
     * Only sets the two slots. The kind is whatever the caller passes, so the same constructor
     * serves several roles.
     */
    constructor(
        primary: Any?,
        kind: Int,
        secondary: Any?,
    ) : this(kind, false) {
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Same as the three-argument form with the slot arguments swapped. Its flag is ignored and
     * false is passed on.
     */
    constructor(
        secondary: Any?,
        primary: Any?,
        kind: Int,
        flag: Boolean,
    ) : this(kind, false) {
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Keyboard role, kind 16: keeps the event source and adapter. The adapter's delegate is
     * pointed at a kind-22 bridge that wraps this instance, so the adapter's calls come back here.
     */
    constructor(source: KeyEventSource, adapter: HandlerAdapter) : this(16, false) {
        this.primary = source
        this.secondary = adapter
        adapter.delegate = HandlerBridge(22, this)
    }

    /**
     * Kind 5 answers keyboard-state calls in onMethodCall. primary starts as an empty map, and
     * that map is the reply whenever the bridge has no source container.
     */
    constructor(bridge: HandlerBridge) : this(5, false) {
        this.secondary = bridge
        this.primary = HashMap<Any?, Any?>()
    }

    /**
     * Kind 4 pairs the source with a new kind-3 instance, which holds a ReentrantLock and an empty
     * ordered map.
     */
    constructor(source: Source) : this(4, false) {
        val handler = PluginHandler(3)
        this.primary = source
        this.secondary = handler
    }

    /**
     * Kind 15 registry. It copies the builder's two maps, so registrations made through
     * registerPrimitiveConstructor and registerPrimitiveWrapper change these copies and not the
     * builder's maps.
     */
    constructor(builder: RegistryBuilder) : this(15, false) {
        this.primary = HashMap(builder.primitiveConstructors)
        this.secondary = HashMap(builder.primitiveWrappers)
    }

    /**
     * Kind 28 use-case state for one camera. secondary maps use-case ids to UseCaseAttachInfo in
     * insertion order, and buildAttachState and the getAttached methods walk it in that order.
     */
    constructor(cameraId: String) : this(28, false) {
        this.secondary = LinkedHashMap<Any?, Any?>()
        this.primary = cameraId
    }

    /**
     * Builds a JSON-codec method channel and routes its calls through a HandlerAdapter tagged with
     * a sub-kind. Type 7 uses flutter/platform with tag 14, type 10 uses flutter/textinput with
     * tag 21, and any other type uses flutter/localization with tag 12. The channel is kept in
     * primary.
     */
    constructor(messenger: BinaryMessenger, type: Int) : this(type, false) {
        when (type) {
            7 -> {
                val adapter = HandlerAdapter(14, this)
                val channel = Channel(messenger, "flutter/platform", JsonMethodCodec.INSTANCE, null)
                this.primary = channel
                channel.setHandler(adapter)
            }
            10 -> {
                val adapter = HandlerAdapter(21, this)
                val channel = Channel(messenger, "flutter/textinput", JsonMethodCodec.INSTANCE, null)
                this.primary = channel
                channel.setHandler(adapter)
            }
            else -> {
                val adapter = HandlerAdapter(12, this)
                val channel = Channel(messenger, "flutter/localization", JsonMethodCodec.INSTANCE, null)
                this.primary = channel
                channel.setHandler(adapter)
            }
        }
    }

    /**
     * Kind 3 gets a lock plus an ordered map. Kind 15 gets two empty registry maps. Kind 26 gets a
     * plain monitor object plus an ordered map. Any other kind leaves both slots null.
     */
    constructor(type: Int) : this(type, false) {
        when (type) {
            3 -> {
                this.primary = ReentrantLock()
                this.secondary = LinkedHashMap<Any?, Any?>()
            }
            15 -> {
                this.primary = HashMap<Any?, Any?>()
                this.secondary = HashMap<Any?, Any?>()
            }
            26 -> {
                // A bare object is enough here because it serves only as the monitor that
                // snapshotCameraStates and addCameras synchronize on.
                this.primary = Any()
                this.secondary = LinkedHashMap<Any?, Any?>()
                HashSet<Any?>()
            }
            else -> {
                HashSet<Any?>()
            }
        }
    }

    /**
     * Kind 8 registers a kind-16 bridge on flutter/processtext. It uses the standard binary codec
     * rather than JSON and keeps the package manager in primary. The channel object itself is not
     * stored.
     */
    constructor(messenger: BinaryMessenger, packageManager: PackageManager) : this(8, false) {
        val handler = HandlerBridge(16, this)
        this.primary = packageManager
        Channel(messenger, "flutter/processtext", StandardMethodCodec.INSTANCE, null).setHandler(handler)
    }

    /**
     * Type 29 sets up secure storage. The RSA key pair is generated only when the keystore has no
     * key under the alias yet, so building this again for the same package reuses the existing
     * pair. Any other type just stores the context in primary.
     */
    constructor(context: Context, type: Int) : this(type, false) {
        if (type == 29) {
            secondary = context
            // getStorageKeyAlias reads the Context from secondary, so the context must be assigned
            // first.
            val alias = getStorageKeyAlias()
            this.primary = alias
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The Android Keystore is loaded with no stream, and it must be loaded before any key
            // lookup.
            keyStore.load(null)
            if (keyStore.getKey(alias, null) == null) {
                val defaultLocale = Locale.getDefault()
                // Key generation runs under the English locale; the previous default is restored afterwards.
                try {
                    setAppLocale(Locale.ENGLISH)
                    val notBefore = Calendar.getInstance()
                    val notAfter = Calendar.getInstance()
                    // The certificate expires 25 years after creation.
                    notAfter.add(Calendar.YEAR, 25)
                    val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                    // buildKeyParams reads the alias from primary, which is why primary is
                    // assigned before generation.
                    generator.initialize(buildKeyParams(notBefore, notAfter))
                    // The keystore keeps the new pair under the alias. The returned KeyPair object
                    // is not needed, and unwrapKey later fetches the private key by alias.
                    generator.generateKeyPair()
                } finally {
                    setAppLocale(defaultLocale)
                }
            }
        } else {
            secondary = null
            primary = context
        }
    }

    /**
     * Sets the JVM default locale and sets the same locale on the configuration of the Context
     * held in secondary. The context returned by createConfigurationContext is not kept. The
     * constructor relies on the default-locale change around key generation.
     */
    fun setAppLocale(locale: Locale) {
        Locale.setDefault(locale)
        val context = this.secondary as Context
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        context.createConfigurationContext(configuration)
    }

    /**
     * Failure side of the future callback, by kind. Kind 0 cancels the SafeFuture on cancellation
     * and otherwise completes the Completer with null. Kind 1 reports a surface result with code
     * 1. Kind 17 forwards the exception. Any other kind completes with an empty list and cancels
     * the scheduled future.
     */
    override fun onFailure(e: Throwable) {
        when (this.kind) {
            0 -> when (e) {
                is RequestCancelledException -> {
                    Checks.checkState(null, (this.secondary as SafeFuture).cancel(false))
                }
                else -> {
                    Checks.checkState(null, (this.primary as Completer).set(null))
                }
            }
            1 -> {
                Checks.checkState(
                    "Camera surface session should only fail with request cancellation. Instead failed due to:\n$e",
                    e is RequestCancelledException,
                )
                // onResult reports code 0 for the same surface, so the consumer can tell a
                // cancelled request (1) from a completed one (0).
                val result = SurfaceResult(1, secondary as Surface?)
                (this.primary as Consumer).accept(result)
            }
            17 -> (this.primary as Completer).setException(e)
            else -> {
                // On failure this branch still completes normally, with an empty read-only list
                // rather than an exception. The scheduled future is then cancelled with
                // interruption so it does not run afterwards.
                val emptyList = Collections.unmodifiableList(Collections.emptyList<Any?>())
                (this.primary as Completer).set(emptyList)
                (this.secondary as ScheduledFuture<*>).cancel(true)
            }
        }
    }

    /**
     * Fetches the private key stored under the alias in primary and uses it with the RSA cipher to
     * unwrap an AES secret key. It throws when the alias has no key or when the stored key is not
     * a PrivateKey.
     */
    @Throws(Exception::class)
    fun unwrapKey(wrappedKey: ByteArray): Key {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // primary holds the alias only on kind-29 instances. A non-String primary makes this cast
        // throw ClassCastException.
        val alias = primary as String?
        val entry = keyStore.getKey(alias, null) ?: throw Exception(
            "No key found under alias: $alias"
        )
        if (entry !is PrivateKey) {
            throw Exception("Not an instance of a PrivateKey")
        } else {
            val privateKey = entry as PrivateKey
            val cipher = getRsaCipher()
            val keyParameterSpec = getKeyParameterSpec()
            // The parameter spec is currently always null, so the cipher relies on the PKCS1
            // padding named in getRsaCipher.
            cipher.init(Cipher.UNWRAP_MODE, privateKey, keyParameterSpec)
            // The wrapped bytes must be an AES secret key that was wrapped with the matching
            // public key.
            return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY)
        }
    }

    /**
     * Replaces the stored state for a use case that is already known, carrying over its attached
     * and active flags. Unknown ids are ignored rather than added.
     */
    fun updateUseCaseState(useCaseId: String, sessionConfig: SessionConfig, useCaseConfig: UseCaseConfig) {
        val useCases = this.secondary as LinkedHashMap<String?, UseCaseAttachInfo?>
        if (!useCases.containsKey(useCaseId)) {
            return
        }
        UseCaseAttachInfo(sessionConfig, useCaseConfig).also { use ->
            use.attached = useCases[useCaseId]!!.attached
            use.active = useCases[useCaseId]!!.active
            // Assigning to an existing key keeps that entry's original position in the
            // LinkedHashMap, so the iteration order seen by buildAttachState does not change.
            useCases[useCaseId] = use
        }
    }

    /**
     * Loads the events of the transport context in secondary, up to the store's loadBatchSize,
     * from the database it is given. It then reads all their metadata rows in one query and
     * rebuilds each event with that metadata added. It returns the mutable list of PersistedEvent,
     * which is empty when the context has no id.
     */
    override fun apply(input: Any?): Any {
        val sQLiteDatabase = input as SQLiteDatabase
        val store = this.primary as EventStore
        val arrayList = ArrayList<Any?>()
        val transportContext = this.secondary as TransportContext?
        val contextId = EventStore.getTransportContextId(sQLiteDatabase, transportContext)
        // A context with no stored id loads no events, and the metadata query then runs with an
        // empty id list.
        if (contextId != null) {
            // The final query argument is the row LIMIT, so at most loadBatchSize events are read
            // per call. The callback is given arrayList to fill from the cursor.
            EventStore.tryWithCursor(
                sQLiteDatabase.query(
                    "events",
                    arrayOf(
                        "_id",
                        "transport_name",
                        "timestamp_ms",
                        "uptime_ms",
                        "payload_encoding",
                        "payload",
                        "code",
                        "inline"
                    ),
                    "context_id = ?",
                    arrayOf<String>(contextId.toString()),
                    null,
                    null,
                    null,
                    store.config.loadBatchSize.toString()
                ),
                CompositeCallback(store, arrayList, transportContext, 27)
            )
        }
        val hashMap = HashMap<Any?, Any?>()
        // Builds a literal IN list from the event ids. For example, ids 4, 7 and 9 give event_id
        // IN (4,7,9). With no events the clause is event_id IN (), which SQLite accepts and which
        // matches no rows.
        val sb = StringBuilder("event_id IN (")
        for (index in 0 until arrayList.size) {
            sb.append((arrayList[index] as PersistedEvent).id)
            // A comma goes only between ids and never after the last one.
            if (index < arrayList.size - 1) {
                sb.append(',')
            }
        }
        val sb2 = sb.append(')')
        // MetadataCollector fills hashMap keyed by event id. The loop below reads each value back
        // as a set of Metadata.
        EventStore.tryWithCursor(
            sQLiteDatabase.query(
                "event_metadata",
                arrayOf(
                    "event_id",
                    "name",
                    "value"
                ),
                sb2.toString(),
                null,
                null,
                null,
                null
            ),
            MetadataCollector(hashMap)
        )
        // A ListIterator lets each event be replaced in place, so the list keeps its order and
        // size.
        val listIterator = arrayList.listIterator()
        while (listIterator.hasNext()) {
            val event = listIterator.next() as PersistedEvent
            // Events with no metadata rows keep their original object.
            if (!hashMap.containsKey(event.id)) {
                continue
            }
            val builder = event.event.toBuilder()
            val id = event.id
            for (metadata in hashMap[id] as Set<Metadata>) {
                builder.addMetadata(metadata.key, metadata.value)
            }
            val rebuilt = builder.build()
            // The wrapper is rebuilt around the new event, keeping the same id and transport
            // context.
            listIterator.set(PersistedEvent(id, event.transportContext, rebuilt))
        }
        return arrayList
    }

    /**
     * Kind 9 removes the settings configuration in primary from the callback's queue and logs when
     * the queue is not empty afterwards. Every other kind encodes the message and sends the bytes
     * through the BinaryReply held in primary.
     */
    override fun handleMessage(message: Any?) {
        when (this.kind) {
            9 -> {
                val callback = this.secondary as CompositeCallback
                val queue = callback.state as ConcurrentLinkedQueue<Any?>
                val configuration = this.primary as SettingsConfiguration?
                queue.remove(configuration)
                if (!(callback.state as ConcurrentLinkedQueue<*>).isEmpty()) {
                    Log.e(
                        "SettingsChannel",
                        "The queue becomes empty after removing config generation " + configuration!!.generation.toString()
                    )
                }
            }
            else -> {
                // On the kind-11 instance made in onMessage, secondary is the kind-12 instance
                // that created it, and that instance's secondary is the Channel. Its codec
                // therefore matches the one that decoded the incoming message.
                val buffer = (((this.secondary as PluginHandler).secondary as Channel).codec as MessageCodec)
                    .encodeMessage(message)
                (this.primary as BinaryReply).reply(buffer)
            }
        }
    }

    /**
     * Reads one argument from secondary, which holds call arguments as a Map or a JSONObject. It
     * returns null when there are no arguments or the key is absent. Any other argument type
     * throws ClassCastException.
     */
    fun lookupArgument(key: String): Any? {
        val arguments = this.secondary ?: return null
        return when (arguments) {
            is Map<*, *> -> arguments[key]
            !is JSONObject -> throw ClassCastException()
            else -> arguments.opt(key)
        }
    }

    /**
     * The package name plus a fixed suffix gives each app its own alias. The same app finds the
     * same key on every run.
     */
    fun getStorageKeyAlias(): String {
        return "${(this.secondary as Context).packageName}.FlutterSecureStoragePluginKey"
    }

    /**
     * Each call builds a new ContextScheduler. It takes the Context produced by the
     * InstanceFactory in primary and the config from the provider in secondary.
     */
    override fun get(): Any {
        val context = (this.primary as InstanceFactory).instance as Context?
        val config = (this.secondary as ConfigProvider).get()
        return ContextScheduler(context, config as SchedulerConfig?)
    }

    /**
     * Success side of the future callback, with the same kind mapping as onFailure. Kind 0
     * completes with null. Kind 1 reports code 0. Kind 17 completes with the value held in
     * secondary and ignores result. Other kinds copy the result list and then cancel the scheduled
     * future.
     */
    override fun onResult(result: Any?) {
        when (this.kind) {
            0 -> {
                Checks.checkState(null, (this.primary as Completer).set(null))
            }
            1 -> {
                val surfaceResult = SurfaceResult(0, this.secondary as Surface?)
                (this.primary as Consumer).accept(surfaceResult)
            }
            17 -> {
                (this.primary as Completer).set(this.secondary as ResultValue?)
            }
            else -> {
                // result must be a List. Copying it into a new ArrayList keeps later changes to
                // the source list out of the completed value.
                val list: List<*> = result as List<*>
                (this.primary as Completer).set(ArrayList<Any?>(list))
                (this.secondary as ScheduledFuture<*>).cancel(true)
            }
        }
    }

    /**
     * Looks up a backend class name by backend name and instantiates it by reflection. On the
     * first call secondary is null, so the name-to-class map is built from the
     * TransportBackendDiscovery service metadata and cached in secondary. Later calls reuse that
     * map.
     */
    fun createBackend(name: String): CctBackendFactory? {
        if ((this.secondary as Map<*, *>?) == null) {
            val context = this.primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager: PackageManager? = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // Without GET_META_DATA, metaData would be null.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java),
                        PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val backends: Map<String, String>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap<String, String>()
            } else {
                val hashMap: HashMap<String, String> = HashMap()
                for (next in bundle.keySet()) {
                    val obj = bundle.get(next)
                    // Only String values under keys starting with backend: count. The value lists
                    // backend names separated by commas, and the key minus its 8-character prefix
                    // is the class name. For example, key backend:a.b.Factory with value "cct,
                    // other" maps both cct and other to a.b.Factory.
                    if ((obj is String) && next.startsWith("backend:")) {
                        // A limit of 0 means no limit on the number of parts. Empty pieces, from a
                        // trailing comma for example, are dropped by the isNotEmpty check.
                        for (part in obj.split(",", ignoreCase = false, limit = 0)) {
                            val trim: String = part.trim { it <= ' ' }
                            if (trim.isNotEmpty()) {
                                // A name listed under two keys ends up with whichever key is
                                // visited last, since the later put overwrites.
                                hashMap[trim] = next.substring(8)
                            }
                        }
                    }
                }
                backends = hashMap
            }
            // The empty map is cached as well, so a failed metadata read is not retried on later
            // calls.
            this.secondary = backends
        }
        // An unknown name returns null before any reflection is tried.
        val className = (this.secondary as Map<*, *>)[name] as String? ?: return null

        // The class must be a CctBackendFactory with a no-argument constructor. Each reflection
        // failure caught below is logged and turned into null.
        return try {
            Class.forName(className)
                .asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor()
                .newInstance()
        } catch (e2: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e2)
            null
        } catch (e3: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e3)
            null
        } catch (e4: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e4)
            null
        } catch (e5: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e5)
            null
        } catch (e6: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e6)
            null
        }
    }

    fun getKeyParameterSpec(): AlgorithmParameterSpec? {
        return null
    }

    /**
     * Collects the session config of every attached use case, preserving insertion order, and
     * logs the matching use-case ids against the camera id held in primary.
     */
    fun buildAttachState(): SessionConfig.ValidatingBuilder {
        val builder = SessionConfig.ValidatingBuilder()
        val useCaseIds = ArrayList<String>()
        for (entry in (this.secondary as LinkedHashMap<*, *>).entries) {
            val value = entry.value as UseCaseAttachInfo
            if (value.attached) {
                builder.add(value.sessionConfig)
                useCaseIds.add(entry.key as String)
            }
        }
        Logger.debug("UseCaseAttachState", "All use case: $useCaseIds for camera: " + this.primary)
        return builder
    }

    /**
     * Kind 5 answers keyboard-state requests. Every other kind handles the toast methods showToast
     * and cancel, keeping the current Toast in secondary so that cancel can reach it. The call
     * argument is another instance whose primary is the method name and whose secondary holds the
     * arguments.
     */
    override fun onMethodCall(call: PluginHandler, response: MethodResult) {
        when (this.kind) {
            5 -> {
                val bridge = this.secondary as HandlerBridge
                // Without a source container the stored map is returned for any method name. That
                // map is empty until a getKeyboardState call succeeds.
                if ((bridge.source as Container?) == null) {
                    response.success(this.primary as Map<*, *>?)
                } else if ((call.primary as String) != "getKeyboardState") {
                    response.notImplemented()
                } else {
                    try {
                        // The first responder is cast to KeyResponder. Its pressed keys are cached
                        // in primary as a read-only view and sent as the reply.
                        val responders = (bridge.source as Container).content as Array<Responder>
                        this.primary = Collections.unmodifiableMap((responders[0] as KeyResponder).pressedKeys)
                    } catch (e: IllegalStateException) {
                        // The error is the only reply on this path.
                        response.error("error", e.message, null)
                        return
                    }
                    response.success(this.primary as Map<*, *>?)
                }
            }
            else -> {
                val str = call.primary as String?
                if (str == "showToast") {
                    // toString on a missing argument gives the text "null". An absent length or
                    // gravity therefore falls through to a short duration and bottom gravity.
                    val message = call.lookupArgument("msg").toString()
                    val length = call.lookupArgument("length").toString()
                    val gravity = call.lookupArgument("gravity").toString()
                    // Style arguments may arrive as any Number subtype, so they are converted with
                    // toInt or toFloat where they are used.
                    val backgroundColor = call.lookupArgument("bgcolor") as Number?
                    val textColor = call.lookupArgument("textcolor") as Number?
                    val fontSize = call.lookupArgument("fontSize") as Number?
                    val fontAsset = call.lookupArgument("fontAsset") as String?
                    val gravityValue = if (gravity == "top") {
                        Gravity.TOP
                    } else if (gravity == "center") {
                        Gravity.CENTER
                    } else {
                        Gravity.BOTTOM
                    }
                    val duration = if (length == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    val context = this.primary as Context
                    // A background color selects the custom-layout path, where an inflated view is
                    // styled directly. Without a background color the platform text toast is used,
                    // and it is styled only below API 30.
                    if (backgroundColor != null) {
                        val layoutInflater = context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE
                        ) as LayoutInflater
                        val inflate = layoutInflater.inflate(
                            2131492927,
                            null
                        )
                        val textView =
                            inflate.findViewById<TextView>(2131296467)
                        textView.text = message
                        val drawable =
                            context.getDrawable(2131230833)!!
                        // SRC_IN paints the requested color only where the drawable is opaque, so
                        // the background keeps its shape.
                        drawable.setColorFilter(
                            backgroundColor.toInt(),
                            PorterDuff.Mode.SRC_IN
                        )
                        textView.background = drawable
                        // The textSize property is interpreted in scaled pixels.
                        if (fontSize != null) {
                            textView.textSize =
                                fontSize.toFloat()
                        }
                        if (textColor != null) {
                            textView.setTextColor(textColor.toInt())
                        }
                        val toast = Toast(context)
                        // The toast is stored before being configured, so cancel, the gravity step
                        // and the callback below act on this same toast.
                        this.secondary = toast
                        toast.duration = duration
                        if (fontAsset != null) {
                            val assets = context.assets
                            // The font path joins the loader's assets directory and the requested
                            // asset. For example, fonts/a.ttf becomes assetsDir/fonts/a.ttf.
                            val assetPath = ((Container.instance().content as AssetLoader)
                                .applicationInfo.assetsDir as String?) + File.separator + fontAsset
                            textView.typeface = Typeface.createFromAsset(
                                assets,
                                assetPath
                            )
                        }
                        (this.secondary as Toast?)?.setView(inflate)
                    } else {
                        Log.d(
                            "ROBIN",
                            "showToast: $backgroundColor $textColor $fontSize $fontAsset"
                        )
                        val makeText = Toast.makeText(
                            context,
                            message,
                            duration
                        )
                        this.secondary = makeText
                        // From API 30 a text toast exposes no view to customise, so font size,
                        // color and font apply only on older versions.
                        if (Build.VERSION.SDK_INT < 30) {
                            val view = makeText?.view!!
                            val findViewById: View =
                                view.findViewById<View>(android.R.id.message)
                            val textView2 = findViewById as TextView
                            if (fontSize != null) {
                                textView2.textSize =
                                    fontSize.toFloat()
                            }
                            if (textColor != null) {
                                textView2.setTextColor(textColor.toInt())
                            }
                            if (fontAsset != null) {
                                val assets2 = context.assets
                                val assetPath2 = ((Container.instance().content as AssetLoader)
                                    .applicationInfo.assetsDir as String?) + File.separator + fontAsset
                                textView2.typeface =
                                    Typeface.createFromAsset(
                                        assets2,
                                        assetPath2
                                    )
                            }
                        }
                    }
                    try {
                        // CENTER gets no offset. TOP and BOTTOM both use a 100-pixel y offset.
                        // Any failure from setGravity is ignored, and the toast still shows.
                        if (gravityValue == Gravity.CENTER) {
                            (this.secondary as Toast?)?.setGravity(gravityValue, 0, 0)
                        } else if (gravityValue != Gravity.TOP) {
                            (this.secondary as Toast?)?.setGravity(gravityValue, 0, 100)
                        } else {
                            (this.secondary as Toast?)?.setGravity(gravityValue, 0, 100)
                        }
                    } catch (e: Exception) {
                    }
                    // With an Activity context the toast is shown through a kind-11 task run on
                    // the UI thread. Any other context calls show directly on the current thread.
                    if (context is Activity) {
                        context.runOnUiThread(TaskRunnable(11, this))
                    } else {
                        (this.secondary as Toast?)?.show()
                    }
                    // Toast callbacks exist only from API 30, so older versions register none.
                    if (Build.VERSION.SDK_INT >= 30) {
                        (this.secondary as Toast?)?.addCallback(ToastCallback(this))
                    }
                    response.success(true)
                } else if (str == "cancel") {
                    // cancel clears secondary after cancelling. A second cancel, or a cancel with
                    // no toast, still reports success.
                    val toast3 = this.secondary as Toast?
                    if (toast3 != null) {
                        toast3.cancel()
                        this.secondary = null
                    }
                    response.success(true)
                } else {
                    response.notImplemented()
                }
            }
        }
    }

    /**
     * Returns a read-only view over a new list of the attached use cases' session configs, in map
     * order. Unlike buildAttachState it neither merges nor logs.
     */
    fun getAttachedSessionConfigs(): Collection<Any?> {
        val sessionConfigs = ArrayList<Any?>()
        for (entry in (secondary as LinkedHashMap<*, *>).entries) {
            if ((entry.value as UseCaseAttachInfo).attached) {
                sessionConfigs.add((entry.value as UseCaseAttachInfo).sessionConfig)
            }
        }
        return Collections.unmodifiableCollection(sessionConfigs)
    }

    /**
     * Same walk as getAttachedSessionConfigs, but it collects each attached entry's use-case
     * config.
     */
    fun getAttachedUseCaseConfigs(): Collection<Any?> {
        val useCaseConfigs = ArrayList<Any?>()
        val it = (this.secondary as LinkedHashMap<String?, UseCaseAttachInfo?>).entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.value!!.attached) {
                useCaseConfigs.add(entry.value!!.useCaseConfig)
            }
        }
        return Collections.unmodifiableCollection(useCaseConfigs)
    }

    /**
     * Copies the values while holding the monitor in primary. addCameras locks the same object, so
     * the snapshot never sees a partly applied add.
     */
    fun snapshotCameraStates(): LinkedHashSet<Any?> {
        synchronized(primary as Any) {
            return LinkedHashSet<Any?>((secondary as LinkedHashMap<*, *>).values)
        }
    }

    /**
     * Must run on the main thread. It returns how many more images the reader can hand out:
     * maxImages minus those already acquired. For example, 4 max with 3 acquired gives 1.
     */
    fun getPendingImageCount(): Int {
        Threads.checkMainThread()
        Checks.checkState("The ImageReader is not initialized.", (primary as ImageQueue?) != null)
        val queue = primary as ImageQueue?
        val count: Int
        // The count is read under the queue's lock, so it matches updates made while holding that
        // same lock.
        synchronized(queue!!.lock) {
            count = queue.reader.maxImages() - queue.acquiredCount
        }
        return count
    }

    /**
     * PKCS1Padding here matches the only encryption padding that buildKeyParams allows. Keystore
     * keys refuse paddings not listed in their spec.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, NoSuchPaddingException::class)
    fun getRsaCipher(): Cipher {
        return Cipher.getInstance(
            "RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround"
        )
    }

    /**
     * Stores each camera id from the config, mapped to config.getCamera, while holding the monitor
     * in primary. Ids are deduplicated through a LinkedHashSet that keeps first-seen order, and an
     * id already in the map is overwritten. A CameraUnavailableException stops the loop, keeps the
     * cameras already added, and is rethrown as InitializationException.
     */
    @Throws(InitializationException::class)
    fun addCameras(config: SystemBarConfig) {
        synchronized(primary as Any) {
            try {
                for (cameraId in LinkedHashSet(config.cameraIds as ArrayList<String>)) {
                    Logger.debug("CameraRepository", "Added camera: $cameraId")
                    (secondary as LinkedHashMap<String?, Any?>).put(cameraId, config.getCamera(cameraId))
                }
            } catch (e: CameraUnavailableException) {
                throw InitializationException(e)
            }
        }
    }

    /**
     * An unknown id counts as not attached instead of throwing.
     */
    fun isUseCaseAttached(useCaseId: String): Boolean {
        val useCases = this.secondary as LinkedHashMap<String?, UseCaseAttachInfo?>
        return if (useCases.containsKey(useCaseId)) {
            useCases[useCaseId]!!.attached
        } else {
            false
        }
    }

    /**
     * Binary entry point from the messenger. Kind 12 decodes a plain message and passes it, with a
     * kind-11 reply wrapper, to the MessageHandler in primary. Other kinds decode a method call
     * and pass a MethodResult wrapping the reply. When the handler throws a RuntimeException,
     * plain messages get a null reply and method calls get an error envelope with the message and
     * stack trace.
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    override fun onMessage(byteBuffer: ByteBuffer, reply: BinaryReply) {
        when (this.kind) {
            12 -> {
                val channel = this.secondary as Channel
                try {
                    (this.primary as MessageHandler).onMessage(
                        (channel.codec as MessageCodec).decodeMessage(byteBuffer),
                        PluginHandler(this, reply, 11, false)
                    )
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel#" + (channel.name as String?), "Failed to handle message", e)
                    reply.reply(null)
                }
            }
            else -> {
                val channel = this.secondary as Channel
                // Decoding happens before the try, so an exception thrown while decoding is not
                // turned into an error envelope.
                val methodCall = (channel.codec as MethodCodec).decodeMethodCall(byteBuffer)
                try {
                    (this.primary as MethodCallHandler).onMethodCall(
                        methodCall, MethodResult(this, 1, reply)
                    )
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + (channel.name as String?), "Failed to handle method call", e)
                    reply.reply(
                        (channel.codec as MethodCodec).encodeErrorEnvelope(
                            e.message,
                            Log.getStackTraceString(e)
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds the spec for the RSA key pair stored under the alias held in primary, for encrypt
     * plus decrypt. The certificate subject reuses the alias as its CN. The validity
     * window runs between the two calendars passed in, which the type-29 constructor sets to now
     * and now plus 25 years.
     */
    fun buildKeyParams(calendar: Calendar, calendar2: Calendar): KeyGenParameterSpec {
        return KeyGenParameterSpec.Builder(
            primary as String,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setCertificateSubject(X500Principal("CN=" + primary as String))
            .setDigests("SHA-256")
            .setBlockModes("ECB")
            .setEncryptionPaddings("PKCS1Padding")
            .setCertificateSerialNumber(BigInteger.valueOf(1L))
            .setCertificateNotBefore(calendar.time)
            .setCertificateNotAfter(calendar2.time)
            .build()
    }

    /**
     * Builds a kind-25 instance holding the uploader's store and the transport context in
     * secondary, then passes it to inTransaction. The event and metadata queries in apply
     * therefore run in one transaction.
     */
    override fun loadEvents(): Any? {
        val store = (this.primary as Uploader).eventStore as EventStore
        return store.inTransaction(PluginHandler(store, 25, this.secondary as TransportContext?)) as Iterable<*>?
    }

    fun throwTooManyImages() {
        Threads.checkMainThread()
        Checks.checkState(
            "Too many acquire images. Close image to be able to process next.",
            getPendingImageCount() > 0
        )
        throw NullPointerException()
    }

    /**
     * Posts the outcome to the Handler in secondary, so the adapter is called on that handler's
     * thread. Code 0 delivers the value to the adapter. Any other code posts an error task
     * carrying that code.
     */
    fun postResult(outcome: Outcome) {
        val code = outcome.code
        val handler = this.secondary as Handler
        val adapter = this.primary as HandlerAdapter?
        if (code == 0) {
            handler.post(PostedRunnable(adapter, 11, outcome.value))
        } else {
            handler.post(ErrorTask(adapter, code))
        }
    }

    /**
     * The index pairs the constructor's key class with KeyPrimitive, so one constructor is kept
     * per key class. Registering an equal object again does nothing, and a non-equal one for the
     * same index throws. Equality is checked in both directions, so one-sided equals cannot let a
     * different object through.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(primitiveConstructor: PrimitiveConstructor) {
        val index = PrimitiveConstructorIndex(primitiveConstructor.keyClass, KeyPrimitive::class.java)
        val hashMap = this.primary as HashMap<Any?, Any?>
        if (hashMap.containsKey(index)) {
            val existing = hashMap[index] as PrimitiveConstructor
            if (existing != primitiveConstructor || primitiveConstructor != existing) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: $index"
                )
            }
            return
        }
        hashMap[index] = primitiveConstructor
    }

    /**
     * Same rule keyed by the wrapper's input primitive class. The first registration wins, equal
     * repeats are ignored, and a conflicting wrapper throws GeneralSecurityException. Null is
     * rejected before any lookup.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveWrapper(wrapper: PrimitiveWrapper?) {
        if (wrapper == null) {
            throw NullPointerException("wrapper must be non-null")
        }
        val inputClass = wrapper.getInputPrimitiveClass()
        val hashMap = this.secondary as HashMap<Any?, Any?>
        if (hashMap.containsKey(inputClass)) {
            val existing = hashMap[inputClass] as PrimitiveWrapper
            if (existing != wrapper || wrapper != existing) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type$inputClass"
                )
            }
            return
        }
        hashMap[inputClass] = wrapper
    }
}
