/*
 * Exercises PluginHandler through several constructor shapes, each test setting it up for an
 * unrelated job: keystore key unwrapping, completing futures and callbacks, posting results
 * through a Handler, pruning a settings queue, camera use-case and camera repository state,
 * image-queue limits, a primitive registry, loading stored events, backend lookup and a scheduler
 * factory. Every test builds its own collaborators on Robolectric's application context. Each then
 * checks only what can be observed from outside: completed or cancelled futures, queue and map
 * contents (some reached through the primary and secondary properties), and thrown exceptions. The
 * keystore test installs a process-wide security provider and changes the default locale, which
 * its finally block restores.
 */
package app.channel

import android.content.ContentValues
import android.graphics.ImageFormat
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.UseCaseAttachInfo
import androidx.camera.core.impl.UseCaseConfig
import com.google.android.datatransport.cct.CctBackendFactory
import common.SystemBarConfig
import concurrent.Completer
import concurrent.SafeFuture
import eventstore.EventStore
import eventstore.PersistedEvent
import function.Consumer
import inject.InstanceFactory
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import platform.SettingsConfiguration
import primitives.KeyPrimitive
import registry.PrimitiveConstructor
import registry.PrimitiveConstructorIndex
import registry.RegistryBuilder
import results.Outcome
import scheduling.ConfigProvider
import scheduling.ContextScheduler
import scheduling.SchedulerConfig
import transport.TransportContext
import upload.Uploader
import wrappers.PrimitiveWrapper
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class StateJobsTest {
    /**
     * Robolectric's application supplies the package name for the key alias, the camera system
     * service, the event database and the manifest meta-data read by createBackend.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A future scheduled an hour ahead is still pending when a test checks whether PluginHandler
     * cancelled it.
     */
    private fun timeout() = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)

    @Test
    fun secureStorageKeyIsCreatedOnceAndUnwrapsAesKeys() {
        // The provider must be registered before PluginHandler is built so that
        // KeyStore.getInstance("AndroidKeyStore") resolves. A second install call returns early,
        // so key entries persist across tests in the same process.
        AndroidKeyStoreStandIn.install()
        val previous = Locale.getDefault()
        // The constructor runs under a French default locale; the assertion below checks that it
        // leaves the default locale as it found it.
        Locale.setDefault(Locale.FRANCE)
        try {
            val handler = PluginHandler(context, 29)
            assertEquals(Locale.FRANCE, Locale.getDefault())
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "${context.packageName}.FlutterSecureStoragePluginKey"
            val key = keyStore.getKey(alias, null)
            PluginHandler(context, 29)
            assertSame(key, keyStore.getKey(alias, null))
            // Wraps a fresh AES key with the alias's public key, then expects unwrapKey to give
            // back identical key bytes through the stored private key.
            val aes = KeyGenerator.getInstance("AES").generateKey()
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.WRAP_MODE, keyStore.getCertificate(alias).publicKey)
            val wrapped = cipher.wrap(aes)
            assertArrayEquals(aes.encoded, handler.unwrapKey(wrapped).encoded)
            // Once the entry is deleted, unwrapKey must fail, so it depends on the key still being
            // in the store.
            keyStore.deleteEntry(alias)
            assertThrows(Exception::class.java) { handler.unwrapKey(wrapped) }
        } finally {
            Locale.setDefault(previous)
        }
    }

    @Test
    fun futureCallbacksCompleteOrFailByKind() {
        // Code 0 with an IllegalStateException completes the plain future with null instead of
        // failing it.
        val plain = CompletableFuture<Any?>()
        PluginHandler(Completer(plain), 0, SafeFuture()).onFailure(IllegalStateException())
        assertNull(plain.get())
        // A RequestCancelledException cancels the SafeFuture passed as the third argument.
        val safe = SafeFuture()
        PluginHandler(Completer(CompletableFuture()), 0, safe).onFailure(RequestCancelledException())
        assertTrue(safe.isCancelled)

        // Code 1 reports to a Consumer: a null result gives a SurfaceResult with code 0, a
        // cancellation gives code 1, and any other failure is thrown as IllegalStateException.
        val surfaces = ArrayList<SurfaceResult>()
        val surface = PluginHandler(Consumer { surfaces.add(it as SurfaceResult) }, 1, null)
        surface.onResult(null)
        surface.onFailure(RequestCancelledException())
        assertEquals(listOf(0, 1), surfaces.map { it.code })
        assertThrows(IllegalStateException::class.java) { surface.onFailure(RuntimeException()) }

        // Code 17 completes the future with the third constructor argument itself, ignoring the
        // null result.
        val value = ResultValue()
        val valued = CompletableFuture<Any?>()
        PluginHandler(Completer(valued), 17, value).onResult(null)
        assertSame(value, valued.get())

        // Code 2 turns a failure into an empty list and also cancels the timeout future it was
        // given.
        val listed = CompletableFuture<Any?>()
        val timeout = timeout()
        PluginHandler(Completer(listed), 2, timeout).onFailure(RuntimeException())
        assertEquals(emptyList<Any?>(), listed.get())
        assertTrue(timeout.isCancelled)
    }

    /**
     * Both results are posted to the main looper, so nothing completes until the looper is idled.
     * Outcome 0 delivers its list, and outcome 7 fails the future with a message containing 7.
     */
    @Test
    fun postResultDeliversThroughAdapterOnHandlerThread() {
        val listed = CompletableFuture<Any?>()
        val handler = Handler(Looper.getMainLooper())
        PluginHandler(HandlerAdapter(0, PluginHandler(Completer(listed), 2, timeout())), 0, handler)
            .postResult(Outcome(0, listOf("a")))
        val failed = CompletableFuture<Any?>()
        PluginHandler(HandlerAdapter(0, PluginHandler(Completer(failed), 17, null)), 0, handler)
            .postResult(Outcome(7, null))
        // Robolectric's paused main looper holds the posted runnable, so the future must still be
        // pending here.
        assertFalse(listed.isDone)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a"), listed.get())
        val error = assertThrows(ExecutionException::class.java) { failed.get() }
        assertTrue(error.cause!!.message!!.contains("7"))
    }

    @Test
    fun settingsReplyRemovesItsConfiguration() {
        // handleMessage removes only its own configuration from the shared queue: two entries go
        // in, and one is left, which is not the handled one.
        val configuration = SettingsConfiguration(1)
        val queue = ConcurrentLinkedQueue<Any?>(listOf(configuration, SettingsConfiguration(2)))
        PluginHandler(configuration, 9, CompositeCallback(queue, null, null, 9)).handleMessage(null)
        assertEquals(1, queue.size)
        assertFalse(queue.contains(configuration))
    }

    @Test
    fun useCaseAttachState() {
        val state = PluginHandler("camera0")
        // secondary is the backing map keyed by use-case name, so entries written here are what
        // the state methods read.
        val useCases = state.secondary as LinkedHashMap<String?, UseCaseAttachInfo?>
        // Only "a" is marked attached. "b" keeps the stub's default false, so every attached-only
        // query must return just "a"'s configs.
        val attached = UseCaseAttachInfo(SessionConfig(), UseCaseConfig()).apply { this.attached = true; active = true }
        useCases["a"] = attached
        useCases["b"] = UseCaseAttachInfo(SessionConfig(), UseCaseConfig())
        assertEquals(listOf(attached.sessionConfig), state.getAttachedSessionConfigs().toList())
        assertEquals(listOf(attached.useCaseConfig), state.getAttachedUseCaseConfigs().toList())
        assertEquals(listOf(attached.sessionConfig), state.buildAttachState().sessionConfigs)
        // An unknown name such as "x" reports false rather than failing.
        assertEquals(listOf(true, false, false), listOf("a", "b", "x").map { state.isUseCaseAttached(it) })
        val session = SessionConfig()
        // Updating an existing entry replaces its session config and keeps it attached and active,
        // while updating an unknown name adds nothing.
        state.updateUseCaseState("a", session, UseCaseConfig())
        state.updateUseCaseState("x", SessionConfig(), UseCaseConfig())
        assertSame(session, useCases["a"]!!.sessionConfig)
        assertTrue(useCases["a"]!!.attached && useCases["a"]!!.active)
        assertFalse(useCases.containsKey("x"))
    }

    @Test
    fun addCamerasStoresListedCamerasUntilOneIsUnavailable() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Only camera "0" is registered with the shadowed CameraManager; "gone" is listed but
        // unknown to it.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val source = SystemBarConfig(context)
        source.cameraIds!!.addAll(listOf("0", "gone"))
        val repository = PluginHandler(26)
        // addCameras fails on "gone" but keeps "0", stored before the failure, both in the map and
        // in the snapshot of characteristics.
        assertThrows(InitializationException::class.java) { repository.addCameras(source) }
        assertEquals(setOf("0"), (repository.secondary as Map<*, *>).keys)
        assertEquals(setOf(characteristics), repository.snapshotCameraStates())
    }

    @Test
    fun pendingImageCountAndTooManyImages() {
        // The reader holds at most 4 images.
        val queue = ImageQueue(ImageReaderProxy(ImageReader.newInstance(8, 8, ImageFormat.YUV_420_888, 4)))
        // With 3 of the 4 images acquired, the expected pending count is 1.
        queue.acquiredCount = 3
        val images = PluginHandler(queue, 0, null)
        assertEquals(1, images.getPendingImageCount())
        // The exception type depends on whether acquiredCount has reached the reader's limit of 4.
        assertThrows(NullPointerException::class.java) { images.throwTooManyImages() }
        queue.acquiredCount = 4
        assertThrows(IllegalStateException::class.java) { images.throwTooManyImages() }
    }

    @Test
    fun keyTypeRegistryAcceptsEqualAndRejectsDifferent() {
        val builder = RegistryBuilder()
        val registry = PluginHandler(builder)
        val constructor = PrimitiveConstructor(String::class.java)
        // Registering the same instance twice is accepted, but a second, distinct constructor for
        // the same types raises GeneralSecurityException; wrappers behave the same way.
        registry.registerPrimitiveConstructor(constructor)
        registry.registerPrimitiveConstructor(constructor)
        assertThrows(GeneralSecurityException::class.java) {
            registry.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java))
        }
        val wrapper = PrimitiveWrapper(KeyPrimitive::class.java)
        registry.registerPrimitiveWrapper(wrapper)
        registry.registerPrimitiveWrapper(wrapper)
        assertThrows(GeneralSecurityException::class.java) {
            registry.registerPrimitiveWrapper(PrimitiveWrapper(KeyPrimitive::class.java))
        }
        assertThrows(NullPointerException::class.java) { registry.registerPrimitiveWrapper(null) }
        // The constructor is stored in primary under the index of its key and primitive classes,
        // while the builder's own lists stay empty.
        val index = PrimitiveConstructorIndex(String::class.java, KeyPrimitive::class.java)
        assertSame(constructor, (registry.primary as Map<*, *>)[index])
        assertTrue(builder.primitiveConstructors.isEmpty() && builder.primitiveWrappers.isEmpty())
    }

    @Test
    fun loadEventsReturnsOneContextsBatchWithMetadata() {
        // A single context (backend "cct", priority 1) owns three events, and only event 1 has a
        // metadata row.
        val store = EventStore(context, EventStore.Config(2))
        val db = store.writableDatabase
        val contextId = db.insert("transport_contexts", null, ContentValues().apply {
            put("backend_name", "cct")
            put("priority", 1)
        })
        for (i in 1..3) {
            db.insert("events", null, ContentValues().apply {
                put("context_id", contextId)
                put("transport_name", "t$i")
                put("timestamp_ms", i)
                put("uptime_ms", i)
                put("payload", byteArrayOf(i.toByte()))
            })
        }
        db.insert("event_metadata", null, ContentValues().apply {
            put("event_id", 1)
            put("name", "k")
            put("value", "v")
        })
        val events = PluginHandler(Uploader(store), 24, TransportContext("cct", 1)).loadEvents() as List<PersistedEvent>
        // Only the first two of the three stored events come back, each with its own metadata
        // (event 2 has none) and the store's default encoding.
        assertEquals(listOf(1L, 2L), events.map { it.id })
        assertEquals(listOf(mapOf("k" to "v"), emptyMap()), events.map { it.event.metadata })
        assertEquals(EventStore.DEFAULT_ENCODING, events[0].event.encoding)
        // Contexts are matched by priority as well as name, so "cct" at priority 2 finds nothing
        // and yields an empty list.
        assertEquals(emptyList<Any?>(), PluginHandler(Uploader(store), 24, TransportContext("cct", 2)).loadEvents())
    }

    @Test
    fun createBackendFromManifestMetaData() {
        val registry = PluginHandler(context, 0)
        // "cct" resolves to a CctBackendFactory, while an undeclared name yields null instead of
        // throwing.
        assertTrue(registry.createBackend("cct") is CctBackendFactory)
        assertNull(registry.createBackend("gdt"))
    }

    @Test
    fun schedulerFactoryUsesInjectedContextAndConfig() {
        val config = SchedulerConfig()
        // get() must build the scheduler from the exact context and config instances supplied by
        // the two providers.
        val scheduler = PluginHandler(InstanceFactory(context), 0, ConfigProvider(config)).get() as ContextScheduler
        assertSame(context, scheduler.context)
        assertSame(config, scheduler.config)
    }
}
