/**
 * Runs a fixed-point air-hockey style match: positions and velocities are stored at 16 sub-units
 * per pixel, with the pitch centred on screen point (188, 326). Touch callbacks move the player
 * body, while updateScreen drives the game-state machine in updateGame. That machine moves the
 * puck with sub-stepped collisions against the AI body, up to five field bodies and the player,
 * and it runs the clock, the bonus object, scoring and level changes. Transitions go through state
 * 5, which counts down and then switches to nextState. All state lives in static fields and arrays
 * shared by these methods.
 */
class GameEngine {
	/**
	 * Per-difficulty length of the AI step vector in pixels per update, shifted left by 4 in
	 * computeAiTarget.
	 */
	public static final int[] stepScales = { 16, 22, 27 };
	/**
	 * Seconds a field body stays disabled after a player-driven puck hits it, indexed by level
	 * 0..4.
	 */
	public static final int[] timeLimits = { 10, 10, 8, 6, 4 };
	/**
	 * Slots 0-1 hold the AI target point, 2-3 the per-update step toward it, and 4 the countdown
	 * in updates until the target is recomputed.
	 */
	public static int[] aiTarget = new int[5];
	public static boolean spawnActive;
	/**
	 * Slots 0-2 hold x, y and x velocity; 4 the state (1 moving, 5 paused, 2 hit, 4 done); 5 the
	 * spawn delay in ms, or -1 for none; 6-7 the animation mode and tick; 8 the x in pixels where
	 * it pauses once.
	 */
	public static int[] bonusData = new int[9];
	private static int spawnCounter;
	/**
	 * Kick-off type passed to initPuck: 0 after a player goal, 1 after an opponent goal, 2 at
	 * match start.
	 */
	public static int lastDirection;
	/**
	 * In phase 2 every body in enemyStates is ignored by checkCollision until the puck hits the
	 * top wall or the intro timer runs out.
	 */
	public static int phase;
	public static int stage;
	private static int introTimer;
	/**
	 * Puck speed bounds in pixels per update, indexed by difficulty; clampPuckSpeed compares them
	 * shifted left by 4.
	 */
	private static final int[] minSpeeds = { 8, 10, 13 };
	private static final int[] maxSpeeds = { 19, 25, 20 };
	private static int difficulty;
	/**
	 * Three key sequences matched in parallel by checkCheat; cheatProgress holds how many keys of
	 * each have matched so far.
	 */
	private static final byte[][] cheatSequences = { { 35, 57, 57, 48, 49 }, { 35, 57, 57, 48, 50 },
			{ 35, 57, 57, 48, 51 } };
	private static int[] cheatProgress = new int[3];

	private static GameCanvas gameListener;

	public static void setListener(GameCanvas listener) {
		gameListener = listener;
	}

	/**
	 * Records a fresh press and handles two button areas. Dragging starts only if the press lands
	 * within 60 pixels of the player body (3600 = 60 squared).
	 */
	public static void onPress(int px, int py) {
		touchDown = true;
		touchStarted = true;
		touchX = px;
		touchY = py;
		// This button is ignored while paused; the one below works in both cases.
		if (!paused)
			if (px > 274 && px < 344 && py > 610 && py < 640)
				GameCanvas.setScreen(7);
		if (px > 16 && px < 86 && py > 610 && py < 640) {
			MenuManager.setTouch(-1, -1);
			GameCanvas.setScreen(4);
		}
		// Converts screen coordinates to pitch pixels relative to the centre; player coordinates
		// are shifted right by 4 to match.
		int dx = px - 188;
		int dy = py - 326;

		if ((dx - (playerState[0] >> 4)) * (dx - (playerState[0] >> 4)) + (dy - (playerState[1] >> 4))
				* (dy - (playerState[1] >> 4)) < 3600) {
			dragging = true;
		}

	}

	/**
	 * Resetting the touch point to -1 makes the result-screen button checks in updateGame ignore
	 * it until the next press.
	 */
	public static void onRelease(int px, int py) {
		dragging = false;
		touchDown = false;
		touchStarted = false;
		touchY = -1;
		touchX = -1;
	}

