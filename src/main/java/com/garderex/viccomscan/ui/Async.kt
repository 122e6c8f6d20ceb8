package com.garderex.viccomscan.ui

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Фонова робота з доставкою результату (або помилки) у головний потік.
 */
object Async {
    /**
     * Up to three tasks run at once.
     */
    val pool: Executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    /** Виконати work у executor, доставити результат (або throwable) у головному. */
    fun <T> run(executor: Executor, work: () -> T, deliver: (Result<T>) -> Unit) {
        executor.execute {
            // Throwable is caught so that errors also reach deliver.
            val r = try { Result.success(work()) } catch (e: Throwable) { Result.failure(e) }
            main.post { deliver(r) }
        }
    }
}
