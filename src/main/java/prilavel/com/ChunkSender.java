/*
 * Sends the owner's message as consecutive chunks, one SmsSender thread per chunk, blocking after
 * each start until signal() wakes it. When all chunks are sent or the owner's dialog is no longer
 * shown, it stops the dialog and resets the owner; in reply mode it also sets displayMode to 0 and
 * shows the main menu.
 */
package prilavel.com;

final class ChunkSender extends Thread {

  private final MessageCanvas owner;

  public ChunkSender(MessageCanvas owner) {
    this.owner = owner;
  }

  public final void run() {
    int chunkSize = MessageCanvas.isReplyMode(this.owner) ? 960 : 420;
    String message;
    int length = (message = MessageCanvas.getMessage(this.owner)).length();
    // Example: 1000 characters at 420 per chunk gives 2 full chunks and remainder 160, so 3 chunks
    // of 420, 420 and 160; an empty message gives 0 chunks and skips the loop.
    int chunkCount = length / chunkSize;
    int remainder = length % chunkSize;
    if (remainder != 0) {
      ++chunkCount;
    }

    for (int index = 1; index <= chunkCount && MessageCanvas.isDialogShown(this.owner); ++index) {
      String chunk;
      if (index == chunkCount) {
        // By now message has been trimmed to its last piece, so this takes the remainder, or a
        // whole chunk when the length divides evenly.
        chunk = message.substring(0, remainder != 0 ? remainder : chunkSize);
      } else {
        chunk = message.substring(0, chunkSize);
        message = message.substring(chunkSize, message.length());
      }

      MessageCanvas.setSendTask(this.owner, null);
      MessageCanvas.setSendTask(this.owner, new SmsSender(this.owner, chunk));
      // wait until the sender signals that this chunk is done
      synchronized (this) {
        try {
          // The sender starts under the same lock as signal, so its signal cannot come before
          // this wait starts.
          MessageCanvas.getSendTask(this.owner).start();
          this.wait();
        } catch (Exception e) {
          e.printStackTrace();
          MessageCanvas.getDialog(this.owner).stop();
          this.owner.resetState();
        }
      }
    }

    MessageCanvas.getDialog(this.owner).stop();
    this.owner.resetState();
    if (MessageCanvas.isReplyMode(this.owner)) {
      AppConfig.displayMode = 0;
      MessageCanvas.getBook(this.owner).setCurrent(MessageCanvas.getBook(this.owner).mainMenu);
    }

  }

  /**
   * Synchronized on this thread so notify wakes the wait in run; the wait has no timeout, so the
   * loop blocks until this is called for each chunk.
   */
  public final synchronized void signal() {
    this.notify();
  }
}
