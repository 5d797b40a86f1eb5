// Stands in for com.spoledge.aacdecoder.BufferReader (spoledge AAC decoder): reads the input stream on its own thread in fixed-size buffers for Decoder.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads the stream ahead of the decoder, holding at most two buffers. An empty buffer marks the
 * end of the stream.
 */
public class BufferReader implements Runnable {

    /**
     * A chunk of the input stream.
     */
    public static class Buffer {
        private final byte[] data;
        private final int size;

        Buffer(byte[] data, int size) {
            this.data = data;
            this.size = size;
        }

        public byte[] getData() {
            return data;
        }

        public int getSize() {
            return size;
        }
    }

    private final int capacity;
    private final InputStream is;
    private final LinkedList<Buffer> ready = new LinkedList<Buffer>();
    private boolean stopped;

    public BufferReader(int capacity, InputStream is) {
        this.capacity = capacity;
        this.is = is;
    }

    @Override
    public void run() {
        try {
            while (!isStopped()) {
                byte[] data = new byte[capacity];
                int size = 0;
                int n;
                while (size < capacity && (n = is.read(data, size, capacity - size)) != -1)
                    size += n;
                put(new Buffer(data, size));
                if (size == 0)
                    break;
            }
        } catch (IOException e) {
            put(new Buffer(new byte[0], 0));
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing left to read anyway
            }
        }
    }

    private synchronized void put(Buffer buffer) {
        while (ready.size() >= 2 && !stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        ready.add(buffer);
        notifyAll();
    }

    /**
     * The next chunk, waiting for the reading thread if needed.
     *
     * @return the next buffer, or null once stopped
     */
    public synchronized Buffer next() {
        while (ready.isEmpty() && !stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (ready.isEmpty())
            return null;
        Buffer buffer = ready.removeFirst();
        notifyAll();
        return buffer;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
