/*
 * Declares the input-side calls a codec wrapper accepts: queuing plain or encrypted buffers,
 * setting parameters and lifecycle control.
 */
package codec

import android.os.Bundle
import decoder.BufferCryptoInfo

interface Sink {
    fun queueInputBuffer(i: Int, timeUs: Long, size: Int, flags: Int)
    fun setParameters(params: Bundle?)
    fun queueSecureInput(i: Int, info: BufferCryptoInfo, timeUs: Long, flags: Int)
    fun start()
    fun shutdown()
    fun flush()
}
