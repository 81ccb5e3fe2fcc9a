package cn.dortarex.autodoc.gen

import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.TimeUnit

/**
 * 操作文件
 */
fun <R> RandomAccessFile.lockUse(block: (RandomAccessFile) -> R) {
    // Closes the file and its channel when block returns or throws; the result of block is
    // discarded.
    use { randomAccessFile ->
        randomAccessFile.channel.use { fileChannel ->
            while (true) {
                // tryLock returns null when another process holds the lock and throws when this
                // one does; either way the one-second retry follows.
                val fileLock = try {
                    fileChannel.tryLock() ?: throw OverlappingFileLockException()
                } catch (e: Exception) {
                    println("有其他线程正在操作该文件，当前线程休眠1000毫秒")
                    TimeUnit.MILLISECONDS.sleep(1000)
                    continue
                }
                block(randomAccessFile)
                fileLock?.release()
                break
            }
        }
    }
}
