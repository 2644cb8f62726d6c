package de.brivoto.nahbar;

/**
 * Length framing with size-class padding.
 *
 * <p>Wire format: a big-endian uint32 length, followed by the kind byte and payload, followed by
 * zero fill so that the framed size plus {@link #OVERHEAD} lands on a stage boundary.
 */
final class Pad {

	/** Control kind for cover traffic; {@link #unwrap} treats it as no message. */
	static final byte KIND = 25;

	/** Stages: a block is padded up to the smallest stage that fits. */
	private static final int[] STAGES = {1024, 4096, 16384, 65536, 262144};

	/** Upper bound for the padded size chosen in {@link #wrap}. */
	static final int MAX_TOTAL = 61865984;

	/** Fixed overhead added to the framed size before a stage is chosen. */
	static final int OVERHEAD = 107;

	private Pad() {
	}

	/** Smallest stage that fits {@code unpadded} bytes; sizes above the last stage are rounded
	 * up to whole MiB, or returned unchanged if that would overflow an int. */
	static int stage(final int unpadded) {
		for (final int s : STAGES) {
			if (unpadded <= s) {
				return s;
			}
		}
		// Long arithmetic keeps the MiB round-up from overflowing near Integer.MAX_VALUE; 300000
		// becomes 1048576.
		final long rounded = (unpadded + 1048575L) / 1048576L * 1048576L;
		return rounded <= Integer.MAX_VALUE ? (int) rounded : unpadded;
	}

	/** Build the block: length-prefixed kind + payload, zero-filled up to the chosen stage
	 * less {@link #OVERHEAD}. */
	static byte[] wrap(final byte kind, final byte[] payload) {
		final int body = 1 + payload.length;
		final int unpadded = payload.length + 5 + OVERHEAD;
		int total = stage(unpadded);
		if (total > MAX_TOTAL) {
			// Never below unpadded, so the zero fill computed below cannot go negative.
			total = Math.max(unpadded, MAX_TOTAL);
		}
		// Length is 4 + body + fill; a 100-byte payload gives unpadded 212, stage 1024, block 917
		// bytes.
		final byte[] block = new byte[payload.length + 5 + (total - unpadded)];
		block[0] = (byte) (body >>> 24);
		block[1] = (byte) (body >>> 16);
		block[2] = (byte) (body >>> 8);
		block[3] = (byte) body;
		block[4] = kind;
		System.arraycopy(payload, 0, block, 5, payload.length);
		return block;
	}

	/**
	 * Kind byte and payload of the entry starting at {@code inner}; null if no parseable entry.
	 *
	 * <p>Trailing bytes after the first entry are ignored, and cover traffic ({@link #KIND})
	 * counts as no message.
	 */
	static byte[] unwrap(final byte[] block, final int inner) {
		if (block == null || block.length < inner + 5) {
			return null;
		}
		// Assembled as a long so a set top bit stays positive and inner + 4 + body cannot overflow
		// int.
		final long body = ((block[inner] & 0xffL) << 24) | ((block[inner + 1] & 0xffL) << 16)
				| ((block[inner + 2] & 0xffL) << 8) | (block[inner + 3] & 0xffL);
		if (body < 1 || inner + 4 + body > block.length) {
			return null;
		}
		if (block[inner + 4] == KIND) {
			return null;
		}
		// The cast holds because body was bounded by block.length above; the copy keeps the kind
		// byte first.
		final byte[] out = new byte[(int) body];
		System.arraycopy(block, inner + 4, out, 0, (int) body);
		return out;
	}
}
