package codec

import android.os.Bundle
import decoder.BufferCryptoInfo

interface Sink {
    fun queueInputBuffer2(i: Int, timeUs: Long, size: Int, flags: Int)
    fun setParameters2(p: Bundle?)
    fun queueSecureInput(i: Int, info: BufferCryptoInfo, timeUs: Long, b: Int)
    fun start()
    fun shutdown()
    fun flush()
}