	/**
	 * Moves the player to the finger, clamped to x -122..122 and y 32..229 pixels, which keeps it
	 * on the positive-y half. The movement delta becomes the player velocity, so a collision
	 * passes the drag's momentum to the puck.
	 */
	public static void onDrag(int px, int py) {
		touchDown = true;
		touchStarted = false;
		if (dragging) {
			int dx = px - 188;
			int dy = py - 326;
			// The 32-pixel offset places the body above the touch point.
			dy -= 32;
			if (dx < -122)
				dx = -122;
			if (dx > 122)
				dx = 122;
			if (dy < 32)
				dy = 32;
			if (dy > 229)
				dy = 229;
			int oldX;
			int oldY;
			oldX = playerState[0];
			oldY = playerState[1];
			int targetX = dx << 4;
			int targetY = dy << 4;
			playerState[2] = (dx << 4) - playerState[0];
			playerState[3] = (dy << 4) - playerState[1];
			// During play the body moves in six substeps from the old to the new position so a
			// fast drag cannot pass through the puck. On a hit it stops at that substep, and the
			// clamped target below is never applied.
			if (gameState == 2) {
				for (int step = 0; step <= 5; step++) {
					playerState[0] = oldX + step * ((targetX - oldX) / 5);
					playerState[1] = oldY + step * ((targetY - oldY) / 5);

					if (checkCollision(playerState, 0, false))
						return;

				}
			}
			playerState[0] = dx << 4;
			playerState[1] = dy << 4;

		}
	}

	/**
	 * Step 0 seeds the random generator and queues a new match; any Exception or Error thrown here
	 * only sets GameCanvas.busy to 1.
	 */
	public static void loadStep(int step) {
		try {
			switch (step) {
			case 0:
				TrigTables.seedRandom();
				setGameState(0);
				break;
			}
		} catch (Exception | Error e) {
			GameCanvas.busy = 1;
		}
	}

	public static void onIdle() {
	}

	private static boolean dragging;
	public static boolean touchDown;
	public static boolean touchStarted;
	private static int touchX;
	private static int touchY;
	/**
	 * Six records of nine ints: x, y, vx, vy, disabled flag, re-enable time, animation mode, frame
	 * counter, facing. Record 0 is the AI body; records 1 and up are field bodies.
	 */
	public static int[] enemyStates = new int[54];
	/**
	 * Same nine-slot layout as an enemy record; slot 6 is moving/idle, 7 the frame counter (0..19)
	 * and 8 the direction sprite.
	 */
	public static int[] playerState = new int[9];
	/**
	 * Slots 0-3 hold position and velocity; slot 4 is non-zero once the puck is moving, which
	 * enables speed clamping.
	 */
	public static int[] puckState = new int[9];
	public static int gameState;
	private static int nextState;
	private static int transitionTimer;
	private static boolean transitionOnTouch;
	public static int enemyCount;
	public static int counter = 0;
	public static int[] scores = new int[2];
	public static int timeLeft;
	public static int secondsLeft;
	public static int level;
	public static boolean paused;
	public static int resultType;
	public static int savedLevel;
	public static int resumeState = -1;
	public static int roundStage;
	public static int[] animationState = new int[9];
	public static long lastTickMillis;

	/**
	 * Keeps the low 16 bits, so the result is never negative and modulo results stay non-negative.
	 */
	public static int nextRandom() {
		return TrigTables.nextRandom() & 65535;
	}

	/**
	 * Places the AI body and the field bodies for the current enemyCount and clears their
	 * disabled, animation and frame slots. With no bodies (paused), the AI record is parked far
	 * outside the pitch.
	 */
	private static void setupEnemies() {
		if (enemyCount > 0) {
			// Random x from -63 to 64 pixels, stored in sub-units.
			enemyStates[0] = 64 - nextRandom() % 128 << 4;
			enemyStates[1] = -3664;
			enemyStates[8] = 2;
		} else {
			enemyStates[0] = -4928;
			enemyStates[1] = -8352;
		}

		enemyStates[15] = 0;
		enemyStates[16] = 0;
		enemyStates[13] = 0;
		enemyStates[24] = 0;
		enemyStates[25] = 0;
		enemyStates[22] = 0;
		enemyStates[33] = 0;
		enemyStates[34] = 0;
		enemyStates[31] = 0;
		enemyStates[42] = 0;
		enemyStates[43] = 0;
		enemyStates[40] = 0;

		switch (enemyCount) {
		case 2:
			enemyStates[9] = 0;
			enemyStates[10] = -1392;
			break;
		case 3:
			enemyStates[9] = -1296;
			enemyStates[10] = -1392;
			enemyStates[18] = 1296;
			enemyStates[19] = -1392;
			break;
		case 4:
			enemyStates[9] = -1296;
			enemyStates[10] = -2080;
			enemyStates[18] = 1296;
			enemyStates[19] = -2080;
			enemyStates[27] = 0;
			enemyStates[28] = -1392;
			break;
		// Case 6 sets the sixth body and then falls through into case 5 for the other four.
		case 6:
			enemyStates[45] = 0;
			enemyStates[46] = -528;
		case 5:
			enemyStates[9] = -1728;
			enemyStates[10] = -528;
			enemyStates[18] = 1728;
			enemyStates[19] = -528;
			enemyStates[27] = 640;
			enemyStates[28] = -1392;
			enemyStates[36] = -656;
			enemyStates[37] = -1392;
		}

		// Clears the disabled flag of each field body, including the sixth record, which the
		// explicit resets above skip.
		for (int enemy = 1; enemy < enemyCount; enemy++)
			enemyStates[enemy * 9 + 4] = 0;

	}

