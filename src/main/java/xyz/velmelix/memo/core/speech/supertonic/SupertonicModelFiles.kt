/*
 * Fetches a fixed list of model files over HTTP into a local directory as a cold flow of progress
 * states, run on the IO dispatcher. download first sizes every file with HEAD requests. It then
 * walks the list in order, skipping files already at full size and appending to partial ones.
 * Progress is one running byte count across all files, measured against the sum of the known
 * sizes. Any failure emits a single Failed state and ends the flow without the marker, leaving
 * partial files for the next call to resume.
 */
package xyz.velmelix.memo.core.speech.supertonic

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import xyz.velmelix.memo.core.speech.NeuralModelState

/**
 * Downloads the Supertonic-3 ONNX models from [BASE_URL] into [dir], emitting the shared
 * [NeuralModelState] lifecycle (progress, failure, ready).
 *
 * Each file is resumed via an HTTP `Range` request from the bytes already on
 * disk, and a `.complete` marker is written once all files are present.
 */
class SupertonicModelFiles(
    val dir: File,
    private val baseUrl: String = BASE_URL,
) {
    /**
     * Checks only the marker, not the sizes or presence of the files themselves.
     */
    fun isComplete(): Boolean = File(dir, COMPLETE_MARKER).exists()

    fun delete() {
        dir.deleteRecursively()
    }

    fun download(): Flow<NeuralModelState> = flow {
        dir.mkdirs()
        // Removing the marker first keeps isComplete false through an interrupted or failed run.
        File(dir, COMPLETE_MARKER).delete()
        // One failing HEAD request aborts everything before any body bytes are fetched.
        val sizes = try {
            FILES.associateWith { contentLength(url(it)) }
        } catch (e: Exception) {
            emit(NeuralModelState.Failed(e.message ?: e::class.simpleName))
            return@flow
        }
        // A negative size means the server reported no content length.
        val total = sizes.values.sumOf { it.coerceAtLeast(0) }
        var done = 0L
        for (path in FILES) {
            val file = File(dir, path.substringAfterLast('/'))
            val expected = sizes.getValue(path)
            // A local file longer than the server's copy cannot be a prefix of it, so it is
            // deleted and fetched from byte zero.
            if (expected > 0 && file.length() > expected) file.delete()
            val existing = if (file.exists()) file.length() else 0L
            // With an unknown size, any non-empty local file is taken as finished.
            if ((expected > 0 && existing == expected) || (expected < 0 && existing > 0)) {
                done += existing
                emit(NeuralModelState.Downloading(done, total))
                continue
            }
            val conn = open(url(path), resumeFrom = existing)
            try {
                val code = conn.responseCode
                val resuming = code == HttpURLConnection.HTTP_PARTIAL
                if (code != HttpURLConnection.HTTP_OK && !resuming) {
                    emit(NeuralModelState.Failed("HTTP $code for $path"))
                    return@flow
                }
                // When the server ignores Range and answers 200, the stream is opened without
                // append, so the partial file is overwritten and its old bytes are not counted
                // twice.
                if (resuming) done += existing
                FileOutputStream(file, resuming).use { out ->
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            // Checking between buffer reads lets a cancelled collector stop
                            // mid-file.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            out.write(buffer, 0, read)
                            done += read
                            emit(NeuralModelState.Downloading(done, total))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation propagates instead of being reported as Failed.
                throw e
            } catch (e: Exception) {
                emit(NeuralModelState.Failed(e.message ?: e::class.simpleName))
                return@flow
            } finally {
                // Runs on success, failure and cancellation alike.
                conn.disconnect()
            }
        }
        // Reached only after every entry in FILES is skipped or fully read.
        File(dir, COMPLETE_MARKER).createNewFile()
        emit(NeuralModelState.Ready)
    }.flowOn(Dispatchers.IO)

    private fun url(path: String): String = "$baseUrl/$path"

    private fun contentLength(url: String): Long {
        // contentLengthLong is -1 when the header is absent, which download treats as an unknown
        // size.
        val conn = connection(url).apply { requestMethod = "HEAD" }
        try {
            conn.connect()
            if (conn.responseCode !in 200..299) {
                error("HTTP ${conn.responseCode} for $url")
            }
            return conn.contentLengthLong
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String, resumeFrom: Long): HttpURLConnection {
        val conn = connection(url)
        // An open-ended range asks for everything from that offset onward.
        if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=$resumeFrom-")
        conn.connect()
        return conn
    }

    private fun connection(url: String): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
        }

    companion object {
        /** Supertonic-3 model store. */
        const val BASE_URL = "https://huggingface.co/Supertone/supertonic-3/resolve/main"

        /**
         * Relative paths under [BASE_URL]: the ONNX graphs plus the JSON config
         * and indexer files. Stored flat in `dir` (the `onnx/` prefix is stripped).
         */
        val FILES: List<String> = listOf(
            "onnx/text_encoder.onnx",
            "onnx/vector_estimator.onnx",
            "onnx/vocoder.onnx",
            "onnx/tts.json",
            "onnx/unicode_indexer.json",
            "onnx/duration_predictor.onnx",
        )

        private const val COMPLETE_MARKER = ".complete"
        private const val BUFFER_SIZE = 64 * 1024
        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * The read timeout bounds each blocking read, not the whole transfer.
         */
        private const val READ_TIMEOUT_MS = 30_000
    }
}
