/*
 * Wraps a framework MediaCodec.CryptoInfo to pass encrypted buffer metadata along.
 */
package decoder

import android.media.MediaCodec

class BufferCryptoInfo(val frameworkCryptoInfo: MediaCodec.CryptoInfo)