	/**
	 * Levels 0..4 give 2..6 records: the AI body plus 1..5 field bodies.
	 */
	private static int getEnemyCount() {
		if (paused)
			return 0;
		else
			return level + 2;
	}

	/**
	 * Type 2 gives a random drift from the centre, type 3 a launch from the centre toward positive
	 * y, type 0 a still puck on the negative-y half, and any other type a still puck on the
	 * positive-y half with the clock stopped until the first hit.
	 */
	private static void initPuck(int type) {
		puckState[0] = 0;
		puckState[2] = 0;
		puckState[3] = 0;
		puckState[4] = 0;
		if (type == 2) {
			puckState[1] = 0;
			// x becomes -64..63 after the shift and y -256..254, so vertical motion dominates.
			puckState[2] = (nextRandom() & 255) - 128;
			puckState[3] = (nextRandom() & 255) - 128;
			puckState[2] >>= 1;

			puckState[3] <<= 1;
			puckState[4] = 1;
			kickActive = true;
		} else if (type == 3) {
			puckState[1] = 0;
			// Gives -255..-128, halved to -128..-64, with vy fixed at 256.
			puckState[2] = (nextRandom() & 127) - 255;
			puckState[3] = 128;
			puckState[2] >>= 1;
			puckState[3] <<= 1;
			puckState[4] = 1;
			kickActive = true;
		} else if (type == 0) {
			puckState[1] = -3136;
		} else {
			kickActive = false;
			puckState[1] = 2088;
		}
	}

	/**
	 * When one component is outside [min, max] shifted by 4, it is set to the nearest bound and
	 * the other is scaled to keep the direction. Example at difficulty 0 with vx=32, vy=64: vy is
	 * below 128, so vx = 32*8/64 << 4 = 64 and vy = 128.
	 */
	private static void clampPuckSpeed() {
		if (puckState[4] == 0)
			return;
		if (Math.abs(puckState[3]) > Math.abs(puckState[2])) {
			if (puckState[3] >= 0 && puckState[3] < minSpeeds[difficulty] << 4) {
				puckState[2] = puckState[2] * minSpeeds[difficulty] / puckState[3] << 4;
				puckState[3] = minSpeeds[difficulty] << 4;
			} else if (puckState[3] < 0 && puckState[3] > -(minSpeeds[difficulty] << 4)) {
				puckState[2] = puckState[2] * minSpeeds[difficulty] / Math.abs(puckState[3]) << 4;
				puckState[3] = -(minSpeeds[difficulty] << 4);
			} else if (puckState[3] >= 0 && puckState[3] > maxSpeeds[difficulty] << 4) {
				puckState[2] = puckState[2] * maxSpeeds[difficulty] / puckState[3] << 4;
				puckState[3] = maxSpeeds[difficulty] << 4;
			} else if (puckState[3] < 0 && puckState[3] < -(maxSpeeds[difficulty] << 4)) {
				puckState[2] = puckState[2] * maxSpeeds[difficulty] / Math.abs(puckState[3]) << 4;
				puckState[3] = -(maxSpeeds[difficulty] << 4);
			}
		} else if (puckState[2] >= 0 && puckState[2] < minSpeeds[difficulty] << 4) {
			// Forces a non-zero divisor in the x-dominant branch.
			if (puckState[2] == 0)
				puckState[2] = 1;
			puckState[3] = puckState[3] * minSpeeds[difficulty] / puckState[2] << 4;
			puckState[2] = minSpeeds[difficulty] << 4;
		} else if (puckState[2] < 0 && puckState[2] > -(minSpeeds[difficulty] << 4)) {
			if (puckState[2] == 0)
				puckState[2] = -1;
			puckState[3] = puckState[3] * minSpeeds[difficulty] / Math.abs(puckState[2]) << 4;
			puckState[2] = -(minSpeeds[difficulty] << 4);
		} else if (puckState[2] >= 0 && puckState[2] > maxSpeeds[difficulty] << 4) {
			puckState[3] = puckState[3] * maxSpeeds[difficulty] / puckState[2] << 4;
			puckState[2] = maxSpeeds[difficulty] << 4;
		} else if (puckState[2] < 0 && puckState[2] < -(maxSpeeds[difficulty] << 4)) {
			puckState[3] = puckState[3] * maxSpeeds[difficulty] / Math.abs(puckState[2]) << 4;
			puckState[2] = -maxSpeeds[difficulty] << 4;
		}
	}

