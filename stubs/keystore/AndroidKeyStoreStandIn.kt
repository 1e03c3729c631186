// Stand-in for the device's Android keystore, which Robolectric lacks: provider "AndroidKeyStore"
// (an in-memory KeyStore and an RSA KeyPairGenerator that takes a KeyGenParameterSpec's alias) and
// provider "AndroidKeyStoreBCWorkaround" (Cipher "RSA/ECB/PKCS1Padding", handed on to the JDK's).
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Provider
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi

object AndroidKeyStoreStandIn {
    /** The key pairs held, by alias, shared by every KeyStore instance as on a device. */
    internal val entries = HashMap<String, KeyPair>()

    @JvmStatic
    fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) {
            return
        }
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "In-memory Android keystore stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", HeldKeyStore::class.java.name)
                put("KeyPairGenerator.RSA", HeldKeyPairGenerator::class.java.name)
            }
        })
        Security.addProvider(object : Provider("AndroidKeyStoreBCWorkaround", "1.0", "RSA cipher stand-in") {
            init {
                put("Cipher.RSA/ECB/PKCS1Padding", JdkRsaCipher::class.java.name)
            }
        })
    }
}

/**
 * Holds only a public key: getEncoded returns the key's encoding instead of a certificate's, and
 * both verify methods throw, whereas a device keystore returns a self-signed X.509 certificate.
 */
class HeldCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey(): PublicKey = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString(): String = "HeldCertificate($key)"
}

class HeldKeyStore : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    /**
     * load ignores its arguments, and the entries live only in process memory, so they vanish when
     * the process ends, whereas device keystore keys persist across runs.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { HeldCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class HeldKeyPairGenerator : KeyPairGeneratorSpi() {
    private var alias: String? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = (params as KeyGenParameterSpec).keystoreAlias
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    /**
     * Always makes a 2048-bit RSA pair through the JDK and ignores the spec's key size, purposes
     * and other settings, which Android's generator applies; the private key is also extractable
     * here, unlike on a device.
     */
    override fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
        generator.initialize(2048)
        val pair = generator.generateKeyPair()
        AndroidKeyStoreStandIn.entries[alias!!] = pair
        return pair
    }
}

class JdkRsaCipher : CipherSpi() {
    private val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE")

    override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = cipher.init(opmode, key)
    override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
        cipher.init(opmode, key, params)
    override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
        cipher.init(opmode, key, params)
    override fun engineUnwrap(wrappedKey: ByteArray, wrappedKeyAlgorithm: String, wrappedKeyType: Int): Key =
        cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType)
    override fun engineWrap(key: Key): ByteArray = cipher.wrap(key)
    override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int): ByteArray? =
        cipher.update(input, inputOffset, inputLen)
    override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
        cipher.update(input, inputOffset, inputLen, output, outputOffset)
    override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray =
        cipher.doFinal(input, inputOffset, inputLen)
    override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
        cipher.doFinal(input, inputOffset, inputLen, output, outputOffset)
    override fun engineGetBlockSize(): Int = cipher.blockSize
    override fun engineGetOutputSize(inputLen: Int): Int = cipher.getOutputSize(inputLen)
    override fun engineGetIV(): ByteArray? = cipher.iv
    override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
    override fun engineSetMode(mode: String) {}
    override fun engineSetPadding(padding: String) {}
}
