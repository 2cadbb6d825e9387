/*
 * Defines how route errors are rendered as HTML and how each API route's typed request is pulled
 * from a Ktor call. The `args` function picks a parser from the route's body source and returns a
 * lambda that runs per call. Parse failures become `RouteError`s with status 400.
 * `PrintableThrowable` wraps another throwable and prints the wrapped trace instead of its own.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import java.io.PrintStream
import java.io.PrintWriter

typealias HandlerFn = suspend ApplicationCall.() -> Unit

/**
 * The status's own description becomes the heading; a null argument omits the `<pre>` block
 * entirely.
 */
fun HttpStatusCode.errStr(description: String?): String {
  return """
  <div>
  <h1>${this.description}</h1>
  ${if(description == null) "" else "<pre><code>$description</code></pre>"}
  </div>"""
}

/**
 * Message is "name: msg" when both are given (e.g. "IOException: closed"), just msg without a
 * name, and just name when msg is null.
 */
class PrintableThrowable(name: String? = null, msg: String? = null, top: Throwable? = null) : IllegalStateException(
  msg?.let { m -> name?.let { "$it: $m" } ?: m } ?: name,
  top) {
  // Skips printing on a null or already-failed writer, and prints the cause's trace when one
  // exists, hiding this wrapper's frames.
  override fun printStackTrace(output: PrintWriter?) {
    output ?: return
    if(!output.checkError())
      if(cause != null) cause!!.printStackTrace(output)
      else super.printStackTrace(output)
  }

  override fun printStackTrace(output: PrintStream?) {
    output ?: return
    if(!output.checkError())
      if(cause != null) cause!!.printStackTrace(output)
      else super.printStackTrace(output)
  }
}

internal inline fun PrintableThrowable(thrown: Throwable): PrintableThrowable {
  return PrintableThrowable(thrown::class.simpleName, thrown.message, thrown)
}

class HtmlRouteError(msg: String, val status: HttpStatusCode, cause: Throwable? = null) : RuntimeException(msg, cause) {
  fun stringifyMsg(): String {
    return status.errStr(message)
  }
}

/**
 * `EmptyRequest` routes skip parsing entirely and get a fresh instance.
 */
inline fun <reified TReq : Any> ApiRoute<TReq, *>.args(): suspend ApplicationCall.() -> TReq? {
  if(TReq::class == EmptyRequest::class) {
    @Suppress("UNCHECKED_CAST")
    return { EmptyRequest() as TReq }
  }

  return when(bodySource) {
    ApiRoute.ReqBodySource.BODY -> {
      {
        try {
          receive(TReq::class)
        } catch(e: ContentTransformationException) {
          throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
        }
      }
    }

    ApiRoute.ReqBodySource.PARAMS -> {
      {
        parseParams(parameters)
          ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
      }
    }

    // Unlike the other sources, a null parse result is returned rather than turned into a 400.
    ApiRoute.ReqBodySource.QUERY -> {
      { parseQuery(request.queryParameters) }
    }

    ApiRoute.ReqBodySource.NON_BODY -> {
      {
        parseNonBody(request.queryParameters, parameters)
          ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
      }
    }

    ApiRoute.ReqBodySource.NON_QUERY -> {
      {
        parseNonQuery(parameters, nonQueryArgs(this))
          ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
      }
    }
  }
}

/**
 * For example, "users" passes, while "/users" and "users/" both throw.
 */
fun ApiRoute<*, *>.verifyIds(handlerPath: String) {
  if(handlerPath.startsWith("/"))
    throw IllegalArgumentException("handlerPath must be relative to root: site.$path cannot start with: $handlerPath")
  if(handlerPath.endsWith("/"))
    throw IllegalArgumentException("handlerPath cannot end with a '/' (found: $path/$handlerPath)")
}