	/**
	 * Checks for goals, reflects off the side and end walls (the puck radius is 176), then
	 * sub-steps the move against each field body and the player. Any collision returns early and
	 * leaves the position set by checkCollision. With skipGoal set, the puck bounces but cannot
	 * score.
	 */
	private static void movePuck(boolean skipGoal) {
		int startX = puckState[0];
		int startY = puckState[1];
		int nextX = puckState[0] + puckState[2];
		int nextY = puckState[1] + puckState[3];

		// A goal needs the next x inside the mouth of ±1360. Crossing y -3968 scores for the
		// player (scores[0]); crossing +3968 scores for the opponent.
		if (nextX > -1360 && nextX < 1360 && !skipGoal) {
			int scored = 0;
			if (nextY < -3968) {
				scores[0]++;
				scored = 1;
				lastDirection = 0;
				SoundPlayer.playTrack(6, 1);
			}
			if (nextY > 3968) {
				scores[1]++;
				scored = 1;
				lastDirection = 1;
				SoundPlayer.playTrack(2, 1);
			}
			if (scored != 0) {
				setGameState(4);
			}
		}

		// The puck is placed one radius inside the wall (2464 - 176 = 2288). A ball sliding purely
		// sideways on the negative half gets a small positive y speed so it cannot stall there.
		if (nextX - 176 < -2464) {
			nextX = -2288;
			puckState[2] = -puckState[2];
			if (nextY < 0 && puckState[3] == 0)
				puckState[3] = minSpeeds[0] << 4;
		}
		if (nextX + 176 > 2464) {
			nextX = 2288;
			puckState[2] = -puckState[2];
			if (nextY < 0 && puckState[3] == 0)
				puckState[3] = minSpeeds[0] << 4;
		}
		// A bounce off the top wall also ends phase 2, so the bodies become solid again.
		if (nextY - 176 < -4176) {
			nextY = -4000;
			puckState[3] = -puckState[3];
			if (phase == 2) {
				phase = 0;
			}
		}
		if (nextY + 176 > 4176) {
			nextY = 4000;
			puckState[3] = -puckState[3];
		}
		// Each field body is tested over five interpolated positions (steps 0..4), and the puck
		// position is re-interpolated for every body.
		for (int enemy = 1; enemy < enemyCount; enemy++) {
			for (int step = 0; step < 5; step++) {
				puckState[0] = startX + step * (nextX - startX) / 5;
				puckState[1] = startY + step * (nextY - startY) / 5;
				if (checkCollision(enemyStates, enemy * 9, true))
					return;
			}
		}
		// The player gets six positions, including the full move at step 5.
		for (int step = 0; step <= 5; step++) {
			puckState[0] = startX + step * (nextX - startX) / 5;
			puckState[1] = startY + step * (nextY - startY) / 5;
			if (checkCollision(playerState, 0, false))
				return;
		}
		puckState[0] = nextX;
		puckState[1] = nextY;
		clampPuckSpeed();

	}

	/**
	 * Tests the puck against one body and, on contact, reflects the puck velocity about the line
	 * joining the centres, using the body velocity, then advances the puck one update. Field
	 * bodies only block a puck last touched by the player or one moving toward negative y.
	 */
	private static boolean checkCollision(int[] arr, int base, boolean isEnemy) {
		boolean collided = false;
		if (isEnemy && arr[base + 4] != 0)
			return collided;
		if (phase == 2 && arr == enemyStates)
			return collided;
		if (isEnemy && !playerContact && puckState[3] > 0)
			return collided;

		int dx = puckState[0] - arr[base + 0];
		int dy = puckState[1] - arr[base + 1];
		// A cheap box test of ±688 comes before the squared-distance test against 293120.
		if (TrigTables.abs(dx) <= 688 && TrigTables.abs(dy) <= 688) {
			if (dx * dx + dy * dy <= 293120) {
				// A field body hit by a player-driven puck is disabled until timeLeft drops by
				// timeLimits[level] seconds; for example, at level 0 with 40000 ms left it returns
				// below 30000 ms.
				if (isEnemy && playerContact) {
					arr[base + 4] = 1;
					arr[base + 6] = 2;
					arr[base + 7] = 8;
					arr[base + 5] = timeLeft - timeLimits[level] * 1000;
				}
				// The approximate unit normal is scaled by 256, with the fixed 688 as the
				// distance.
				int ux = (puckState[0] - arr[base + 0] << 8) / 688;
				int uy = (puckState[1] - arr[base + 1] << 8) / 688;
				int dot = 2 * (puckState[2] * ux + puckState[3] * uy - (arr[base + 2] * ux + arr[base + 3] * uy)) >> 8;
				int savedVx = puckState[2];
				int savedVy = puckState[3];
				// When the relative motion is not toward the body, the reflection is skipped and
				// the puck is sent vertically away from the centre line instead.
				if ((arr[base + 0] - puckState[0]) * (puckState[2] - arr[base + 2]) + (arr[base + 1] - puckState[1])
						* (puckState[3] - arr[base + 3]) <= 0) {
					if (puckState[1] < 0)
						puckState[3] = maxSpeeds[difficulty];
					else
						puckState[3] = -maxSpeeds[difficulty];
				} else {
					puckState[2] = savedVx - (dot * ux >> 7);
					puckState[3] = savedVy - (dot * uy >> 7);
				}
				puckState[4] = 1;
				collided = true;
				kickActive = true;
				// playerContact records who touched last, which gates field-body collisions.
				if (arr == playerState)
					playerContact = true;
				else
					playerContact = false;

				clampPuckSpeed();
				puckState[0] += puckState[2];
				puckState[1] += puckState[3];
			}
			clampPuckSpeed();
			return collided;
		}
		return collided;
	}

