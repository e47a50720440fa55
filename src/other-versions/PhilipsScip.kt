/*
 * Sends byte commands to a display controller over TCP and reports the replies as JSON messages on
 * a GeckoView web extension port. Each public entry point builds a command and hands it to
 * philipsReqRes or philipsReqResMulti. Those run off the calling thread, connect to loopback or to
 * an address stored in shared preferences, write the bytes, read back a length-prefixed reply and
 * pass it to a callback. The callbacks fill a JSON object and post it to the port, so results
 * arrive asynchronously and are dropped when the port is null. The preference flag read by
 * isExternalPhilipsScreen picks the host and also serves as the fallback screen status.
 */
package au.com.valnonix.mediaclient

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension.Port

object PhilipsScip {
    fun getScreenStatusCmd() = byteArrayOf(0x05, 0x01, 0x00, 0x19, 0x1D)
    private fun screenOffCmd() = byteArrayOf(0x06, 0x01, 0x00, 0x18, 0x01, 0x1E)
    private fun screenOnCmd() = byteArrayOf(0x06, 0x01, 0x00, 0x18, 0x02, 0x1D)

    /**
     * Success is true whenever any reply was read, whatever its bytes; a connection error or read
     * timeout gives false. The caller's resObj is filled in place and posted from the worker
     * thread.
     */
    fun turnOffPhilips(resObj: JSONObject, context: Context, mPort: Port?) {
        philipsReqRes(context, screenOffCmd()) {
            resObj.put("type", AndroidReceiveTypes.ScreenCommandResponse.cmd)
            resObj.put("success", it != null);

            mPort?.postMessage(resObj)
        }
    }

    /**
     * Same flow as turnOffPhilips, sending the on frame instead.
     */
    fun turnOnPhilips(resObj: JSONObject, context: Context, mPort: Port?) {
        philipsReqRes(context, screenOnCmd()) {
            resObj.put("type", AndroidReceiveTypes.ScreenCommandResponse.cmd)
            resObj.put("success", it != null);

            mPort?.postMessage(resObj)
        }
    }

    fun philipsRawCmd(resObj: JSONObject, context: Context, mPort: Port?, command: String) {
        // Each space-separated token goes through Integer.decode, so "0x1F", "#1F" and "31" all
        // give 31; values above 127 wrap when narrowed, so "0xFF" becomes -1.
        var cmd = command.split(" ").map { hex -> Integer.decode(hex).toByte() }.toByteArray()

        philipsReqRes(context, cmd) {
            val hex = it?.toHex()
            // Drop the first four bytes and the last byte before decoding
            val response = hex?.substring(8, hex.length - 2)
            // When the request failed, hex is null and hexToAscii turns the missing payload into
            // an empty string.
            val asc = hexToAscii(response)
            resObj.put("type", AndroidReceiveTypes.ScreenCommandResponse.cmd)
            resObj.put("hex", hex);
            resObj.put("data", asc);

            mPort?.postMessage(resObj)
        }
    }

    fun philipsRawCmdArray(resObj: JSONObject, context: Context, mPort: Port?, command: String) {
        println(command)
        // The outer first and last characters are dropped, the rest is split on commas, and each
        // item loses its own first and last character, so ["0x01 0x02","0x03"] yields the frames
        // {1, 2} and {3}.
        val cmdArray = command.subSequence(1, command.length - 1).split(",").map { cmd ->
            println("cmd: $cmd")
            val cmdSplit = cmd.subSequence(1, cmd.length - 1).split(" ")
            println("split: $cmdSplit")
            val bytes =
                cmdSplit.map { hex ->
                    Integer.decode(hex).toByte()
                }.toByteArray()
            return@map bytes
        }.toCollection(ArrayList())

        println("cmdArray: $cmdArray")
        // The posted data maps each command's hex to its reply's hex, or is null if any command
        // failed.
        philipsReqResMulti(context, cmdArray) { result ->
            println("result: $result")
            resObj.put("type", AndroidReceiveTypes.ScreenCommandResponse.cmd)
            resObj.put("data", result);

            mPort?.postMessage(resObj)
        }
    }

