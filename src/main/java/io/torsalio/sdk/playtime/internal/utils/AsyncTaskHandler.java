/*
 * Runs one Callable at a time on a private single-thread executor and reports the outcome through
 * TaskCallback as a result, an error or a cancellation. The Future of the latest submission is
 * kept in task so it can be cancelled, and each execute call overwrites it.
 */
package io.torsalio.sdk.playtime.internal.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncTaskHandler<T> {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future task;

    /**
     * Выполняет задачу в фоновом потоке с обработкой отмены.
     *
     * @param callback обработчик результата, ошибки и отмены
     */
    public final void execute(TaskCallback callback, Callable callable) {
        // Submissions queue on the single worker thread, so tasks run in order, never in parallel,
        // and every callback runs on that thread, not the caller's.
        task = executor.submit(() -> {
            try {
                // Проверяем, не отменена ли задача
                if (Thread.currentThread().isInterrupted()) {
                    callback.onCancelled();
                    return;
                }

                // Выполняем задачу
                T result = (T) callable.call();
                callback.onResult(result);

            } catch (Exception e) {
                // An InterruptedException, or any exception thrown while the thread is interrupted,
                // counts as a cancellation; any other exception goes to onError, which receives no
                // exception object.
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    callback.onCancelled();
                } else {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Интерфейс для обратного вызова
     */
    public interface TaskCallback<T> {
        void onResult(T result);
        void onError();
        void onCancelled();
    }
}