	/**
	 * Disables every field body (records 1 and up) for 3000 ms of match time; updateAi re-enables
	 * each once timeLeft falls below slot 5.
	 */
	private static void updateEnemyTimers() {
		for (int enemy = 0; enemy < enemyCount; enemy++) {
			if (enemy != 0) {
				int base = enemy * 9;
				if (enemyStates[base + 4] == 0) {
					enemyStates[base + 4] = 1;
					enemyStates[base + 6] = 2;
					enemyStates[base + 7] = 8;
				}
				enemyStates[base + 5] = timeLeft - 3000;
			}
		}
	}

	/**
	 * Runs exit and entry side effects: leaving state 6 clears the pitch background, entering 6
	 * loads the background for the level just beaten, and entering 7 resets the level and changes
	 * screen.
	 */
	public static void setGameState(int newState) {
		switch (gameState) {
		case 6:
			PitchRenderer.clearBackground();
			break;
		}

		switch (newState) {
		case 6:
			PitchRenderer.loadBackground(level - 1);
			break;
		case 7:
			level = -1;
			MenuManager.variables[200] = -1;
			GameCanvas.setScreen(4);
			break;
		}

		gameState = newState;
	}

	/**
	 * Switches to the countdown state 5; onTouch lets a new press end it early.
	 */
	private static void startTransition(int duration, int next, boolean onTouch) {
		nextState = next;
		transitionTimer = duration;
		setGameState(5);
		transitionOnTouch = onTouch;

	}

	/**
	 * Schedules the next bonus with a random delay in [0, timeLeft/spawnCounter) ms. For example,
	 * 45000 ms and a counter of 2 give 0..22499 ms. Decrementing the counter limits each match to
	 * two spawns.
	 */
	private static void resetBonus() {
		if (spawnCounter == 0 || timeLeft <= spawnCounter) {
			bonusData[5] = -1;
		} else {
			bonusData[5] = nextRandom() % (timeLeft / spawnCounter);
			bonusData[2] = nextRandom() % 112 + 48;
			bonusData[4] = 0;
			bonusData[0] = -6208;
			spawnCounter--;
		}
	}

	/**
	 * Called at match start: no bonus visible and up to two spawns.
	 */
	private static void initBonus() {
		spawnActive = false;
		spawnCounter = 2;
		resetBonus();

	}

	/**
	 * While a bonus is active, moves it across the pitch, pauses it once at slot 8, and marks it
	 * hit when the puck comes within 688 on both axes. It is removed once it leaves x ±3104 or
	 * finishes the hit animation.
	 */
	private static void updateBonus(int dt) {
		int absX;
		int maxTicks;

		if (spawnActive) {
			absX = 0;
			maxTicks = 0;
			if (bonusData[4] == 1) {
				bonusData[0] += bonusData[2];
				absX = bonusData[0];
				if (absX < 0)
					absX = -absX;
				// After passing the chosen x the first time, slot 8 is set to 648 so this check
				// fails from then on.
				if (bonusData[8] < 648
						&& (bonusData[2] > 0 && bonusData[0] >> 4 > bonusData[8] || bonusData[2] < 0
								&& bonusData[0] >> 4 < bonusData[8])) {
					bonusData[8] = 648;
					bonusData[4] = 5;
					bonusData[7] = 0;
					bonusData[6] = 1;
				}
				maxTicks = 20;
			} else if (bonusData[4] == 5) {
				maxTicks = 35;
			} else if (bonusData[4] == 2) {
				maxTicks = 25;
			}
			if (bonusData[4] == 1 || bonusData[4] == 5) {
				int dx = puckState[0] - bonusData[0];
				int dy = puckState[1] - bonusData[1];
				if (TrigTables.abs(dx) < 688 && TrigTables.abs(dy) < 688) {
					bonusData[4] = 2;
					bonusData[6] = 2;
					bonusData[7] = 0;
				}
			}
			if (absX > 3104 || bonusData[4] == 4) {
				spawnActive = false;
				resetBonus();
			}
			// Each state lasts maxTicks updates: 20 while moving, 35 while paused and 25 while
			// hit.
			bonusData[7]++;
			if (bonusData[7] >= maxTicks) {
				if (bonusData[4] == 2) {
					bonusData[4] = 4;
				} else if (bonusData[4] == 5) {
					bonusData[4] = 1;
					bonusData[7] = 0;
					bonusData[6] = 0;
				}
				bonusData[7] = 0;
			}
		} else {
			// While waiting, the delay counts down in ms and a new pause x is chosen each update.
			// When the delay goes negative, the bonus enters from a random side at 48..159
			// sub-units per update, heading inward.
			if (bonusData[5] >= 0) {
				bonusData[5] -= dt;
				bonusData[4] = 1;
				bonusData[6] = 0;
				bonusData[7] = 0;
				bonusData[8] = nextRandom() % 324 - 162;
				if (bonusData[5] < 0) {
					if ((nextRandom() & 1) == 1) {
						bonusData[0] = -3104;
						bonusData[2] = nextRandom() % 112 + 48;
					} else {
						bonusData[0] = 3104;
						bonusData[2] = -(nextRandom() % 112 + 48);
					}
					bonusData[1] = nextRandom() % 6720 - 3360;
					spawnActive = true;
				}
			}
		}
	}

