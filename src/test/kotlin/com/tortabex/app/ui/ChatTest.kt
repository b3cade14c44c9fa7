/*
 * Tests the study view model's AI chat. chatGrounding picks the verses and commentary that go with
 * a question. askChat posts to the address in the "chat.url" system property and records either an
 * answer or an error message. Report mail is percent-encoded part by part, and a reported answer
 * is hidden in ChatPane. Each test builds its own view model, so no chat history carries over
 * between tests. The network test starts a local server with standin.start, so it must stop that
 * server and clear the property even when an assertion fails.
 */
package com.tortabex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The AI chat: its grounding, an answer through the stand-in, and reporting an answer. */
class ChatTest {
    /**
     * Every call makes a new temporary home, so two view models share nothing stored.
     */
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(Files.createTempDirectory("home").toOkioPath())))

    @Test
    fun groundingHoldsTheChapterAskedAboutOrBeingRead() {
        val vm = newVm()
        val psalm = vm.chatGrounding("What does Psalm 23 say about the shepherd?")
        // Keeping only titles that start with "Psalms" drops commentary entries, and the six
        // verses 23:1 to 23:6 must appear in order.
        assertEquals((1..6).map { "Psalms 23:$it" }, psalm.map { it.title }.filter { it.startsWith("Psalms") })
        assertTrue(psalm.first().text.startsWith("The LORD is my shepherd"))
        // Naming no passage, the question is about the chapter being read, with its commentary.
        vm.goTo(0, 43, 3, 1)
        val titles = vm.chatGrounding("Who came to Jesus by night?").map { it.title }
        assertTrue("John 3:2" in titles && "Matthew Henry's Concise Commentary on John 3:1-8" in titles, "$titles")
    }

    @Test
    fun answerThroughTheStandInCitesItsPassagesAndSources() {
        // Port 0 lets the system pick a free port, and base holds the address actually used.
        val standIn = standin.start(0, Files.createTempDirectory("standin").toFile())
        try {
            System.setProperty("chat.url", "${standIn.base}/chat")
            val vm = newVm()
            // While chatOn is false, askChat returns null and no request is made.
            assertNull(vm.askChat("Is it on?"))
            vm.chatOn = true
            // askChat hands back a job, and join waits until the answer has been appended to
            // vm.chat.
            runBlocking { vm.askChat("What does John 3 say about being born again?")!!.join() }
            val answer = vm.chat.last()
            assertTrue(!answer.user && answer.text.contains("Except a man be born again"), answer.text)
            assertTrue(answer.passages.any { it.label == "John 3:3" && it.text.startsWith("Jesus answered") })
            assertTrue(answer.sources.size > answer.passages.size, "${answer.sources.map { it.title }}")
            // Stopping the server makes the next request fail; the stop in finally repeats it for
            // runs that end early.
            standIn.server.stop(0)
            runBlocking { vm.askChat("And John 1?")!!.join() }
            // The failed second ask adds just one entry to the question and answer from the first.
            assertEquals(3, vm.chat.size)
            assertTrue(vm.message!!.startsWith("Couldn't get an answer"))
        } finally {
            standIn.server.stop(0)
            System.clearProperty("chat.url")
        }
    }

    @Test
    fun reportMailIsEncodedPartByPart() {
        // Everything except letters, digits and "-._~" is encoded from its UTF-8 bytes, so "é"
        // becomes %C3%A9 and a space becomes %20.
        assertEquals("a%26b%3Dc%20%C3%A9-._~", mailEncode("a&b=c é-._~"))
        val mail = reportMail(ChatEntry(true, "Who is Abba?"), ChatEntry(false, "Père & fils"), "Offensive & harmful", "x=1")
        // Each part's own '&' is encoded, so only one unencoded '&' is left in the mail.
        assertEquals(1, mail.count { it == '&' })
        assertTrue(mail.contains("Offensive%20%26%20harmful") && mail.contains("P%C3%A8re%20%26%20fils") && mail.contains("x%3D1"), mail)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aReportedAnswerIsHidden() = runComposeUiTest {
        val vm = newVm()
        vm.chatOn = true
        vm.chat += listOf(ChatEntry(true, "Who is the shepherd?"),
            ChatEntry(false, "The LORD.", listOf(ChatPassage("Psalms 23:1", "The LORD is my shepherd; I shall not want."))))
        // Index 0 is the user's question, and reporting it gives no mail.
        assertNull(vm.reportChat(0, "Something else", ""))
        setContent { ChatPane(vm) }
        onNodeWithText("Psalms 23:1").assertExists()
        // Reporting the answer at index 1 gives mail carrying the question before it and its
        // passage label.
        val mail = vm.reportChat(1, "Something else", "")!!
        assertTrue(mail.contains("Who%20is%20the%20shepherd") && mail.contains("Psalms%2023%3A1"), mail)
        onNodeWithText(REPORTED_NOTE).assertExists()
        onNodeWithText("The LORD.").assertDoesNotExist()
    }
}
