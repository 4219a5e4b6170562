/* Stand-in for an OpenFeint score (the service is gone): submitted scores are kept per leaderboard and player. */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashMap;
import java.util.Map;

public class Score {

	public long score;
	public int rank;
	/** The player the score is kept for; the signed-in player when it is not set. */
	public User user;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		if (user == null) {
			user = OpenFeint.getCurrentUser();
		}
		Map<String, Score> board = OpenFeint.scores.get(leaderboard.id);
		if (board == null) {
			board = new HashMap<String, Score>();
			OpenFeint.scores.put(leaderboard.id, board);
		}
		Score best = board.get(user.userID());
		boolean newHighScore = best == null || score > best.score;
		if (newHighScore) {
			board.put(user.userID(), this);
		}
		cb.onSuccess(newHighScore);
	}

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
	}
}
