/*
 * Names the steps a transfer and update process can be in, ending in ERROR or COMPLETED.
 */
package eu.alvavan.common.commlink;

/**
 * State of current process
 *
 */
public enum CommandType {
    TEST_COMMLINK_CACHE,
    ERASE_COMMLINK_CACHE,
    TRANSFER_TO_COMMLINK,
    UPDATE_COMMLINK,
    SEARCH_LOGGER,
    SEARCH_LOGGER_AFTER_UPDATE,
    TRANSFER_TO_LOGGER,
    GET_LOGGER_CACHE_CRC,
    UPDATE_LOGGER,
    SEARCH_ALPHA,
    TRANSFER_TO_ALPHA,
    UPDATE_ALPHA,
    ERROR,
    COMPLETED;
}
