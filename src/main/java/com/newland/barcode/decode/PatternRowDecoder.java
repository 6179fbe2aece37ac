/*
 * Decodes one row of signed edge-strength samples by scanning for candidates, each a train of at
 * least 20 alternating runs whose pattern type comes from PatternScanner.locatePattern. For each
 * candidate, decodeRow measures the combined width of each pair of adjacent runs and maps it to a
 * bit against the candidate's wide width. It also counts how many pairs match that width within
 * one sample. Each bit string goes through decodeBits, and among the successful decodes the one
 * with the most close matches wins. Edges are plain zero crossings, and the scan carries on from
 * where each walk stopped until no candidate is left or the row ends.
 */
package com.newland.barcode.decode;

import com.newland.barcode.common.model.result.DecodeResult;

final class PatternRowDecoder extends PatternScanner
{
	/**
	 * Here avgWidth carries the summed width. The narrow width uses integer division before
	 * rounding, while the wide width rounds 2*sum/count, so 210 samples over 40 runs give wide 11
	 * but narrow 5.
	 */
	private static PatternCandidate buildCandidate(final int startPosition, final int avgWidth, final int count, final int type) {
		final PatternCandidate candidate = new PatternCandidate();
		candidate.type = type;
		candidate.start = startPosition;
		candidate.wideWidth = (int)Math.round(2.0 * avgWidth / count);
		candidate.narrowWidth = Math.round((float)(avgWidth / count));
		candidate.minWideWidth = (int)Math.ceil(avgWidth * 2 * 0.75 / count);
		candidate.maxWideWidth = (int)Math.ceil(avgWidth * 2 * 1.3 / count);
		candidate.minNarrowWidth = (int)Math.floor(avgWidth * 0.7 / count);
		candidate.maxNarrowWidth = (int)Math.floor(avgWidth * 1.4 / count);
		return candidate;
	}
	
