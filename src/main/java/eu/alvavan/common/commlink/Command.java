package eu.alvavan.common.commlink;

/**
 * One queued request of the Commlink worker thread.
 */
class Command {
    final int command;
    final int timeout;
    final int fastTimeoutSeconds;
    final int dataLength;
    final int[] data;
    final boolean framed;

    Command(int command, int timeout, int fastTimeoutSeconds, int dataLength, int[] data, boolean framed) {
        this.command = command;
        this.timeout = timeout;
        this.fastTimeoutSeconds = fastTimeoutSeconds;
        this.dataLength = dataLength;
        this.data = data;
        this.framed = framed;
    }
}
