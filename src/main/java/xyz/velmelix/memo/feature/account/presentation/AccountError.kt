package xyz.velmelix.memo.feature.account.presentation

/** The typed reasons an account operation can fail. */
enum class AccountError {
    /** The address was rejected as malformed. */
    BAD_EMAIL,

    /** Asked again too soon. */
    TOO_SOON,

    /** Too many requests. */
    RATE_LIMITED,

    /** The mail could not be sent. */
    MAIL_FAILED,

    /** Wrong verification code. */
    WRONG_CODE,

    /** Too many wrong codes. */
    TOO_MANY_ATTEMPTS,

    /** The link was no longer valid. */
    LINK_EXPIRED,

    /** Not a recognized recovery key. */
    NOT_A_KEY,

    /** Recognized key, but not the right one. */
    WRONG_KEY,

    /** No connectivity. */
    NETWORK,
}