	/**
	 * The countdown of -1 makes the first updateAi call compute a fresh target.
	 */
	private static void snapshotAiTarget() {
		aiTarget[0] = enemyStates[0];
		aiTarget[1] = enemyStates[1];
		aiTarget[2] = 0;
		aiTarget[3] = 0;
		aiTarget[4] = -1;
	}

	/**
	 * Builds a step of length about stepScales[difficulty] << 4 toward the target. Example at
	 * difficulty 0 with dx=300, dy=400, len=500: the step is (153, 204), about 256 long.
	 */
	private static void computeAiTarget() {
		int dx = aiTarget[0] - enemyStates[0];
		int dy = aiTarget[1] - enemyStates[1];
		int len = TrigTables.isqrt(dx * dx + dy * dy);
		aiTarget[2] = (dx * stepScales[difficulty] << 4) / len;
		aiTarget[3] = (dy * stepScales[difficulty] << 4) / len;
	}

	/**
	 * The AI body is held in x ±1296 and y -4176..-2784, on the negative-y half. Its velocity is
	 * the move actually made after clamping, and the puck sees that velocity in checkCollision.
	 */
	private static void moveEnemyStep() {
		int newX = enemyStates[0] + aiTarget[2];
		int newY = enemyStates[1] + aiTarget[3];
		if (newX > 1296)
			newX = 1296;
		else if (newX < -1296)
			newX = -1296;
		if (newY > -2784)
			newY = -2784;
		else if (newY < -4176)
			newY = -4176;
		enemyStates[2] = newX - enemyStates[0];
		enemyStates[3] = newY - enemyStates[1];
		if (enemyStates[2] < -16)
			enemyStates[8] = 1;
		else if (enemyStates[2] > 16)
			enemyStates[8] = 0;
		else
			enemyStates[8] = 2;
		// The frame counter cycles 0..19 while moving and also finishes a cycle already in
		// progress.
		if ((Math.abs(enemyStates[2]) > 16 || Math.abs(enemyStates[3]) > 2 || enemyStates[7] > 0)
				&& ++enemyStates[7] > 19)
			enemyStates[7] = 0;
		enemyStates[0] = newX;
		enemyStates[1] = newY;
		checkCollision(enemyStates, 0, false);
	}

	/**
	 * Moves the AI body every update and re-enables field bodies whose disable time has passed.
	 * The target is re-aimed every sixth update at level 0 and every fourth at other levels, at
	 * the puck's position two updates ahead and 16 pixels toward negative y.
	 */
	private static void updateAi() {
		moveEnemyStep();
		for (int enemy = 1; enemy < enemyCount; enemy++) {
			int base = enemy * 9;
			if (enemyStates[base + 4] == 1) {
				if (enemyStates[base + 5] > timeLeft) {
					enemyStates[base + 4] = 0;
					enemyStates[base + 6] = 0;
					enemyStates[base + 7] = 0;
				}
			}
			if (enemyStates[base + 6] != 0) {
				enemyStates[base + 7]++;
				if (enemyStates[base + 7] >= 20)
					enemyStates[base + 7] = 19;
			}
		}
		aiTarget[4]--;
		if (aiTarget[4] >= 0)
			return;

		aiTarget[0] = puckState[0] + puckState[2] * 2;
		aiTarget[1] = puckState[1] - 256;
		if (level == 0)
			aiTarget[4] = 5;
		else
			aiTarget[4] = 3;
		computeAiTarget();
	}