	/**
	 * With a negative type, locatePattern picks the type, and a negative position from it makes
	 * this return null before any scan.
	 */
	private static PatternCandidate findCandidate(final short[] row, int startPos, final int endPos, int type, final int criteriumId) {
		if (type < 0) {
			final LocatedPattern locatedPattern = PatternScanner.locatePattern(row, startPos, endPos);
			if (locatedPattern.position < 0) {
				return null;
			}
			type = locatedPattern.type;
		}
		while (startPos < endPos) {
			if (row[startPos] <= PatternScanner.positiveThreshold && row[startPos] >= PatternScanner.negativeThreshold) {
				++startPos;
			}
			else {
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
						if (row[startPos] > 0) {
							if (peak < row[startPos]) {
								peak = row[startPos];
							}
							++step;
							++startPos;
						}
						else if (step >= PatternScanner.widthRanges[type][0] && step <= PatternScanner.widthRanges[type][1] && peak > PatternScanner.positiveThreshold && peak > posMax) {
							++patternCount;
							widthSum += step;
							posMax = peak / 2;
							// A train of more than 240 runs is abandoned.
							if (patternCount > 240) {
								break;
							}
							peak = row[startPos];
							step = 1;
							++startPos;
						}
						else {
							// A rejected run returns a candidate only when it is shorter than the
							// type's minimum width, at least 20 runs were accepted and its peak is
							// strong; the candidate then starts at the beginning of that run. Any
							// other rejection breaks the train, and the outer scan resumes one
							// sample later.
							if (step >= PatternScanner.widthRanges[type][0] || patternCount < 20 || peak <= PatternScanner.positiveThreshold) {
								break;
							}
							return buildCandidate(startPos - step, widthSum, patternCount, type);
						}
					}
					else if (row[startPos] < 0) {
						if (peak > row[startPos]) {
							peak = row[startPos];
						}
						++step;
						++startPos;
					}
					else if (step >= PatternScanner.widthRanges[type][0] && step <= PatternScanner.widthRanges[type][1] && peak < PatternScanner.negativeThreshold && peak < negMax) {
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
					else {
						if (step >= PatternScanner.widthRanges[type][0] || patternCount < 20 || peak >= PatternScanner.negativeThreshold) {
							break;
						}
						return buildCandidate(startPos - step, widthSum, patternCount, type);
					}
				}
				++startPos;
			}
		}
		return null;
	}
	
	public static DecodeResult decodeRow(final short[] row, int position, final int containerWidth, final int mode) {
		int bestScore = -1;
		int bestType = -1;
		DecodeResult result = new DecodeResult(-1);
		while (position < containerWidth) {
			final PatternCandidate findCandidate = findCandidate(row, position, containerWidth, -1, 0);
			if (findCandidate == null) {
				return result;
			}
			position = findCandidate.start;
			short peak = row[position];
			final byte[] bits = new byte[3200];
			// Once a decode has succeeded, later candidates decode into their own candidateResult,
			// which replaces result only when it scores better.
			final DecodeResult candidateResult = new DecodeResult(-1);
			int width = 0;
			int edgeCount = 0;
			int bitCount = 0;
			int patternCount = 0;
			// A run ends at the first sample that is zero or of opposite sign, and a run whose
			// peak stays inside the noise band ends the walk.
			while (position < containerWidth) {
				if (peak == 0) {
					if (row[position] != 0) {
						peak = row[position];
						++width;
					}
					++position;
					continue;
				}
				if (peak > 0) {
					if (row[position] > 0) {
						if (peak < row[position]) {
							peak = row[position];
						}
						++width;
						++position;
						continue;
					}
					if (peak <= PatternScanner.positiveThreshold) {
						break;
					}
				}
				else {
					if (row[position] < 0) {
						if (peak > row[position]) {
							peak = row[position];
						}
						++width;
						++position;
						continue;
					}
					if (peak >= PatternScanner.negativeThreshold) {
						break;
					}
				}
				// Widths are measured over pairs of runs, so only every second edge is classified
				++edgeCount;
				if (edgeCount % 2 != 0) {
					peak = row[position];
					++position;
					continue;
				}
				// Type 1 example with wideWidth 11: a pair of 8 to 14 samples gives 0, with 10 to
				// 12 counted as exact. Otherwise 3 to 7 samples give 1, with 4 to 6 counted as
				// exact, and any other width ends the walk.
				if (findCandidate.type == 1) {
					if (width >= findCandidate.wideWidth - 3.0f && width <= findCandidate.wideWidth + 3.0f) {
						bits[bitCount++] = 0;
						if (width >= findCandidate.wideWidth - 1.0f && width <= findCandidate.wideWidth + 1.0f) {
							++patternCount;
						}
					}
					else {
						if (width < findCandidate.wideWidth - 6.0f - 2.0f || width > findCandidate.wideWidth - 6.0f + 2.0f) {
							break;
						}
						bits[bitCount++] = 1;
						if (width >= findCandidate.wideWidth - 6.0f - 1.0f && width <= findCandidate.wideWidth - 6.0f + 1.0f) {
							++patternCount;
						}
					}
				}
				else if (findCandidate.type == 3) {
					if (width >= findCandidate.wideWidth - 7.0f && width <= findCandidate.wideWidth + 7.0f) {
						bits[bitCount++] = 0;
						if (width >= findCandidate.wideWidth - 1.0f && width <= findCandidate.wideWidth + 1.0f) {
							++patternCount;
						}
					}
					else {
						if (width < findCandidate.wideWidth - 14.0f - 6.0f || width > findCandidate.wideWidth - 14.0f + 6.0f) {
							break;
						}
						bits[bitCount++] = 1;
						if (width >= findCandidate.wideWidth - 14.0f - 1.0f && width <= findCandidate.wideWidth - 14.0f + 1.0f) {
							++patternCount;
						}
					}
				}
				else {
					// For any other type no bit is produced and width is not reset, so it keeps
					// growing across the following runs.
					peak = row[position];
					++position;
					continue;
				}
				// The buffer holds 3200 bits, and a full buffer ends the walk.
				if (bitCount >= 3200) {
					break;
				}
				peak = row[position];
				width = 1;
				++position;
			}
			// Until a decode succeeds, each candidate decodes into result itself and bestScore
			// stays -1.
			if (bestScore < 0) {
				PatternScanner.decodeBits(result, bits, bitCount, findCandidate.type);
				if (result.getStatus() == 0) {
					bestType = findCandidate.type;
					bestScore = patternCount;
				}
			}
			else {
				PatternScanner.decodeBits(candidateResult, bits, bitCount, findCandidate.type);
				if (candidateResult.getStatus() == 0) {
					// Prefer more exactly matched elements, then the lower pattern type
					if (patternCount > bestScore || (patternCount == bestScore && findCandidate.type < bestType)) {
						bestType = findCandidate.type;
						bestScore = patternCount;
						result = candidateResult;
					}
				}
			}
		}
		return result;
	}
}
