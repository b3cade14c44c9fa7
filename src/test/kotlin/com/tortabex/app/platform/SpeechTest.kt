/*
 * Runs real speech through an external command: a short text must report completion with true, and
 * a long one that is stopped must report false exactly once. It also checks that the reading
 * page's listening state is set and cleared. The poll timeouts bound each wait, so a missing
 * callback fails the test instead of hanging it.
 */
package com.tortabex.app.platform

import com.tortabex.app.ui.StudyViewModel
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Needs espeak-ng on the PATH (`.ci/run` installs it). */
class SpeechTest {
    private val host = DesktopHost(DesktopAppContext(Files.createTempDirectory("home").toOkioPath()))

    @Test
    fun speaksAShortTextToTheEnd() {
        val done = LinkedBlockingQueue<Boolean>()
        // The callback receives true when speaking ends on its own.
        openSpeech(host)!!.speak("In the beginning.", 1f) { done.put(it) }
        assertEquals(true, done.poll(30, TimeUnit.SECONDS))
    }

    @Test
    fun stopEndsTheSpeakingOnceAndForAll() {
        val done = LinkedBlockingQueue<Boolean>()
        // Spoken to standard output, a long text takes espeak-ng a while whether or not there is a sound card.
        val speech = CommandSpeech({ text, _, lang -> listOf("espeak-ng", "-v", lang, "--stdout", text) })
        speech.speak("In the beginning God created the heaven and the earth. ".repeat(300), 1f) { done.put(it) }
        speech.stop()
        // After stop the callback gets false, and the second poll shows that no further call
        // arrives.
        assertEquals(false, done.poll(5, TimeUnit.SECONDS))
        assertNull(done.poll(3, TimeUnit.SECONDS))
    }

    @Test
    fun theReadingPageListensAndStops() {
        val vm = StudyViewModel(host)
        vm.goTo(0, 19, 23, 1)
        vm.listen(0)
        // listening holds the index passed to listen and goes back to null on stopListening.
        assertEquals(0, vm.listening)
        vm.stopListening()
        assertNull(vm.listening)
        assertNull(vm.message)
    }
}
