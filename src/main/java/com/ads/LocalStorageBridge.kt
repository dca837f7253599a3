package com.ads

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.cocos2dx.lib.Cocos2dxLocalStorage
import org.json.JSONObject

/**
 * Copies the key/value rows of the Cocos2d-x local storage database to a cloud save and writes
 * them back from one. glTransferLoad runs its restore step and most of its JavaScript calls on the
 * GL thread through runOnGLThread.
 */
internal object LocalStorageBridge {

    private val logger = Logger(LocalStorageBridge::class)
    /**
     * Looked up by reflection on first use and then cached. A lookup that fails throws at the call
     * that first needs it, not when the object loads.
     */
    private val methodRunOnGLThread by lazy {
        Class.forName(StringDecoder.decode(byteArrayOf(), byteArrayOf())).getDeclaredMethod(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), Runnable::class.java)
    }

    // The database is held in a private static field of Cocos2dxLocalStorage, read by reflection
    private val mDatabase by lazy {
        Cocos2dxLocalStorage::class.java.getDeclaredField(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))).apply {
            isAccessible = true
        }.get(null) as SQLiteDatabase
    }


    private fun runOnGLThread(function: () -> Unit) {
        // The method takes a Runnable and is invoked on ActivityHolder.currentActivity. That
        // activity must be an instance of the class loaded above, or invoke throws.
        methodRunOnGLThread.invoke(ActivityHolder.currentActivity, Runnable {
            function()
        })
    }

    /**
     * With silent false, finish always gets exactly one code: 0 when reading fails, otherwise the
     * upload result. With silent true, rows are only read and logged, nothing is uploaded and
     * finish is never called.
     */
    @JvmStatic
    fun glTransferSave(
        finish: (Int) -> Unit,
        silent: Boolean = false
    ) {
        val data = JSONObject()
        var cursor: Cursor? = null
        try {
            cursor = mDatabase.rawQuery(
                    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                    arrayOf<String>())
            // Column 0 is the key and column 1 the value. JSONObject.put with a null value removes
            // the key, so rows ("a","1") and ("b",NULL) give {"a":"1"}. A repeated key keeps its
            // last value.
            while (cursor.moveToNext()) {
                val k = cursor.getString(0)
                val v = if (cursor.isNull(1)) {
                    null
                } else {
                    cursor.getString(1)
                }

                logger.logi {
                    StringDecoder.decode(byteArrayOf(), byteArrayOf()) + k + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + v
                }
                data.put(k, v)
            }
        } catch (ex: Throwable) {
            // Any failure, including the reflective lookup of mDatabase, ends the save here. The
            // finally block still closes the cursor.
            ErrorReporter.report(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), ex))
            if (!silent) finish(0)
            return
        } finally {
            cursor?.close()
        }

        if (silent) return
        val text = data.toString()
        // Base64.DEFAULT wraps lines and adds a trailing newline. The DEFAULT decode in
        // glTransferLoad accepts those breaks.
        val dataEncoded = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        logger.logi {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + text.length + StringDecoder.decode(byteArrayOf(54, 42), byteArrayOf(10))
        }
        // Cloud save (Sdk.dataSave's DataSaver): 1 when it takes the data for upload, else 0
        val code = if (DataSaver.getInstance().saveData(dataEncoded)) 1 else 0
        logger.logi {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code
        }
        finish(code)
    }

    /**
     * Notifies JavaScript, then asks Sdk.dataRead for the cloud copy. Only code 1 goes on to
     * decoding, confirmation and restore. Every other outcome ends in a JavaScript call or
     * restartApp.
     */
    @JvmStatic
    fun glTransferLoad(
        confirm: ((Boolean) -> Unit) -> Unit,
        restartApp: (() -> Unit)? = null
    ) {
        Cocos2dxJavascriptJavaBridge.evalString(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
        Sdk.dataRead { code, _, callbackData ->
            logger.logi {
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code
            }

            if (code != 1) {
                runOnGLThread {
                    Cocos2dxJavascriptJavaBridge.evalString(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                }
                return@dataRead
            }

            // Data without the expected prefix arrives Base64-encoded
            val data = if (callbackData!!.startsWith(StringDecoder.decode(byteArrayOf(5), byteArrayOf(10)))) {
                callbackData
            } else {
                // Decodes with the platform default charset, UTF-8 on Android, which matches the
                // UTF-8 bytes glTransferSave encodes.
                kotlin.text.String(
                    Base64.decode(
                        callbackData,
                        Base64.DEFAULT
                    )
                )
            }
            // Whichever thread confirm answers on, the result is handled on the GL thread, so the
            // database write and JavaScript calls stay there.
            confirm { result ->
                logger.logi {
                    StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result
                }
                runOnGLThread {
                    if (!result) {
                        Cocos2dxJavascriptJavaBridge.evalString(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                        return@runOnGLThread
                    }
                    if (!restoreFromData(data)) {
                        logger.logi {
                            StringDecoder.decode(byteArrayOf(), byteArrayOf())
                        }
                        showToast(getLocalizedText(ResultText.Fail))
                        Cocos2dxJavascriptJavaBridge.evalString(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                    } else {
                        logger.logi {
                            StringDecoder.decode(byteArrayOf(), byteArrayOf())
                        }
                        // Without restartApp, a successful restore only notifies JavaScript.
                        if (restartApp == null) {
                            Cocos2dxJavascriptJavaBridge.evalString(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                        } else {
                            restartApp()
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the whole payload into a map before touching the database, so malformed JSON returns
     * false with storage unchanged. optString turns non-string values into text, so a JSON number
     * 5 is stored as "5".
     */
    private fun restoreFromData(data: String): Boolean {
        val dataList = mutableMapOf<String, String>()

        try {
            val jsonObject = JSONObject(data)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.optString(key)
                dataList[key] = value
            }
        } catch (ex: Throwable) {
            ErrorReporter.report(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()), ex))
            return false
        }


        try {
            // One transaction covers the statement before the loop and every insert. If any of
            // them throws, endTransaction in finally rolls all of them back, because
            // setTransactionSuccessful was not reached.
            mDatabase.beginTransaction()

            logger.logi {
                StringDecoder.decode(byteArrayOf(), byteArrayOf())
            }
            mDatabase.execSQL(StringDecoder.decode(byteArrayOf(), byteArrayOf()))

            logger.logi {
                StringDecoder.decode(byteArrayOf(), byteArrayOf())
            }

            dataList.forEach {
                logger.logi {
                    StringDecoder.decode(byteArrayOf(), byteArrayOf()) + it.key + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + it.value
                }
                // Key and value are passed as bind arguments, not spliced into the SQL text.
                mDatabase.execSQL(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)), arrayOf(it.key, it.value))
            }

            mDatabase.setTransactionSuccessful()

            logger.logi {
                StringDecoder.decode(byteArrayOf(), byteArrayOf())
            }
        } catch (ex: Throwable) {
            ErrorReporter.report(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()), ex))
            return false
        } finally {
            mDatabase.endTransaction()
        }

        // Reached only after the transaction was marked successful and committed by
        // endTransaction.
        return true
    }
}
