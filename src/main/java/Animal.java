import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animal extends PooledObject {

	private int flipped;

	int slot, animalType;

	private int frame;

	private int heightOffset;

	private int heightVelocity;

	private static ParticleSystem[] particles = new ParticleSystem[5];

	private static int[][] stats = new int[][] { { 0, 0, 16, 16 },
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
		for (int i = 0; i < particles.length; i++)
			particles[i] = new ParticleSystem();
		state = -1;
	}

	public final void spawn(int i, int j, int k, int i1, int j1, int k1, int l1,
			int i2, int j2, int k2) {
		frame = 0;
		slot = i;
		animalType = j;
		state = k;
		posX = i1;
		heightOffset = j1;
		posY = k1;
		flipped = k2;
		setVelocity(l1, i2, j2);
		baseSpeed = 2;
		frames = frameSequences[animalType][state];
	}

	public final void setAnimation(int i) {
		frame = 0;
		state = i;
		frames = frameSequences[animalType][state];
	}

	private void setVelocity(int i, int j, int k) {
		if (flipped == 0)
			speedX = -Math.abs(i);
		else
			speedX = Math.abs(i);
		heightVelocity = j;
		posYVelocity = k;
	}

	private void move() {
		heightOffset += heightVelocity;
		if (state != 1) {
			posX += speedX;
			posY += posYVelocity;
		}
	}

	public final void paint(Graphics g) {

		if (state != -1) {
			if (animalType != 0 && animalType != 4 && animalType != 3) {
				g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
				g.setColor(0);
				g.fillArc(posX - FightCanvas.scrollX, posY
						- FightCanvas.shakeOffset + 20, 20, 2, 0, 360);
			}
			for (int i = 0; i < particles.length; i++)
				particles[i].draw(g);

			int size = images[animalType].getWidth() / frameCounts[animalType];
			int pos = frames[frame] * size;
			int height = images[animalType].getHeight();
			switch (flipped) {
			case 0:
				int x = posX - FightCanvas.scrollX;
				int y = posY + heightOffset;
				g.setClip(x, y, size, height);
				g.drawImage(images[animalType], x - pos, y, 20);
				break;

			case 1:
				x = posX - FightCanvas.scrollX;
				y = posY + heightOffset;
				
				g.setClip(x, y, size, height);
				g.clipRect(x, y, size, height);
				

				g.drawRegion(images[animalType], Math.abs(pos + (-(frameCounts[animalType]-1)*size)), 0, size, height, 2, x, y, 20);

				break;
			}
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
			setVelocity(speedX, heightVelocity + baseSpeed, posYVelocity);
			if (heightOffset >= 0) {
				heightOffset = 0;
				heightVelocity = 0;
				setAnimation(1);
				int i = 5;
				int k = 0;
				for (int l = 0; l < i; l += k)
					k += baseSpeed;

				setVelocity(4, -k, 0);
				setAnimation(0);
			}
			if (posX > FightCanvas.scrollX + FightCanvas.screenWidth + 50
					|| posX < FightCanvas.scrollX - 50)
				state = -1;
			break;

		case 2:
			if (frame >= frames.length - 1)
				setAnimation(GameUtil.randomInt(2));

			
			switch (state) {
			
			case 0:
				if (FightCanvas.stage == 0) {
					
					if (flipped == 1) {
						posX += speedX;
						if (posX > FightCanvas.scrollX + FightCanvas.screenWidth + 50) {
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
		int ai[] = stats[animalType];
		return new int[] { posX + ai[0], posY + heightOffset + ai[1], ai[2],
				ai[3], posY };
	}

	private static Image images[] = new Image[5];
	private int baseSpeed;
	private int posX;
	private int speedX;
	private int posYVelocity;
	int posY;
	private short[] frames;
}