	public static int screenMode = 0;
	private static int benchTimer;

	public static void setScreenMode(int mode) {
		switch (mode) {
		case 1:
			TiltController.reset();
			break;
		}
		screenMode = mode;
	}

	/**
	 * Resets the player and launches the puck from the centre behind a 4-second countdown. One
	 * side at random gets a 3000 ms intro: phase 1 disables the field bodies, while phase 2 makes
	 * all bodies pass-through; level 0 always uses phase 2.
	 */
	public static void startLevel() {
		int side = nextRandom() & 1;
		if (level == 0)
			side = 1;
		playerState[0] = 0;
		playerState[1] = 3120;
		dragging = false;
		initPuck(3);
		lastTickMillis = System.currentTimeMillis();
		startTransition(3999, 2, false);
		PitchRenderer.setOverlay(5 + side);
		if (side == 0) {
			phase = 1;
			updateEnemyTimers();
		} else {
			phase = 2;
		}
		introTimer = 3000;
	}

	/**
	 * A negative introTimer means no intro is running; phase returns to 0 when the timer crosses
	 * zero.
	 */
	public static void tickIntro(int dt) {
		if (introTimer >= 0) {
			introTimer -= dt;
			if (introTimer < 0)
				phase = 0;
		}
	}

	private static boolean kickActive = false;
	private static boolean playerContact = false;

	/**
	 * Chooses the player's walk or idle animation and direction sprite from the last drag delta.
	 * It also runs the timer that switches to tilt mode once the player has been held in the
	 * corner region for 15 consecutive updates.
	 */
	private static void updatePlayer() {
		if (Math.abs(playerState[2]) <= 16 && Math.abs(playerState[3]) <= 16 || playerState[2] == 0
				&& playerState[3] == 0) {
			playerState[6] = 0;
			if (playerState[7] < 19)
				playerState[7]++;
		} else {
			playerState[6] = 1;
			if (++playerState[7] >= 20)
				playerState[7] = 0;

			if (playerState[2] < 0) {
				if (playerState[3] == 0) {
					playerState[8] = 4;
				} else if (playerState[3] < 0) {
					// ratio is 8*vx/vy: below 4 means mostly vertical and above 16 mostly
					// horizontal. For example, vx=-40 and vy=-100 give 3, so sprite 0.
					int ratio = (playerState[2] << 3) / playerState[3];
					if (ratio < 4)
						playerState[8] = 0;
					else if (ratio > 16)
						playerState[8] = 4;
					else
						playerState[8] = 1;
				} else {
					int absRatio = Math.abs((playerState[2] << 3) / playerState[3]);
					if (absRatio < 4)
						playerState[8] = 7;
					else if (absRatio > 16)
						playerState[8] = 4;
					else
						playerState[8] = 6;
				}
			} else {
				if (playerState[3] == 0) {
					playerState[8] = 3;
				} else if (playerState[3] < 0) {
					int ratio = Math.abs((playerState[2] << 3) / playerState[3]);
					if (ratio < 4)
						playerState[8] = 0;
					else if (ratio > 16)
						playerState[8] = 3;
					else
						playerState[8] = 2;
				} else {
					int absRatio = Math.abs((playerState[2] << 3) / playerState[3]);
					if (absRatio < 4)
						playerState[8] = 7;
					else if (absRatio > 16)
						playerState[8] = 3;
					else
						playerState[8] = 5;
				}
			}
		}
		if (roundStage == 1 && gameState == 2)
			// in bench
			if (playerState[0] < -1440 && playerState[1] < 1392) {
				Logger.log("bench timer: " + benchTimer);
				benchTimer--;
				if (benchTimer <= 0) {
					setScreenMode(1);
					roundStage = 2;
				}
			} else {
				benchTimer = 15;
			}

		// The delta is cleared each update, so a still finger reads as idle.
		playerState[2] = playerState[3] = 0;
	}

