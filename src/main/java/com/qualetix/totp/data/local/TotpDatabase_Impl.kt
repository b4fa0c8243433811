package com.qualetix.totp.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class TotpDatabase_Impl : TotpDatabase() {
  private val _otpAccountDao: Lazy<OtpAccountDao> = lazy {
    OtpAccountDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "f0e40f93626402ee3ba7043905f0a98a", "5e4f2f5dd11b7d30b1bbf439ddb1b0d6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `otp_accounts` (`id` TEXT NOT NULL, `issuer` TEXT, `label` TEXT NOT NULL, `secret_ciphertext` BLOB NOT NULL, `secret_iv` BLOB NOT NULL, `algorithm` TEXT NOT NULL, `digits` INTEGER NOT NULL, `period_seconds` INTEGER NOT NULL, `created_at_millis` INTEGER NOT NULL, `updated_at_millis` INTEGER NOT NULL, `remote_id` TEXT, `deleted_at_millis` INTEGER, `last_synced_at_millis` INTEGER, `version` INTEGER NOT NULL, `sync_status` TEXT NOT NULL, `conflict_remote_id` TEXT, `conflict_remote_payload` TEXT, `conflict_remote_version` INTEGER, `conflict_remote_deleted_at_millis` INTEGER, `conflict_remote_updated_at_millis` INTEGER, `sort_order` INTEGER NOT NULL, `pro_locked` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f0e40f93626402ee3ba7043905f0a98a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `otp_accounts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsOtpAccounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOtpAccounts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsOtpAccounts.put("issuer", TableInfo.Column("issuer", "TEXT", false, 0, null, 1))
        _columnsOtpAccounts.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        _columnsOtpAccounts.put("secret_ciphertext", TableInfo.Column("secret_ciphertext", "BLOB",
            true, 0, null, 1))
        _columnsOtpAccounts.put("secret_iv", TableInfo.Column("secret_iv", "BLOB", true, 0, null, 1))
        _columnsOtpAccounts.put("algorithm", TableInfo.Column("algorithm", "TEXT", true, 0, null, 1))
        _columnsOtpAccounts.put("digits", TableInfo.Column("digits", "INTEGER", true, 0, null, 1))
        _columnsOtpAccounts.put("period_seconds", TableInfo.Column("period_seconds", "INTEGER",
            true, 0, null, 1))
        _columnsOtpAccounts.put("created_at_millis", TableInfo.Column("created_at_millis",
            "INTEGER", true, 0, null, 1))
        _columnsOtpAccounts.put("updated_at_millis", TableInfo.Column("updated_at_millis",
            "INTEGER", true, 0, null, 1))
        _columnsOtpAccounts.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null,
            1))
        _columnsOtpAccounts.put("deleted_at_millis", TableInfo.Column("deleted_at_millis",
            "INTEGER", false, 0, null, 1))
        _columnsOtpAccounts.put("last_synced_at_millis", TableInfo.Column("last_synced_at_millis",
            "INTEGER", false, 0, null, 1))
        _columnsOtpAccounts.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, 1))
        _columnsOtpAccounts.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null,
            1))
        _columnsOtpAccounts.put("conflict_remote_id", TableInfo.Column("conflict_remote_id", "TEXT",
            false, 0, null, 1))
        _columnsOtpAccounts.put("conflict_remote_payload", TableInfo.Column("conflict_remote_payload",
            "TEXT", false, 0, null, 1))
        _columnsOtpAccounts.put("conflict_remote_version", TableInfo.Column("conflict_remote_version",
            "INTEGER", false, 0, null, 1))
        _columnsOtpAccounts.put("conflict_remote_deleted_at_millis",
            TableInfo.Column("conflict_remote_deleted_at_millis", "INTEGER", false, 0, null, 1))
        _columnsOtpAccounts.put("conflict_remote_updated_at_millis",
            TableInfo.Column("conflict_remote_updated_at_millis", "INTEGER", false, 0, null, 1))
        _columnsOtpAccounts.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null,
            1))
        _columnsOtpAccounts.put("pro_locked", TableInfo.Column("pro_locked", "INTEGER", true, 0, null,
            1))
        val _foreignKeysOtpAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOtpAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOtpAccounts: TableInfo = TableInfo("otp_accounts", _columnsOtpAccounts,
            _foreignKeysOtpAccounts, _indicesOtpAccounts)
        val _existingOtpAccounts: TableInfo = read(connection, "otp_accounts")
        if (!_infoOtpAccounts.equals(_existingOtpAccounts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |otp_accounts(com.qualetix.totp.data.local.OtpAccountEntity).
              | Expected:
              |""".trimMargin() + _infoOtpAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingOtpAccounts)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "otp_accounts")
  }

  public override fun clearAllTables() {
    super.performClear(false, "otp_accounts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OtpAccountDao::class, OtpAccountDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun otpAccountDao(): OtpAccountDao = _otpAccountDao.value
}
