/*
 * A float position with a flag; isOriginal is just the negation of isArtificial, so callers can
 * test either way.
 */
package com.selvilia.selvilia;

/**
 * One tooth or hole found on an edge: its position along the edge, and whether the repair in
 * findPerfs put it in rather than the picture showing it.
 */
public class MiniMaxi {

	private final float position;

	private final boolean artificial;

	public MiniMaxi(float position, boolean artificial) {
		this.position = position;
		this.artificial = artificial;
	}

	public float getPosition() {
		return position;
	}

	public boolean isArtificial() {
		return artificial;
	}

	public boolean isOriginal() {
		return !artificial;
	}
}
