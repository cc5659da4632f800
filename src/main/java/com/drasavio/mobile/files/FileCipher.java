/*
 * Encrypts and decrypts byte buffers with AES in GCM mode under a 32-byte key hashed from a
 * passphrase, producing packets that carry their own nonce and tag. seal draws a fresh random
 * nonce for each call, encrypts the first n bytes, and moves the tag from the end of the cipher
 * output to just after the nonce. open undoes that move before the cipher checks the tag, so both
 * sides must use a key from the same passphrase. The shared random source is the only state.
 */
package com.drasavio.mobile.files;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>AES-256-GCM file packets. The cipher appends the auth tag to the
 * ciphertext; the packet stores it right after the nonce instead.</p>
 */
final class FileCipher {
    /**
     * Nonce length in bytes; open reads exactly this many bytes from the packet start as the
     * nonce.
     */
    private static final int NONCE = 12;
    /**
     * Tag length in bytes; GCMParameterSpec takes bits, hence TAG * 8 = 128.
     */
    private static final int TAG = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private FileCipher() {
    }

    /** SHA-256 of "passphrase|DrasaVio.File.v1". */
    static byte[] key(String passphrase) throws GeneralSecurityException {
        // The same passphrase always yields the same 32-byte digest, which selects AES-256 and
        // lets open decrypt packets sealed in another run.
        return MessageDigest.getInstance("SHA-256")
                .digest((passphrase + "|DrasaVio.File.v1").getBytes(StandardCharsets.UTF_8));
    }

    /** -> [12B nonce][16B tag][n B ciphertext]. */
    static byte[] seal(byte[] key, byte[] plain, int n) throws GeneralSecurityException {
        // A new nonce per packet keeps two packets sealed under one key from sharing a nonce.
        byte[] nonce = new byte[NONCE];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, nonce));
        byte[] ciphertextAndTag = cipher.doFinal(plain, 0, n); // last TAG bytes are the tag
        // For n = 100 the cipher returns 116 bytes, so ciphertextLength is 100 and the packet is
        // 12 + 16 + 100 = 128 bytes.
        int ciphertextLength = ciphertextAndTag.length - TAG;
        byte[] packet = new byte[NONCE + TAG + ciphertextLength];
        System.arraycopy(nonce, 0, packet, 0, NONCE);
        System.arraycopy(ciphertextAndTag, ciphertextLength, packet, NONCE, TAG);
        System.arraycopy(ciphertextAndTag, 0, packet, NONCE + TAG, ciphertextLength);
        return packet;
    }

    static byte[] open(byte[] key, byte[] packet) throws GeneralSecurityException {
        // 28 bytes is the smallest valid packet: a sealed empty plaintext is exactly nonce plus
        // tag.
        if (packet.length < NONCE + TAG) {
            throw new GeneralSecurityException("short packet");
        }
        int ciphertextLength = packet.length - NONCE - TAG;
        byte[] withTag = new byte[ciphertextLength + TAG];
        System.arraycopy(packet, NONCE + TAG, withTag, 0, ciphertextLength);
        // Rebuilds the ciphertext-then-tag order that doFinal expects for decryption.
        System.arraycopy(packet, NONCE, withTag, ciphertextLength, TAG);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, packet, 0, NONCE));
        // Throws AEADBadTagException, a GeneralSecurityException, when the key is wrong or any
        // packet byte was altered.
        return cipher.doFinal(withTag);
    }
}
