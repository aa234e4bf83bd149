package at.clockwork.communication.terminal.gantner.ace7000

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

/**
 * Rijndael with 128-bit blocks (AES) in CBC mode with PKCS#5 padding, keyed by the SHA-256 of the
 * passphrase (UTF-8). A Base64 text holds the 16-byte initialisation vector, then the cipher text.
 */
class RijndaelCrypt {
    private final SecretKeySpec key

    RijndaelCrypt(String passphrase) {
        key = new SecretKeySpec(MessageDigest.getInstance('SHA-256').digest(passphrase.getBytes('UTF-8')), 'AES')
    }

    byte[] decrypt(String text) {
        byte[] bytes = Base64.decoder.decode(text)
        Cipher cipher = Cipher.getInstance('AES/CBC/PKCS5Padding')
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16))
        return cipher.doFinal(bytes, 16, bytes.size() - 16)
    }
}
