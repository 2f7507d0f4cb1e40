/*
 * Runs a function on an AsyncTask background thread and routes its outcome to one of two
 * callbacks.
 */
package ua.com.gallatec.broadlinkclient

import android.os.AsyncTask

/**
 * Runs the work off the main thread, then hands its result to onSuccess, or the exception it
 * threw to onError. Both callbacks run on the main thread.
 */
class BackgroundTask<T>(private val work: () -> T,
                        private val onSuccess: (T) -> Any?,
                        private val onError: (Exception) -> Any?) : AsyncTask<Any, Unit, Any?>() {

    /**
     * Wraps a caught exception so onPostExecute can tell it apart from any value work returns,
     * even null, which still goes to onSuccess.
     */
    private class Failure(val exception: Exception)

    override fun doInBackground(vararg params: Any?): Any? {
        return try {
            work()
        } catch (e: Exception) {
            // Only Exception is caught; other Throwables do not reach onError.
            Failure(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute(result: Any?) {
        if (result is Failure) {
            onError(result.exception)
        } else {
            onSuccess(result as T)
        }
    }
}
