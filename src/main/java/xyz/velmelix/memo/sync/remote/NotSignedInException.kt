/*
 * Exception that carries only the fixed message "Not signed in".
 */
package xyz.velmelix.memo.sync.remote

class NotSignedInException : Exception("Not signed in")
