/*
 * Animates and moves up to five kinds of animal sprites drawn from static strip images, one strip
 * per kind. spawn sets kind, state and motion, and update then runs that kind's per-tick
 * behaviour. paint draws the current strip frame and advances it, and getBounds exposes the hit
 * box. A state of -1 marks the object inactive, and loadImages must fill the shared image array
 * before any paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animal extends PooledObject {

	private int flipped;

	int slot, animalType;

	private int frame;

	private int heightOffset;

	private int heightVelocity;

	/**
	 * Static, so every Animal shares these five systems.
	 */
	private static ParticleSystem[] particles = new ParticleSystem[5];

	/**
	 * Per-kind hit box as x and y offsets from the position, then width and height.
	 */
	private static int[][] boxes = new int[][] { { 0, 0, 16, 16 },
			{ 0, 0, 30, 30 }, { 0, 0, 32, 32 }, { -40, -20, 120, 60 },
			{ 0, 0, 16, 16 } };

	private static byte[] frameCounts = new byte[] { 3, 3, 6, 7, 3 };

	private static short[][][] frameSequences = new short[][][] {
			{ { 0, 1, 2 }, {}, {} },
			{
					{ 0, 1, 1, 1, 2, 2, 2 },
					{ 0, 0, 0 },
					{} },
			{
					{ 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4,
							5 },
					{ 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, {} },
			{ { 4, 5, 6 }, { 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 } },
			{ { 0, 1, 2 }, {}, {} } };

	/**
	 * Each row holds ten values, the same count as spawn's parameters.
	 */
	static final int[][][] spawnTable = new int[][][] {
			{ { 0, 60, -80, 110, -2, 0, 0, 100, 0, 0 } },
			{
					{ 3, 80, -50, 115, 4, -8, 0, 100, 1, 1 },
					{ 2, 200, 0, 130, -8, 0, 0, 180, 0, 0 },
					{ 2, 250, 0, 110, -10, 0, 0, 180, 0, 0 },
					{ 2, 260, 0, 180, -12, 0, 0, 180, 0, 0 },
					{ 2, 800, 0, 130, -12, 0, 0, 700, 0, 0 },
					{ 2, 900, 0, 130, -12, 0, 0, 800, 0, 0 },
					{ 2, 1000, 0, 130, -12, 0, 0, 900, 0, 0 },
					{ 2, 1300, 0, 130, -12, 0, 0, 1200, 0, 0 },
					{ 2, 1400, 0, 130, -12, 0, 0, 1200, 0, 0 } },
			{
					{ 0, 200, -80, 120, -8, 0, 0, 200, 0, 0 },
					{ 0, 220, -80, 130, -12, 0, 0, 200, 0, 0 } },
			{ { 1, 220, 0, 130, -4, 0, 0, 100, 0, 0 } },
			{}, {}, {}, {}, {}, {},
			{
					{ 2, 200, 0, 130, -8, 0, 0, 180, 0, 0 },
					{ 2, 250, 0, 110, -10, 0, 0, 180, 0, 0 },
					{ 2, 260, 0, 180, -12, 0, 0, 180, 0, 0 },
					{ 2, 800, 0, 130, -12, 0, 0, 700, 0, 0 },
					{ 2, 900, 0, 130, -12, 0, 0, 800, 0, 0 },
					{ 2, 1000, 0, 130, -12, 0, 0, 900, 0, 0 },
					{ 2, 1300, 0, 130, -12, 0, 0, 1200, 0, 0 },
					{ 2, 1400, 0, 130, -12, 0, 0, 1200, 0, 0 } },
			{
					{ 1, 220, 0, 130, -4, 0, 0, 100, 0, 0 },
					{ 2, 250, 0, 110, -10, 0, 0, 180, 0, 0 },
					{ 2, 260, 0, 180, -12, 0, 0, 180, 0, 0 },
					{ 2, 800, 0, 130, -12, 0, 0, 700, 0, 0 },
					{ 2, 900, 0, 140, -12, 0, 0, 800, 0, 0 },
					{ 2, 1000, 0, 140, -12, 0, 0, 900, 0, 0 },
					{ 2, 1300, 0, 140, -12, 0, 0, 1200, 0, 0 },
					{ 2, 1400, 0, 120, -12, 0, 0, 1200, 0, 0 } },
			{}, {}, {}, {}, {}, {}, {}, {}, {} };

	public Animal() {
		// Because particles is static, each new Animal replaces all five shared systems.
		for (int i = 0; i < particles.length; i++)
			particles[i] = new ParticleSystem();
		state = -1;
	}

	/**
	 * flipped is stored before setVelocity because that call takes the sign of speedX from it;
	 * state must index frameSequences for the kind.
	 */
	public final void spawn(int index, int kind, int startState, int x, int height, int y, int speed,
			int heightSpeed, int ySpeed, int flip) {
		frame = 0;
		slot = index;
		animalType = kind;
		state = startState;
		posX = x;
		heightOffset = height;
		posY = y;
		flipped = flip;
		setVelocity(speed, heightSpeed, ySpeed);
		gravity = 2;
		frames = frameSequences[animalType][state];
	}

	public final void setAnimation(int newState) {
		frame = 0;
		state = newState;
		frames = frameSequences[animalType][state];
	}

	private void setVelocity(int speed, int heightSpeed, int ySpeed) {
		// Only the magnitude of speed is used: flipped 0 moves left and 1 moves right, so a speed
		// of -8 with flipped 1 becomes 8.
		if (flipped == 0)
			speedX = -Math.abs(speed);
		else
			speedX = Math.abs(speed);
		heightVelocity = heightSpeed;
		posYVelocity = ySpeed;
	}

	private void move() {
		heightOffset += heightVelocity;
		// heightOffset always changes, but state 1 freezes horizontal and ground movement.
		if (state != 1) {
			posX += speedX;
			posY += posYVelocity;
		}
	}

	public final void paint(Graphics g) {

		if (state != -1) {
			// Kinds 1 and 2 get a flat 20x2 ellipse as a ground shadow, placed at posY rather than
			// the lifted height.
			if (animalType != 0 && animalType != 4 && animalType != 3) {
				g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
				g.setColor(0);
				g.fillArc(posX - FightCanvas.scrollX, posY
						- FightCanvas.shakeOffset + 20, 20, 2, 0, 360);
			}
			for (int i = 0; i < particles.length; i++)
				particles[i].draw(g);

			// Each strip is split into equal cells, for example a 48-pixel strip of 3 frames gives
			// 16-pixel cells.
			int size = images[animalType].getWidth() / frameCounts[animalType];
			int pos = frames[frame] * size;
			int height = images[animalType].getHeight();
			switch (flipped) {
			case 0:
				int x = posX - FightCanvas.scrollX;
				int y = posY + heightOffset;
				g.setClip(x, y, size, height);
				// The clip shows one cell, and shifting the whole image left by pos puts the
				// wanted cell inside it; anchor 20 is TOP|LEFT.
				g.drawImage(images[animalType], x - pos, y, 20);
				break;

			case 1:
				x = posX - FightCanvas.scrollX;
				y = posY + heightOffset;
				
				g.setClip(x, y, size, height);
				g.clipRect(x, y, size, height);
				

				// With 3 cells of 16, frame index 0 gives |0 - 32| = 32, so the cell is counted
				// from the right end; transform 2 mirrors it horizontally.
				g.drawRegion(images[animalType], Math.abs(pos + (-(frameCounts[animalType]-1)*size)), 0, size, height, 2, x, y, 20);

				break;
			}
			// The frame advances once per paint, not once per update.
			if (++frame >= frames.length) {
				frame = 0;
			}
		}
	}

	public final void update() {
		switch (animalType) {

		case 0:
			switch (state) {
			
			case 0:
				// In stage 0 the animal paces between points 50 pixels past each screen edge.
				// Negating speedX together with flipped keeps the sign rule of setVelocity
				// consistent.
				if (FightCanvas.stage == 0) {
					
					if (flipped == 1) {
						posX += speedX;
						if (posX > FightCanvas.scrollX + FightCanvas.screenWidth + 50) {

							speedX = -speedX;
							flipped = 0;
						}
						
						
					} else {

						
						posX += speedX;
						if (posX < FightCanvas.scrollX - 50) {

							speedX = -speedX;
							flipped = 1;
						}

						
					}

				} else {

					move();

					if (posX < FightCanvas.scrollX - 50) {

						state = -1;

					}
					
					
				}
				break;
			}
			break;

		case 1:
			move();
			// Adds gravity to the vertical speed each tick; heightOffset is 0 on the ground and
			// negative above it.
			setVelocity(speedX, heightVelocity + gravity, posYVelocity);
			if (heightOffset >= 0) {
				heightOffset = 0;
				heightVelocity = 0;
				setAnimation(1);
				int jumpHeight = 5;
				int jumpSpeed = 0;
				// With gravity 2 and jumpHeight 5, rise goes 0, 2, 6, so jumpSpeed ends at 4 and
				// the hop starts at -4.
				for (int rise = 0; rise < jumpHeight; rise += jumpSpeed)
					jumpSpeed += gravity;

				setVelocity(4, -jumpSpeed, 0);
				setAnimation(0);
			}
			if (posX > FightCanvas.scrollX + FightCanvas.screenWidth + 50
					|| posX < FightCanvas.scrollX - 50)
				state = -1;
			break;

		case 2:
			// At the end of a sequence, state 0 or 1 is picked at random; only state 0 moves.
			if (frame >= frames.length - 1)
				setAnimation(GameUtil.randomInt(2));

			
			switch (state) {
			
			case 0:
				if (FightCanvas.stage == 0) {
					
					if (flipped == 1) {
						posX += speedX;
						if (posX > FightCanvas.scrollX + FightCanvas.screenWidth + 50) {
							// Each turn picks a new ground line from 110 to 189.
							posY = GameUtil.randomInt(80) + 110;
							speedX = -speedX;
							flipped = 0;
						}
						
						
					} else {

						
						posX += speedX;
						if (posX < FightCanvas.scrollX - 50) {
							posY = GameUtil.randomInt(80) + 110;
							speedX = -speedX;
							flipped = 1;
						}

						
					}

				} else {

					move();

					if (posX < FightCanvas.scrollX - 50) {

						state = -1;

					}
					
					
				}
				break;
			}
			break;

		case 3:
			switch (state) {
			case 0:
				move();
				if (posX > FightCanvas.scrollX + FightCanvas.screenWidth + 50
						|| posX < FightCanvas.scrollX - 50)
					state = -1;
				break;

			case 1:
				if (frame >= frames.length - 1)
					setAnimation(GameUtil.randomInt(2) + 1);
				break;

			case 2:
				if (frame >= frames.length - 1)
					setAnimation(GameUtil.randomInt(2) + 1);
				break;
			}
			break;

		case 4:
			move();
			if (FightCanvas.scrollFree) {
				// The animal runs right at speed 9 until it is within 30 pixels of the right edge,
				// then stops; a position exactly at that mark keeps its speed.
				if (posX > (FightCanvas.scrollX + FightCanvas.screenWidth) - 30) {
					flipped = 1;
					setVelocity(0, 0, 0);
				} else if (posX < (FightCanvas.scrollX + FightCanvas.screenWidth)
						- 30)
					setVelocity(9, 0, 0);
				if (posX + 20 > FightCanvas.scrollX + FightCanvas.screenWidth) {
					posX = (FightCanvas.scrollX + FightCanvas.screenWidth) - 20;
					flipped = 0;
				}
			} else {
				// Once scrolling is locked, the animal rises 8 per tick and deactivates at a
				// height of -150.
				FightCanvas.extraSpawns = 0;
				setVelocity(1, -8, 0);
				if (heightOffset <= -150)
					state = -1;
			}
			break;
		}
	}

	public final boolean isActive() {
		if (state != -1)
			return true;
		return false;
	}

	public static void loadImages() {
		for (int i = 0; i < images.length; i++)
			images[i] = GameUtil.loadImage(new StringBuffer().append("/animal/A").append(i)
					.append(".png").toString());
	}

	public final int[] getBounds() {
		// The fifth element is the unlifted posY, so callers get the ground line as well as the
		// lifted box.
		int[] box = boxes[animalType];
		return new int[] { posX + box[0], posY + heightOffset + box[1], box[2],
				box[3], posY };
	}

	private static Image images[] = new Image[5];
	private int gravity;
	private int posX;
	private int speedX;
	private int posYVelocity;
	int posY;
	private short[] frames;
}
