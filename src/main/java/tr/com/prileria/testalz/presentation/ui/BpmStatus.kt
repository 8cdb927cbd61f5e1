package tr.com.prileria.testalz.presentation.ui

/**
 * File-private, so only code in this file can use these statuses.
 */
private enum class BpmStatus {
    NORMAL, LOW, HIGH, UNKNOWN
}
