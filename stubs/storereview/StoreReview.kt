/*
 * Stand-in for an app store's in-app review dialog, which a desktop program has no store to ask:
 * asked for a rating, it says so in one line on standard output and does nothing else.
 */
package storereview

/** Asks the store to show its review dialog. */
fun askForReview() = println("Store review dialog: the program asked for a rating")
