// Stand-in for the Face++ merge-face service (no Face++ here): a small HTTP server on loopback that
// blends the photo into the template at merge_rate, inside template_rectangle when one is given.
package facepp

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.Base64
import javax.imageio.ImageIO

object MergeServer {
    private var baseUrl: String? = null

    /** Starts the server once, on a free loopback port, and returns its base URL. */
    @JvmStatic @Synchronized fun start(): String = baseUrl ?: run {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/imagepp/v1/mergeface", ::merge)
        server.start()
        "http://${server.address.address.hostAddress}:${server.address.port}/".also { baseUrl = it }
    }

    private fun merge(exchange: HttpExchange) {
        val fields = exchange.requestBody.reader().readText().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val (status, body) = runCatching { 200 to JsonObject().apply { addProperty("result", blend(fields)) } }
            .getOrElse { 400 to JsonObject().apply { addProperty("error_message", it.message) } }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Unlike Face++, which merges facial features and checks api_key and api_secret, this ignores
     * credentials and alpha-blends the whole photo, scaled into the rectangle, over the template.
     */
    private fun blend(fields: Map<String, String>): String {
        // Face++ also takes a template as base64 or a file upload; this stub reads only
        // template_url, from a URL or a local path.
        val url = fields["template_url"].takeUnless { it.isNullOrEmpty() } ?: throw IOException("MISSING_ARGUMENTS: template_url")
        val template = runCatching { (if (url.startsWith("http")) URL(url).openStream() else File(url).inputStream()).use(ImageIO::read) }
            .getOrNull() ?: throw IOException("INVALID_IMAGE_URL: template_url")
        val photo = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(fields["merge_base64"]))) }
            .getOrNull() ?: throw IOException("IMAGE_ERROR_UNSUPPORTED_FORMAT: merge_base64")
        // The rectangle is "top,left,width,height" of the face in the template.
        val (top, left, width, height) = fields["template_rectangle"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.size == 4 } ?: listOf(0, 0, template.width, template.height)
        val merged = BufferedImage(template.width, template.height, BufferedImage.TYPE_INT_RGB)
        merged.createGraphics().apply {
            drawImage(template, 0, 0, null)
            composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (fields["merge_rate"]?.toIntOrNull() ?: 50) / 100f)
            drawImage(photo, left, top, width, height, null)
            dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(merged, "jpg", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