	/**
	 * Runs one update of the state machine, using the ms elapsed since the previous call. State 0
	 * starts a match, 1 a kick-off, 2 play, 3 the result, 4 a goal pause, 5 a countdown and 6 the
	 * win screen.
	 */
	private static void updateGame() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastTickMillis);
		switch (gameState) {
		// Difficulty comes from the level; a level outside 0..4 keeps the previous difficulty.
		// There is no break here: state 0 falls through into the kick-off setup of state 1.
		case 0:
			scores[1] = scores[0] = 0;
			timeLeft = 45000;
			roundStage = 0;
			benchTimer = 15;
			resultType = -1;
			initBonus();
			setScreenMode(0);
			savedLevel = level;
			switch (level) {
			case 0:
				difficulty = 0;
				break;
			case 1:
				difficulty = 1;
				break;
			case 2:
				difficulty = 1;
				break;
			case 3:
				difficulty = 1;
				break;
			case 4:
				difficulty = 2;
				break;
			}

			lastDirection = 2;

		case 1:
			playerState[0] = 0;
			playerState[1] = 3120;
			playerState[8] = 0;

			{
				enemyCount = getEnemyCount();
				setupEnemies();
				phase = 0;
				stage = 0;
				introTimer = -1;
				snapshotAiTarget();
				initPuck(lastDirection);
				startTransition(3999, 2, false);
				PitchRenderer.setOverlay(0);
			}
			break;

		case 2:
			updatePlayer(); // play animation, but not motion
			if (!paused) {
				// The clock only runs once the puck has been launched or touched.
				if (kickActive)
					timeLeft -= elapsed;
				// 10 seconds into the 45-second match, roundStage 1 starts the ping-pong animation
				// and arms the corner timer.
				if (timeLeft <= 35000 && roundStage == 0)
					roundStage = 1;
				if (timeLeft < 0)
					setGameState(3);
				if (roundStage == 1) {
					if (animationState[8] == 0) {
						if (++animationState[7] >= 14) {
							animationState[7] = 14;
							animationState[8] = 1;
						}
					} else {
						if (--animationState[7] <= 0) {
							animationState[7] = 0;
							animationState[8] = 0;
						}
					}
				}
				movePuck(false);
				updateAi();
				updateBonus(elapsed);
				tickIntro(elapsed);
			} else
				movePuck(true);
			break;
		// A win raises the level and shows state 6, a draw replays the level, and a loss lowers it
		// to no less than 0.
		case 3:
			int overlayFrame;
			int nextGameState;
			if (scores[0] > scores[1]) {
				overlayFrame = 2;
				level++;
				nextGameState = 6;
				resultType = 6;
			} else {
				resultType = 0;
				if (scores[0] == scores[1]) {
					overlayFrame = 3;
					nextGameState = 0;
				} else {
					overlayFrame = 1;
					level--;
					if (level < 0)
						level = 0;
					nextGameState = 0;
				}
			}

			startTransition(5000, nextGameState, true);
			PitchRenderer.setOverlay(overlayFrame);
			break;
		case 4:
			startTransition(2000, 1, true);
			PitchRenderer.setOverlay(4);
			break;
		// secondsLeft is the displayed countdown, capped at 9. The transition ends when the timer
		// goes negative, or on a fresh press if it allows touch.
		case 5:
			updatePlayer();
			transitionTimer -= elapsed;
			secondsLeft = transitionTimer / 1000;
			if (secondsLeft > 9)
				secondsLeft = 9;
			if (transitionTimer >= 0) {
				if (!(transitionOnTouch && touchStarted))
					break;
			}
			PitchRenderer.clearOverlay();
			PitchRenderer.clearBackground();
			// Play starts with sound track 3.
			if (nextState == 2) {
				SoundPlayer.playTrack(3, 1);
			}
			setGameState(nextState);
			break;
		// The button area moves on to the next level, wrapping to 0 after level 5; at level 5 a
		// second area leaves to screen 4.
		case 6:
			resultType = 6;
			if (touchX > 0 && touchY > 0) {
				if (touchX > 245 && touchX < 325 && touchY > 545 && touchY < 595)
					if (level < 5) {
						setGameState(0);
					} else {
						level = 0;
						setGameState(0);
					}
				if (level == 5)
					if (touchX > 150 && touchX < 195 && touchY > 555 && touchY < 580) {
						level = -1;
						MenuManager.variables[200] = -1;
						GameCanvas.setScreen(4);
					}
			}
			break;
		}
		// Updating the timestamp after every update keeps elapsed equal to the time between calls.
		lastTickMillis = now;
	}

	/**
	 * Mode 0 runs the game and mode 1 hands each update to the tilt controller.
	 */
	public static void updateScreen(boolean visibilityChanged) {
		switch (screenMode) {
		case 0:
			updateGame();
			break;
		case 1:
			TiltController.update();
			break;
		}
	}

	/**
	 * Advances each sequence whose next key matches and resets any that does not. A mismatched key
	 * is not retried as the first key. Completing sequence 0 toggles the FPS display; the others
	 * only log.
	 */
	public static void checkCheat(int key) {
		for (int i = 0; i < 3; i++) {
			if (cheatSequences[i][cheatProgress[i]] == key) {
				cheatProgress[i]++;
				if (cheatProgress[i] == cheatSequences[i].length) {
					cheatProgress[i] = 0;
					Logger.log("[GAMELOGIC] Cheat " + i + " Triggered");
					switch (i) {
					case 0:
						GameCanvas.showFps = !GameCanvas.showFps;
						break;
					}
				}
			} else
				cheatProgress[i] = 0;
		}
	}

}
