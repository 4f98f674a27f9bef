/*
 * A Vault kept as one sealed file per key in a single folder. Key names are escaped into file
 * names, writes go to a temporary file that is then renamed over the old one, and one lock orders
 * every read and write.
 */
package com.alrelia.tv.secure

import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Vault
import java.io.File
import java.io.FileOutputStream

/**
 * 加密文件存储：每个键一个文件。
 *
 * get 在键不存在时返回 null，文件读不出或解不开时抛 [NetdiskException]；set 传 null 即删除。
 */
class SealedFiles(private val dir: File, private val sealer: Sealer) : Vault {
    private val lock = Any()

    override fun get(key: String): String? = synchronized(lock) {
        val file = fileOf(key)
        if (!file.exists()) return null
        try {
            String(sealer.open(file.readBytes()), Charsets.UTF_8)
        } catch (e: Exception) {
            throw NetdiskException("本机加密存储读取失败")
        }
    }

    override fun set(key: String, value: String?) {
        synchronized(lock) {
            val file = fileOf(key)
            if (value == null) {
                file.delete()
                return
            }
            // The new content is complete on disk before the rename, so a crash leaves either the
            // old file or the new one, never half of one.
            val temp = File(dir, file.name + ".tmp")
            try {
                dir.mkdirs()
                FileOutputStream(temp).use { out ->
                    out.write(sealer.seal(value.toByteArray(Charsets.UTF_8)))
                    out.fd.sync()
                }
            } catch (e: Exception) {
                throw NetdiskException("本机加密存储写入失败")
            }
            if (!temp.renameTo(file)) throw NetdiskException("本机加密存储写入失败")
        }
    }

    /**
     * Letters, digits, '.', '_' and '-' stay as they are and every other UTF-8 byte becomes %XX, so
     * two keys never share a file; the suffix keeps "." or ".." from naming a folder.
     */
    private fun fileOf(key: String): File = File(dir, buildString {
        for (byte in key.toByteArray(Charsets.UTF_8)) {
            val c = (byte.toInt() and 0xff).toChar()
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "._-") append(c)
            else append("%%%02X".format(c.code))
        }
        append(".sealed")
    })
}
