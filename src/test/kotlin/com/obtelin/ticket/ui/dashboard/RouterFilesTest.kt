package com.obtelin.ticket.ui.dashboard

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub
import java.nio.file.Files

/**
 * Router files, from the drawer: the router's /file listing as folders and files, the hotspot's
 * portal folder as a shortcut, a refresh, a folder opened and left, a file's details opened.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterFilesTest {
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot/profile" to listOf(
                    mapOf("name" to "default", "default" to "true"),
                    mapOf("name" to "hsprof1", "html-directory" to "portail"),
                ),
                "/ip/hotspot" to listOf(mapOf("name" to "hotspot1", "profile" to "hsprof1", "interface" to "bridge")),
            ),
        ),
    )

    @Test
    fun listsTheRoutersFilesByFolderAndOpensOne() = with(app) {
        Files.createDirectories(router.files.resolve("portail/img"))
        Files.writeString(router.files.resolve("portail/login.html"), "<html>login</html>")
        Files.writeString(router.files.resolve("portail/img/logo.svg"), "<svg/>")
        Files.writeString(router.files.resolve("notes.txt"), "bonjour")
        signIn()
        addRouter()
        launch()
        click("Détails")
        drawer("Fichiers du routeur")

        // Root: the folder (with the files below it) before the file; the portal folder as a chip.
        waitFor("notes.txt")
        waitFor("2 fichier(s)")
        waitFor("7 o", substring = true)
        waitFor("📁 portail/")
        assertEquals(
            setOf("portail", "portail/img", "portail/login.html", "portail/img/logo.svg", "notes.txt"),
            router.rows("/file").map { it["name"] }.toSet(),
        )

        // A file that arrives on the router shows after a refresh.
        Files.writeString(router.files.resolve("tarifs.txt"), "1h 200")
        compose.onNodeWithContentDescription("Actualiser").performClick()
        waitFor("tarifs.txt")

        click("portail")
        waitFor("/portail")
        waitFor("login.html")
        waitFor("img")
        check(!has("notes.txt"))
        click("Parent")
        waitFor("notes.txt")
        click("portail")

        click("login.html")
        waitFor("portail/login.html", substring = true)
        waitFor("18 o", substring = true)
    }
}
