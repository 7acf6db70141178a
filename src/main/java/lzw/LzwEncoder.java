package lzw;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW compressor for GIF image data: it writes the minimum code size, then variable-width codes
 * packed least-significant-bit first into sub-blocks of at most 254 bytes, then a zero terminator.
 */
final class LzwEncoder {
    private int remaining;
    private int pixelIndex;
    int curBits;
    int maxCode;
    int initBits;
    int clearCode;
    int endCode;
    int bufferLength;
    /**
     * Open-addressed hash of (pixel, prefix) pairs to codes; a key of -1 marks an empty slot.
     */
    int[] hashKeys = new int[5003];
    int[] hashCodes = new int[5003];
    int nextCode = 0;
    boolean clearPending = false;
    int bitBuffer = 0;
    int bitCount = 0;
    /**
     * bitMasks[n] keeps the low n bits, for n from 0 to 16.
     */
    int[] bitMasks = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
    byte[] packetBuffer;
    private int width;
    private int height;
    private byte[] pixels;
    private int minCodeSize;

    final void encode(OutputStream out) throws IOException {
        out.write(this.minCodeSize);
        this.remaining = this.width * this.height;
        this.pixelIndex = 0;
        this.initBits = this.minCodeSize + 1;
        this.clearPending = false;
        this.curBits = this.initBits;
        this.maxCode = (1 << this.curBits) - 1;
        // With minCodeSize 8, initBits is 9, clearCode is 256, endCode is 257 and the first free
        // code is 258.
        this.clearCode = 1 << this.initBits - 1;
        this.endCode = this.clearCode + 1;
        this.nextCode = this.clearCode + 2;
        this.bufferLength = 0;
        int prefix;
        // An empty image leaves prefix at -1, and that value is still emitted before the end code.
        if (this.remaining == 0) {
            prefix = -1;
        } else {
            --this.remaining;
            prefix = this.pixels[this.pixelIndex++] & 255;
        }

        int hashShift = 0;

        int key;
        int pixel;
        // Counts the doublings of 5003 needed to reach 65536, which is 4, so hashShift becomes 4.
        for(key = 5003; key < 65536; key *= 2) {
            ++hashShift;
        }

        hashShift = 8 - hashShift;

        for(key = 0; key < 5003; ++key) {
            this.hashKeys[key] = -1;
        }

        this.output(this.clearCode, out);

        nextPixel:
        while(true) {
            if (this.remaining == 0) {
                pixel = -1;
            } else {
                --this.remaining;
                pixel = this.pixels[this.pixelIndex++] & 255;
            }

            if (pixel == -1) {
                break;
            }

            // Pixel and prefix codes stay below 4096, so this key is unique for each pair and
            // never negative.
            key = (pixel << 12) + prefix;
            int slot = pixel << hashShift ^ prefix;
            int entry;
            if ((entry = this.hashKeys[slot]) == key) {
                prefix = this.hashCodes[slot];
            } else {
                if (entry >= 0) {
                    // Slot taken by another key: probe backwards through the table
                    int step = 5003 - slot;
                    if (slot == 0) {
                        step = 1;
                    }

                    do {
                        if ((slot = slot - step) < 0) {
                            slot += 5003;
                        }

                        if ((entry = this.hashKeys[slot]) == key) {
                            prefix = this.hashCodes[slot];
                            continue nextPixel;
                        }
                    } while(entry >= 0);
                }

                this.output(prefix, out);
                prefix = pixel;
                // Codes stop at 4095, the 12-bit limit; after that the table is reset and not
                // grown.
                if (this.nextCode < 4096) {
                    this.hashCodes[slot] = this.nextCode++;
                    this.hashKeys[slot] = key;
                } else {
                    // Code table is full: reset it and emit a clear code
                    for(pixel = 0; pixel < 5003; ++pixel) {
                        this.hashKeys[pixel] = -1;
                    }

                    this.nextCode = this.clearCode + 2;
                    // Must be set before the clear code goes out, so output() drops back to
                    // initBits once it has been written.
                    this.clearPending = true;
                    this.output(this.clearCode, out);
                }
            }
        }

        this.output(prefix, out);
        this.output(this.endCode, out);
        out.write(0);
    }

    final void output(int code, OutputStream out) throws IOException {
        // Drops stale bits above bitCount left behind by the previous shifts.
        this.bitBuffer &= this.bitMasks[this.bitCount];
        if (this.bitCount > 0) {
            this.bitBuffer |= code << this.bitCount;
        } else {
            this.bitBuffer = code;
        }

        for(this.bitCount += this.curBits; this.bitCount >= 8; this.bitCount -= 8) {
            this.packetBuffer[this.bufferLength++] = (byte)(this.bitBuffer & 255);
            // The packet is flushed at 254 bytes, so the length byte always fits and the 256-byte
            // buffer never overflows.
            if (this.bufferLength >= 254 && this.bufferLength > 0) {
                out.write(this.bufferLength);
                out.write(this.packetBuffer, 0, this.bufferLength);
                this.bufferLength = 0;
            }

            this.bitBuffer >>= 8;
        }

        // Width changes after the current code is written, so the decoder reads this code at the
        // old width.
        if (this.nextCode > this.maxCode || this.clearPending) {
            if (this.clearPending) {
                this.curBits = this.initBits;
                this.maxCode = (1 << this.curBits) - 1;
                this.clearPending = false;
            } else {
                ++this.curBits;
                // At 12 bits maxCode becomes 4096, which nextCode never exceeds, so the width
                // stops at 12.
                this.maxCode = this.curBits == 12 ? 4096 : (1 << this.curBits) - 1;
            }
        }

        if (code == this.endCode) {
            // Flush the remaining bits and the last packet
            for(; this.bitCount > 0; this.bitCount -= 8) {
                this.packetBuffer[this.bufferLength++] = (byte)(this.bitBuffer & 255);
                if (this.bufferLength >= 254 && this.bufferLength > 0) {
                    out.write(this.bufferLength);
                    out.write(this.packetBuffer, 0, this.bufferLength);
                    this.bufferLength = 0;
                }

                this.bitBuffer >>= 8;
            }

            if (this.bufferLength > 0) {
                out.write(this.bufferLength);
                out.write(this.packetBuffer, 0, this.bufferLength);
                this.bufferLength = 0;
            }
        }

    }

    LzwEncoder(int width, byte[] pixels, int height, int colorDepth) {
        this.packetBuffer = new byte[256];
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // Sizes below 2 are raised to 2, so clearCode is at least 4.
        this.minCodeSize = Math.max(2, colorDepth);
    }
}
