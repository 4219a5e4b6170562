/* Stand-in for an OpenFeint leaderboard (the service is gone): answers the kept scores highest first. */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Leaderboard {

	final String id;

	public Leaderboard(String id) {
		this.id = id;
	}

	/**
	 * Answers from kept scores at once and never calls onFailure, unlike the online service.
	 */
	public void getFriendScores(GetScoresCB cb) {
		List<Score> scores = new ArrayList<Score>();
		Map<String, Score> board = OpenFeint.scores.get(id);
		if (board != null) {
			scores.addAll(board.values());
		}
		Collections.sort(scores, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return Long.compare(b.score, a.score);
			}
		});
		for (int i = 0; i < scores.size(); i++) {
			scores.get(i).rank = i + 1;
		}
		cb.onSuccess(scores);
	}

	public abstract static class GetScoresCB {
		public abstract void onSuccess(List<Score> scores);

		public void onFailure(String exceptionMessage) {
		}
	}
}
