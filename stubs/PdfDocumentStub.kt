/*
 * Stand-in for the device's PDF renderer, used by tests; not part of the app. Robolectric has no
 * native side for android.graphics.pdf.PdfDocument (every document reads as closed), so this
 * shadow (enabled with @Config(shadows = [PdfDocumentStub::class])) gives each document and page a
 * handle; pages are drawn on Robolectric's own canvas and nothing is rendered, so the file written
 * is empty. The app's own code around it (pages, lines, the file, the share) runs unchanged.
 */
package stubs

import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream

@Implements(PdfDocument::class)
class PdfDocumentStub {
    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun nativeFinishPage(document: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = Unit

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    companion object {
        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
