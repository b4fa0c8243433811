/*
 * Defines the Room database that stores OTP accounts in one table, otp_accounts, and builds it
 * from the file totp.db. The schema is at version 6, and any older file is brought up to it by
 * chaining the hand-written migrations in order. For example, a version 3 file runs 3→4, then 4→5,
 * then 5→6. Each step only adds columns, so existing rows are kept.
 */
package com.qualetix.totp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising this version needs a matching Migration registered in create, or Room finds no upgrade
 * path and refuses to open older files.
 */
@Database(
    entities = [OtpAccountEntity::class],
    version = 6,
    exportSchema = true,
)
abstract class TotpDatabase : RoomDatabase() {
    abstract fun otpAccountDao(): OtpAccountDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN remote_id TEXT")
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN deleted_at_millis INTEGER")
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN last_synced_at_millis INTEGER")
                // SQLite rejects adding a NOT NULL column without a default, so existing rows
                // receive version 1 and sync_status LOCAL_ONLY.
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN version INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN sync_status TEXT NOT NULL DEFAULT 'LOCAL_ONLY'")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN conflict_remote_payload TEXT")
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN conflict_remote_updated_at_millis INTEGER")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN conflict_remote_id TEXT")
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN conflict_remote_version INTEGER")
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN conflict_remote_deleted_at_millis INTEGER")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0")
                // Existing rows copy their creation time into sort_order, so rows created at 1000
                // and 2000 sort in their creation order.
                db.execSQL("UPDATE otp_accounts SET sort_order = created_at_millis")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE otp_accounts ADD COLUMN pro_locked INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Uses the application context so the database does not hold an Activity; each call builds
         * a new instance.
         */
        fun create(context: Context): TotpDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                TotpDatabase::class.java,
                "totp.db",
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .build()
    }
}
