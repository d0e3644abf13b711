// Stand-in for GeckoView's WebResponse, which no registry here serves: headers and body.
package org.mozilla.geckoview

import java.io.InputStream

class WebResponse private constructor(
    val headers: Map<String, String>,
    val body: InputStream?
) {
    class Builder(uri: String) {
        private val headers = LinkedHashMap<String, String>()
        private var body: InputStream? = null

        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        fun body(stream: InputStream) = apply { body = stream }

        fun build() = WebResponse(headers, body)
    }
}
