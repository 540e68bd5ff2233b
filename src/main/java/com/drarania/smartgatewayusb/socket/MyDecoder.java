/*
 * Splits the incoming byte stream into lines that end in LF or CRLF, and passes each line on as a
 * retained slice, with or without its delimiter. Netty's ByteToMessageDecoder keeps calling decode
 * while bytes remain. Bytes that hold no line end stay buffered until more data arrives. While
 * discarding is set, bytes are dropped up to and including the next line end.
 */
package com.drarania.smartgatewayusb.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.ByteProcessor;

import java.util.List;

public class MyDecoder extends ByteToMessageDecoder {
	private boolean discarding;
	private int discardedBytes;
	private final boolean stripDelimiter;

	public MyDecoder() {
		this(true);
	}

	public MyDecoder(boolean stripDelimiter) {
		this.stripDelimiter = stripDelimiter;
	}

	@Override
	protected final void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		Object decoded = this.decode(ctx, in);
		if (decoded != null) {
			out.add(decoded);
		}

	}

	protected Object decode(ChannelHandlerContext ctx, ByteBuf buffer) throws Exception {
		Object decoded;
		int eol = findEndOfLine(buffer);
		ByteBuf frame;

		if (!this.discarding) {

			if (eol >= 0) {
				int length = eol - buffer.readerIndex();
				// A CR (13) at eol means findEndOfLine stepped back from the LF, so the delimiter
				// is two bytes; otherwise it is the single LF.
				int delimLength = buffer.getByte(eol) == 13 ? 2 : 1;

				if (this.stripDelimiter) {
					frame = buffer.readSlice(length);
					buffer.skipBytes(delimLength);
				} else {
					frame = buffer.readSlice(length + delimLength);
				}

				// The slice shares the accumulated buffer, so retain keeps it alive once the
				// decoder releases that buffer; the next handler owns the release.
				decoded = frame.retain();
			} else {
				// no complete line yet, wait for more data
				decoded = null;
			}
		} else if (eol >= 0) {
			int delimLength = buffer.getByte(eol) == 13 ? 2 : 1;
			buffer.readerIndex(eol + delimLength);
			this.discardedBytes = 0;
			this.discarding = false;

			decoded = null;
		} else {
			this.discardedBytes += buffer.readableBytes();
			buffer.readerIndex(buffer.writerIndex());
			decoded = null;
		}

		return decoded;

	}

	private static int findEndOfLine(ByteBuf buffer) {
		int i = buffer.forEachByte(ByteProcessor.FIND_LF);
		// For "ab\r\n" at index 0, FIND_LF gives 3 and byte 2 is CR, so 2 is returned; -1 (no LF)
		// passes through unchanged.
		if (i > 0 && buffer.getByte(i - 1) == 13) {
			--i;
		}

		return i;
	}

}
