/*
 * Stand-in for the TDLib client (org.drinkless.tdlib.Client), which no package registry serves:
 * TDLib is a whole native engine and is not rebuilt here. This Client is inert: it never delivers
 * an update, and every request, sent or executed, is answered with a TdApi.Error saying that TDLib
 * is unavailable. Only the members the app's TDLib wrapper calls exist.
 */
package org.drinkless.tdlib

class Client private constructor() {
    fun interface ResultHandler {
        fun onResult(obj: TdApi.Object)
    }

    fun interface ExceptionHandler {
        fun onException(e: Throwable)
    }

    fun send(query: TdApi.Function, resultHandler: ResultHandler?, exceptionHandler: ExceptionHandler?) {
        resultHandler?.onResult(unavailable())
    }

    fun close() = Unit

    companion object {
        @JvmStatic
        fun create(
            updateHandler: ResultHandler?,
            updateExceptionHandler: ExceptionHandler?,
            defaultExceptionHandler: ExceptionHandler?,
        ): Client = Client()

        @JvmStatic
        fun execute(query: TdApi.Function): TdApi.Object = unavailable()

        private fun unavailable() = TdApi.Error(503, "TDLib is not available in this build")
    }
}
