/*
 * Callbacks a TextSession fires to report session start, block changes, received data, newer-block
 * counts and finished downloads.
 */
package com.galtevex.weyiandroid.libs;

public interface TextSessionInterface {
    public void SessionStarted(TextSession ts);
    public void SessionStartedFailed();
    public void receiveNewUpdate(TextSession ts, TextBlock newestBlock);
    /**
     * Also fired by initializeTextSession for the first block; newBlock is the block now being
     * typed.
     */
    public void TextBlockClosed(TextSession ts, TextBlock newBlock);
    public void TextBlockClosedFailed();
    public void newerCountUpdate(TextSession ts, int newerCount);
    public void SessionEnded(TextSession ts);
    public void SessionEndedFail();
    public void finishDownload(TextSession ts, TextBlock tb);
}