    /**
     * Bytes format as unsigned two-digit lowercase hex, so {0x0A, -1} becomes "0aff".
     */
    internal fun ByteArray.toHex(): String =
        joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }

    /**
     * Each pair of hex digits becomes one character code, so "4869" gives "Hi"; a null input gives
     * an empty string.
     */
    internal fun hexToAscii(hexStr: String?): String {
        if (hexStr == null) {
            return ""
        }
        val output = StringBuilder("")
        var i = 0
        while (i < hexStr.length) {
            val str = hexStr.substring(i, i + 2)
            output.append(str.toInt(16).toChar())
            i += 2
        }

        return output.toString()
    }

    fun isExternalPhilipsScreen(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // An unset preference counts as false, so requests go to loopback by default.
        val isExternalPhilipsScreen = sharedPref.getBoolean("external_philips_screen", false)

        return isExternalPhilipsScreen
    }

    fun getPhilipsScreenStatus(context: Context, mPort: Port?) {
        philipsReqRes(context, getScreenStatusCmd()) {
            // With no reply, the stored preference flag stands in for the status; otherwise the
            // screen counts as on only when the fifth reply byte equals 2.
            var screenOnStatus =
                if (it == null) isExternalPhilipsScreen(context) else (it[4] == 2.toByte())

            val obj = JSONObject()
            obj.put("type", AndroidReceiveTypes.DisplayOnInformationResponse.cmd)
            obj.put("display_on", screenOnStatus);
            mPort?.postMessage(obj)
        }
    }

    /**
     * The callback runs on the background thread with the whole reply, length byte included, or
     * with null after any IOException.
     */
    fun philipsReqRes(context: Context, command: ByteArray, cb: ((ret: ByteArray?) -> Unit)?) {
        doAsync {
            var clientSocket: Socket? = null
            try {
                var clientIp = "127.0.0.1"
                if (isExternalPhilipsScreen(context)) {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                    clientIp =
                        sharedPref.getString("external_philips_screen_ip", "127.0.0.1")!!
                }

                clientSocket = Socket(clientIp, 5000)
                // Each read waits at most 2000 ms; a timeout throws SocketTimeoutException, an
                // IOException, so the callback then receives null.
                clientSocket.soTimeout = 2000

                val outToServer = DataOutputStream(clientSocket.getOutputStream())
                outToServer.write(command)
                outToServer.flush()

                // Without a callback the reply is never read; the command is written and the
                // socket closed.
                if (cb != null) {
                    val inStream = DataInputStream(clientSocket.getInputStream())
                    // The first byte of a response is its total length
                    val len = inStream.readByte()
                    var bytes: ByteArray = byteArrayOf(len)

                    // The length byte is unsigned, so 0x80 and above count up to 255. A length
                    // byte of 0 starts this at -1 and never reaches 0, so the loop reads until the
                    // socket times out; a length of 1 reads nothing more.
                    var i = (len.toInt() and 0xFF) - 1

                    while (i != 0) {
                        bytes += inStream.readByte()
                        i--
                    }

                    inStream.close()

                    // A length byte of 6 yields a 6-byte array whose first element is that 6.
                    cb(bytes)
                }

                clientSocket.close()
            } catch (e: IOException) {
                print("Error has occurred in request")
                e.printStackTrace()

                cb?.invoke(null)

            } finally {
                // A request that fails part way still releases its socket.
                clientSocket?.close()
            }
        }
    }

    /**
     * Runs the commands one after another and reports all replies together in one JSON object, or
     * null if any step fails.
     */
    fun philipsReqResMulti(
        context: Context, command: ArrayList<ByteArray>, cb: ((ret: JSONObject?) -> Unit)?
    ) {
        doAsync {
            var clientSocket: Socket? = null
            try {
                var clientIp = "127.0.0.1"
                if (isExternalPhilipsScreen(context)) {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                    clientIp =
                        sharedPref.getString("external_philips_screen_ip", "127.0.0.1").toString()
                }

                val result = JSONObject()
                for (cmd in command) {
                    // Every command opens its own connection, in list order.
                    clientSocket = Socket(clientIp, 5000)
                    val outToServer = DataOutputStream(clientSocket.getOutputStream())
                    clientSocket.soTimeout = 2000

                    outToServer.write(cmd)
                    outToServer.flush()

                    if (cb != null) {
                        val inStream = DataInputStream(clientSocket.getInputStream())
                        // The first byte of a response is its total length
                        val len = inStream.readByte()
                        var bytes: ByteArray = byteArrayOf(len)

                        // Same length rule as the single request: the length byte is unsigned,
                        // and a zero length byte never ends this loop on its own.
                        var i = (len.toInt() and 0xFF) - 1

                        while (i != 0) {
                            bytes += inStream.readByte()
                            i--
                        }

                        inStream.close()
                        val hex = bytes.toHex()
                        // Keys are the command's hex, so a repeated command keeps only its last
                        // reply.
                        result.put(cmd.toHex(), hex)
                    }

                    clientSocket.close()
                }

                // An empty command list still calls back, with an empty object.
                cb?.invoke(result)

            } catch (e: IOException) {
                print("Error has occurred in multi request")
                e.printStackTrace()

                // Replies gathered before the failure are discarded.
                cb?.invoke(null)

            } finally {
                // A command that fails part way still releases its socket.
                clientSocket?.close()
            }
        }
    }
}
