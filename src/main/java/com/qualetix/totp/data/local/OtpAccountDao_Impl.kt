/*
 * Maps OtpAccountEntity objects to and from rows of the otp_accounts SQLite table through Room,
 * implementing OtpAccountDao with one SQL statement per operation. Every method goes through the
 * single RoomDatabase held in __db. Reads run either as read-only suspending calls or as Flows
 * that Room re-runs whenever otp_accounts changes; writes run inside a write transaction. Deletion
 * is normally a deleted_at_millis timestamp, and a sync_status string moves each row among
 * PENDING_CREATE, PENDING_UPDATE, PENDING_DELETE, SYNCED and CONFLICT as local edits, sync results
 * and conflict decisions arrive. The conflict_remote_* columns hold a remote snapshot.
 * keepLocalConflict, dismissConflict, applyRemoteUpdate and applyRemoteDelete clear that snapshot,
 * while the other update methods leave it as it is.
 */
package com.qualetix.totp.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Silences compiler warnings about unchecked casts, underscore-prefixed local names and redundant
 * projections used throughout the class; it has no effect at run time.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class OtpAccountDao_Impl(
  __db: RoomDatabase,
) : OtpAccountDao {
  /**
   * This is the only database handle in the class. Flows, read-only queries and transactional
   * writes all get their connection from it, and the class keeps no other mutable state.
   */
  private val __db: RoomDatabase

  /**
   * Stores the constructor argument in the field of the same name. The two insert adapters below
   * never read it; only the DAO methods do.
   */
  init {
    this.__db = __db
  }

  // Used by insert(): a row with the same id is replaced.
  private val __insertAdapterOfOtpAccountEntity: EntityInsertAdapter<OtpAccountEntity> = object :
      EntityInsertAdapter<OtpAccountEntity>() {
    // The 22 column names and the 22 placeholders pair by position with the bind indexes below.
    // For example, placeholder 7 is digits, 14 is version and 22 is pro_locked. Adding a column
    // means extending this list, the placeholders, bind and every row-reading block, all in the
    // same order.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `otp_accounts` (`id`,`issuer`,`label`,`secret_ciphertext`,`secret_iv`,`algorithm`,`digits`,`period_seconds`,`created_at_millis`,`updated_at_millis`,`remote_id`,`deleted_at_millis`,`last_synced_at_millis`,`version`,`sync_status`,`conflict_remote_id`,`conflict_remote_payload`,`conflict_remote_version`,`conflict_remote_deleted_at_millis`,`conflict_remote_updated_at_millis`,`sort_order`,`pro_locked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OtpAccountEntity) {
      // The id is bound as non-null text. Because the whole row is rewritten, every column ends up
      // exactly as the entity holds it, including sync_status, version and the conflict_remote_*
      // snapshot, and nothing from an old row with that id survives.
      statement.bindText(1, entity.id)
      // Nullable columns all follow one pattern: a Kotlin null binds SQL NULL, and anything else
      // binds the value. So NULL in the table always means the property was null when written.
      val _tmpIssuer: String? = entity.issuer
      if (_tmpIssuer == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpIssuer)
      }
      statement.bindText(3, entity.label)
      // The encrypted secret and its IV are bound as raw blobs without change; nothing in this
      // class decrypts or inspects them.
      statement.bindBlob(4, entity.secretCiphertext)
      statement.bindBlob(5, entity.secretIv)
      statement.bindText(6, entity.algorithm)
      // digits and periodSeconds are Kotlin Ints widened to Long for binding. SQLite stores them
      // as integers, and the readers narrow them back with toInt.
      statement.bindLong(7, entity.digits.toLong())
      statement.bindLong(8, entity.periodSeconds.toLong())
      statement.bindLong(9, entity.createdAtMillis)
      statement.bindLong(10, entity.updatedAtMillis)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpRemoteId)
      }
      // A non-null deletedAtMillis stores the row as soft-deleted. An entity inserted with it set
      // is therefore hidden from observeAll and getVisibleAccountsForSync straight away.
      val _tmpDeletedAtMillis: Long? = entity.deletedAtMillis
      if (_tmpDeletedAtMillis == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpDeletedAtMillis)
      }
      val _tmpLastSyncedAtMillis: Long? = entity.lastSyncedAtMillis
      if (_tmpLastSyncedAtMillis == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpLastSyncedAtMillis)
      }
      // version and syncStatus are written exactly as the entity carries them. Insert neither
      // increments the version nor chooses a status, unlike the update methods further down.
      statement.bindLong(14, entity.version)
      statement.bindText(15, entity.syncStatus)
      // The five conflict_remote_* values are stored as given. Inserting an entity whose five
      // conflict values are all null therefore leaves that id with no conflict snapshot.
      val _tmpConflictRemoteId: String? = entity.conflictRemoteId
      if (_tmpConflictRemoteId == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpConflictRemoteId)
      }
      val _tmpConflictRemotePayload: String? = entity.conflictRemotePayload
      if (_tmpConflictRemotePayload == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpConflictRemotePayload)
      }
      val _tmpConflictRemoteVersion: Long? = entity.conflictRemoteVersion
      if (_tmpConflictRemoteVersion == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpConflictRemoteVersion)
      }
      val _tmpConflictRemoteDeletedAtMillis: Long? = entity.conflictRemoteDeletedAtMillis
      if (_tmpConflictRemoteDeletedAtMillis == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpConflictRemoteDeletedAtMillis)
      }
      val _tmpConflictRemoteUpdatedAtMillis: Long? = entity.conflictRemoteUpdatedAtMillis
      if (_tmpConflictRemoteUpdatedAtMillis == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpConflictRemoteUpdatedAtMillis)
      }
      // sortOrder is bound directly, with no normalisation. Two rows may end up with the same
      // sort_order, and readers then order them by issuer and label.
      statement.bindLong(21, entity.sortOrder)
      // SQLite has no boolean column type, so proLocked is stored as 1 for true and 0 for false.
      // The readers treat any non-zero value as true.
      val _tmp: Int = if (entity.proLocked) 1 else 0
      statement.bindLong(22, _tmp.toLong())
    }
  }

  // Used by insertAll(): an existing id aborts the insert.
  private val __insertAdapterOfOtpAccountEntity_1: EntityInsertAdapter<OtpAccountEntity> = object :
      EntityInsertAdapter<OtpAccountEntity>() {
    // Uses the same column list and placeholders as the replacing adapter; only the conflict
    // clause differs. A duplicate id raises a constraint error here instead of overwriting the old
    // row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `otp_accounts` (`id`,`issuer`,`label`,`secret_ciphertext`,`secret_iv`,`algorithm`,`digits`,`period_seconds`,`created_at_millis`,`updated_at_millis`,`remote_id`,`deleted_at_millis`,`last_synced_at_millis`,`version`,`sync_status`,`conflict_remote_id`,`conflict_remote_payload`,`conflict_remote_version`,`conflict_remote_deleted_at_millis`,`conflict_remote_updated_at_millis`,`sort_order`,`pro_locked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binding is identical, index for index, to the replacing adapter's bind. The two must be
    // changed together, or insert and insertAll would write columns differently.
    protected override fun bind(statement: SQLiteStatement, entity: OtpAccountEntity) {
      statement.bindText(1, entity.id)
      val _tmpIssuer: String? = entity.issuer
      if (_tmpIssuer == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpIssuer)
      }
      statement.bindText(3, entity.label)
      statement.bindBlob(4, entity.secretCiphertext)
      statement.bindBlob(5, entity.secretIv)
      statement.bindText(6, entity.algorithm)
      statement.bindLong(7, entity.digits.toLong())
      statement.bindLong(8, entity.periodSeconds.toLong())
      statement.bindLong(9, entity.createdAtMillis)
      statement.bindLong(10, entity.updatedAtMillis)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpRemoteId)
      }
      val _tmpDeletedAtMillis: Long? = entity.deletedAtMillis
      if (_tmpDeletedAtMillis == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpDeletedAtMillis)
      }
      val _tmpLastSyncedAtMillis: Long? = entity.lastSyncedAtMillis
      if (_tmpLastSyncedAtMillis == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpLastSyncedAtMillis)
      }
      // In a batch, version and status again come straight from each entity, so every row of the
      // list is written exactly as supplied.
      statement.bindLong(14, entity.version)
      statement.bindText(15, entity.syncStatus)
      val _tmpConflictRemoteId: String? = entity.conflictRemoteId
      if (_tmpConflictRemoteId == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpConflictRemoteId)
      }
      val _tmpConflictRemotePayload: String? = entity.conflictRemotePayload
      if (_tmpConflictRemotePayload == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpConflictRemotePayload)
      }
      val _tmpConflictRemoteVersion: Long? = entity.conflictRemoteVersion
      if (_tmpConflictRemoteVersion == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpConflictRemoteVersion)
      }
      val _tmpConflictRemoteDeletedAtMillis: Long? = entity.conflictRemoteDeletedAtMillis
      if (_tmpConflictRemoteDeletedAtMillis == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpConflictRemoteDeletedAtMillis)
      }
      val _tmpConflictRemoteUpdatedAtMillis: Long? = entity.conflictRemoteUpdatedAtMillis
      if (_tmpConflictRemoteUpdatedAtMillis == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpConflictRemoteUpdatedAtMillis)
      }
      statement.bindLong(21, entity.sortOrder)
      // Uses the same 1/0 encoding for proLocked as the replacing adapter.
      val _tmp: Int = if (entity.proLocked) 1 else 0
      statement.bindLong(22, _tmp.toLong())
    }
  }

  /**
   * Writes one entity on a writable connection inside a transaction. The flags false, true passed
   * to performSuspending mean not read-only and in a transaction, the same pair every write method
   * here uses. Open Flows from observeAll and observeConflicts re-run once the write completes.
   */
  public override suspend fun insert(account: OtpAccountEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOtpAccountEntity.insert(_connection, account)
  }

  /**
   * Inserts the whole list in one transaction. If any entity's id already exists, the abort raises
   * an exception that leaves the block, so the transaction is not committed and none of the list
   * is kept. An empty list inserts nothing.
   */
  public override suspend fun insertAll(accounts: List<OtpAccountEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOtpAccountEntity_1.insert(_connection, accounts)
  }

  /**
   * Returns a Flow of the non-deleted accounts. Room re-queries it each time otp_accounts is
   * written, so collectors see inserts, edits, soft deletes and sync results without polling.
   */
  public override fun observeAll(): Flow<List<OtpAccountEntity>> {
    // Rows sort by sort_order, then by issuer and label ignoring case. For example, with
    // sort_order 0 on both rows, issuer "bank" comes after "Alpha". A row with a NULL issuer comes
    // before both, because SQLite puts NULL first in ascending order.
    val _sql: String = """
        |
        |        SELECT * FROM otp_accounts
        |        WHERE deleted_at_millis IS NULL
        |        ORDER BY sort_order ASC, issuer COLLATE NOCASE, label COLLATE NOCASE
        |        
        """.trimMargin()
    // The false argument runs the query outside a transaction. The table array names the only
    // table whose writes trigger a re-run. Each run builds and returns a new list.
    return createFlow(__db, false, arrayOf("otp_accounts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when a column lookup or a row
      // read throws, before the exception reaches the Flow collector.
      try {
        // Column positions are looked up by name rather than assumed from the order of SELECT *.
        // If the result has no column with one of these 22 names, getColumnIndexOrThrow throws and
        // the Flow fails instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIssuer: Int = getColumnIndexOrThrow(_stmt, "issuer")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSecretCiphertext: Int = getColumnIndexOrThrow(_stmt, "secret_ciphertext")
        val _columnIndexOfSecretIv: Int = getColumnIndexOrThrow(_stmt, "secret_iv")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfDigits: Int = getColumnIndexOrThrow(_stmt, "digits")
        val _columnIndexOfPeriodSeconds: Int = getColumnIndexOrThrow(_stmt, "period_seconds")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_millis")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deleted_at_millis")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_synced_at_millis")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfConflictRemoteId: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_id")
        val _columnIndexOfConflictRemotePayload: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_payload")
        val _columnIndexOfConflictRemoteVersion: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_version")
        val _columnIndexOfConflictRemoteDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_deleted_at_millis")
        val _columnIndexOfConflictRemoteUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_updated_at_millis")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfProLocked: Int = getColumnIndexOrThrow(_stmt, "pro_locked")
        // The list starts empty. When no row matches, the loop body never runs and the Flow emits
        // an empty list, not null.
        val _result: MutableList<OtpAccountEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one. Each pass builds one
        // entity from the current row.
        while (_stmt.step()) {
          val _item: OtpAccountEntity
          val _tmpId: String
          // id, label, both blobs, algorithm, version and sync_status are read without a null
          // check, matching the non-null constructor parameters they feed.
          _tmpId = _stmt.getText(_columnIndexOfId)
          // isNull is checked first so that a SQL NULL becomes a Kotlin null. The same two-way
          // read repeats for every nullable column below.
          val _tmpIssuer: String?
          if (_stmt.isNull(_columnIndexOfIssuer)) {
            _tmpIssuer = null
          } else {
            _tmpIssuer = _stmt.getText(_columnIndexOfIssuer)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSecretCiphertext: ByteArray
          _tmpSecretCiphertext = _stmt.getBlob(_columnIndexOfSecretCiphertext)
          val _tmpSecretIv: ByteArray
          _tmpSecretIv = _stmt.getBlob(_columnIndexOfSecretIv)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpDigits: Int
          // The value is stored as a 64-bit integer and narrowed with toInt. Any value from 0 to
          // Int.MAX_VALUE, such as 6 digits or a 30-second period, comes back unchanged.
          _tmpDigits = _stmt.getLong(_columnIndexOfDigits).toInt()
          val _tmpPeriodSeconds: Int
          _tmpPeriodSeconds = _stmt.getLong(_columnIndexOfPeriodSeconds).toInt()
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConflictRemoteId: String?
          if (_stmt.isNull(_columnIndexOfConflictRemoteId)) {
            _tmpConflictRemoteId = null
          } else {
            _tmpConflictRemoteId = _stmt.getText(_columnIndexOfConflictRemoteId)
          }
          val _tmpConflictRemotePayload: String?
          if (_stmt.isNull(_columnIndexOfConflictRemotePayload)) {
            _tmpConflictRemotePayload = null
          } else {
            _tmpConflictRemotePayload = _stmt.getText(_columnIndexOfConflictRemotePayload)
          }
          val _tmpConflictRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteVersion)) {
            _tmpConflictRemoteVersion = null
          } else {
            _tmpConflictRemoteVersion = _stmt.getLong(_columnIndexOfConflictRemoteVersion)
          }
          val _tmpConflictRemoteDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteDeletedAtMillis)) {
            _tmpConflictRemoteDeletedAtMillis = null
          } else {
            _tmpConflictRemoteDeletedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteDeletedAtMillis)
          }
          val _tmpConflictRemoteUpdatedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteUpdatedAtMillis)) {
            _tmpConflictRemoteUpdatedAtMillis = null
          } else {
            _tmpConflictRemoteUpdatedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteUpdatedAtMillis)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpProLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProLocked).toInt()
          // Any non-zero stored value reads as true: 1, and also 2, give true, while only 0 gives
          // false. This pairs with the 1/0 binding in the insert adapters.
          _tmpProLocked = _tmp != 0
          // Arguments are passed by position, in the constructor order, which mirrors the insert
          // column order. Reordering constructor parameters would swap values of the same type
          // without any error, for example createdAtMillis and updatedAtMillis.
          _item =
              OtpAccountEntity(_tmpId,_tmpIssuer,_tmpLabel,_tmpSecretCiphertext,_tmpSecretIv,_tmpAlgorithm,_tmpDigits,_tmpPeriodSeconds,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpRemoteId,_tmpDeletedAtMillis,_tmpLastSyncedAtMillis,_tmpVersion,_tmpSyncStatus,_tmpConflictRemoteId,_tmpConflictRemotePayload,_tmpConflictRemoteVersion,_tmpConflictRemoteDeletedAtMillis,_tmpConflictRemoteUpdatedAtMillis,_tmpSortOrder,_tmpProLocked)
          _result.add(_item)
        }
        // The list is the value of the block. createFlow emits it, and finally closes the
        // statement before the next run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row whose sync_status is CONFLICT, most recently updated first, and re-runs
   * whenever otp_accounts changes. Unlike observeAll it has no deleted_at_millis filter, so a
   * soft-deleted row that is in conflict is listed too.
   */
  public override fun observeConflicts(): Flow<List<OtpAccountEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM otp_accounts
        |        WHERE sync_status = 'CONFLICT'
        |        ORDER BY updated_at_millis DESC
        |        
        """.trimMargin()
    // Uses the same invalidation setup as observeAll: no transaction, and a re-run on any write to
    // otp_accounts. That includes markConflict and every method that clears a conflict.
    return createFlow(__db, false, arrayOf("otp_accounts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column lookup and row mapping from here on repeat observeAll's exactly, so a schema
        // change must be applied to each copy.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIssuer: Int = getColumnIndexOrThrow(_stmt, "issuer")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSecretCiphertext: Int = getColumnIndexOrThrow(_stmt, "secret_ciphertext")
        val _columnIndexOfSecretIv: Int = getColumnIndexOrThrow(_stmt, "secret_iv")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfDigits: Int = getColumnIndexOrThrow(_stmt, "digits")
        val _columnIndexOfPeriodSeconds: Int = getColumnIndexOrThrow(_stmt, "period_seconds")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_millis")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deleted_at_millis")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_synced_at_millis")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfConflictRemoteId: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_id")
        val _columnIndexOfConflictRemotePayload: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_payload")
        val _columnIndexOfConflictRemoteVersion: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_version")
        val _columnIndexOfConflictRemoteDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_deleted_at_millis")
        val _columnIndexOfConflictRemoteUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_updated_at_millis")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfProLocked: Int = getColumnIndexOrThrow(_stmt, "pro_locked")
        // An empty list is emitted when no row is in conflict, for example right after
        // keepLocalConflict or dismissConflict resolves the last one.
        val _result: MutableList<OtpAccountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OtpAccountEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIssuer: String?
          if (_stmt.isNull(_columnIndexOfIssuer)) {
            _tmpIssuer = null
          } else {
            _tmpIssuer = _stmt.getText(_columnIndexOfIssuer)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSecretCiphertext: ByteArray
          _tmpSecretCiphertext = _stmt.getBlob(_columnIndexOfSecretCiphertext)
          val _tmpSecretIv: ByteArray
          _tmpSecretIv = _stmt.getBlob(_columnIndexOfSecretIv)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpDigits: Int
          _tmpDigits = _stmt.getLong(_columnIndexOfDigits).toInt()
          val _tmpPeriodSeconds: Int
          _tmpPeriodSeconds = _stmt.getLong(_columnIndexOfPeriodSeconds).toInt()
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConflictRemoteId: String?
          if (_stmt.isNull(_columnIndexOfConflictRemoteId)) {
            _tmpConflictRemoteId = null
          } else {
            _tmpConflictRemoteId = _stmt.getText(_columnIndexOfConflictRemoteId)
          }
          val _tmpConflictRemotePayload: String?
          if (_stmt.isNull(_columnIndexOfConflictRemotePayload)) {
            _tmpConflictRemotePayload = null
          } else {
            _tmpConflictRemotePayload = _stmt.getText(_columnIndexOfConflictRemotePayload)
          }
          val _tmpConflictRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteVersion)) {
            _tmpConflictRemoteVersion = null
          } else {
            _tmpConflictRemoteVersion = _stmt.getLong(_columnIndexOfConflictRemoteVersion)
          }
          val _tmpConflictRemoteDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteDeletedAtMillis)) {
            _tmpConflictRemoteDeletedAtMillis = null
          } else {
            _tmpConflictRemoteDeletedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteDeletedAtMillis)
          }
          val _tmpConflictRemoteUpdatedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteUpdatedAtMillis)) {
            _tmpConflictRemoteUpdatedAtMillis = null
          } else {
            _tmpConflictRemoteUpdatedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteUpdatedAtMillis)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpProLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProLocked).toInt()
          // Applies the same non-zero-means-true rule as observeAll.
          _tmpProLocked = _tmp != 0
          _item =
              OtpAccountEntity(_tmpId,_tmpIssuer,_tmpLabel,_tmpSecretCiphertext,_tmpSecretIv,_tmpAlgorithm,_tmpDigits,_tmpPeriodSeconds,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpRemoteId,_tmpDeletedAtMillis,_tmpLastSyncedAtMillis,_tmpVersion,_tmpSyncStatus,_tmpConflictRemoteId,_tmpConflictRemotePayload,_tmpConflictRemoteVersion,_tmpConflictRemoteDeletedAtMillis,_tmpConflictRemoteUpdatedAtMillis,_tmpSortOrder,_tmpProLocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows in CONFLICT once, on a read-only connection without a transaction (the true,
   * false flags). Soft-deleted rows count too, matching what observeConflicts lists.
   */
  public override suspend fun countConflicts(): Int {
    val _sql: String = "SELECT COUNT(*) FROM otp_accounts WHERE sync_status = 'CONFLICT'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, holding 0. So both branches give 0
        // when there are no conflicts.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column of the result. The count is narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row waiting to be pushed: those in PENDING_CREATE, PENDING_UPDATE or
   * PENDING_DELETE. SYNCED and CONFLICT rows are left out, so a conflicted row is not returned
   * until keepLocalConflict moves it back to a pending status.
   */
  public override suspend fun getPendingSyncAccounts(): List<OtpAccountEntity> {
    // Rows come oldest updated_at_millis first. Soft-deleted rows are included, since markDeleted
    // gives them PENDING_DELETE.
    val _sql: String = """
        |
        |        SELECT * FROM otp_accounts
        |        WHERE sync_status IN ('PENDING_CREATE', 'PENDING_UPDATE', 'PENDING_DELETE')
        |        ORDER BY updated_at_millis ASC
        |        
        """.trimMargin()
    // Reads on a read-only connection without a transaction. The list is a snapshot, and writes
    // made after it is taken do not change it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Uses the same name-based column lookup as the other readers; an absent column name
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIssuer: Int = getColumnIndexOrThrow(_stmt, "issuer")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSecretCiphertext: Int = getColumnIndexOrThrow(_stmt, "secret_ciphertext")
        val _columnIndexOfSecretIv: Int = getColumnIndexOrThrow(_stmt, "secret_iv")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfDigits: Int = getColumnIndexOrThrow(_stmt, "digits")
        val _columnIndexOfPeriodSeconds: Int = getColumnIndexOrThrow(_stmt, "period_seconds")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_millis")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deleted_at_millis")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_synced_at_millis")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfConflictRemoteId: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_id")
        val _columnIndexOfConflictRemotePayload: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_payload")
        val _columnIndexOfConflictRemoteVersion: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_version")
        val _columnIndexOfConflictRemoteDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_deleted_at_millis")
        val _columnIndexOfConflictRemoteUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_updated_at_millis")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfProLocked: Int = getColumnIndexOrThrow(_stmt, "pro_locked")
        // Stays empty when nothing is pending, and the caller receives an empty list.
        val _result: MutableList<OtpAccountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OtpAccountEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIssuer: String?
          if (_stmt.isNull(_columnIndexOfIssuer)) {
            _tmpIssuer = null
          } else {
            _tmpIssuer = _stmt.getText(_columnIndexOfIssuer)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSecretCiphertext: ByteArray
          _tmpSecretCiphertext = _stmt.getBlob(_columnIndexOfSecretCiphertext)
          val _tmpSecretIv: ByteArray
          _tmpSecretIv = _stmt.getBlob(_columnIndexOfSecretIv)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpDigits: Int
          _tmpDigits = _stmt.getLong(_columnIndexOfDigits).toInt()
          val _tmpPeriodSeconds: Int
          _tmpPeriodSeconds = _stmt.getLong(_columnIndexOfPeriodSeconds).toInt()
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConflictRemoteId: String?
          if (_stmt.isNull(_columnIndexOfConflictRemoteId)) {
            _tmpConflictRemoteId = null
          } else {
            _tmpConflictRemoteId = _stmt.getText(_columnIndexOfConflictRemoteId)
          }
          val _tmpConflictRemotePayload: String?
          if (_stmt.isNull(_columnIndexOfConflictRemotePayload)) {
            _tmpConflictRemotePayload = null
          } else {
            _tmpConflictRemotePayload = _stmt.getText(_columnIndexOfConflictRemotePayload)
          }
          val _tmpConflictRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteVersion)) {
            _tmpConflictRemoteVersion = null
          } else {
            _tmpConflictRemoteVersion = _stmt.getLong(_columnIndexOfConflictRemoteVersion)
          }
          val _tmpConflictRemoteDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteDeletedAtMillis)) {
            _tmpConflictRemoteDeletedAtMillis = null
          } else {
            _tmpConflictRemoteDeletedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteDeletedAtMillis)
          }
          val _tmpConflictRemoteUpdatedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteUpdatedAtMillis)) {
            _tmpConflictRemoteUpdatedAtMillis = null
          } else {
            _tmpConflictRemoteUpdatedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteUpdatedAtMillis)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpProLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProLocked).toInt()
          _tmpProLocked = _tmp != 0
          _item =
              OtpAccountEntity(_tmpId,_tmpIssuer,_tmpLabel,_tmpSecretCiphertext,_tmpSecretIv,_tmpAlgorithm,_tmpDigits,_tmpPeriodSeconds,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpRemoteId,_tmpDeletedAtMillis,_tmpLastSyncedAtMillis,_tmpVersion,_tmpSyncStatus,_tmpConflictRemoteId,_tmpConflictRemotePayload,_tmpConflictRemoteVersion,_tmpConflictRemoteDeletedAtMillis,_tmpConflictRemoteUpdatedAtMillis,_tmpSortOrder,_tmpProLocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot form of observeAll, with the same filter, order and mapping, read once on a
   * read-only connection instead of emitted on every change. The two SQL strings are identical;
   * changing one alone would make this snapshot disagree with what observeAll emits.
   */
  public override suspend fun getVisibleAccountsForSync(): List<OtpAccountEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM otp_accounts
        |        WHERE deleted_at_millis IS NULL
        |        ORDER BY sort_order ASC, issuer COLLATE NOCASE, label COLLATE NOCASE
        |        
        """.trimMargin()
    // The true, false flags make this a read-only call with no transaction, like the other
    // one-shot readers.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIssuer: Int = getColumnIndexOrThrow(_stmt, "issuer")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSecretCiphertext: Int = getColumnIndexOrThrow(_stmt, "secret_ciphertext")
        val _columnIndexOfSecretIv: Int = getColumnIndexOrThrow(_stmt, "secret_iv")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfDigits: Int = getColumnIndexOrThrow(_stmt, "digits")
        val _columnIndexOfPeriodSeconds: Int = getColumnIndexOrThrow(_stmt, "period_seconds")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_millis")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deleted_at_millis")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_synced_at_millis")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfConflictRemoteId: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_id")
        val _columnIndexOfConflictRemotePayload: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_payload")
        val _columnIndexOfConflictRemoteVersion: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_version")
        val _columnIndexOfConflictRemoteDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_deleted_at_millis")
        val _columnIndexOfConflictRemoteUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_updated_at_millis")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfProLocked: Int = getColumnIndexOrThrow(_stmt, "pro_locked")
        // Rows arrive in sort_order, issuer, label order, and the list keeps that order.
        val _result: MutableList<OtpAccountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OtpAccountEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIssuer: String?
          if (_stmt.isNull(_columnIndexOfIssuer)) {
            _tmpIssuer = null
          } else {
            _tmpIssuer = _stmt.getText(_columnIndexOfIssuer)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSecretCiphertext: ByteArray
          _tmpSecretCiphertext = _stmt.getBlob(_columnIndexOfSecretCiphertext)
          val _tmpSecretIv: ByteArray
          _tmpSecretIv = _stmt.getBlob(_columnIndexOfSecretIv)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpDigits: Int
          _tmpDigits = _stmt.getLong(_columnIndexOfDigits).toInt()
          val _tmpPeriodSeconds: Int
          _tmpPeriodSeconds = _stmt.getLong(_columnIndexOfPeriodSeconds).toInt()
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConflictRemoteId: String?
          if (_stmt.isNull(_columnIndexOfConflictRemoteId)) {
            _tmpConflictRemoteId = null
          } else {
            _tmpConflictRemoteId = _stmt.getText(_columnIndexOfConflictRemoteId)
          }
          val _tmpConflictRemotePayload: String?
          if (_stmt.isNull(_columnIndexOfConflictRemotePayload)) {
            _tmpConflictRemotePayload = null
          } else {
            _tmpConflictRemotePayload = _stmt.getText(_columnIndexOfConflictRemotePayload)
          }
          val _tmpConflictRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteVersion)) {
            _tmpConflictRemoteVersion = null
          } else {
            _tmpConflictRemoteVersion = _stmt.getLong(_columnIndexOfConflictRemoteVersion)
          }
          val _tmpConflictRemoteDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteDeletedAtMillis)) {
            _tmpConflictRemoteDeletedAtMillis = null
          } else {
            _tmpConflictRemoteDeletedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteDeletedAtMillis)
          }
          val _tmpConflictRemoteUpdatedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteUpdatedAtMillis)) {
            _tmpConflictRemoteUpdatedAtMillis = null
          } else {
            _tmpConflictRemoteUpdatedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteUpdatedAtMillis)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpProLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProLocked).toInt()
          _tmpProLocked = _tmp != 0
          _item =
              OtpAccountEntity(_tmpId,_tmpIssuer,_tmpLabel,_tmpSecretCiphertext,_tmpSecretIv,_tmpAlgorithm,_tmpDigits,_tmpPeriodSeconds,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpRemoteId,_tmpDeletedAtMillis,_tmpLastSyncedAtMillis,_tmpVersion,_tmpSyncStatus,_tmpConflictRemoteId,_tmpConflictRemotePayload,_tmpConflictRemoteVersion,_tmpConflictRemoteDeletedAtMillis,_tmpConflictRemoteUpdatedAtMillis,_tmpSortOrder,_tmpProLocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a row by its remote_id value and returns null when no row has it. There is no
   * deleted_at_millis filter, so a soft-deleted row is returned too.
   */
  public override suspend fun getByRemoteId(remoteId: String): OtpAccountEntity? {
    // LIMIT 1 has no ORDER BY, so if several rows share a remote_id, the query does not define
    // which one comes back. Rows whose remote_id is NULL never match, because = is never true
    // against NULL.
    val _sql: String = "SELECT * FROM otp_accounts WHERE remote_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound as text, so the value is passed to SQLite as a parameter
        // and not spliced into the SQL string.
        _stmt.bindText(_argIndex, remoteId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIssuer: Int = getColumnIndexOrThrow(_stmt, "issuer")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSecretCiphertext: Int = getColumnIndexOrThrow(_stmt, "secret_ciphertext")
        val _columnIndexOfSecretIv: Int = getColumnIndexOrThrow(_stmt, "secret_iv")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfDigits: Int = getColumnIndexOrThrow(_stmt, "digits")
        val _columnIndexOfPeriodSeconds: Int = getColumnIndexOrThrow(_stmt, "period_seconds")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_millis")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deleted_at_millis")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_synced_at_millis")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfConflictRemoteId: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_id")
        val _columnIndexOfConflictRemotePayload: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_payload")
        val _columnIndexOfConflictRemoteVersion: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_version")
        val _columnIndexOfConflictRemoteDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_deleted_at_millis")
        val _columnIndexOfConflictRemoteUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_updated_at_millis")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfProLocked: Int = getColumnIndexOrThrow(_stmt, "pro_locked")
        // A single step decides the result: a row gives an entity, and no row gives null.
        val _result: OtpAccountEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIssuer: String?
          if (_stmt.isNull(_columnIndexOfIssuer)) {
            _tmpIssuer = null
          } else {
            _tmpIssuer = _stmt.getText(_columnIndexOfIssuer)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSecretCiphertext: ByteArray
          _tmpSecretCiphertext = _stmt.getBlob(_columnIndexOfSecretCiphertext)
          val _tmpSecretIv: ByteArray
          _tmpSecretIv = _stmt.getBlob(_columnIndexOfSecretIv)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpDigits: Int
          _tmpDigits = _stmt.getLong(_columnIndexOfDigits).toInt()
          val _tmpPeriodSeconds: Int
          _tmpPeriodSeconds = _stmt.getLong(_columnIndexOfPeriodSeconds).toInt()
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConflictRemoteId: String?
          if (_stmt.isNull(_columnIndexOfConflictRemoteId)) {
            _tmpConflictRemoteId = null
          } else {
            _tmpConflictRemoteId = _stmt.getText(_columnIndexOfConflictRemoteId)
          }
          val _tmpConflictRemotePayload: String?
          if (_stmt.isNull(_columnIndexOfConflictRemotePayload)) {
            _tmpConflictRemotePayload = null
          } else {
            _tmpConflictRemotePayload = _stmt.getText(_columnIndexOfConflictRemotePayload)
          }
          val _tmpConflictRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteVersion)) {
            _tmpConflictRemoteVersion = null
          } else {
            _tmpConflictRemoteVersion = _stmt.getLong(_columnIndexOfConflictRemoteVersion)
          }
          val _tmpConflictRemoteDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteDeletedAtMillis)) {
            _tmpConflictRemoteDeletedAtMillis = null
          } else {
            _tmpConflictRemoteDeletedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteDeletedAtMillis)
          }
          val _tmpConflictRemoteUpdatedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteUpdatedAtMillis)) {
            _tmpConflictRemoteUpdatedAtMillis = null
          } else {
            _tmpConflictRemoteUpdatedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteUpdatedAtMillis)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpProLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProLocked).toInt()
          _tmpProLocked = _tmp != 0
          _result =
              OtpAccountEntity(_tmpId,_tmpIssuer,_tmpLabel,_tmpSecretCiphertext,_tmpSecretIv,_tmpAlgorithm,_tmpDigits,_tmpPeriodSeconds,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpRemoteId,_tmpDeletedAtMillis,_tmpLastSyncedAtMillis,_tmpVersion,_tmpSyncStatus,_tmpConflictRemoteId,_tmpConflictRemotePayload,_tmpConflictRemoteVersion,_tmpConflictRemoteDeletedAtMillis,_tmpConflictRemoteUpdatedAtMillis,_tmpSortOrder,_tmpProLocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one row by its local id, including soft-deleted and conflicted rows, and returns null
   * when the id is absent. LIMIT 1 stops after the first match.
   */
  public override suspend fun getById(id: String): OtpAccountEntity? {
    val _sql: String = "SELECT * FROM otp_accounts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIssuer: Int = getColumnIndexOrThrow(_stmt, "issuer")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSecretCiphertext: Int = getColumnIndexOrThrow(_stmt, "secret_ciphertext")
        val _columnIndexOfSecretIv: Int = getColumnIndexOrThrow(_stmt, "secret_iv")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfDigits: Int = getColumnIndexOrThrow(_stmt, "digits")
        val _columnIndexOfPeriodSeconds: Int = getColumnIndexOrThrow(_stmt, "period_seconds")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_millis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_millis")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deleted_at_millis")
        val _columnIndexOfLastSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_synced_at_millis")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfConflictRemoteId: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_id")
        val _columnIndexOfConflictRemotePayload: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_payload")
        val _columnIndexOfConflictRemoteVersion: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_version")
        val _columnIndexOfConflictRemoteDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_deleted_at_millis")
        val _columnIndexOfConflictRemoteUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "conflict_remote_updated_at_millis")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfProLocked: Int = getColumnIndexOrThrow(_stmt, "pro_locked")
        // Only the first step is read. The mapping matches the other readers field for field.
        val _result: OtpAccountEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIssuer: String?
          if (_stmt.isNull(_columnIndexOfIssuer)) {
            _tmpIssuer = null
          } else {
            _tmpIssuer = _stmt.getText(_columnIndexOfIssuer)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSecretCiphertext: ByteArray
          _tmpSecretCiphertext = _stmt.getBlob(_columnIndexOfSecretCiphertext)
          val _tmpSecretIv: ByteArray
          _tmpSecretIv = _stmt.getBlob(_columnIndexOfSecretIv)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpDigits: Int
          _tmpDigits = _stmt.getLong(_columnIndexOfDigits).toInt()
          val _tmpPeriodSeconds: Int
          _tmpPeriodSeconds = _stmt.getLong(_columnIndexOfPeriodSeconds).toInt()
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpLastSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncedAtMillis)) {
            _tmpLastSyncedAtMillis = null
          } else {
            _tmpLastSyncedAtMillis = _stmt.getLong(_columnIndexOfLastSyncedAtMillis)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConflictRemoteId: String?
          if (_stmt.isNull(_columnIndexOfConflictRemoteId)) {
            _tmpConflictRemoteId = null
          } else {
            _tmpConflictRemoteId = _stmt.getText(_columnIndexOfConflictRemoteId)
          }
          val _tmpConflictRemotePayload: String?
          if (_stmt.isNull(_columnIndexOfConflictRemotePayload)) {
            _tmpConflictRemotePayload = null
          } else {
            _tmpConflictRemotePayload = _stmt.getText(_columnIndexOfConflictRemotePayload)
          }
          val _tmpConflictRemoteVersion: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteVersion)) {
            _tmpConflictRemoteVersion = null
          } else {
            _tmpConflictRemoteVersion = _stmt.getLong(_columnIndexOfConflictRemoteVersion)
          }
          val _tmpConflictRemoteDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteDeletedAtMillis)) {
            _tmpConflictRemoteDeletedAtMillis = null
          } else {
            _tmpConflictRemoteDeletedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteDeletedAtMillis)
          }
          val _tmpConflictRemoteUpdatedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfConflictRemoteUpdatedAtMillis)) {
            _tmpConflictRemoteUpdatedAtMillis = null
          } else {
            _tmpConflictRemoteUpdatedAtMillis =
                _stmt.getLong(_columnIndexOfConflictRemoteUpdatedAtMillis)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpProLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProLocked).toInt()
          _tmpProLocked = _tmp != 0
          _result =
              OtpAccountEntity(_tmpId,_tmpIssuer,_tmpLabel,_tmpSecretCiphertext,_tmpSecretIv,_tmpAlgorithm,_tmpDigits,_tmpPeriodSeconds,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpRemoteId,_tmpDeletedAtMillis,_tmpLastSyncedAtMillis,_tmpVersion,_tmpSyncStatus,_tmpConflictRemoteId,_tmpConflictRemotePayload,_tmpConflictRemoteVersion,_tmpConflictRemoteDeletedAtMillis,_tmpConflictRemoteUpdatedAtMillis,_tmpSortOrder,_tmpProLocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Hard-deletes every row, including pending and conflicted ones, in one write transaction.
   * Nothing is marked PENDING_DELETE, so getPendingSyncAccounts returns nothing afterwards and no
   * deletion is queued. Open Flows emit empty lists.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM otp_accounts"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // step executes the DELETE; its boolean result is ignored because a DELETE yields no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes issuer and label and queues the change for sync. version rises by one on each call.
   * sync_status stays PENDING_CREATE for a row already in that state; any other state becomes
   * PENDING_UPDATE. For example, a SYNCED row at version 3 ends as PENDING_UPDATE at version 4.
   * CONFLICT and PENDING_DELETE rows also become PENDING_UPDATE, with their conflict_remote_*
   * columns and deleted_at_millis untouched.
   */
  public override suspend fun updateMetadata(
    id: String,
    issuer: String?,
    label: String,
    updatedAtMillis: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET issuer = ?,
        |            label = ?,
        |            updated_at_millis = ?,
        |            version = version + 1,
        |            sync_status = CASE
        |                WHEN sync_status = 'PENDING_CREATE' THEN 'PENDING_CREATE'
        |                ELSE 'PENDING_UPDATE'
        |            END
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null issuer binds NULL and clears the column, so a caller must pass the current issuer
      // to keep it.
      if (issuer == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, issuer)
      }
      // The indexes follow the placeholders in the SQL: 1 is issuer, 2 is label, 3 is
      // updated_at_millis and 4 is the id in WHERE.
      _argIndex = 2
      _stmt.bindText(_argIndex, label)
      _argIndex = 3
      _stmt.bindLong(_argIndex, updatedAtMillis)
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      // One step executes the UPDATE. No row count is returned, so an unknown id updates nothing
      // and raises nothing, and the caller cannot tell the difference.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves a row and queues the move for sync, using the same version and status rule as
   * updateMetadata: version + 1, PENDING_CREATE kept, anything else PENDING_UPDATE. Compare
   * updateSortOrderLocally, which changes sort_order alone.
   */
  public override suspend fun updateSortOrder(
    id: String,
    sortOrder: Long,
    updatedAtMillis: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET sort_order = ?,
        |            updated_at_millis = ?,
        |            version = version + 1,
        |            sync_status = CASE
        |                WHEN sync_status = 'PENDING_CREATE' THEN 'PENDING_CREATE'
        |                ELSE 'PENDING_UPDATE'
        |            END
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The binding order is sort_order, then the timestamp, then the id for WHERE.
      _stmt.bindLong(_argIndex, sortOrder)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAtMillis)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only sort_order. version, updated_at_millis and sync_status stay as they were, so this
   * change alone does not put the row into getPendingSyncAccounts. Open Flows still re-emit with
   * the new order.
   */
  public override suspend fun updateSortOrderLocally(id: String, sortOrder: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE otp_accounts SET sort_order = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sortOrder)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes a sort_order for a remote id without touching version or status. Because it matches by
   * remote_id, every local row carrying that remote_id is updated, and a remote id with no local
   * row changes nothing.
   */
  public override suspend fun applyRemoteSortOrder(remoteId: String, sortOrder: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE otp_accounts SET sort_order = ? WHERE remote_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sortOrder)
      _argIndex = 2
      _stmt.bindText(_argIndex, remoteId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Soft-deletes a row. It disappears from observeAll and getVisibleAccountsForSync but stays in
   * the table as PENDING_DELETE with version + 1, where getPendingSyncAccounts returns it. The
   * status is set unconditionally, so a PENDING_CREATE or CONFLICT row also becomes
   * PENDING_DELETE.
   */
  public override suspend fun markDeleted(id: String, deletedAtMillis: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET deleted_at_millis = ?,
        |            updated_at_millis = ?,
        |            version = version + 1,
        |            sync_status = 'PENDING_DELETE'
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The deletion time is also stored as the update time.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deletedAtMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, deletedAtMillis)
      _argIndex = 3
      // The third placeholder is the id in the WHERE clause. An id that matches no row leaves the
      // table unchanged.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records a successful push: it stores the remote id and the sync time and sets SYNCED. version,
   * updated_at_millis, deleted_at_millis and the conflict_remote_* columns keep their current
   * values.
   */
  public override suspend fun markSynced(
    id: String,
    remoteId: String?,
    syncedAtMillis: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET remote_id = ?,
        |            last_synced_at_millis = ?,
        |            sync_status = 'SYNCED'
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null remoteId writes NULL over any remote id the row already had. After that,
      // getByRemoteId can no longer find the row by its old remote id.
      if (remoteId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, remoteId)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, syncedAtMillis)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Puts a row into CONFLICT and stores the remote side's id, payload, version and timestamps next
   * to the unchanged local fields. Local issuer, label, secret, version and updated_at_millis are
   * not modified, so both sides stay available until a later call resolves them. The row then
   * drops out of getPendingSyncAccounts and appears in observeConflicts and countConflicts.
   */
  public override suspend fun markConflict(
    id: String,
    remoteId: String?,
    remotePayload: String?,
    remoteVersion: Long?,
    remoteDeletedAtMillis: Long?,
    remoteUpdatedAtMillis: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET sync_status = 'CONFLICT',
        |            conflict_remote_id = ?,
        |            conflict_remote_payload = ?,
        |            conflict_remote_version = ?,
        |            conflict_remote_deleted_at_millis = ?,
        |            conflict_remote_updated_at_millis = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Each of the five remote values may be null, in which case it binds SQL NULL. The id at
      // index 6 is always bound as text.
      var _argIndex: Int = 1
      if (remoteId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, remoteId)
      }
      _argIndex = 2
      if (remotePayload == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, remotePayload)
      }
      _argIndex = 3
      if (remoteVersion == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, remoteVersion)
      }
      _argIndex = 4
      if (remoteDeletedAtMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, remoteDeletedAtMillis)
      }
      _argIndex = 5
      if (remoteUpdatedAtMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, remoteUpdatedAtMillis)
      }
      _argIndex = 6
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resolves a conflict in favour of the local row. It clears the remote snapshot, increments
   * version and re-queues the row. A row with deleted_at_millis set goes back to PENDING_DELETE,
   * and any other row goes to PENDING_UPDATE. For example, deleted_at_millis 1000 gives
   * PENDING_DELETE, while NULL gives PENDING_UPDATE. The WHERE clause does not check the current
   * status, so calling this on a row not in conflict re-queues it as well.
   */
  public override suspend fun keepLocalConflict(id: String, updatedAtMillis: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET sync_status = CASE
        |                WHEN deleted_at_millis IS NOT NULL THEN 'PENDING_DELETE'
        |                ELSE 'PENDING_UPDATE'
        |            END,
        |            updated_at_millis = ?,
        |            version = version + 1,
        |            conflict_remote_id = NULL,
        |            conflict_remote_payload = NULL,
        |            conflict_remote_version = NULL,
        |            conflict_remote_deleted_at_millis = NULL,
        |            conflict_remote_updated_at_millis = NULL
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // updated_at_millis takes the given time, which moves the row later in the oldest-first
      // order of getPendingSyncAccounts.
      _stmt.bindLong(_argIndex, updatedAtMillis)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks the row SYNCED and drops the stored remote snapshot without applying it. Local fields
   * and version stay as they are, and the row is not re-queued. It leaves observeConflicts and is
   * not returned as pending again unless a later edit changes its status.
   */
  public override suspend fun dismissConflict(id: String, syncedAtMillis: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET sync_status = 'SYNCED',
        |            last_synced_at_millis = ?,
        |            conflict_remote_id = NULL,
        |            conflict_remote_payload = NULL,
        |            conflict_remote_version = NULL,
        |            conflict_remote_deleted_at_millis = NULL,
        |            conflict_remote_updated_at_millis = NULL
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, syncedAtMillis)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites the local row with remote values. Content fields, secret blobs, remote_id, deletion
   * time and timestamps all take the arguments. version is set to the given value rather than
   * incremented, the status becomes SYNCED and the conflict snapshot is cleared. sort_order and
   * created_at_millis are not in the SET list and keep their local values. For example, a local
   * row at version 5 given version 7 ends at 7.
   */
  public override suspend fun applyRemoteUpdate(
    id: String,
    issuer: String?,
    label: String,
    secretCiphertext: ByteArray,
    secretIv: ByteArray,
    algorithm: String,
    digits: Int,
    periodSeconds: Int,
    proLocked: Boolean,
    updatedAtMillis: Long,
    remoteId: String,
    deletedAtMillis: Long?,
    syncedAtMillis: Long,
    version: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET issuer = ?,
        |            label = ?,
        |            secret_ciphertext = ?,
        |            secret_iv = ?,
        |            algorithm = ?,
        |            digits = ?,
        |            period_seconds = ?,
        |            pro_locked = ?,
        |            updated_at_millis = ?,
        |            remote_id = ?,
        |            deleted_at_millis = ?,
        |            last_synced_at_millis = ?,
        |            version = ?,
        |            sync_status = 'SYNCED',
        |            conflict_remote_id = NULL,
        |            conflict_remote_payload = NULL,
        |            conflict_remote_version = NULL,
        |            conflict_remote_deleted_at_millis = NULL,
        |            conflict_remote_updated_at_millis = NULL
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bind indexes 1 to 13 follow the SET list from top to bottom, and 14 is the WHERE id. The
      // literal SYNCED and NULL assignments take no placeholder.
      if (issuer == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, issuer)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, label)
      _argIndex = 3
      _stmt.bindBlob(_argIndex, secretCiphertext)
      _argIndex = 4
      _stmt.bindBlob(_argIndex, secretIv)
      _argIndex = 5
      _stmt.bindText(_argIndex, algorithm)
      _argIndex = 6
      _stmt.bindLong(_argIndex, digits.toLong())
      _argIndex = 7
      _stmt.bindLong(_argIndex, periodSeconds.toLong())
      _argIndex = 8
      // proLocked uses the same 1/0 encoding as the insert adapters.
      val _tmp: Int = if (proLocked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 9
      _stmt.bindLong(_argIndex, updatedAtMillis)
      _argIndex = 10
      _stmt.bindText(_argIndex, remoteId)
      _argIndex = 11
      // A null deletedAtMillis clears deleted_at_millis, so a remote update can make a
      // soft-deleted row visible again in observeAll.
      if (deletedAtMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, deletedAtMillis)
      }
      _argIndex = 12
      _stmt.bindLong(_argIndex, syncedAtMillis)
      _argIndex = 13
      // The remote version is stored exactly as given, and a later local edit increments from that
      // value.
      _stmt.bindLong(_argIndex, version)
      _argIndex = 14
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Applies a deletion received from the remote side. It sets deleted_at_millis and
   * updated_at_millis to the given time, records the sync time, sets SYNCED and clears any
   * conflict snapshot, leaving version unchanged. The row is hidden from the visible queries but
   * stays in the table. Because its status is SYNCED, it is not returned by getPendingSyncAccounts
   * as a pending delete.
   */
  public override suspend fun applyRemoteDelete(
    id: String,
    deletedAtMillis: Long,
    syncedAtMillis: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE otp_accounts
        |        SET deleted_at_millis = ?,
        |            updated_at_millis = ?,
        |            last_synced_at_millis = ?,
        |            sync_status = 'SYNCED',
        |            conflict_remote_id = NULL,
        |            conflict_remote_payload = NULL,
        |            conflict_remote_version = NULL,
        |            conflict_remote_deleted_at_millis = NULL,
        |            conflict_remote_updated_at_millis = NULL
        |        WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // deletedAtMillis fills both the deleted and the updated columns, as in markDeleted. The
      // third placeholder takes syncedAtMillis.
      _stmt.bindLong(_argIndex, deletedAtMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, deletedAtMillis)
      _argIndex = 3
      _stmt.bindLong(_argIndex, syncedAtMillis)
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list, because every column is read and written directly as SQLite text,
     * integer or blob, and this DAO relies on no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
