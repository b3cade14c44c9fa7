package com.tortabex.app.platform

/** Getting an access token for Google Drive on this platform. */
interface DriveSignIn {
    /** A token when one can be had without the user, else what stands in the way. */
    suspend fun authorize(): Result

    /** The token carried by a finished sign-in, or null. */
    fun tokenFrom(data: Any?): String?

    /** Forgets the account signed in with, so the next [authorize] asks for a sign-in. */
    fun signOut()

    sealed class Result {
        class Token(val token: String) : Result()

        /** The user has to sign in; [request] is handed to the platform's sign-in screen. */
        class NeedsSignIn(val request: Any) : Result()
        class Failed(val message: String) : Result()
    }
}
