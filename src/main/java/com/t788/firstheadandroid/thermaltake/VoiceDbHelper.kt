package com.t788.firstheadandroid.thermaltake

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import java.util.Locale

//------------------------------------------
//VoiceDbHelper Class
//


private const val K_APP_NAME =      "VoiceDBHelper"

private const val K_DATABASE_NAME = "hello.db"
private const val K_DATABASE_VERSION = 2


class VoiceDbHelper(context: Context) : SQLiteAssetHelper(context, K_DATABASE_NAME, null, K_DATABASE_VERSION) {

    private lateinit var database: SQLiteDatabase
    init{
        // Pass the database version to the base helper
        setForcedUpgrade(K_DATABASE_VERSION)
    }

    //---------------------------------------
    // Close the db connection
    //---------------------------------------
    fun closeDatabase() {
        // Call this only after queryIntents has run. Before that the lateinit property is unset
        // and reading it throws.
        if (database.isOpen)
            database.close()
    }

    //---------------------------------------
    // Read from Database
    //---------------------------------------
    fun queryIntents(languageField : Int): ArrayList<Voice> {
        val voiceList : ArrayList<Voice> = arrayListOf()

        try
        {
            database = readableDatabase

            // Check the result
            if ( database.isOpen )
            {

                // Query the voice table
                val cursor = database.query("IntentTable", null, "mode >= 0", null, null, null, null)

                // Get the cursor string data
                while (cursor.moveToNext()) {
                    // Get the data
                    val name: String = cursor.getString(1)
                    // The columns are read by position in table order: 1 name, 2 action, 3 mode.
                    val action: String = cursor.getString(2)
                    val mode: Int = cursor.getInt(3)
                    // languageField is a column index. The text is trimmed and lowercased, then
                    // split on commas, so " Open,Close " gives ["open", "close"].
                    val words: String = cursor.getString(languageField).trim().toLowerCase(Locale.getDefault())

                    // Update the Array with the cursor data
                    voiceList.add(
                        Voice(
                            name,
                            action,
                            mode,
                            words.split(",")
                        )
                    )
                }

                // Close the open cursor
                cursor.close()

            }
        }
        catch (exception: Exception)
        {
            // Failures are only logged. The caller gets the rows read before the error, which may
            // be none.
            Log.d(K_APP_NAME, exception.toString())
        }

        // Return result
        return voiceList
    }


}
