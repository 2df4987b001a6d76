/*
 * Stand-in for MMKV (com.tencent:mmkv), whose own library is native and does not load on a JVM.
 * A working key-value store over the SharedPreferences of the context given to initialize, one
 * file a store id, with only the members that the app calls.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Unlike MMKV, this class implements neither SharedPreferences nor its Editor, and every write
 * commits synchronously to the preferences file.
 */
class MMKV private constructor(private val preferences: SharedPreferences) {

    fun encode(key: String, value: String?) = preferences.edit().putString(key, value).commit()
    fun encode(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int) = preferences.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long) = preferences.edit().putLong(key, value).commit()

    fun decodeString(key: String, defaultValue: String? = null) = preferences.getString(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean = false) = preferences.getBoolean(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int = 0) = preferences.getInt(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long = 0L) = preferences.getLong(key, defaultValue)

    fun removeValueForKey(key: String) = preferences.edit().remove(key).commit()
    fun clearAll() = preferences.edit().clear().commit()

    companion object {
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.path
        }

        @JvmStatic
        fun defaultMMKV() = mmkvWithID("mmkv.default")

        @JvmStatic
        fun mmkvWithID(mmapID: String) = MMKV(context.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
    }
}
