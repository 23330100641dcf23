package com.ralrevan.models;

/**
 * Client-side vote state; score moves with direction in the same way Comment tracks its up and
 * down classes.
 */
public class Vote {

	int
		upVotes = 0,
		position = 0,
		sortKey = 0,
		index = 0,
		total = 0;

	String
		label = "",
		title = "",
		summary = "",
		imageUrl = "",
		link = "",
		extra = "";

	int
		replyCount = 0,
		limit = 0,
		karma = 0,
		score = 0;

	String
		direction = "";

	boolean
		locked = false,
		pinned = false,
		enabled = false;

	public int getUpVotes() {
		return upVotes;
	}

	public int getTotal() {
		return total;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLink() {
		return link;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public int getKarma() {
		return karma;
	}

	public Vote setDirection(final String direction) {
		this.direction = direction;
		return this;
	}

	public String getDirection() {
		return direction;
	}

	public boolean isUp() {
		return getDirection().equals("up");
	}

	public boolean isDown() {
		return getDirection().equals("down");
	}

	/**
	 * Moving from down to up adds 2, from neutral adds 1; a vote already up stays as it is.
	 */
	public Vote up() {
		if (isUp()) return this;
		if (isDown()) score++;
		setDirection("up");
		score++;
		return this;
	}

	public Vote down() {
		if (isDown()) return this;
		if (isUp()) score--;
		setDirection("down");
		score--;
		return this;
	}

	/**
	 * Clears the direction: the score drops by 1 if the vote was up and rises by 1 if it was down;
	 * a neutral vote stays as it is.
	 */
	public Vote toggle() {
		if (isUp()) {
			setDirection("");
			score--;
		} else if (isDown()) {
			setDirection("");
			score++;
		}
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
