/*
 * Decodes one row of signed edge-strength samples in two stages: it first finds a stretch of at
 * least 20 alternating runs of even width, then turns the runs from that point into bits for
 * PatternScanner.decodeBits. decodeRow runs a full pass with edges at zero crossings. If that pass
 * returns null or a nonzero resultCode, it runs a second pass in which a run ends only when the
 * signal swings a quarter of the last peak past zero. In each pass, findCandidate works out narrow
 * and wide width limits, and decodePass uses them to walk the runs. Up to three candidates are
 * tried per pass, and each new search starts 100 samples past where the previous walk stopped.
 */
package com.newland.barcode.decode;

import com.newland.barcode.common.model.result.DecodeResult;

final class AltPatternRowDecoder extends PatternScanner
{
	/**
	 * Returns the level a run must cross to end. In mode 0 it is zero; in mode 1 it is a quarter
	 * of the peak on the opposite side, so a peak of 100 needs a sample of -25 or lower.
	 */
	private static int edgeOffset(final short peak, final int mode) {
		if (mode == 1) {
			return -peak / 4;
		}
		return 0;
	}
	
	/**
	 * Derives every limit from the mean run width totalWidth/count. With 200 samples over 40 runs
	 * the mean is 5, giving wide 10.0, narrow 5, a wide range up to 13 and a narrow range of 3 to
	 * 7.
	 */
	private static PatternCandidate buildCandidate(final int startPosition, final int totalWidth, final int count, final int type) {
		final PatternCandidate candidate = new PatternCandidate();
		candidate.type = type;
		candidate.start = startPosition;
		candidate.wideWidth = (float)(2.0 * totalWidth / count);
		candidate.narrowWidth = (int)Math.round(totalWidth * 1 / (double)count);
		candidate.minWideWidth = (int)Math.ceil(totalWidth * 2 * 0.75 / count);
		candidate.maxWideWidth = (int)Math.ceil(totalWidth * 2 * 1.3 / count);
		candidate.minNarrowWidth = (int)Math.floor(totalWidth * 0.7 / count);
		candidate.maxNarrowWidth = (int)Math.floor(totalWidth * 1.4 / count);
		return candidate;
	}
	
	/**
	 * Skips samples inside the noise band, then measures alternating runs. A run is accepted while
	 * its width lies in widthRanges[type], its peak passes the threshold and the peak exceeds half
	 * the previous peak of the same sign.
	 */
	private static PatternCandidate findCandidate(final short[] row, int startPos, final int endPos, final int mode, final int type) {
		while (startPos < endPos) {
			if (row[startPos] <= PatternScanner.positiveThreshold && row[startPos] >= PatternScanner.negativeThreshold) {
				++startPos;
				continue;
			}
			short peak = row[startPos];
			int step = 0;
			int patternCount = 0;
			int posMax = 0;
			int negMax = 0;
			int widthSum = 0;
			while (startPos < endPos) {
				if (peak == 0) {
					if (row[startPos] != 0) {
						peak = row[startPos];
						++step;
					}
					++startPos;
				}
				else if (peak > 0) {
					if (row[startPos] <= edgeOffset(peak, mode)) {
						// A rejected run ends the train. It yields a candidate only when it is
						// wider than the type's maximum, at least 20 runs were accepted and its
						// own peak is strong; the candidate then starts halfway into that long
						// run.
						if (step < PatternScanner.widthRanges[type][0] || step > PatternScanner.widthRanges[type][1] || peak <= PatternScanner.positiveThreshold || peak <= posMax) {
							if (step <= PatternScanner.widthRanges[type][1] || patternCount < 20 || peak <= PatternScanner.positiveThreshold) {
								break;
							}
							return buildCandidate(startPos - (step >> 1), widthSum, patternCount, type);
						}
						else {
							++patternCount;
							widthSum += step;
							posMax = peak / 2;
							// A train of more than 240 runs is dropped, and the outer scan resumes
							// one sample past the point where it broke off.
							if (patternCount > 240) {
								break;
							}
							peak = row[startPos];
							step = 1;
							++startPos;
						}
					}
					else {
						if (peak < row[startPos]) {
							peak = row[startPos];
						}
						++step;
						++startPos;
					}
				}
				else if (row[startPos] >= edgeOffset(peak, mode)) {
					if (step < PatternScanner.widthRanges[type][0] || step > PatternScanner.widthRanges[type][1] || peak >= PatternScanner.negativeThreshold || peak >= negMax) {
						if (step <= PatternScanner.widthRanges[type][1] || patternCount < 20 || peak >= PatternScanner.negativeThreshold) {
							break;
						}
						return buildCandidate(startPos - (step >> 1), widthSum, patternCount, type);
					}
					else {
						++patternCount;
						widthSum += step;
						negMax = peak / 2;
						if (patternCount > 240) {
							break;
						}
						peak = row[startPos];
						step = 1;
						++startPos;
					}
				}
				else {
					if (peak > row[startPos]) {
						peak = row[startPos];
					}
					++step;
					++startPos;
				}
			}
			++startPos;
		}
		return null;
	}
	
