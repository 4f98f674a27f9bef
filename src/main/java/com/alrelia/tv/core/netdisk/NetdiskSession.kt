/*
 * Keeps one cloud-drive login, a QR sign-in in progress and a transfer journal, loading them from
 * the vault on first use and writing each change back. Every public call takes the same mutex and
 * then runs load(), so the in-memory state and the vault are never read or written by two calls at
 * once. QR sign-in is a sequence: startQr stores a token, and pollQr is called until it reports
 * success or a negative state. A transfer is validated, checked against the journal, verified,
 * recorded as begun, received and then recorded as finished.
 */
package com.alrelia.tv.core.netdisk

import com.alrelia.tv.core.api.Transfer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/*
 * Declares a JSON instance that ignores unknown keys, for the stored login.
 */
private val stored = Json { ignoreUnknownKeys = true }

/**
 * The 115 session. It owns the stored login, the transfer journal and the
 * calls to the 115 client; a single mutex serialises every operation.
 */
class NetdiskSession(
    private val client: Netdisk115,
    private val vault: Vault,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val settleMillis: Long = 1_000,
    private val newDeviceId: () -> String = { UUID.randomUUID().toString() },
) : Netdisk {
    // load() and every field below rely on this lock being held.
    private val lock = Mutex()
    // Becomes true only after all three reads succeed, so a corrupt entry throws again on the next
    // call instead of being skipped.
    private var loaded = false
    private var credentials: Credentials? = null
    // Set by startQr and cleared by a successful or negative poll, by a successful login and by
    // logout.
    private var qr: QrToken? = null
    // The same id is sent to qrStart and login.
    private var device: String = ""
    private var journal: TransferJournal = TransferJournal()

    /** Reads the stored login, journal and device id from the vault once.
     *  A corrupt store becomes a [NetdiskException]. Caller holds the lock. */
    private suspend fun load() {
        if (loaded) return
        withContext(Dispatchers.IO) {
            credentials = vault.get(KEY_CREDENTIALS)?.let {
                try {
                    stored.decodeFromString(Credentials.serializer(), it)
                } catch (e: IllegalArgumentException) {
                    throw NetdiskException("本机 115 凭据损坏，请重新登录")
                }
            }
            journal = vault.get(KEY_JOURNAL)
                ?.let {
                    try {
                        TransferJournal.decode(it)
                    } catch (e: IllegalArgumentException) {
                        throw NetdiskException("本机转存记录损坏，请先到 115 确认已提交任务")
                    }
                }
                ?: TransferJournal()
            // A new id is generated only when the vault has none, and it is written at once so
            // later sessions reuse it.
            device = vault.get(KEY_DEVICE) ?: newDeviceId().also { vault.set(KEY_DEVICE, it) }
        }
        loaded = true
    }

    private suspend fun save(key: String, value: String?) {
        withContext(Dispatchers.IO) { vault.set(key, value) }
    }

    private fun checkIds(ids: List<String>) {
        if (ids.size > MAX_BATCH || ids.any { it.isEmpty() || it.length > MAX_ID_LENGTH }) {
            throw NetdiskException("转存记录查询范围无效")
        }
    }

    override suspend fun account(): Profile? = lock.withLock {
        load()
        credentials?.profile
    }

    override suspend fun checkAccount(): AccountCheck = lock.withLock {
        load()
        // With no stored login the result is None and the client is never called.
        val stored = credentials ?: return@withLock AccountCheck.None
        try {
            AccountCheck.Valid(client.profile(stored))
        } catch (cause: NetdiskException) {
            val reason = cause.message ?: ""
            // Only LoginExpired counts as expired; any other failure keeps the stored credentials
            // and reports them as unverified.
            if (cause.kind == FailureKind.LoginExpired) {
                AccountCheck.Expired(stored.profile, reason)
            } else {
                AccountCheck.Unverified(stored.profile, reason)
            }
        }
    }

    override suspend fun startQr(): String = lock.withLock {
        load()
        val token = client.qrStart(device)
        qr = token
        token.qrcode
    }

    override suspend fun pollQr(): QrPoll = lock.withLock {
        load()
        val pending = qr ?: throw NetdiskException("请重新生成二维码")
        val state = client.qrStatus(pending)
        val message = when (state) {
            2L -> "115 登录成功"
            0L -> "等待扫码"
            1L -> "已扫码，请在 115 中确认"
            -1L -> "二维码已过期，请重新生成"
            -2L -> "已取消登录"
            else -> "二维码状态待确认"
        }
        if (state != 2L) {
            // Negative states end this code, so the token is dropped.
            if (state < 0) qr = null
            return@withLock QrPoll(state.toInt(), message)
        }
        // The credentials are saved before they are assigned, so a failed write leaves the old
        // login and the pending token in place for another poll.
        val fresh = client.login(pending, device)
        save(KEY_CREDENTIALS, stored.encodeToString(Credentials.serializer(), fresh))
        credentials = fresh
        qr = null
        QrPoll(2, message, fresh.profile)
    }

    override suspend fun logout() {
        lock.withLock {
            try {
                save(KEY_CREDENTIALS, null)
            } finally {
                credentials = null
                qr = null
            }
        }
    }

    override suspend fun directories(cid: String, offset: Long): DirectoryPage = lock.withLock {
        load()
        client.directories(credentials ?: throw NetdiskException("请先扫码登录 115"), cid, offset)
    }

    override suspend fun transfer(plan: Transfer, selected: List<String>): TransferResult = lock.withLock {
        load()
        val current = credentials ?: throw NetdiskException("请先扫码登录 115")
        val ids = validatePlan(plan, current.profile.id, selected, clock())
        // A plan that already has a recorded result returns it without verifying or receiving
        // again.
        journal.result(plan.id)?.let { return@withLock it }
        // The files are verified before the journal records the transfer.
        client.verifyFiles(current, plan, ids)
        // Expiry is checked again because verification can take time, and clock() is compared with
        // expiresAt directly.
        if (clock() >= plan.expiresAt) throw NetdiskException("校验期间授权已过期，请重新确认")
        journal.begin(plan.id, plan.expiresAt, clock())
        // The begun entry is stored before the delay and the receive, so a receive that later
        // fails to be recorded still leaves a trace in the journal.
        save(KEY_JOURNAL, journal.encode())
        // NonCancellable keeps the settle delay, the receive and the journal
        // update together even if the caller is cancelled.
        withContext(NonCancellable) {
            delay(settleMillis)
            val result = client.receive(current, plan, ids)
            journal.finish(plan.id, result)
            try {
                save(KEY_JOURNAL, journal.encode())
            } catch (e: Exception) {
                // The result is returned even if the journal could not be stored.
            }
            result
        }
    }

    override suspend fun journalResults(ids: List<String>): List<JournalResult> = lock.withLock {
        // Bad input is rejected before the vault is read; for example, 101 ids, an empty id or an
        // id of 129 characters throws.
        checkIds(ids)
        load()
        journal.lookup(ids)
    }

    override suspend fun ack(ids: List<String>) {
        lock.withLock {
            checkIds(ids)
            load()
            journal.ack(ids)
            // Acknowledgements are written at once, so a failed write surfaces to the caller.
            save(KEY_JOURNAL, journal.encode())
        }
    }

    companion object {
        private const val KEY_CREDENTIALS = "netdisk.session"
        private const val KEY_DEVICE = "device.id"
        private const val KEY_JOURNAL = "netdisk.journal"
        private const val MAX_BATCH = 100
        private const val MAX_ID_LENGTH = 128
    }
}
