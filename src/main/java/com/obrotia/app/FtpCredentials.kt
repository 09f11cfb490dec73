/*
 * Keeps one FTP username and password per account subject in private SharedPreferences, under keys
 * built from that subject. update validates and saves values the owner chooses, while forAccount
 * returns a valid stored pair or creates, saves and returns a default one. Both methods are
 * synchronized on the object, so a read-check-write in forAccount cannot interleave with a save.
 */
package com.obrotia.app

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * รหัส FTP ของแต่ละบัญชี เก็บใน SharedPreferences (ค่าเริ่มสร้างจากอีเมลหรือแฮชของ subject พร้อมรหัสสุ่ม)
 * แต่ยอมให้เจ้าของเครื่องแก้เป็นบัญชี/รหัสจริงของเซิร์ฟเวอร์ FTP ได้
 */
object FtpCredentials {
    /**
     * Has 31 characters (no i, l, o, 0 or 1), so 20 draws give about 99 bits of randomness.
     */
    private const val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"

    @Synchronized
    fun update(
        app: Context,
        subject: String,
        username: String,
        password: String,
    ) {
        require(subject.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        require(username.matches(Regex("[A-Za-z0-9._@+%-]{1,64}"))) {
            "ชื่อผู้ใช้ใช้ภาษาอังกฤษ ตัวเลข หรือ . _ @ + % - ไม่เกิน 64 ตัว"
        }
        // Codes 33..126 are printable ASCII without space, so "my pass" is rejected.
        require(password.length in 6..64 && password.all { it.code in 33..126 }) {
            "รหัส FTP ต้องมี 6–64 ตัว ใช้ภาษาอังกฤษ ตัวเลข หรือสัญลักษณ์ ไม่มีช่องว่าง"
        }
        val ok = app.getSharedPreferences("ftp_credentials", Context.MODE_PRIVATE).edit()
            .putString("account:$subject:user", username)
            .putString("account:$subject:pass", password)
            .commit()
        // commit returns false when the write fails, and check turns that into an
        // IllegalStateException.
        check(ok)
    }

    @Synchronized
    fun forAccount(
        app: Context,
        subject: String,
        email: String?,
    ): Pair<String, String> {
        require(subject.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        val prefs = app.getSharedPreferences("ftp_credentials", Context.MODE_PRIVATE)
        val userKey = "account:$subject:user"
        val passKey = "account:$subject:pass"
        val existingUser = prefs.getString(userKey, null)
        val existingPass = prefs.getString(passKey, null)
        // Stored values must pass the same rules as update, otherwise they are replaced below.
        if (existingUser != null &&
            existingPass != null &&
            existingUser.matches(Regex("[A-Za-z0-9._@+%-]{1,64}")) &&
            existingPass.length in 6..64 &&
            existingPass.all { it.code in 33..126 }
        ) {
            return existingUser to existingPass
        }

        val normalizedEmail = email?.trim()?.lowercase().orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest(subject.toByteArray())
        // Six digest bytes become 12 hex digits, e.g. 0x0a gives "0a", for a 20-character name.
        val fallbackUser = "obrotia_${digest.take(6).joinToString("") { "%02x".format(it) }}"
        val username =
            normalizedEmail.takeIf {
                // A null email or one that fails this pattern, such as "bob", uses fallbackUser.
                it.length in 3..64 && it.matches(Regex("[a-z0-9._%+\\-]+@[a-z0-9.\\-]+"))
            } ?: fallbackUser

        val rng = SecureRandom()
        val password =
            buildString {
                repeat(20) {
                    append(
                        alphabet[rng.nextInt(
                            alphabet.length
                        )]
                    )
                }
            }
        // Saving the generated pair makes later calls return it instead of a new password.
        check(prefs.edit().putString(userKey, username).putString(passKey, password).commit()) {
            "Cannot save FTP credentials"
        }
        return username to password
    }
}
