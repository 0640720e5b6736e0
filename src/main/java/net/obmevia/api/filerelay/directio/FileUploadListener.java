/*
 * Records the latest upload progress reported by the file-upload library: bytes read, total length
 * and item number. It is Serializable so it can be held in an HTTP session, where
 * FetchUploadProgress reads it under PROGRESS_<pr>. update skips most calls and stores a new
 * reading only when the count enters a new block of blockSize bytes or the upload is within one
 * block of its end.
 */
package net.obmevia.api.filerelay.directio;

import java.io.Serializable;

import net.obmevia.api.FileRelayAPIConfig;

import org.apache.commons.fileupload.ProgressListener;

/**
 * The <code>FileUploadListener</code> implements {@link ProgressListener ProgressListener} interface for monitoring file upload progress.
 * 
 */
public class FileUploadListener implements ProgressListener, Serializable {
    private static final long serialVersionUID = 2907335580210520463L;

    /**
     * File read bytes
     */
    private long bytesRead = 0L;
    
    /**
     * File content length
     */
    private long contentLength = 0L;
    
    /**
     * Item number
     */
    private long item = 0L;
     
    /**
     * Block size
     */
    private long blockSize = FileRelayAPIConfig.CONSTANT_SIZE_MEGABYTES;
    
    /**
     * Block count
     */
    private long bytesCount = -1L;
    
    /**
     * Debug
     */
    private boolean debug = false;
    
    public FileUploadListener() {}
    
    /**
     * blockSize sets how coarse the stored readings are; it must be non-zero because update
     * divides by it.
     */
    public FileUploadListener(long size) {
        this.blockSize = size;
    }

    /**
     * Update bytes read, bytes total, item number.
     */
    @Override
    public void update(long aBytesRead, long aContentLength, int anItem) {
        // Example with blockSize 1000 and length 10000: reads of 2100 and then 2900 both fall in
        // block 2, so 2900 is skipped, while a read of 9200 leaves 800 and is stored. The initial
        // bytesCount of -1 makes the first call store, and an unknown length of -1 makes the
        // remainder negative, so every call stores.
        long mBytes = aBytesRead / blockSize;
        
        /* low frequency */
        if (bytesCount == mBytes && (aContentLength - aBytesRead) > blockSize) {
        	return;
        }
        
        bytesCount = mBytes;
        bytesRead = aBytesRead;
        contentLength = aContentLength;
        item = anItem;
        
        if (debug) {
            StringBuilder msg = new StringBuilder();
            msg.append("Item(").append(anItem).append(") ");
            msg.append("Read ").append(aBytesRead);
            if (aContentLength != -1){
                msg.append(" of ").append(aContentLength);
            }
            msg.append(".");
            System.out.println(msg.toString());
        }
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getItem() {
        return item;
    }
    
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    @Override
    public String toString() {
    	StringBuilder out = new StringBuilder("FileUploadListener => ");
    	out.append("Item:").append(item);
    	out.append(", ContentLength:").append(contentLength);
    	out.append(", BytesRead:").append(bytesRead);
    	return out.toString();
    }
}
