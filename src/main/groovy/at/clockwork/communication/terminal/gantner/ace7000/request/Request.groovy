/*
 * Base message holding a caption, identifiers and flags, whose constructor calls the overridable
 * setCaptionname so each subtype stamps its own caption.
 */
package at.clockwork.communication.terminal.gantner.ace7000.request

class Request {

    String caption
    UUID id
    boolean isResponse = false
    boolean isNotification = false
    boolean compressContent = false
    UUID requestId

    Request() {
        // This runs before subclass field initializers, so an override sees those fields still
        // unset.
        setCaptionname()
    }

    // Subclasses override this to set their own caption
    void setCaptionname() {
        caption = ''
    }
}
