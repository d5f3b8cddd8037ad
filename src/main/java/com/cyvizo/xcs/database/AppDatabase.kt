/*
 * Defines the app's Room database over six entity tables and hands out one shared instance.
 * Callers reach data only through the DAO getters, which Room implements. Date fields are stored
 * as epoch milliseconds via Converters, and a file at versions 1 to 4 is upgraded by running the
 * migrations in turn up to version 5.
 */
package com.cyvizo.xcs.database

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyvizo.xcs.database.dao.MaterialInfo
import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.dao.ShopOrderInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.data.MaterialDao
import com.cyvizo.xcs.database.data.MultiProjectDao
import com.cyvizo.xcs.database.data.ProjectDao
import com.cyvizo.xcs.database.data.SensorEventDao
import com.cyvizo.xcs.database.data.ShopOrderDao
import com.cyvizo.xcs.database.data.TmpDao

/**
 * Raising version needs a Migration ending at the new number, or Room will refuse to open a file
 * created at the older version.
 */
@Database(entities = [TmpInfo::class, ProjectInfo::class, MultiProjectInfo::class, SensorEventInfo::class, MaterialInfo::class, ShopOrderInfo::class], version = 5, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun tmpDao(): TmpDao

    abstract fun projectDao(): ProjectDao

    abstract fun multiProjectDao(): MultiProjectDao

    abstract fun sensorEventDao(): SensorEventDao

    abstract fun materialDao(): MaterialDao

    abstract fun shopOrderDao(): ShopOrderDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked read in getDatabase on
         * other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The fast path returns the cached instance without locking, so only the first callers
         * contend for the lock on the companion object.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again inside the lock because another thread may have built the database
                // while this one waited; this return exits getDatabase itself, so no second
                // database is built.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding an activity; Room
                // chains the migrations, so a version 2 file runs 2→3, 3→4, then 4→5.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "word_database"
                )
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .build()
                // The field is set only after build() returns, so other threads never see an
                // unfinished instance.
                INSTANCE = instance
                instance
            }
        }

        /**
         * Each migration must leave tables matching the entity classes in column type and
         * nullability, since Room checks the result and fails to open otherwise.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Added as nullable TEXT to match ProjectInfo.extId; existing rows get NULL.
                database.execSQL("ALTER TABLE project ADD COLUMN extId TEXT")

                database.execSQL(
                    "CREATE TABLE multi_project (tempFileId INTEGER PRIMARY KEY NOT NULL, fileId INTEGER NOT NULL, fileName TEXT NOT NULL, extId TEXT NOT NULL, extInstanceId TEXT NOT NULL, updateDate INTEGER NOT NULL, createDate INTEGER NOT NULL)"
                )

                database.execSQL(
                    "CREATE TABLE sensor_event (id TEXT PRIMARY KEY NOT NULL, eventName TEXT NOT NULL, jsonData TEXT NOT NULL)"
                )
            }

        }
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Nullable so rows from version 2 stay valid with NULL, matching
                // MultiProjectInfo.extraInfo being String?.
                database.execSQL("ALTER TABLE multi_project ADD COLUMN extraInfo TEXT")
            }

        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Only id is NOT NULL, as MaterialInfo declares every other field nullable.
            override fun migrate(database: SupportSQLiteDatabase) {
                // MIGRATION_3_4
                // 将材质信息存储到数据库
                database.execSQL(
                    "CREATE TABLE material (" +
                            "id TEXT PRIMARY KEY NOT NULL," + // 记录ID
                            "isCustom TEXT, " + // 是否自定义材质
                            "productId TEXT, " + // 所属产品ID
                            "materialModifyDate INTEGER, " + // 本机记录的材质更新时间戳
                            "updatedAt INTEGER, " + // 接口返回的最后更新时间
                            "createDate INTEGER, " +
                            "jsonData TEXT" +
                            ")"
                )
            }

        }

        /**
         * Creates shop_order as ShopOrderInfo declares it; "if not exists" makes the create a no-op
         * when the table is already present.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("AppDatabase", "MIGRATION_4_5")
                // 创建订单表
                database.execSQL("create table if not exists shop_order (id integer primary key autoincrement not null," +
                        "store_id text not null," +
                        "order_id text not null," +
                        "order_status integer not null," +
                        "is_uploaded integer not null," +
                        "orderJsonData text not null," +
                        "create_time integer not null," +
                        "update_time integer not null)")
            }

        }
    }
}