	public static DecodeResult decodeRow(final short[] row, final int endPos) {
		final DecodeResult pass = decodePass(row, endPos, 0);
		return (pass == null || pass.resultCode != 0) ? decodePass(row, endPos, 1) : pass;
	}
	
	private static DecodeResult decodePass(final short[] row, final int endPos, final int mode) {
		final DecodeResult result = new DecodeResult(0);
		int position = 0;
		int type = 0;
		int attempts = 0;
		while (true) {
			PatternCandidate candidate = findCandidate(row, position, endPos, mode, type);
			// Type 2 is tried as a fallback only when the result so far has a nonzero resultCode
			// and the search was for type 0.
			if (candidate == null && result.resultCode != 0 && type == 0) {
				candidate = findCandidate(row, position, endPos, mode, 2);
			}
			if (candidate == null) {
				break;
			}
			// The candidate's type carries over, so later attempts search with it.
			type = candidate.type;
			position = candidate.start;
			final int narrowWidth = candidate.narrowWidth;
			final int minWidth = candidate.minNarrowWidth;
			final int maxWidth = candidate.maxNarrowWidth;
			final int maxWideWidth = candidate.maxWideWidth;
			final byte[] bits = new byte[3200];
			// State 1 expects a narrow run and always emits its bit. State 2 emits a bit for a
			// wide run and stays in state 2, but moves to state 1 on a narrow run, so two narrow
			// runs give one bit. Positive runs give 1 and negative runs give 0.
			int state = 1;
			short peak = row[position];
			int width = 0;
			int bitCount = 0;
			// The first run may end with a weak peak. From the second edge on, a peak inside the
			// noise band stops the walk.
			int firstEdge = 1;
			while (endPos > position) {
				if (peak == 0) {
					if (row[position] != 0) {
						peak = row[position];
						++width;
					}
					++position;
					continue;
				}
				final int polarity;
				if (peak > 0) {
					if (row[position] > edgeOffset(peak, mode)) {
						if (peak < row[position]) {
							peak = row[position];
						}
						++width;
						++position;
						continue;
					}
					if (width < minWidth || width > maxWideWidth || peak < PatternScanner.positiveThreshold && firstEdge == 0) {
						break;
					}
					polarity = 2;
				}
				else {
					if (row[position] < edgeOffset(peak, mode)) {
						if (peak > row[position]) {
							peak = row[position];
						}
						++width;
						++position;
						continue;
					}
					if (width < minWidth || width > maxWideWidth || peak > PatternScanner.negativeThreshold && firstEdge == 0) {
						break;
					}
					polarity = 1;
				}
				if (state == 1) {
					// A narrow run gets one sample of slack above maxNarrowWidth, while state 2
					// allows two samples above maxWideWidth.
					if (width < minWidth || width > maxWidth + 1) {
						break;
					}
					if (polarity == 1) {
						bits[bitCount++] = 0;
					}
					else {
						bits[bitCount++] = 1;
					}
					if (bitCount >= 3200) {
						break;
					}
					state = 2;
				}
				else if (state == 2) {
					// A run closer to the narrow width is paired with the next one instead of emitting a bit
					final int nearNarrow = (Math.abs(width - narrowWidth) < Math.abs(width - candidate.wideWidth)) ? 1 : 0;
					if (width < minWidth || width > maxWideWidth + 2) {
						break;
					}
					if (nearNarrow == 0) {
						if (polarity == 1) {
							bits[bitCount++] = 0;
						}
						else {
							bits[bitCount++] = 1;
						}
						if (bitCount >= 3200) {
							break;
						}
						state = 2;
					}
					else {
						state = 1;
					}
				}
				peak = row[position];
				width = 1;
				firstEdge = 0;
				++position;
			}
			// Every attempt passes the same result object to decodeBits.
			PatternScanner.decodeBits(result, bits, bitCount, candidate.type);
			// Stops after three attempts, or when the 100-sample skip overflows or leaves fewer
			// than 1000 samples before endPos.
			if (++attempts >= 3 || (position += 100) <= 0 || position >= endPos - 1000) {
				break;
			}
		}
		return result;
	}
}
